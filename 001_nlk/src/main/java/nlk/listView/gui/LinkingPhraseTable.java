package nlk.listView.gui;

import core.util.I18N;

import javax.swing.DefaultListSelectionModel;

/** The table of the linking phrases of a map. */
public class LinkingPhraseTable extends NodeTable
{
    public LinkingPhraseTable()
    {
        super();
    }

    protected void initI18N()
    {
        _i18n = new I18N("nlk.listView.encodings.ListViewMod");
    }

    protected void setupColumns()
    {
        ConceptTable.setupColumns(this, _i18n.getString("LinkingPhraseTable_Col_LinkingPhrase"));
    }

    protected DefaultListSelectionModel getTableSelectionModel()
    {
        return new LinkingPhraseTableSelectionModel();
    }

    /** Its own class, so that ListViewPanel can tell the linking-phrase table's selection events apart. */
    public static class LinkingPhraseTableSelectionModel extends DefaultListSelectionModel
    {
    }
}
