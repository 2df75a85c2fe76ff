/*
 * Drives the presentation builder's tree of a headless map window through its actions and a drag.
 * treeWithSunAndMoonSelected builds a fresh Core with the presentation module, opens a window,
 * adds two concepts and selects both by posting events. It then returns the tree of a new builder
 * panel and sets the fields pm, cmc, sun and moon that the tests read. Actions run by name through
 * PresentationBuilderPanel.perform. Each action is followed by an empty invokeAndWait, so work
 * queued on the event thread has finished before the checks.
 */
package nlk.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.mapHistory.HeadlessMapWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * The builder's tree of a map window (headless: without its drag and drop, so a drag gesture is
 * handed to the tree directly): Add Slide takes the map's selection into a new slide of the map's
 * presentation; Add Slide (copy) also copies the selected slide; Remove takes out a selected entry,
 * then a selected slide; a selected slide can be dragged.
 */
public class PresentationTreeTest
{
    /**
     * Set by treeWithSunAndMoonSelected, which each test calls first.
     */
    PresentationMod pm;
    CMapComponent cmc;
    GraphicalConcept sun, moon;

    /** The builder's tree of a new map window holding "sun" and "moon", both selected. */
    PresentationTree treeWithSunAndMoonSelected() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        settings.put("client.id", new ObjectId());
        Core core = new Core(settings);
        pm = new PresentationMod();
        core.addModule(pm);
        core.initModules();
        CMapWnd wnd = HeadlessMapWnd.open(core, new ConceptMap());
        cmc = wnd.getCMapComponentInFocus();
        sun = new GraphicalConcept(new Concept("sun"));
        moon = new GraphicalConcept(new Concept("moon"));
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt();
        add._cmapComp = cmc;
        add._vEntities.add(sun);
        add._vEntities.add(moon);
        // The concepts are added before they are selected, and both events go through the Core to
        // the component.
        core.postModuleEvt(add);
        CMapSelectVectorOfEntitiesEvt select = new CMapSelectVectorOfEntitiesEvt();
        select._cmapComp = cmc;
        select._vEntities.add(sun);
        select._vEntities.add(moon);
        core.postModuleEvt(select);
        return new PresentationBuilderPanel(pm, wnd).getTree();
    }

    @Test
    public void addSlideTakesTheSelectionAndRemoveTakesEntriesAndSlides() throws Exception
    {
        PresentationTree tree = treeWithSunAndMoonSelected();
        PresentationBuilderPanel.perform(tree, "Add_Slide");
        // An empty task run with invokeAndWait returns only after the tasks queued before it on
        // the event thread.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        // The presentation is looked up by the window's ConceptMap.
        Presentation pres = pm.getPresentation(cmc.getGraphicalConceptMapRef().getConceptMapRef());
        assertEquals(1, pres.size());
        Slide slide = (Slide) pres.elementAt(0);
        assertEquals(2, slide.size());
        assertTrue(slide.contains(sun.getId()) && slide.contains(moon.getId()));
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode slideNode = (DefaultMutableTreeNode) root.getChildAt(0);
        assertSame(slide, slideNode.getUserObject());
        assertEquals(2, slideNode.getChildCount());

        // The slide's children may be in either order, so the node for sun is found by its user
        // object.
        DefaultMutableTreeNode sunNode = (DefaultMutableTreeNode) slideNode.getChildAt(0);
        if (sunNode.getUserObject() != sun)
            sunNode = (DefaultMutableTreeNode) slideNode.getChildAt(1);
        tree.setSelectionPath(new TreePath(sunNode.getPath()));
        PresentationBuilderPanel.perform(tree, "Remove");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        assertEquals(1, slide.size());
        assertTrue(slide.contains(moon.getId()));
        assertEquals(1, slideNode.getChildCount());
        assertSame(moon, ((DefaultMutableTreeNode) slideNode.getChildAt(0)).getUserObject());

        // With only the slide node selected, Remove takes out the slide itself.
        tree.setSelectionPath(new TreePath(slideNode.getPath()));
        PresentationBuilderPanel.perform(tree, "Remove");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        assertEquals(0, pres.size());
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void addSlideCopyHoldsAnEntityOfTheCopiedSlideAndTheSelectionOnce() throws Exception
    {
        PresentationTree tree = treeWithSunAndMoonSelected();
        PresentationBuilderPanel.perform(tree, "Add_Slide");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        // The copy takes the copied slide's entities plus the selection; here both are sun and
        // moon, so each is held once and the slide has two.
        PresentationBuilderPanel.perform(tree, "Add_Slide_Copy");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        Presentation pres = pm.getPresentation(cmc.getGraphicalConceptMapRef().getConceptMapRef());
        assertEquals(2, ((Slide) pres.elementAt(1)).size());
        assertEquals(2, ((TreeNode) tree.getModel().getRoot()).getChildAt(1).getChildCount());
    }

    /** Records the drag it is asked to start; made without its constructor, which needs a display. */
    static class RecordingDragSource extends DragSource
    {
        /**
         * The Transferable from the last startDrag; null means no drag was started.
         */
        Transferable started;

        /**
         * Records the Transferable instead of starting a real drag.
         */
        public void startDrag(DragGestureEvent trigger, Cursor cursor, Transferable t, DragSourceListener dsl)
        {
            started = t;
        }
    }

    @Test
    public void aSlideSelectedByTheTreeItselfCanBeDragged() throws Exception
    {
        PresentationTree tree = treeWithSunAndMoonSelected();
        PresentationBuilderPanel.perform(tree, "Add_Slide");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // allocateInstance makes the drag source without running its constructor.
        RecordingDragSource ds = (RecordingDragSource) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, RecordingDragSource.class);
        // Both listener methods are empty, so the recognizer attaches nothing to the tree.
        DragGestureRecognizer dgr = new DragGestureRecognizer(ds, tree) {
            protected void registerListeners() {}
            protected void unregisterListeners() {}
        };
        // After Add Slide the tree has a selected row, and the gesture point is taken inside that
        // row.
        Rectangle row = tree.getPathBounds(tree.getSelectionPath());
        Point at = new Point(row.x + 2, row.y + 2);
        // The gesture is handed straight to the tree, with a single mouse press at that point as
        // its trigger event.
        tree.dragGestureRecognized(new DragGestureEvent(dgr, DnDConstants.ACTION_MOVE, at, Collections.singletonList(
                new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, at.x, at.y, 1, false))));
        // A recorded Transferable shows that the tree started a drag for the selected slide.
        assertNotNull(ds.started);
    }
}
