/*
 * Checks that a CMapDSChangedEvt posted through the Core leads to a repaint of the navigation
 * tool's view for the map window. The test builds a Core with a client id and registers the module
 * with it. It then opens a headless map window and makes a NavToolWnd through openHeadlessTool,
 * entering it in the module's three Hashtables so the tool can be found from the window, the tool
 * or the component. The view's repaint override counts down a latch, and the test waits on that
 * latch for the repaint.
 */
package nlk.navtool;

import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.mapHistory.HeadlessMapWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * A change of a map, posted through the Core, reaches the map's navigation tool through the
 * module's handler. The tool's dialog cannot exist headless: it is made without its frame and
 * entered in the module's tables as the module does when it opens one.
 */
public class CMapNavToolModTest
{
    @Test
    public void aMapChangeReachesTheToolThroughTheModulesHandler() throws Exception
    {
        CMapSettings settings = new CMapSettings();
        settings.put("client.id", new ObjectId());
        Core core = new Core(settings);
        CMapNavToolMod mod = new CMapNavToolMod();
        core.addModule(mod);
        core.initModules();
        CMapWnd wnd = HeadlessMapWnd.open(core, new ConceptMap());
        CMapComponent cmc = wnd.getCMapComponentInFocus();
        final CountDownLatch repainted = new CountDownLatch(1);
        // Only the five-argument repaint is overridden, and it records the request instead of
        // painting.
        NavToolView view = new NavToolView(cmc) {
            public void repaint(long tm, int x, int y, int w, int h)
            {
                repainted.countDown();
            }
        };
        // The tool must be in the module's tables before the event is posted, since the event
        // names only the component and its graphical map.
        openHeadlessTool(mod, wnd, view);

        CMapDSChangedEvt evt = new CMapDSChangedEvt();
        // The component in focus is the same object openHeadlessTool used as the key in
        // _CMComponentHT.
        evt._cmapComp = cmc;
        evt._ge = cmc.getGraphicalConceptMapRef();
        core.postModuleEvt(evt);
        // await returns false if five seconds pass without a repaint, which fails the test.
        assertTrue(repainted.await(5, TimeUnit.SECONDS));
    }

    /** A NavToolWnd showing view, entered in the module's three tables as newNavToolWnd does. */
    static NavToolWnd openHeadlessTool(CMapNavToolMod mod, CMapWnd wnd, NavToolView view) throws Exception
    {
        // Unsafe.allocateInstance makes a NavToolWnd without running any constructor, so no frame
        // is created; its fields start at their defaults, and only _view and _mod are set below.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        NavToolWnd ntw = (NavToolWnd) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, NavToolWnd.class);
        field(NavToolWnd.class, "_view").set(ntw, view);
        field(NavToolWnd.class, "_mod").set(ntw, mod);
        CMapComponent cmc = wnd.getCMapComponentInFocus();
        // The nested class pair is reached by its binary name, and its first declared constructor
        // is called with the module, the tool and the component.
        Constructor c = Class.forName(CMapNavToolMod.class.getName() + "$pair").getDeclaredConstructors()[0];
        c.setAccessible(true);
        // The window maps to its pair, the tool to the window and the component to the window, so
        // a lookup from any of the three reaches the same window.
        table(mod, "_CMapWindowsHT").put(wnd, c.newInstance(mod, ntw, cmc));
        table(mod, "_NavTWindowsHT").put(ntw, wnd);
        table(mod, "_CMComponentHT").put(cmc, wnd);
        return ntw;
    }

    /**
     * Reads a Hashtable field of the module by name; the cast fails if the field holds another
     * type.
     */
    private static Hashtable table(CMapNavToolMod mod, String name) throws Exception
    {
        return (Hashtable) field(CMapNavToolMod.class, name).get(mod);
    }

    /**
     * Finds a field declared on c itself, not an inherited one, and opens it for access.
     */
    private static Field field(Class c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
