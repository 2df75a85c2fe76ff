package nlk.listView.gui;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.Node;

/**
 * Shows a NodeTable (concepts or linking phrases) in a scroll pane. A change of the list keeps
 * the rows selected that are still there and tells the selection listeners nothing, so a map
 * change never posts a selection of its own.
 */
public class NodeListPanel extends JPanel
{
    public NodeListPanel(NodeTable table)
    {
        _table = table;
        setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(_table);
        sp.getViewport().setBackground(_table.getBackground());
        add(sp, BorderLayout.CENTER);
    }

    /** The listener gets the events of the table's own selection model (their source). */
    public void addSelectionListener(final ListSelectionListener l)
    {
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (_updating == 0 && !e.getValueIsAdjusting())
                    l.valueChanged(e);
            }
        });
    }

    public void addNode(Node node)
    {
        Vector sel = startUpdate();
        _table.getNodeTableModel().addNode(node);
        endUpdate(sel);
    }

    public void removeNode(Node node)
    {
        Vector sel = startUpdate();
        _table.getNodeTableModel().removeNode(node);
        endUpdate(sel);
    }

    public void updateNode(Node node, String oldText)
    {
        Vector sel = startUpdate();
        _table.getNodeTableModel().updateNode(node);
        endUpdate(sel);
    }

    /** The selected nodes, in view order. */
    public Vector getSelectedNodes()
    {
        Vector nodes = new Vector();
        int[] rows = _table.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
            int modelRow = _table.getTableSorter().modelIndex(rows[i]);
            nodes.add(_table.getNodeTableModel().getNodeAt(modelRow));
        }
        return nodes;
    }

    public NodeTable getTable()
    {
        return _table;
    }

    private Vector startUpdate()
    {
        _updating++;
        return getSelectedNodes();
    }

    private void endUpdate(Vector selected)
    {
        try
        {
            ListSelectionModel sm = _table.getSelectionModel();
            sm.clearSelection();
            for (int row = 0; row < _table.getRowCount(); row++)
            {
                Node node = _table.getNodeTableModel().getNodeAt(_table.getTableSorter().modelIndex(row));
                for (int i = 0; i < selected.size(); i++)
                    if (selected.get(i) == node)
                        sm.addSelectionInterval(row, row);
            }
        }
        finally
        {
            _updating--;
        }
    }

    private NodeTable _table;
    private int _updating = 0;
}
