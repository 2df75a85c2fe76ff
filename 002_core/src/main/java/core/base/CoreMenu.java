/*
 * Keeps a tree of menus and menu items addressed by slash-joined paths, each node holding its
 * children both in a name lookup table and in an order-sorted list. Adds and removes find the
 * parent by walking every path segment but the last from the node they are called on, then update
 * that parent's table and list together and mark it changed. Each non-root node owns a JMenu whose
 * listener re-enables its direct items through the shared container each time the menu opens.
 */
package core.base;

import core.exception.InvalidMenuItemParamXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidMenuParamXcp;
import core.exception.InvalidMenuXcp;

import java.awt.Container;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A node of a menu tree: the root (the menu bar, no component of its own) or a menu holding
 * menus and items. Paths are names joined by '/' ("Window/Show Tool"), relative to the root.
 * _orderedMenus keeps the children by ascending order. The Swing components are placed by the
 * container (CoreWnd), this class keeps the tree.
 */
public class CoreMenu
{
    /** The root of a container's tree. */
    public CoreMenu(CoreMenuContainer container)
    {
        // Root node: the path stays empty and _params and _menu stay null, so getMenuContainer
        // returns null for it.
        _container = container;
    }

    public CoreMenu(String path, MenuParams params, CoreMenuContainer container)
    {
        _path = path;
        _params = params;
        _container = container;
        _menu = new JMenu(params._label);
        // A mnemonic is set only when positive; zero or a negative value leaves the JMenu without
        // one.
        if(params._mnemonic > 0) _menu.setMnemonic(params._mnemonic);
        // items are enabled as the container allows each time the menu opens
        _menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) { updateEnabled(); }
            public void menuDeselected(MenuEvent e) {}
            public void menuCanceled(MenuEvent e) {}
        });
    }

    public Container getMenuContainer()
    {
        return(_menu);
    }

    public String getPath()
    {
        return(_path);
    }

    public synchronized CoreMenu addMenu(String path, MenuParams params) throws InvalidMenuXcp, InvalidMenuParamXcp
    {
        if(params == null || params._label == null) throw new InvalidMenuParamXcp("No label for menu " + path);
        CoreMenu parent = getParentOf(path);
        if(parent == null) throw new InvalidMenuXcp("No parent menu for " + path);
        String name = lastName(path);
        // The duplicate check is per parent and by last name only, so the same name may appear
        // under different menus.
        if(parent._children.get(name) != null) throw new InvalidMenuXcp("Menu already exists: " + path);
        // The new node gets this node's container, so the whole tree shares one container.
        CoreMenu menu = new CoreMenu(path, params, _container);
        parent.insert(name, menu, params._order);
        return(menu);
    }

    public synchronized CoreMenuItem addMenuItem(String path, MenuItemParams params) throws InvalidMenuItemXcp, InvalidMenuItemParamXcp
    {
        if(params == null || params._label == null) throw new InvalidMenuItemParamXcp("No label for menu item " + path);
        CoreMenu parent = getParentOf(path);
        if(parent == null) throw new InvalidMenuItemXcp("No parent menu for " + path);
        String name = lastName(path);
        if(parent._children.get(name) != null) throw new InvalidMenuItemXcp("Menu item already exists: " + path);
        CoreMenuItem item = new CoreMenuItem(path, params, _container);
        parent.insert(name, item, params._order);
        return(item);
    }

    /** The CoreMenu or CoreMenuItem at path, or null. */
    public synchronized Object getActualMenuObject(String path)
    {
        if(path == null) return(null);
        // An empty path names the node this method is called on.
        if(path.length() == 0) return(this);
        CoreMenu parent = getParentOf(path);
        if(parent == null) return(null);
        return(parent._children.get(lastName(path)));
    }

    public synchronized void removeMenu(String path) throws InvalidMenuXcp
    {
        if(!(getActualMenuObject(path) instanceof CoreMenu)) throw new InvalidMenuXcp("No menu " + path);
        // getParentOf cannot return null here, since the lookup above already found an object
        // under that parent.
        getParentOf(path).remove(lastName(path));
    }

    public synchronized void removeMenuItem(String path) throws InvalidMenuItemXcp
    {
        if(getActualMenuObject(path) == null) throw new InvalidMenuItemXcp("No menu item " + path);
        getParentOf(path).remove(lastName(path));
    }

    public synchronized void removeAll()
    {
        _children.clear();
        _orderedMenus.removeAllElements();
        if(_menu != null) _menu.removeAll();
        _bChanged = true;
    }

    /** The children (CoreMenu or CoreMenuItem) by ascending order. */
    public synchronized Enumeration getMenusOrdered()
    {
        // Enumerates a copy, so callers may iterate while children are added or removed.
        return(((Vector) _orderedMenus.clone()).elements());
    }

    /** True if a child was added or removed since the last call. */
    public synchronized boolean menuHasChanged()
    {
        // Read-and-clear, and the flag is per node: changes inside a submenu set that submenu's
        // flag, not this one's.
        boolean b = _bChanged;
        _bChanged = false;
        return(b);
    }

    protected CoreMenu getParentOf(String path)
    {
        CoreMenu parent = this;
        int start = 0, slash;
        // Each segment before a slash must name a child menu; "Window/Show Tool" finds "Window"
        // under this node and returns it, a path with no slash returns this node, and a missing
        // segment or one naming an item gives null.
        while((slash = path.indexOf('/', start)) >= 0)
        {
            Object o = parent._children.get(path.substring(start, slash));
            if(!(o instanceof CoreMenu)) return(null);
            parent = (CoreMenu) o;
            start = slash + 1;
        }
        return(parent);
    }

    protected static String lastName(String path)
    {
        // With no slash, lastIndexOf gives -1, so the whole path is returned.
        return(path.substring(path.lastIndexOf('/') + 1));
    }

    protected void insert(String name, Object child, int order)
    {
        int k = 0;
        while(k < _orderedMenus.size() && orderOf(_orderedMenus.elementAt(k)) <= order) k++;
        _orderedMenus.insertElementAt(child, k);
        _children.put(name, child);
        _bChanged = true;
    }

    protected void remove(String name)
    {
        // The object taken from the table is the one dropped from the ordered list, so both must
        // always hold the same instances.
        Object child = _children.remove(name);
        _orderedMenus.removeElement(child);
        _bChanged = true;
    }

    protected static int orderOf(Object o)
    {
        // Anything that is not a CoreMenu is cast to CoreMenuItem, so the ordered list must hold
        // only these two types.
        return(o instanceof CoreMenu ? ((CoreMenu) o)._params._order : ((CoreMenuItem) o).getOrder());
    }

    protected void updateEnabled()
    {
        // Only direct items are updated; submenus are skipped and update their own items when they
        // open.
        Enumeration e = getMenusOrdered();
        while(e.hasMoreElements())
        {
            Object o = e.nextElement();
            if(o instanceof CoreMenuItem)
            {
                CoreMenuItem item = (CoreMenuItem) o;
                item.getMenuComponent().setEnabled(_container.okToEnableMenuItem(item.getPath()));
            }
        }
    }

    /**
     * Public for reading; changing it directly would bypass _children and the changed flag.
     */
    public Vector _orderedMenus = new Vector();
    protected Hashtable _children = new Hashtable();
    protected boolean _bChanged = false;
    protected String _path = "";
    protected MenuParams _params;
    protected CoreMenuContainer _container;
    protected JMenu _menu = null;
}
