package nlk.event.listView;

/** Selection change in the Concept list. */
public class ConceptListSelectionChangedEvt extends NodeListSelectionChangedEvt
{
    public ConceptListSelectionChangedEvt(Object source)
    {
        super(source);
    }
}
