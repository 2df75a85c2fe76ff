package nlk.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.base.Core;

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
 * The builder's tree of a map window (headless: without its drag and drop): Add Slide takes the
 * map's selection into a new slide of the map's presentation; Remove takes out a selected entry,
 * then a selected slide.
 */
public class PresentationTreeTest
{
    @Test
    public void addSlideTakesTheSelectionAndRemoveTakesEntriesAndSlides() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        settings.put("client.id", new ObjectId());
        Core core = new Core(settings);
        PresentationMod pm = new PresentationMod();
        core.addModule(pm);
        core.initModules();
        CMapWnd wnd = HeadlessMapWnd.open(core, new ConceptMap());
        CMapComponent cmc = wnd.getCMapComponentInFocus();
        GraphicalConcept sun = new GraphicalConcept(new Concept("sun"));
        GraphicalConcept moon = new GraphicalConcept(new Concept("moon"));
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt();
        add._cmapComp = cmc;
        add._vEntities.add(sun);
        add._vEntities.add(moon);
        core.postModuleEvt(add);
        CMapSelectVectorOfEntitiesEvt select = new CMapSelectVectorOfEntitiesEvt();
        select._cmapComp = cmc;
        select._vEntities.add(sun);
        select._vEntities.add(moon);
        core.postModuleEvt(select);

        PresentationTree tree = new PresentationBuilderPanel(pm, wnd).getTree();
        PresentationBuilderPanel.perform(tree, "Add_Slide");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        Presentation pres = pm.getPresentation(cmc.getGraphicalConceptMapRef().getConceptMapRef());
        assertEquals(1, pres.size());
        Slide slide = (Slide) pres.elementAt(0);
        assertEquals(2, slide.size());
        assertTrue(slide.contains(sun.getId()) && slide.contains(moon.getId()));
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        DefaultMutableTreeNode slideNode = (DefaultMutableTreeNode) root.getChildAt(0);
        assertSame(slide, slideNode.getUserObject());
        assertEquals(2, slideNode.getChildCount());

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

        tree.setSelectionPath(new TreePath(slideNode.getPath()));
        PresentationBuilderPanel.perform(tree, "Remove");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        assertEquals(0, pres.size());
        assertEquals(0, root.getChildCount());
    }
}
