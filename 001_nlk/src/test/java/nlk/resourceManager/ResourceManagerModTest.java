/*
 * Starts a LocalServer, builds a Core holding a ResourceManagerMod, and registers this test as
 * writer and reader of a "Notes" part for the concept map MIME type by posting events. Saving
 * posts a SaveResourceEvt, and the Notes part then appears among the resource's parts. readMap
 * hands the parts table to readData. The field notes is what getData supplies, and notesRead is
 * what readData saw, so the tests compare the two. Setting notes to a DeleteResourcePart removes
 * the part on the next save.
 */
package nlk.resourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.resio.LocalServer;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Saving a map with a module's part into "My CMaps" and opening it again through the resource
 * manager, with a part writer and reader registered by events as a module does.
 */
public class ResourceManagerModTest implements PartWriter, PartReader
{
    Core core;
    ResourceManagerMod rm;
    LocalServer server;
    Object notes = new Vector(java.util.Arrays.asList(new String[] { "notes of the map" }));
    Object notesRead;

    /**
     * Fills the given settings with temporary root and work folders, a system-chosen port and a
     * new client id, so that a Core built later from the same settings sees them. The caller must
     * shut the server down.
     */
    public static LocalServer startLocalServer(CMapSettings settings) throws Exception
    {
        File dir = Files.createTempDirectory("mycmaps").toFile();
        settings.put("server.rootfolder", new File(dir, "root").getPath());
        settings.put("server.workarea", new File(dir, "work").getPath());
        settings.put("server.port", "0");
        settings.put("client.id", new ObjectId());
        return new LocalServer(settings);
    }

    @Before
    public void setUp() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        server = startLocalServer(settings);
        core = new Core(settings);
        rm = new ResourceManagerMod();
        core.addModule(rm);
        // Modules are initialized before the registration events are posted, so that rm handles
        // them.
        core.initModules();
        Vector names = new Vector();
        names.add("Notes");
        core.postModuleEvt(new PartWriterRegistrationEvt(null, ConceptMap.MIME_TYPE, "notesWriter", this, 0));
        core.postModuleEvt(new PartReaderRegistrationEvt(null, ConceptMap.MIME_TYPE, "notesReader", this, names, 0));
    }

    @After
    public void tearDown()
    {
        server.shutdown();
    }

    public Vector getData(Object rsrc, Hashtable parts)
    {
        Vector v = new Vector();
        v.add(new PartWriterData("Notes", "x-notes/x-storable", notes));
        return v;
    }

    public void readData(Object rsrc, Hashtable parts)
    {
        try {
            ResourceReader r = (ResourceReader) parts.get("Notes");
            // A missing Notes part leaves notesRead null. An exception is stored in notesRead so
            // that the test's assertEquals shows it.
            notesRead = (r == null) ? null : r.readResource();
        } catch (Exception xcp) {
            notesRead = xcp;
        }
    }

    /**
     * Posts a save of the component under the name "my map". The event carries either _xcp on
     * failure or the stored _resourceInfo, whose id is returned.
     */
    ObjectId save(CMapComponent cmc) throws Exception
    {
        SaveResourceEvt save = new SaveResourceEvt(null, cmc, "my map");
        core.postModuleEvt(save);
        assertNull(save._xcp);
        return save._resourceInfo.getResourceId();
    }

    @Test
    public void saveAndOpenBringBackTheMapAndThePart() throws Exception
    {
        ConceptMap cmap = new ConceptMap();
        GraphicalConcept gc = new GraphicalConcept(new Concept("water"));
        gc.setX(40);
        new CMapComponent(core, null, cmap).getGraphicalConceptMapRef().addGraphicalEntity(gc);
        // The concept was added through a different component on the same ConceptMap, and it is
        // found again after the round trip.
        ObjectId id = save(new CMapComponent(core, null, cmap));

        ConceptMap read = rm.readMap(null, id);
        assertEquals(notes, notesRead);
        assertEquals("my map", read.getResourceInfoRef().getResourceName());
        CMapComponent shown = new CMapComponent(core, null, read);
        GraphicalConcept gcRead = (GraphicalConcept) shown.getGraphicalEntity(gc.getId());
        assertNotNull(gcRead);
        assertEquals("water", gcRead.getNodeLabel());
        // The x position of 40 survives saving and reading along with the label.
        assertEquals(40, gcRead.getX());
    }

    @Test
    public void deleteResourcePartRemovesThePart() throws Exception
    {
        CMapComponent cmc = new CMapComponent(core, null, new ConceptMap());
        ObjectId id = save(cmc);
        assertTrue(PrivServer.getPrivServer().getResourceParts(id).containsKey("Notes"));

        // A DeleteResourcePart as the part data makes the next save of the same component remove
        // Notes from the same resource id.
        notes = new DeleteResourcePart();
        save(cmc);
        assertFalse(PrivServer.getPrivServer().getResourceParts(id).containsKey("Notes"));
        // The "not read" marker proves that readData ran and found no Notes part, since it sets
        // notesRead to null only when the part is absent.
        notesRead = "not read";
        rm.readMap(null, id);
        assertNull(notesRead);
    }
}
