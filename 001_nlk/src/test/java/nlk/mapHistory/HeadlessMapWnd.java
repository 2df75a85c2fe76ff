package nlk.mapHistory;

import core.base.Core;
import core.base.CoreWnd;
import core.event.WndActivatedEvt;

import java.lang.reflect.Field;

import javax.swing.JPanel;

import nlk.base.ConceptMap;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.util.CMapComponent;

/**
 * A map window for headless tests: a CMapWnd object made without its frame (which cannot exist
 * headless), holding a real map component and side panel. open() activates it and posts the
 * side panel's Created event, as a window does when it opens.
 */
public class HeadlessMapWnd
{
    public static CMapWnd open(Core core, ConceptMap cmap) throws Exception
    {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        CMapWnd wnd = (CMapWnd) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CMapWnd.class);
        set(CMapWnd.class, wnd, "_cmapComp", new CMapComponent(core, wnd, cmap));
        set(CMapWnd.class, wnd, "_sidePanel", new CMapSidePanel(core, wnd));
        set(CoreWnd.class, wnd, "_contentPane", new JPanel());
        set(core.base.CoreMenuContainer.class, wnd, "_core", core);
        core.postWndEvt(wnd, new WndActivatedEvt(wnd));
        wnd.getSidePanel().postCreated();
        return wnd;
    }

    private static void set(Class c, Object o, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
