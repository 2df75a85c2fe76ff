/*
 * Saves a map with two slides through a local server and the resource manager, reads the map back
 * and checks its slides. It then empties the presentation and saves again, checking that the
 * "Presentation" part is gone. Both modules are added before initModules, so the presentation
 * module takes part in the save posted as a SaveResourceEvt. The server is shut down in finally.
 */
package nlk.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.resio.LocalServer;
import nlk.resio.PrivServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceManager.ResourceManagerModTest;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * A map's slides are kept with the map as its part "Presentation".
 */
public class PresentationModTest
{
    @Test
    public void slidesComeBackWithTheMapAndGoWhenEmptied() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        // The local server is started with the settings the Core is then built from.
        LocalServer server = ResourceManagerModTest.startLocalServer(settings);
        try {
            Core core = new Core(settings);
            ResourceManagerMod rm = new ResourceManagerMod();
            PresentationMod pm = new PresentationMod();
            core.addModule(rm);
            core.addModule(pm);
            core.initModules();

            ConceptMap cmap = new ConceptMap();
            ObjectId shown = new ObjectId();
            Slide intro = new Slide();
            intro.setName("Intro");
            intro.add(shown);
            pm.getPresentation(cmap).add(intro);
            // An empty slide inserted at index 0 pushes Intro to index 1, so reading back also
            // checks slide order.
            pm.getPresentation(cmap).insertAt(new Slide(), 0);
            SaveResourceEvt save = new SaveResourceEvt(null, new CMapComponent(core, null, cmap), "slides");
            core.postModuleEvt(save);
            // The save fills in _resourceInfo, and its id is used to read the map back.
            ObjectId id = save._resourceInfo.getResourceId();

            ConceptMap read = rm.readMap(null, id);
            Presentation p = pm.getPresentation(read);
            // The map read back has its own Presentation, so its slides must come from the saved
            // part.
            assertNotSame(pm.getPresentation(cmap), p);
            assertEquals(2, p.size());
            Slide s = (Slide) p.elementAt(1);
            assertEquals("Intro", s.getName());
            assertEquals(intro.getId(), s.getId());
            assertTrue(s.contains(shown));

            // With both slides removed, the second save leaves the resource without the part.
            p.remove(p.elementAt(0));
            p.remove(s);
            core.postModuleEvt(new SaveResourceEvt(null, new CMapComponent(core, null, read), "slides"));
            assertFalse(PrivServer.getPrivServer().getResourceParts(id).containsKey(PresentationMod.PART_NAME));
        } finally {
            server.shutdown();
        }
    }
}
