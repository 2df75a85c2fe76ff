/*
 * Builds two Core clients in the same JVM: ann starts a session on her map, and bob joins it over
 * loopback and gets his map as a copy of hers. The first test posts command events on one client,
 * waits through waitForSent, and then checks the other client's map objects and, on bob's side,
 * the sender names. The other tests call CollaborationStorableEventHandler directly. They check
 * that a drop after a move yields a final move action, and that received actions naming entities
 * absent from the map are trimmed or give no event.
 */
package nlk.synCollab.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.awt.Point;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.synCollab.utils.CollaborationStorableEventHandler;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityModifiedAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two clients in one session over loopback: what one does to the map appears in the other's,
 * with the sender's name on the events.
 */
public class CollaborationModTest
{
    Core coreA, coreB;
    CollaborationMod ann, bob;
    CMapComponent mapA, mapB;
    /**
     * Filled by handleChange with the name carried by each change event that bob's Core delivers.
     */
    Vector namesSeenByB = new Vector();

    /**
     * Each client gets a fresh ObjectId as its client id and the user name that the other side
     * sees on events. The module is added before initModules, so it goes through every init phase.
     */
    Core client(String user, CollaborationMod mod) throws Exception
    {
        CMapSettings settings = new CMapSettings();
        settings.put("client.id", new ObjectId());
        settings.put("user.name", user);
        Core core = new Core(settings);
        core.addModule(mod);
        core.initModules();
        return core;
    }

    /**
     * This must be public, because Core finds the handler by name through getMethods.
     * String.valueOf records a null name as "null" instead of failing.
     */
    public void handleChange(CMapDSChangedEvt evt)
    {
        namesSeenByB.add(String.valueOf(evt._name));
    }

    @Before
    public void setUp() throws Exception
    {
        ann = new CollaborationMod();
        bob = new CollaborationMod();
        coreA = client("ann", ann);
        coreB = client("bob", bob);
        mapA = new CMapComponent(coreA, null, new ConceptMap());
        // The port that ann's session listens on is what bob needs in order to join.
        int port = ann.startSession(mapA);
        ConceptMap copy = bob.joinSession("127.0.0.1", port);
        mapB = new CMapComponent(coreB, null, copy);
        // Bob's component is made from the copied map and only then given to his module as the
        // session's component.
        bob.setSessionComponent(mapB);
        // execType 17 has priority 16 and the value-2 bit clear, so the handler runs on the thread
        // that posts the event. The CMapDSChangedEvt prototype also matches its subclasses.
        coreB.registerForModuleEvt(null, new CMapDSChangedEvt(), this, "handleChange", 17);
    }

    @After
    public void tearDown()
    {
        // Both modules are cleaned up after every test, including failed ones.
        ann.finalCleanup();
        bob.finalCleanup();
    }

    void post(Core core, CMapEvt evt, CMapComponent cmc) throws Exception
    {
        // The event must name its target canvas, or the map it should change is unknown.
        evt._cmapComp = cmc;
        core.postModuleEvt(evt);
        // Waits on ann, then bob, then ann again. A false result from any of them fails the test,
        // so the assertions that follow never read a half-applied change.
        assertTrue(ann.waitForSent(5000));
        assertTrue(bob.waitForSent(5000));
        assertTrue(ann.waitForSent(5000));
    }

    GraphicalConcept concept(String label, int x) throws Exception
    {
        // The concept gets the given x and a fixed y of 10.
        GraphicalConcept gc = new GraphicalConcept(new Concept(label));
        gc.setX(x);
        gc.setY(10);
        return gc;
    }

    @Test
    public void addTextMoveAndDeleteReachTheOtherClient() throws Exception
    {
        GraphicalConcept sun = concept("sun", 10), moon = concept("moon", 50);
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt();
        add._vEntities.add(sun);
        add._vEntities.add(moon);
        post(coreA, add, mapA);
        // The entity is looked up by ann's id on bob's map, so ids must survive the trip through
        // the session.
        GraphicalNode sunB = (GraphicalNode) mapB.getGraphicalEntity(sun.getId());
        assertNotNull(sunB);
        assertEquals("moon", ((GraphicalNode) mapB.getGraphicalEntity(moon.getId())).getNodeLabel());
        // The name comes from ann's client settings and reaches bob's change events.
        assertTrue(namesSeenByB.contains("ann"));

        CMapModifyEntityTextEvt text = new CMapModifyEntityTextEvt();
        text._ge = sun;
        text._text = "star";
        post(coreA, text, mapA);
        // sunB is the object fetched earlier, so the text change must update bob's entity in place
        // and not replace it.
        assertEquals("star", sunB.getNodeLabel());

        CMapModifyVectorOfEntitiesLocationEvt move = new CMapModifyVectorOfEntitiesLocationEvt();
        move._vEntities.add(sun);
        move._vEntities.add(moon);
        // Points pair with entities by index: sun goes to (200, 210) and moon to (300, 310). The
        // checks below read sun's x and moon's y.
        move._vExtPointValues.add(new Point(200, 210));
        move._vExtPointValues.add(new Point(300, 310));
        post(coreA, move, mapA);
        assertEquals(200, sunB.getX());
        assertEquals(310, ((GraphicalNode) mapB.getGraphicalEntity(moon.getId())).getY());

        // the other way: bob renames, ann sees it
        CMapModifyEntityTextEvt back = new CMapModifyEntityTextEvt();
        back._ge = mapB.getGraphicalEntity(moon.getId());
        back._text = "earth";
        post(coreB, back, mapB);
        // The moon object checked is ann's own, so bob's edit has come back to her map.
        assertEquals("earth", moon.getNodeLabel());

        CMapDeleteVectorOfEntitiesEvt del = new CMapDeleteVectorOfEntitiesEvt();
        del._vEntities.add(sun);
        post(coreA, del, mapA);
        // Only the deleted concept goes; its neighbour added in the same event stays.
        assertNull(mapB.getGraphicalEntity(sun.getId()));
        assertNotNull(mapB.getGraphicalEntity(moon.getId()));
    }

    @Test
    public void dropAfterMovingSeveralEntitiesGivesTheFinalMove() throws Exception
    {
        GraphicalConcept sun = concept("sun", 10), moon = concept("moon", 50);
        // The handler is driven directly for ann, without a session round trip.
        CollaborationStorableEventHandler h = new CollaborationStorableEventHandler(coreA, ann, "ann");
        CMapVectorOfEntitiesLocationModifiedEvt moved = new CMapVectorOfEntitiesLocationModifiedEvt();
        moved._cmapComp = mapA;
        moved._vEntities.add(sun);
        moved._vEntities.add(moon);
        moved._vExtPointValues.add(new Point(1, 2));
        moved._vExtPointValues.add(new Point(3, 4));
        // The move of both concepts is recorded first. The drop of moon alone then has a move to
        // finish.
        h.handleCMapEntityModifiedEvt(moved);
        CMapDroppedVectorOfEntitiesEvt drop = new CMapDroppedVectorOfEntitiesEvt();
        drop._vEntities.add(moon);
        EntityModifiedAction last = h.handleCMapDroppedVectorOfEntitiesEvt(drop);
        assertNotNull(last);
        assertEquals(Boolean.TRUE, last.getField("finalAction"));
        assertEquals(1, last.getVectorOfEntities().size());
        // Only moon is kept, with (3, 4), the second point in the move, which was paired with
        // moon.
        assertEquals(moon.getId(), last.getVectorOfEntities().elementAt(0));
        assertEquals(new Point(3, 4), last.getVExtPointValues().elementAt(0));
    }

    @Test
    public void receivedMoveDropsUnknownEntitiesWithTheirPoints() throws Exception
    {
        GraphicalConcept moon = concept("moon", 50);
        // Moon is put only on bob's map. The first id below is a new ObjectId that no map holds.
        mapB.getGraphicalConceptMapRef().addGraphicalEntity(moon);
        Vector ids = new Vector();
        ids.add(new ObjectId());
        ids.add(moon.getId());
        Vector points = new Vector();
        points.add(new Point(1, 2));
        points.add(new Point(3, 4));
        CollaborationStorableEventHandler h = new CollaborationStorableEventHandler(coreB, bob, "bob");
        CMapModifyVectorOfEntitiesLocationEvt evt = (CMapModifyVectorOfEntitiesLocationEvt)
                h.handleEntityModifiedAction(new EntityModifiedAction("103", "ann", ids, points), mapB);
        assertEquals(1, evt._vEntities.size());
        assertEquals(new Point(3, 4), evt._vExtPointValues.elementAt(0));
        // The event carries the sender named in the action, not the receiving user.
        assertEquals("ann", evt._name);
    }

    @Test
    public void receivedEditsOfEntitiesNotOnTheMapGiveNoEvent() throws Exception
    {
        GraphicalConcept gone = concept("gone", 10);
        Vector ids = new Vector();
        ids.add(gone.getId());
        Vector points = new Vector();
        points.add(new Point(1, 2));
        CollaborationStorableEventHandler h = new CollaborationStorableEventHandler(coreB, bob, "bob");
        // Each kind of received action gives null when its entity is absent from the map, here a
        // control point, a text change and a move.
        assertNull(h.handleControlPointAction(new ControlPointAction("301", "ann", 4, 0, 5, 6, gone), mapB));
        assertNull(h.handleEntityModifiedAction(new EntityModifiedAction("101", "ann", gone.getId(), "star"), mapB));
        assertNull(h.handleEntityModifiedAction(new EntityModifiedAction("103", "ann", ids, points), mapB));
    }
}
