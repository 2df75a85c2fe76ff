package nlk.event.listView;

/** A proposition typed into the insert panel: origin concept, linking phrase and target concept texts. */
public class TextPropositionCreatedEvt extends ListViewPanelEvt
{
    public String _originConceptText;
    public String _linkingPhraseText;
    public String _targetConceptText;

    public TextPropositionCreatedEvt(Object source)
    {
        super(source);
    }
}
