/*
 * Shows the map's propositions in a JList, with an InsertPropositionPanel beneath it. The add,
 * remove and update methods find an entry by identity. Each wraps its model change in startUpdate
 * and endUpdate: the selected propositions are saved, the model is changed, and the same objects
 * are selected again. The _updating counter stays above zero meanwhile, so the wrapped listeners
 * hear only selections the user makes, and only their final, non-adjusting events.
 */
package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.Node;
import nlk.base.Proposition;

/**
 * The list of the map's propositions (one row each: its node labels, origin first) above the
 * panel for typing a new one. A change of the list keeps the selection and tells the listeners
 * nothing.
 */
public class PropositionPanel extends JPanel
{
    public PropositionPanel()
    {
        _listModel = new DefaultListModel();
        _list = new JList(_listModel);
        _list.setCellRenderer(new DefaultListCellRenderer()
        {
            // The model holds Proposition objects; only the rendered value is swapped for its
            // text, so getSelectedPropositions still returns the propositions themselves.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus)
            {
                return super.getListCellRendererComponent(list, text((Proposition)value), index, sel, focus);
            }
        });
        _insertPropPanel = new InsertPropositionPanel();

        setOpaque(false);
        setLayout(new BorderLayout(0, 5));
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(_insertPropPanel, BorderLayout.SOUTH);
    }

    /** The listener gets the events of the list's selection model (their source). */
    public void addSelectionListener(final ListSelectionListener l)
    {
        _list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (_updating == 0 && !e.getValueIsAdjusting())
                    l.valueChanged(e);
            }
        });
    }

    public void addProposition(Proposition prop)
    {
        // The same object is never listed twice, so a repeated add for one proposition changes
        // nothing.
        if (indexOf(prop) >= 0)
            return;
        Vector sel = startUpdate();
        _listModel.addElement(prop);
        endUpdate(sel);
    }

    public void removeProposition(Proposition prop)
    {
        int i = indexOf(prop);
        if (i < 0)
            return;
        Vector sel = startUpdate();
        _listModel.remove(i);
        endUpdate(sel);
    }

    public void updateProposition(Proposition prop)
    {
        int i = indexOf(prop);
        if (i >= 0)
        {
            Vector sel = startUpdate();
            // Setting the same object back makes the list model fire a contents change, so the row
            // is drawn again with the proposition's current labels.
            _listModel.setElementAt(prop, i);
            endUpdate(sel);
        }
    }

    public Vector getSelectedPropositions()
    {
        Vector v = new Vector();
        int[] rows = _list.getSelectedIndices();
        for (int i = 0; i < rows.length; i++)
            v.add(_listModel.getElementAt(rows[i]));
        return v;
    }

    /** Row text: the node labels, origin first. */
    static String text(Proposition prop)
    {
        StringBuffer sb = new StringBuffer();
        Node[] nodes = prop.getNodes();
        for (int i = 0; nodes != null && i < nodes.length; i++)
        {
            // Example: nodes labelled "sun", "gives" and "light" give "sun  →  gives  →  light". A
            // null label shows as empty, runs of whitespace become one space, and a null node
            // array gives an empty row.
            if (i > 0) sb.append("  \u2192  ");
            String l = nodes[i].getLabel();
            sb.append(l == null ? "" : l.replaceAll("\\s+", " ").trim());
        }
        return sb.toString();
    }

    // by identity: entities are Hashtables, whose equals compares their contents
    private int indexOf(Proposition prop)
    {
        for (int i = 0; i < _listModel.getSize(); i++)
            if (_listModel.getElementAt(i) == prop)
                return i;
        return -1;
    }

    private Vector startUpdate()
    {
        _updating++;
        return getSelectedPropositions();
    }

    private void endUpdate(Vector selected)
    {
        try
        {
            ListSelectionModel sm = _list.getSelectionModel();
            // The selection is rebuilt by object, not by index, because adding or removing a row
            // shifts the rows after it. With row 2 selected, removing row 0 selects the same
            // proposition again at row 1. A removed proposition is simply not found, so nothing is
            // selected in its place.
            sm.clearSelection();
            for (int i = 0; i < _listModel.getSize(); i++)
                for (int j = 0; j < selected.size(); j++)
                    if (selected.get(j) == _listModel.getElementAt(i))
                        sm.addSelectionInterval(i, i);
        }
        finally
        {
            // In finally, so the counter drops even if reselecting throws; otherwise the listeners
            // would stay silenced from then on.
            _updating--;
        }
    }

    /**
     * Package-visible, so other classes in this package can reach the input panel directly.
     */
    InsertPropositionPanel _insertPropPanel;
    private DefaultListModel _listModel;
    private JList _list;
    private int _updating = 0;
}
