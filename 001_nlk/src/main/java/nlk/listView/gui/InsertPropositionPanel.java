package nlk.listView.gui;

import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Three fields (origin concept, linking phrase, target concept) whose drop-downs suggest the
 * labels already in the map, and a button that reports the typed proposition to the listeners.
 */
public class InsertPropositionPanel extends JPanel
{
    public interface InsertPropositionListener
    {
        public void propositionAdded(String origin, String link, String target);
    }

    public InsertPropositionPanel()
    {
        I18N i18n = new I18N("nlk.listView.encodings.ListViewMod");
        _origin = newField();
        _link   = newField();
        _target = newField();
        _addBtn = new JButton(i18n.getString("InsertPropositionPanel_Add"));
        _addBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addProposition();
            }
        });

        setOpaque(false);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        String[] keys = {"InsertPropositionPanel_Origin", "InsertPropositionPanel_LinkingPhrase", "InsertPropositionPanel_Target"};
        JComboBox[] fields = {_origin, _link, _target};
        for (int i = 0; i < 3; i++)
        {
            c.gridy = i;
            c.gridx = 0;
            c.weightx = 0;
            add(new JLabel(i18n.getString(keys[i])), c);
            c.gridx = 1;
            c.weightx = 1;
            add(fields[i], c);
        }
        c.gridy = 3;
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(_addBtn, c);
    }

    public void addListener(InsertPropositionListener l)
    {
        if (l != null && !_listeners.contains(l))
            _listeners.add(l);
    }

    public void addConceptSuggestion(String s)          { changeSuggestion(true, _conceptCount, s); }
    public void removeConceptSuggestion(String s)       { changeSuggestion(false, _conceptCount, s); }
    public void addLinkingPhraseSuggestion(String s)    { changeSuggestion(true, _linkCount, s); }
    public void removeLinkingPhraseSuggestion(String s) { changeSuggestion(false, _linkCount, s); }

    /** Reads the three fields; when all hold text, tells the listeners and clears the fields. */
    protected void addProposition()
    {
        String o = text(_origin), l = text(_link), t = text(_target);
        if (o.length() == 0 || l.length() == 0 || t.length() == 0)
            return;
        for (int i = 0; i < _listeners.size(); i++)
            ((InsertPropositionListener)_listeners.get(i)).propositionAdded(o, l, t);
        clear(_origin);
        clear(_link);
        clear(_target);
    }

    /** Empties the selection and the editor, whose text may not have been committed to the selection. */
    private static void clear(JComboBox box)
    {
        box.setSelectedItem("");
        box.getEditor().setItem("");
    }

    private static String text(JComboBox box)
    {
        Object o = box.getEditor().getItem();
        return o == null ? "" : o.toString().trim();
    }

    private JComboBox newField()
    {
        JComboBox box = new JComboBox();
        box.setEditable(true);
        return box;
    }

    /**
     * The list view's handlers call from Core's pool threads: the suggestions change on the Swing
     * thread, in order, after the clearing of an Add that came before them.
     */
    private void changeSuggestion(final boolean add, final Hashtable counts, final String s)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (add)
                    addSuggestion(counts, s);
                else
                    removeSuggestion(counts, s);
            }
        });
    }

    // Counts per label: two nodes may share a label, and the suggestion stays until both are gone.
    private void addSuggestion(Hashtable counts, String s)
    {
        s = clean(s);
        if (s.length() == 0) return;
        Integer n = (Integer)counts.get(s);
        counts.put(s, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        if (n == null)
        {
            JComboBox[] boxes = boxesOf(counts);
            for (int i = 0; i < boxes.length; i++)
                insertSorted(boxes[i], s);
        }
    }

    private void removeSuggestion(Hashtable counts, String s)
    {
        s = clean(s);
        Integer n = (Integer)counts.get(s);
        if (n == null) return;
        if (n.intValue() > 1)
        {
            counts.put(s, Integer.valueOf(n.intValue() - 1));
            return;
        }
        counts.remove(s);
        JComboBox[] boxes = boxesOf(counts);
        for (int i = 0; i < boxes.length; i++)
        {
            DefaultComboBoxModel m = (DefaultComboBoxModel)boxes[i].getModel();
            Object selected = m.getSelectedItem(), typed = boxes[i].getEditor().getItem();
            m.removeElement(s);
            m.setSelectedItem(selected);
            // a change of the list resets the editor to the selection: what the user is typing stays
            boxes[i].getEditor().setItem(typed);
        }
    }

    private JComboBox[] boxesOf(Hashtable counts)
    {
        if (counts == _conceptCount)
            return new JComboBox[] {_origin, _target};
        return new JComboBox[] {_link};
    }

    private static void insertSorted(JComboBox box, String s)
    {
        DefaultComboBoxModel m = (DefaultComboBoxModel)box.getModel();
        Object typed = box.getEditor().getItem();
        int i = 0;
        while (i < m.getSize() && String.CASE_INSENSITIVE_ORDER.compare(s, m.getElementAt(i).toString()) > 0)
            i++;
        m.insertElementAt(s, i);
        // inserting resets the editor to the selection: it must not replace what the user is typing
        box.getEditor().setItem(typed);
    }

    private static String clean(String s)
    {
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    private JComboBox _origin, _link, _target;
    private JButton _addBtn;
    private Hashtable _conceptCount = new Hashtable();
    private Hashtable _linkCount = new Hashtable();
    private Vector _listeners = new Vector();
}
