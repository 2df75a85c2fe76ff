/*
 * Drives the map recorder module through Core and a headless map window. setUp gives Core settings
 * with a client id, registers and initializes the module, and opens an empty map. recordThreeEdits
 * starts the recorder from the Tools menu and toggles recording around three events posted on
 * Core. Tests then take the recorded MapHistory from the module's getData and check it several
 * ways: serialization, stepping or playing back, slider dragging, text export, and saving and
 * re-reading through a local server. gc is the recorded concept, and shown() finds what the map
 * currently displays under its id.
 */
package nlk.mapHistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;
import core.event.MenuItemChosenEvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.PartWriterData;
import nlk.base.StyleSheet;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.resio.LocalServer;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceManager.ResourceManagerModTest;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.storableEvents.EntityModifiedAction;

import org.junit.Before;
import org.junit.Test;

/**
 * The recorder driven as in a map window: Tools > Start CmapRecorder, the record button, three
 * edits of the map (add a concept, rename it, move it), then playback.
 */
public class MapHistoryModTest
{
    Core core;
    MapHistoryMod mod;
    CMapWnd wnd;
    CMapComponent cmc;
    GraphicalConcept gc;

    @Before
    public void setUp() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        // Each setUp gives Core a fresh client id. historyPartSurvivesSaveAndRead builds its own
        // settings and Core instead.
        settings.put("client.id", new ObjectId());
        core = new Core(settings);
        mod = new MapHistoryMod();
        core.addModule(mod);
        core.initModules();
        wnd = HeadlessMapWnd.open(core, new ConceptMap());
        cmc = wnd.getCMapComponentInFocus();
    }

    /** Records: the 800 snapshot, then add "sun" at 10,20, rename it "star", move it to 100,120. */
    void recordThreeEdits() throws Exception
    {
        core.postWndMenuItemEvt(wnd, "Tools/Start CmapRecorder", new MenuItemChosenEvt("Tools/Start CmapRecorder", wnd));
        // The first selectChangeState starts recording and the second at the end stops it.
        mod.selectChangeState();
        gc = new GraphicalConcept(new Concept("sun"));
        gc.setX(10);
        gc.setY(20);
        // The concept is added by posting an event rather than directly, so the recorder sees the
        // change.
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt();
        add._cmapComp = cmc;
        add._vEntities.add(gc);
        core.postModuleEvt(add);
        CMapModifyEntityTextEvt text = new CMapModifyEntityTextEvt();
        text._cmapComp = cmc;
        text._ge = gc;
        text._text = "star";
        core.postModuleEvt(text);
        CMapModifyEntityLocationEvt move = new CMapModifyEntityLocationEvt();
        move._cmapComp = cmc;
        move._ge = gc;
        move._x = 100;
        move._y = 120;
        core.postModuleEvt(move);
        mod.selectChangeState();
    }

    MapHistory history(ConceptMap cmap)
    {
        // The module's first part for the map carries the MapHistory as its data; the Hashtable
        // passed in is empty.
        Vector parts = mod.getData(cmap, new Hashtable());
        return (MapHistory) ((PartWriterData) parts.elementAt(0)).getData();
    }

    /** The concept shown with the recorded concept's id, or null. */
    GraphicalConcept shown()
    {
        return (GraphicalConcept) cmc.getGraphicalEntity(gc.getId());
    }

    static int concepts(CMapComponent cmc)
    {
        int n = 0;
        for (Enumeration e = cmc.getGraphicalConceptMapRef().getConceptMapRef().getConceptRefs(); e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    @Test
    public void recordingThreeEditsGivesTheirActionsAndSteps() throws Exception
    {
        recordThreeEdits();
        MapHistory mh = history(cmc.getGraphicalConceptMapRef().getConceptMapRef());
        // Four actions in recording order. Each opens its own step, so step number equals index: 4
        // steps, numbered 0 to 3.
        String[] ids = { "800", "001", "101", "104" };
        assertEquals(ids.length, mh.getActionCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], mh.getActionAtIndex(i).getActionId());
            assertEquals(i, mh.getStepNumberForActionIndex(i));
        }
        assertEquals(4, mh.getStepCount());
        assertEquals(3, mh.getMaxStepNumber());
    }

    @Test
    public void anActionAppendedToAReadOrClearedHistoryOpensTheNextStep() throws Exception
    {
        recordThreeEdits();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // A round trip through Java serialization. updateTransients is called on the read copy
        // before anything is appended.
        new java.io.ObjectOutputStream(bytes).writeObject(history(cmc.getGraphicalConceptMapRef().getConceptMapRef()));
        MapHistory mh = (MapHistory) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        mh.updateTransients();
        // The appended action opens step 4 after steps 0 to 3, giving 5 steps.
        mh.appendAction(new EntityModifiedAction("101", "ann", gc.getId(), "moon"), null);
        assertEquals(5, mh.getStepCount());
        assertEquals(4, mh.getStepNumberForActionIndex(4));

        mh.clear();
        // After clear, the next action starts again at step 0, and the export strings hold only
        // that one.
        mh.appendAction(new EntityModifiedAction("101", "ann", gc.getId(), "sun"), null);
        assertEquals(1, mh.getActionCount());
        assertEquals(1, mh.getExportStrings().size());
        assertEquals(1, mh.getStepCount());
        assertEquals(0, mh.getStepNumberForActionIndex(0));
    }

    @Test
    public void playbackToStepOneAndUndoToStepZeroShowTheirMaps() throws Exception
    {
        recordThreeEdits();
        // The first step shows the map before any edit, with no concept.
        mod.selectGofirst();
        assertEquals(0, concepts(cmc));

        // Step 1 is the add: one concept labelled "sun" at x 10.
        mod.selectNext();
        assertEquals(1, concepts(cmc));
        assertEquals("sun", shown().getNodeLabel());
        assertEquals(10, shown().getX());

        mod.selectNext();
        assertEquals("star", shown().getNodeLabel());

        // back one step: the map as it was after step 1, rebuilt by the undo actions
        mod.selectPrev();
        assertEquals(1, concepts(cmc));
        assertEquals("sun", shown().getNodeLabel());

        mod.selectPrev();
        assertEquals(0, concepts(cmc));

        // stop puts back the map as it was before playback
        mod.selectStop();
        // Identity, not equality: stop restores the very object that was recorded, not a copy.
        assertTrue(cmc.getGraphicalEntity(gc.getId()) == gc);
    }

    @Test
    public void playReplaysEveryActionOnce() throws Exception
    {
        recordThreeEdits();
        mod.selectGofirst();
        // Routes every text-modified event on Core to countText, so the test can count how often
        // the rename is replayed.
        core.registerForModuleEvt(null, new CMapEntityTextModifiedEvt(), this, "countText", 17);
        MapHistoryEvt play = new MapHistoryEvt(mod);
        play.key = "play";
        play.time = Integer.valueOf(20);
        mod.handleMapHistoryEvt(play);
        // Waits up to 250 times 20 ms for the move to show, then 200 ms more so any extra replayed
        // rename would still be counted.
        for (int i = 0; i < 250 && (shown() == null || shown().getX() != 100); i++)
            Thread.sleep(20);
        Thread.sleep(200);
        assertNotNull("playback ran", shown());
        assertEquals(1, concepts(cmc));
        assertEquals("star", shown().getNodeLabel());
        assertEquals(100, shown().getX());
        assertEquals(120, shown().getY());
        // One text change means the rename was replayed exactly once.
        assertEquals(1, textChanges);
    }

    int textChanges = 0;

    public void countText(CMapEntityTextModifiedEvt evt)
    {
        textChanges++;
    }

    @Test
    public void draggingTheSliderForwardReplaysEveryAction() throws Exception
    {
        recordThreeEdits();
        mod.selectGofirst();
        // Reads the module's private job table, keyed by map component, to reach the slider of
        // this map's playback job.
        java.lang.reflect.Field f = MapHistoryMod.class.getDeclaredField("_MHJobs");
        f.setAccessible(true);
        MapHistoryJob job = (MapHistoryJob) ((Hashtable) f.get(mod)).get(cmc);
        // Setting the slider to 2 replays up to the rename synchronously: the label is "star" but
        // x is still 10.
        job._slider.setValue(2);
        assertEquals(2, job._index);
        assertEquals("star", shown().getNodeLabel());
        assertEquals(10, shown().getX());
    }

    @Test
    public void styleChangeIsRecordedAsAnActionThatReplays() throws Exception
    {
        gc = new GraphicalConcept(new Concept("sun"));
        // gc is added straight to the graphical map, not through an event. The handler is then
        // called directly instead of through recording.
        cmc.getGraphicalConceptMapRef().addGraphicalEntity(gc);
        StyleSheet style = new StyleSheet();
        style.put("background.color", "255,0,0,255");
        CMapEntityStylesAddedEvt evt = new CMapEntityStylesAddedEvt();
        evt._cmapComp = cmc;
        evt._ge = gc;
        evt._styles = style;
        MapHistoryStorableEventHandler h = new MapHistoryStorableEventHandler(mod, core);
        EntityModifiedAction a = h.handleCMapEntityStylesModifiedEvt(evt);
        assertEquals("607", a.getActionId());
        assertNotNull(a.getEventId());
        // Replaying the action yields a styles event aimed at the same gc object with the same
        // style value, and the module as originator.
        CMapAddStylesEvt replay = (CMapAddStylesEvt) h.handleEntityModifiedAction(a, cmc);
        assertTrue(replay._ge == gc);
        assertEquals("255,0,0,255", replay._styles.get("background.color"));
        assertTrue(replay.getOriginatingModule() == mod);
    }

    @Test
    public void exportTextListsTheRecordedEdits() throws Exception
    {
        recordThreeEdits();
        MapHistory mh = history(cmc.getGraphicalConceptMapRef().getConceptMapRef());
        // The export text is the header row followed by one string per action.
        StringBuffer text = new StringBuffer(MapHistory.getExportHeaderRow());
        for (int i = 0; i < mh.getExportStrings().size(); i++)
            text.append(mh.getExportStrings().elementAt(i));
        String nl = MapHistory.getExportRowDelimiter();
        // Pattern.quote makes split treat the delimiter literally rather than as a regular
        // expression.
        String[] rows = text.toString().split(java.util.regex.Pattern.quote(nl));
        assertEquals("time,user,event id,action type,entity type,entity id,entity desc", rows[0]);
        // Header plus one row per recorded action gives 5 rows.
        assertEquals(5, rows.length);
        String user = mh.getActionAtIndex(1).getClientUserName();
        // The first action's row ends with the map's id and an empty description.
        assertTrue(rows[1], rows[1].endsWith(",Start,Recording," + cmc.getGraphicalConceptMapRef().getConceptMapRef().getId() + ","));
        assertTrue(rows[2], rows[2].endsWith("," + user + "," + mh.getActionAtIndex(1).getEventId() + ",Add,Concept," + gc.getId() + ",'sun'"));
        assertTrue(rows[3], rows[3].endsWith(",Modify Text,Concept," + gc.getId() + ",'star'"));
        assertTrue(rows[4], rows[4].endsWith(",Move,Concept," + gc.getId() + ",'star' x:100 y:120"));
    }

    @Test
    public void historyPartSurvivesSaveAndRead() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        // The local server comes from the resource manager's tests and is shut down in the finally
        // block even if an assert fails.
        LocalServer server = ResourceManagerModTest.startLocalServer(settings);
        try {
            // A new Core with the server's settings holds both the resource manager and the
            // recorder, so saving includes the history part.
            core = new Core(settings);
            ResourceManagerMod rm = new ResourceManagerMod();
            mod = new MapHistoryMod();
            core.addModule(rm);
            core.addModule(mod);
            core.initModules();
            wnd = HeadlessMapWnd.open(core, new ConceptMap());
            cmc = wnd.getCMapComponentInFocus();
            recordThreeEdits();
            SaveResourceEvt save = new SaveResourceEvt(null, cmc, "recorded map");
            core.postModuleEvt(save);

            // The test reads _resourceInfo right after posting the save, then reads the map back
            // by its resource id.
            ConceptMap read = rm.readMap(null, save._resourceInfo.getResourceId());
            wnd = HeadlessMapWnd.open(core, read);
            cmc = wnd.getCMapComponentInFocus();
            MapHistory mh = history(read);
            assertEquals(4, mh.getActionCount());
            assertEquals("104", mh.getActionAtIndex(3).getActionId());
            assertEquals(4, mh.getStepCount());
            // The export strings come back with the history, one per action.
            assertEquals(4, mh.getExportStrings().size());

            // the read history plays back on the read map
            mod.selectGofirst();
            assertEquals(0, concepts(cmc));
            mod.selectNext();
            assertEquals("sun", shown().getNodeLabel());
        } finally {
            server.shutdown();
        }
    }
}
