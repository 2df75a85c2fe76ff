/*
 * Builds, for one map window, a panel holding a PresentationTree for the map's presentation and a
 * grid of buttons that run tree actions through perform. show keeps at most one non-modal dialog
 * per window in a static table, reusing it until the dialog closes. Both the close listener and
 * close drop the table entry, so the next show builds a fresh dialog.
 */
package nlk.presentation;

import core.base.CoreWnd;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import nlk.base.ConceptMap;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/**
 * The presentation builder of one map window: the PresentationTree of the map's presentation
 * with buttons for its actions, shown in a dialog beside the window.
 */
public class PresentationBuilderPanel extends JPanel
{
    public PresentationBuilderPanel(PresentationMod mod, CoreWnd wnd)
    {
        super(new BorderLayout());
        _tree = new PresentationTree(mod, wnd);
        // The window must implement CMapComponentWndInterface; the cast throws otherwise.
        CMapComponent cmc = ((CMapComponentWndInterface) wnd).getCMapComponentInFocus();
        ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        _tree.setSelectedPresentation(mod.getPresentation(cmap));
        add(new JScrollPane(_tree), BorderLayout.CENTER);

        // Zero rows with two columns: the six buttons fill three rows.
        JPanel buttons = new JPanel(new GridLayout(0, 2, 3, 3));
        // Each key is both the text key for the button label and the action name matched in
        // perform, so the two lists must agree.
        String[] keys = { "Add_Slide", "Add_Slide_Copy", "Insert_Into_Slides", "Update_Slides", "Rename", "Remove" };
        for (int i = 0; i < keys.length; i++) {
            // Copied into a final local so the anonymous listener can capture it.
            final String key = keys[i];
            JButton b = new JButton(mod._i18n.getString(key));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    perform(_tree, key);
                }
            });
            buttons.add(b);
        }
        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        south.add(buttons);
        add(south, BorderLayout.SOUTH);
    }

    public PresentationTree getTree()
    {
        return _tree;
    }

    /** Runs one of the builder's actions on the tree. */
    static void perform(PresentationTree tree, String key)
    {
        if (key.equals("Add_Slide"))
            tree.addSlide();
        else if (key.equals("Add_Slide_Copy"))
            tree.addSlidePlus();
        else if (key.equals("Insert_Into_Slides"))
            tree.insertIntoSlides();
        else if (key.equals("Update_Slides"))
            tree.updateSlides();
        else if (key.equals("Rename")) {
            // Rename starts editing only when a tree node is selected; an unknown key does
            // nothing.
            if (tree.getSelectionPath() != null)
                tree.startEditingNode();
        } else if (key.equals("Remove"))
            tree.removeNodes();
    }

    /** Opens (or brings up) the builder of the map window, beside it. */
    static void show(PresentationMod mod, CoreWnd wnd)
    {
        JDialog dlg = (JDialog) _dialogs.get(wnd);
        // A window seen before gets its existing dialog brought forward; no second one is built.
        if (dlg == null) {
            Frame owner = wnd.getDialogParentFrame();
            dlg = new JDialog(owner, mod._i18n.getString("Presentation_Builder"), false);
            dlg.getContentPane().add(new PresentationBuilderPanel(mod, wnd));
            dlg.setSize(300, 450);
            if (owner != null)
                dlg.setLocation(owner.getX() + owner.getWidth(), owner.getY());
            final CoreWnd w = wnd;
            dlg.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e)
                {
                    // Dropping the entry here means a dialog the user closed is rebuilt on the
                    // next show.
                    _dialogs.remove(w);
                }
            });
            // Disposing on close is what makes the windowClosed listener above run.
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            _dialogs.put(wnd, dlg);
        }
        dlg.setVisible(true);
        dlg.toFront();
    }

    static void close(CoreWnd wnd)
    {
        // Hashtable rejects null keys, hence the null guard; disposing fires windowClosed, whose
        // second remove finds nothing.
        JDialog dlg = (wnd == null) ? null : (JDialog) _dialogs.remove(wnd);
        if (dlg != null)
            dlg.dispose();
    }

    /** The image of this package's images folder, or null when it is missing. */
    public static ImageIcon loadImageIcon(String name)
    {
        try {
            // Any failure to load is caught: a line goes to standard output and null is returned.
            return ImageLoader.getImageAsImageIcon(PresentationBuilderPanel.class, name);
        } catch (Exception xcp) {
            System.out.println("PresentationBuilderPanel: no image " + name);
            return null;
        }
    }

    private final PresentationTree _tree;
    /**
     * Shared by all windows, keyed by the map window, holding each window's open builder dialog.
     */
    private static final Hashtable _dialogs = new Hashtable();
}
