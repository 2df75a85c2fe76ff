package nlk.listView.gui;

import core.util.I18N;

import javax.swing.DefaultListSelectionModel;

/** The table of the concepts of a map. */
public class ConceptTable extends NodeTable
{
    public ConceptTable()
    {
        super();
    }

    protected void initI18N()
    {
        _i18n = new I18N("nlk.listView.encodings.ListViewMod");
    }

    protected void setupColumns()
    {
        setupColumns(this, _i18n.getString("ConceptTable_Col_Concept"));
    }

    protected DefaultListSelectionModel getTableSelectionModel()
    {
        return new ConceptTableSelectionModel();
    }

    /** Column titles and widths shared by the concept and linking-phrase tables. */
    static void setupColumns(NodeTable table, String labelTitle)
    {
        javax.swing.table.TableColumnModel cm = table.getColumnModel();
        cm.getColumn(0).setHeaderValue(labelTitle);
        cm.getColumn(1).setHeaderValue(table._i18n.getString("NodeTable_Col_Incoming"));
        cm.getColumn(2).setHeaderValue(table._i18n.getString("NodeTable_Col_Outgoing"));
        cm.getColumn(0).setPreferredWidth(200);
        cm.getColumn(1).setPreferredWidth(45);
        cm.getColumn(2).setPreferredWidth(45);
    }

    /** Its own class, so that ListViewPanel can tell the concept table's selection events apart. */
    public static class ConceptTableSelectionModel extends DefaultListSelectionModel
    {
    }
}
