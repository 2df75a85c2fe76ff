/*
 * Drives the list view module against a headless map window and checks the map and the module's
 * panel together. setUp builds a Core, wires the module by hand, and opens a map holding one
 * concept. It then polls the outline until the module's side panel has been filled. Each test
 * changes the map in one of three ways: through the panel's propositionAdded, through Swing clicks
 * on the insert panel, or by posting map events on Core. Because notifications arrive on pool
 * threads, tests wait with waitFor on the outline text. assertCounts then compares the map model's
 * counts with the rows of the panel's lists.
 */
package nlk.listView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import core.base.Core;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapPropositionAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.listView.gui.InsertPropositionPanel;
import nlk.listView.gui.ListViewPanel;
import nlk.listView.gui.NodeListPanel;
import nlk.mapHistory.HeadlessMapWnd;
import nlk.util.CMapComponent;

import org.junit.Before;
import org.junit.Test;

/** The module joined to a map window (without its frame) through Core. */
public class ListViewModTest
{
    private Core _core;
    private ListViewMod _mod;
    private CMapWnd _wnd;
    /**
     * Not set by setUp directly: every call to outline() re-reads it from the side panel, so it
     * stays null until the module has added its panel.
     */
    private ListViewPanel _panel;

    @Before
    public void setUp() throws Exception
    {
        // Core gets null settings. The module's handlers are registered before the window opens so
        // they receive the activation and side panel Created events that HeadlessMapWnd.open
        // posts.
        _core = new Core(null);
        _mod = new ListViewMod();
        _mod.initialize(_core);
        _mod.addEvtHandlers();
        // The map starts with the single concept "star", so the filled outline reads "star\n" and
        // assertCounts(1, 0, 0) holds.
        ConceptMap cm = new ConceptMap();
        GraphicalConcept star = new GraphicalConcept(new Concept("star"));
        star.setX(400);
        star.setY(300);
        new GraphicalConceptMap(cm).addGraphicalEntity(star);
        _wnd = HeadlessMapWnd.open(_core, cm);
        // the module's side panel handlers run on Core's pool threads: wait until the panel is
        // filled from the map
        for (int i = 0; i < 500 && !"star\n".equals(outline()); i++)
            Thread.sleep(10);
        // Entering and leaving an empty block on the module's lock makes this thread wait for the
        // filling handler to finish. The poll above gives up after at most 500 times 10 ms, about
        // five seconds.
        synchronized (_mod)
        {
            // the filling handler holds the module's lock until it is done
        }
        // _panel here is the one set by the last outline() call in the poll above.
        assertNotNull(_mod.lookupContainingWindow(_panel));
        assertCounts(1, 0, 0);
    }

    @Test
    public void aPropositionTypedInThePanelGoesIntoTheMapAndAllLists() throws Exception
    {
        // Three new texts give two new concepts and one linking phrase, so the counts go from 1,
        // 0, 0 to 3, 1, 1. The outline nests the proposition under its origin concept, two spaces
        // per level.
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        assertCounts(3, 1, 1);

        // the existing concept and its linking phrase are reused
        _panel.propositionAdded("sun", " heats", "moon");
        // Both targets now hang under the single heats node. The counts expect 4 concepts, still 1
        // linking phrase and 2 propositions, so " heats" with its leading space made no second
        // phrase.
        waitFor("star\nsun\n  heats\n    earth\n    moon\n");
        assertCounts(4, 1, 2);
    }

    @Test
    public void theInsertFieldsAreEmptyAfterAddAndTheSuggestionsChangeOnTheSwingThreadOnly() throws Exception
    {
        // Records the name of any non-Swing thread that changes the first combo box's model. A
        // Vector is used because such changes may come from pool threads.
        final Vector offSwing = new Vector();
        ((JComboBox)find(_panel, JComboBox.class, new Vector()).get(0)).getModel().addListDataListener(new ListDataListener()
        {
            // Both interval notifications are routed to contentsChanged so every kind of model
            // change gets the same thread check.
            public void intervalAdded(ListDataEvent e)   { contentsChanged(e); }
            public void intervalRemoved(ListDataEvent e) { contentsChanged(e); }
            public void contentsChanged(ListDataEvent e)
            {
                if (!SwingUtilities.isEventDispatchThread())
                    offSwing.add(Thread.currentThread().getName());
            }
        });
        // "ma" is typed before the suggestions of the Add arrive
        typeAndAdd("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        // typed() reads the three editors on the Swing thread. "ma" was typed after the click, and
        // it is still there once the map has the proposition.
        assertEquals("[ma, , ]", typed());
        // a proposition already in the map changes no suggestion: the fields are cleared by Add alone
        typeAndAdd("sun", "heats", "earth");
        assertEquals("[ma, , ]", typed());
        // Empty means every model change during both adds ran on the event dispatch thread.
        assertEquals("[]", offSwing.toString());
    }

    @Test
    public void anotherModulesButtonDoesNotFillTheListsAgain() throws Exception
    {
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");

        CMapSidePanel sp = _wnd.getSidePanel();
        // A button belonging to another module, given its own JPanel.
        sp.addSidePanelButton(null, null, null, "other", "Other", new JPanel(), null, 4000);
        // The handler is called directly on this thread, so no waiting is needed. The counts
        // staying at 3, 1, 1 show the rows were not added a second time.
        _mod.handleCMapSidePanelEvt(new CMapSidePanelButtonAddedEvt(null, sp, sp.getSidePanelButton("Other")));
        assertCounts(3, 1, 1);
    }

    @Test
    public void aRowSelectedInAListSelectsItsConceptOnTheMapUntilTheUserChangesIt() throws Exception
    {
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        // The first NodeListPanel in component order is the concept list, as assertCounts also
        // assumes.
        NodeListPanel concepts = (NodeListPanel)find(_panel, NodeListPanel.class, new Vector()).get(0);
        // With the rows sorted on column 0 as earth, star and sun, row 2 is sun, the label the
        // next assert expects selected on the map.
        concepts.getTable().getTableSorter().setSorting(0, 1);
        concepts.getTable().setRowSelectionInterval(2, 2);
        assertEquals("[sun]", selectedOnMap());

        // a map change refreshes the lists without touching the map's selection
        _panel.propositionAdded("moon", "orbits", "earth");
        // The new proposition adds moon as a top-level row; earth appears twice, once under each
        // linking phrase.
        waitFor("moon\n  orbits\n    earth\nstar\nsun\n  heats\n    earth\n");
        assertEquals("[sun]", selectedOnMap());
    }

    @Test
    public void renamingANodeSelectedInTheOutlineKeepsItSelectedOnTheMap() throws Exception
    {
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        ((JTree)find(_panel, JTree.class, new Vector()).get(0)).setSelectionRow(1);
        assertEquals("[sun]", selectedOnMap());

        CMapModifyEntityTextEvt rename = new CMapModifyEntityTextEvt(CMapComponent.USER_ACTIONS);
        rename._cmapComp = _wnd.getCMapComponentInFocus();
        // The rename targets the graphical representation of the concept labelled "sun", found by
        // scanning the map's concepts.
        rename._ge = (GraphicalEntity)((Node)find(_wnd, "sun")).getGraphicalRepRefs().nextElement();
        rename._text = "Sun";
        _core.postModuleEvt(rename);
        waitFor("star\nSun\n  heats\n    earth\n");
        // The selection follows the renamed node rather than being dropped when the outline is
        // rebuilt.
        assertEquals("[Sun]", selectedOnMap());
    }

    @Test
    public void deletingALinkingPhraseOnTheMapKeepsItsConceptsInTheOutline() throws Exception
    {
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        // heats is the map's only linking phrase, so the first element is it.
        Node heats = (Node)_wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getLinkingPhraseRefs().nextElement();
        CMapDeleteVectorOfEntitiesEvt delete = new CMapDeleteVectorOfEntitiesEvt(CMapComponent.USER_ACTIONS);
        delete._cmapComp = _wnd.getCMapComponentInFocus();
        delete._vEntities.add(heats.getGraphicalRepRefs().nextElement());
        _core.postModuleEvt(delete);
        // With its linking phrase gone the proposition goes too. earth, no longer reached through
        // it, becomes a top-level row in the order earth, star, sun.
        waitFor("earth\nstar\nsun\n");
        assertCounts(3, 0, 0);
    }

    @Test
    public void mapChangesOfAWindowWhoseSidePanelIsDestroyedLeaveTheModuleAlone() throws Exception
    {
        _panel.propositionAdded("sun", "heats", "earth");
        waitFor("star\nsun\n  heats\n    earth\n");
        CMapComponent comp = _wnd.getCMapComponentInFocus();
        GraphicalEntity star = (GraphicalEntity)((Node)find(_wnd, "star")).getGraphicalRepRefs().nextElement();
        CMapPropositionAddedEvt prop = new CMapPropositionAddedEvt();
        prop._cmapComp = comp;
        prop._prop = (Proposition)comp.getGraphicalConceptMapRef().getConceptMapRef().getPropositionRefs().nextElement();
        // on() fills the same component and entity into each event. The two vector events both
        // carry star.
        CMapVectorOfEntitiesAddedEvt added = (CMapVectorOfEntitiesAddedEvt)on(comp, star, new CMapVectorOfEntitiesAddedEvt());
        CMapVectorOfEntitiesDeletedEvt deleted = (CMapVectorOfEntitiesDeletedEvt)on(comp, star, new CMapVectorOfEntitiesDeletedEvt());
        added._vEntities.add(star);
        deleted._vEntities.add(star);

        // Each handler below is called directly on this thread after the panel's destruction. The
        // final assert checks that the outline read through the side panel is unchanged by all of
        // them.
        _mod.handleCMapSidePanelEvt(new CMapSidePanelDestroyedEvt(null, _wnd.getSidePanel(), null));
        _mod.handleEntityAddedEvt((CMapConceptAddedEvt)on(comp, star, new CMapConceptAddedEvt()));
        _mod.handleEntityDeletedEvt((CMapEntityDeletedEvt)on(comp, star, new CMapEntityDeletedEvt()));
        _mod.handleEntityTextModifiedEvt((CMapConceptTextModifiedEvt)on(comp, star, new CMapConceptTextModifiedEvt()));
        _mod.handleVectorOfEntitiesAddedEvt(added);
        _mod.handleVectorOfEntitiesDeletedEvt(deleted);
        _mod.handleCMapPropositionEvt(prop);
        assertEquals("star\nsun\n  heats\n    earth\n", outline());
    }

    /**
     * Returns the same event it was given, so the caller can cast it back to its subclass.
     */
    private static CMapDSChangedEvt on(CMapComponent comp, GraphicalEntity ge, CMapDSChangedEvt evt)
    {
        evt._cmapComp = comp;
        evt._ge = ge;
        return evt;
    }

    /** On the Swing thread: types the three texts into the insert panel's editors, clicks Add and types "ma". */
    private void typeAndAdd(final String o, final String l, final String t) throws Exception
    {
        // The three combo boxes in depth-first order, used as origin, linking phrase and target by
        // index.
        final Vector fields = find(_panel, JComboBox.class, new Vector());
        // The last JButton inside the insert panel is the one clicked as Add.
        final Vector buttons = find((Component)find(_panel, InsertPropositionPanel.class, new Vector()).get(0), JButton.class, new Vector());
        // invokeAndWait runs the typing and the click on the event dispatch thread and blocks the
        // test until they are done.
        SwingUtilities.invokeAndWait(new Runnable() { public void run()
        {
            String[] texts = {o, l, t};
            for (int i = 0; i < 3; i++)
                ((JComboBox)fields.get(i)).getEditor().setItem(texts[i]);
            ((JButton)buttons.lastElement()).doClick(0);
            ((JComboBox)fields.get(0)).getEditor().setItem("ma");
        }});
    }

    /**
     * Returns the three editor items as Vector.toString, for example "[ma, , ]".
     */
    private String typed() throws Exception
    {
        final Vector fields = find(_panel, JComboBox.class, new Vector());
        final Vector texts = new Vector();
        SwingUtilities.invokeAndWait(new Runnable() { public void run()
        {
            for (int i = 0; i < 3; i++)
                texts.add(((JComboBox)fields.get(i)).getEditor().getItem());
        }});
        return texts.toString();
    }

    /**
     * Scans concepts only, not linking phrases, and returns the first node with that label or
     * null.
     */
    private static Object find(CMapWnd wnd, String label)
    {
        Enumeration e = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getConceptRefs();
        while (e.hasMoreElements())
        {
            Node n = (Node)e.nextElement();
            if (label.equals(n.getLabel()))
                return n;
        }
        return null;
    }

    /**
     * Casts each selected entity to GraphicalNode and lists labels in selection order, for example
     * "[sun]".
     */
    private String selectedOnMap()
    {
        Vector labels = new Vector();
        for (Enumeration e = _wnd.getCMapComponentInFocus().getSelectedGraphicalEntitys(); e.hasMoreElements();)
            labels.add(((GraphicalNode)e.nextElement()).getNodeRef().getLabel());
        return labels.toString();
    }

    /** Map and panel hold the given numbers of concepts, linking phrases and propositions. */
    private void assertCounts(int concepts, int links, int props)
    {
        ConceptMap cm = _wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
        assertEquals(concepts, count(cm.getConceptRefs()));
        assertEquals(links, count(cm.getLinkingPhraseRefs()));
        assertEquals(props, count(cm.getPropositionRefs()));
        // Lists 0 and 1 are the concept and linking phrase lists in component order. The first
        // JList holds the propositions.
        Vector lists = find(_panel, NodeListPanel.class, new Vector());
        assertEquals(concepts, ((NodeListPanel)lists.get(0)).getTable().getRowCount());
        assertEquals(links, ((NodeListPanel)lists.get(1)).getTable().getRowCount());
        assertEquals(props, ((JList)find(_panel, JList.class, new Vector()).get(0)).getModel().getSize());
    }

    /** Waits until the outline shows the given tree (the map's notifications arrive on pool threads). */
    private void waitFor(String outline) throws InterruptedException
    {
        // Polls for up to 500 times 10 ms.
        for (int i = 0; i < 500 && !outline.equals(outline()); i++)
            Thread.sleep(10);
        // The extra 50 ms lets a late notification change the outline after it first matched, so
        // the final assert still catches it.
        Thread.sleep(50);
        assertEquals(outline, outline());
    }

    private String outline()
    {
        // The side panel is searched afresh each time, and _panel is updated as a side effect.
        Vector v = find(_wnd.getSidePanel(), ListViewPanel.class, new Vector());
        _panel = v.isEmpty() ? null : (ListViewPanel)v.get(0);
        if (_panel == null)
            return null;
        JTree tree = (JTree)find(_panel, JTree.class, new Vector()).get(0);
        try
        {
            // The root itself is not printed: only its children and their subtrees.
            return dump((TreeNode)tree.getModel().getRoot(), "");
        }
        catch (RuntimeException ex)
        {
            return ex.toString(); // read while a pool thread changes it
        }
    }

    /**
     * Prints each child, then its subtree indented by two more spaces. For example, sun with child
     * heats and grandchild earth gives "sun\n  heats\n    earth\n".
     */
    private static String dump(TreeNode n, String indent)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n.getChildCount(); i++)
            sb.append(indent).append(n.getChildAt(i)).append('\n').append(dump(n.getChildAt(i), indent + "  "));
        return sb.toString();
    }

    /**
     * Consumes the enumeration, so it cannot be read again afterwards.
     */
    private static int count(Enumeration e)
    {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    /** The components of class c inside comp, in depth-first order. */
    static Vector find(Component comp, Class c, Vector found)
    {
        // A matching component is added before its children, which gives the depth-first order.
        if (c.isInstance(comp))
            found.add(comp);
        if (comp instanceof Container)
            for (int i = 0; i < ((Container)comp).getComponentCount(); i++)
                find(((Container)comp).getComponent(i), c, found);
        return found;
    }
}
