/*
 * Builds a canvas on a Core without settings and registers Recorder for entity and proposition
 * events. The tests change the map by posting command events through Core or by feeding mouse and
 * key events to the canvas. They then check the concept map, the canvas's lookup by id and the
 * recorded notifications. Recorder.first returns the earliest recorded event of a class, so tests
 * clear the log before each step they want to check on its own.
 */
package nlk.util;

import static org.junit.Assert.*;

import core.base.Core;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.LinkingPhrase;
import nlk.event.cmap.*;
import org.junit.Before;
import org.junit.Test;

/**
 * The canvas carries out the command events posted through Core and posts the notifications
 * that registered modules receive; the user's own actions post the same notifications.
 */
public class CMapComponentTest
{
    /**
     * Must be a public class with a public handle method, because Core finds handlers by name
     * through reflection.
     */
    public static class Recorder
    {
        public Vector _evts = new Vector();

        public void handle(CMapEvt evt)
        {
            _evts.addElement(evt);
        }

        /**
         * Matches by isInstance, so a class argument also finds events of its subclasses. Returns
         * null when none was recorded.
         */
        CMapEvt first(Class c)
        {
            for (int i = 0; i < _evts.size(); i++)
                if (c.isInstance(_evts.elementAt(i)))
                    return (CMapEvt) _evts.elementAt(i);
            return null;
        }
    }

    private Core _core;
    private Recorder _rec;
    private CMapComponent _comp;
    private ConceptMap _cm;

    @Before
    public void setUp()
    {
        // The Core is built with null settings.
        _core = new Core(null);
        _rec = new Recorder();
        // Priority 16 with the value-2 bit clear runs handle on the posting thread, so
        // notifications are already recorded when postModuleEvt returns. Each prototype also
        // matches its subclasses.
        _core.registerForModuleEvt(null, new CMapEntityEvt(), _rec, "handle", 16);
        _core.registerForModuleEvt(null, new CMapPropositionEvt(), _rec, "handle", 16);
        // The canvas is given no map, yet getGraphicalConceptMapRef returns one that the tests
        // inspect.
        _comp = new CMapComponent(_core, null, null);
        _cm = _comp.getGraphicalConceptMapRef().getConceptMapRef();
    }

    /**
     * Adds the concept at (x, y) through the command event and returns it. Callers check the
     * result themselves.
     */
    private GraphicalConcept addConcept(String label, int x, int y) throws Exception
    {
        GraphicalConcept gc = new GraphicalConcept(new Concept(label));
        gc.setX(x);
        gc.setY(y);
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt(CMapComponent.USER_ACTIONS);
        add._cmapComp = _comp;
        add._vEntities.addElement(gc);
        _core.postModuleEvt(add);
        return gc;
    }

    @Test
    public void addModifyDeleteConceptThroughCommands() throws Exception
    {
        GraphicalConcept gc = addConcept("sun", 100, 80);
        CMapVectorOfEntitiesAddedEvt added = (CMapVectorOfEntitiesAddedEvt) _rec.first(CMapVectorOfEntitiesAddedEvt.class);
        assertNotNull(added);
        // The notification names the canvas that carried out the command.
        assertSame(_comp, added._cmapComp);
        assertTrue(added.getEntities().contains(gc));
        assertTrue(_cm.containsEntity(gc.getConceptRef()));
        // The lookup by id returns the very object that was added.
        assertSame(gc, _comp.getGraphicalEntity(gc.getId()));

        _rec._evts.clear();
        CMapModifyEntityTextEvt mod = new CMapModifyEntityTextEvt(CMapComponent.USER_ACTIONS);
        mod._cmapComp = _comp;
        mod._ge = gc;
        mod._text = "star";
        _core.postModuleEvt(mod);
        assertEquals("star", gc.getConceptRef().getLabel());
        CMapConceptTextModifiedEvt tm = (CMapConceptTextModifiedEvt) _rec.first(CMapConceptTextModifiedEvt.class);
        assertNotNull(tm);
        assertSame(gc, tm._ge);
        assertEquals("star", tm._text);
        // The undo event carries the old text "sun", so undoing restores it.
        assertEquals("sun", ((CMapModifyEntityTextEvt) tm._undoEvents.firstElement())._text);
        // The notification was posted while Core was dispatching mod, so Core set mod as its
        // originating event.
        assertSame(mod, tm.getOriginatingEvt());

        _rec._evts.clear();
        CMapDeleteVectorOfEntitiesEvt del = new CMapDeleteVectorOfEntitiesEvt(CMapComponent.USER_ACTIONS);
        del._cmapComp = _comp;
        del._vEntities.addElement(gc);
        _core.postModuleEvt(del);
        CMapVectorOfEntitiesDeletedEvt deleted = (CMapVectorOfEntitiesDeletedEvt) _rec.first(CMapVectorOfEntitiesDeletedEvt.class);
        assertNotNull(deleted);
        assertTrue(deleted.getEntities().contains(gc));
        assertFalse(_cm.containsEntity(gc.getConceptRef()));
        assertNull(_comp.getGraphicalEntity(gc.getId()));
    }

    @Test
    public void commandForAnotherCanvasIsIgnored() throws Exception
    {
        // A second canvas shares the same Core, so both receive every command event.
        CMapComponent other = new CMapComponent(_core, null, null);
        GraphicalConcept gc = new GraphicalConcept(new Concept("x"));
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt(CMapComponent.USER_ACTIONS);
        add._cmapComp = other;
        add._vEntities.addElement(gc);
        _core.postModuleEvt(add);
        // Only the canvas named in _cmapComp applies the add. The test canvas leaves its own map
        // untouched.
        assertFalse(_cm.containsEntity(gc));
        assertSame(gc, other.getGraphicalEntity(gc.getId()));
    }

    @Test
    public void propositionsFollowConnectionsAndReversal() throws Exception
    {
        GraphicalConcept a = addConcept("sky", 50, 50), b = addConcept("blue", 250, 50);
        LinkingPhrase lp = new LinkingPhrase("is");
        GraphicalLinkingPhrase glp = new GraphicalLinkingPhrase(lp);
        Connection c1 = new Connection(a.getConceptRef(), lp), c2 = new Connection(lp, b.getConceptRef());
        GraphicalConnection g1 = new GraphicalConnection(c1), g2 = new GraphicalConnection(c2);
        _rec._evts.clear();
        CMapAddVectorOfEntitiesEvt add = new CMapAddVectorOfEntitiesEvt(CMapComponent.USER_ACTIONS);
        add._cmapComp = _comp;
        // The two connections come before the linking phrase, in reverse order, so the proposition
        // must be recognised after all three are in.
        add._vEntities.addElement(g2);
        add._vEntities.addElement(g1);
        add._vEntities.addElement(glp);
        _core.postModuleEvt(add);
        CMapPropositionAddedEvt pa = (CMapPropositionAddedEvt) _rec.first(CMapPropositionAddedEvt.class);
        assertNotNull(pa);
        // The proposition sky-is-blue spans three nodes: two concepts and the linking phrase.
        assertEquals(3, pa._prop.getNodes().length);

        _rec._evts.clear();
        CMapReverseConnectionDirectionEvt rev = new CMapReverseConnectionDirectionEvt(CMapComponent.USER_ACTIONS);
        rev._cmapComp = _comp;
        rev._ge = g1;
        _core.postModuleEvt(rev);
        // After reversal, c1 runs from the linking phrase to sky. The chain sky, is, blue is
        // broken, so the proposition is deleted and none is left, while the connection stays on
        // the canvas.
        assertSame(lp, c1.getFirstNodeRef());
        assertNotNull(_rec.first(CMapReversedConnectionDirectionEvt.class));
        assertNotNull(_rec.first(CMapPropositionDeletedEvt.class));
        assertFalse(_cm.getPropositionRefs().hasMoreElements());
        assertSame(g1, _comp.getGraphicalEntity(g1.getId()));
    }

    @Test
    public void restrictedEditModeLetsOnlyListedModulesChangeTheMap() throws Exception
    {
        CMapSetMapEditModeEvt mode = new CMapSetMapEditModeEvt(CMapComponent.USER_ACTIONS);
        mode._cmapComp = _comp;
        // Only the modules in the list may change the map. The add that addConcept posts is then
        // not applied.
        mode._editMode = CMapSetMapEditModeEvt.EDIT_MODE_MODULES_ONLY;
        mode._moduleList = new Vector();
        mode._moduleList.addElement("Recorder");
        _core.postModuleEvt(mode);
        GraphicalConcept gc = addConcept("blocked", 10, 10);
        assertFalse(_cm.containsEntity(gc));
    }

    @Test
    public void userClickDragAndTypingPostNotifications() throws Exception
    {
        GraphicalConcept gc = addConcept("sun", 100, 80);
        _rec._evts.clear();
        long t = System.currentTimeMillis();
        // The press is at (100, 80), exactly where the concept was placed, so it hits the concept.
        _comp.dispatchEvent(new MouseEvent(_comp, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 100, 80, 1, false, MouseEvent.BUTTON1));
        CMapConceptSelectedEvt sel = (CMapConceptSelectedEvt) _rec.first(CMapConceptSelectedEvt.class);
        assertNotNull(sel);
        assertSame(gc, sel._ge);
        assertTrue(_comp.getSelectedGraphicalEntitys().hasMoreElements());

        // Dragging to (130, 100) and releasing there moves the concept by (30, 20), from (100, 80)
        // to (130, 100).
        _comp.dispatchEvent(new MouseEvent(_comp, MouseEvent.MOUSE_DRAGGED, t + 10, MouseEvent.BUTTON1_DOWN_MASK, 130, 100, 1, false, MouseEvent.BUTTON1));
        _comp.dispatchEvent(new MouseEvent(_comp, MouseEvent.MOUSE_RELEASED, t + 20, 0, 130, 100, 1, false, MouseEvent.BUTTON1));
        assertEquals(130, gc.getX());
        assertEquals(100, gc.getY());
        CMapEntityLocationModifiedEvt loc = (CMapEntityLocationModifiedEvt) _rec.first(CMapEntityLocationModifiedEvt.class);
        assertNotNull(loc);
        assertEquals(130, loc._x);
        assertNotNull(_rec.first(CMapDroppedEntityEvt.class));

        _rec._evts.clear();
        // without a focused window key events are not routed: hand them to the canvas' listener
        KeyListener keys = _comp.getKeyListeners()[0];
        // Typing while the concept is selected starts a text edit that replaces the label: "sun"
        // becomes "M", then "Me".
        keys.keyTyped(new KeyEvent(_comp, KeyEvent.KEY_TYPED, t + 30, 0, KeyEvent.VK_UNDEFINED, 'M'));
        keys.keyTyped(new KeyEvent(_comp, KeyEvent.KEY_TYPED, t + 40, 0, KeyEvent.VK_UNDEFINED, 'e'));
        assertSame(gc, _comp.getTextEditNode());
        assertEquals("Me", gc.getConceptRef().getLabel());
        // Backspace takes the label back to "M", and Escape ends the edit. The single notification
        // then carries "M", with "sun" in its undo event.
        keys.keyPressed(new KeyEvent(_comp, KeyEvent.KEY_PRESSED, t + 50, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
        keys.keyPressed(new KeyEvent(_comp, KeyEvent.KEY_PRESSED, t + 60, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        assertNull(_comp.getTextEditNode());
        CMapConceptTextModifiedEvt tm = (CMapConceptTextModifiedEvt) _rec.first(CMapConceptTextModifiedEvt.class);
        assertNotNull(tm);
        assertEquals("M", tm._text);
        assertEquals("sun", ((CMapModifyEntityTextEvt) tm._undoEvents.firstElement())._text);
    }
}
