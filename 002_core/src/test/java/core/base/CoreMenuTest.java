/*
 * Tests CoreMenu through a windowless CoreMenuContainer whose menu hooks do nothing and whose
 * postMenuItemEvt only records the path and event. One test checks ordering, lookup by
 * slash-separated path and what clicking an item posts; the other checks that a duplicate menu or
 * an item under a missing menu is refused, also for Core's menus kept per window type.
 */
package core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import core.event.MenuItemChosenEvt;
import core.event.MenuItemEvt;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidMenuXcp;

import java.util.Enumeration;

import javax.swing.JMenuItem;

import org.junit.Test;

public class CoreMenuTest
{
    /** A menu container without a window, recording the menu item events it is asked to post. */
    static class Container extends CoreMenuContainer
    {
        /**
         * super(null) gives the container no window.
         */
        Container() { super(null); }
        public String getContainerType() { return "Test"; }
        public boolean okToEnableMenuItem(String menuPath) { return true; }
        public void postMenuItemEvt(String menuPath, MenuItemEvt evt) { _path = menuPath; _evt = evt; }
        public boolean isClosed() { return false; }
        protected void updateMenuContainer() {}
        protected void addMenu(String path, MenuParams params) {}
        protected void addMenuItem(String path, MenuItemParams params) {}
        protected void removeMenu(String path) {}
        protected void removeMenuItem(String path) {}
        String _path;
        MenuItemEvt _evt;
    }

    @Test
    public void menusKeepTheirOrderAndItemsPostTheirPath() throws Exception
    {
        Container c = new Container();
        CoreMenu root = c._menuBarObjects;
        CoreMenu window = root.addMenu("Window", new MenuParams("Window", 2000, 0));
        CoreMenu file = root.addMenu("File", new MenuParams("File", 1000, 0));
        CoreMenu sub = root.addMenu("Window/Sub", new MenuParams("Sub", 500, 0));
        // The item goes three levels deep, under the submenu just added.
        CoreMenuItem item = root.addMenuItem("Window/Sub/Deep", new MenuItemParams("Deep", 1, 0));

        // File, numbered 1000, is expected before Window, numbered 2000, though it was added
        // later.
        Enumeration e = root.getMenusOrdered();
        assertSame(file, e.nextElement());
        assertSame(window, e.nextElement());
        assertSame(sub, root.getActualMenuObject("Window/Sub"));
        assertSame(item, root.getActualMenuObject("Window/Sub/Deep"));

        ((JMenuItem) item.getMenuComponent()).doClick();
        // Clicking the item's Swing component should reach postMenuItemEvt with the full path, as
        // a MenuItemChosenEvt naming the container.
        assertEquals("Window/Sub/Deep", c._path);
        assertEquals("Window/Sub/Deep", ((MenuItemChosenEvt) c._evt).menuSpec);
        assertSame(c, ((MenuItemChosenEvt) c._evt).menuContainer);
    }

    @Test
    public void menuAddedTwiceOrItemWithoutParentIsRefused() throws Exception
    {
        CoreMenu root = new Container()._menuBarObjects;
        root.addMenu("Window", new MenuParams("Window", 2000, 0));
        try { root.addMenu("Window", new MenuParams("Window", 2000, 0)); fail(); } catch(InvalidMenuXcp x) {}
        // Tools was never added, so Run has no parent menu.
        try { root.addMenuItem("Tools/Run", new MenuItemParams("Run", 1, 0)); fail(); } catch(InvalidMenuItemXcp x) {}

        // Core keeps the modules' menus per window type the same way: a second "Window" is refused
        Core core = new Core(null);
        core.addWndMenu(null, "CMapWnd", "Window", new MenuParams("Window", 2000, 0));
        // The same path is accepted once per window type: CMapWnd and OtherWnd each take Window,
        // and a repeat for CMapWnd is refused.
        core.addWndMenu(null, "OtherWnd", "Window", new MenuParams("Window", 2000, 0));
        try { core.addWndMenu(null, "CMapWnd", "Window", new MenuParams("Window", 2000, 0)); fail(); } catch(InvalidMenuXcp x) {}
    }
}
