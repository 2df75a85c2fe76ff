package nlk.event.listView;

/** Selection change in the LinkingPhrase list. */
public class LinkingPhraseListSelectionChangedEvt extends NodeListSelectionChangedEvt
{
    public LinkingPhraseListSelectionChangedEvt(Object source)
    {
        super(source);
    }
}
