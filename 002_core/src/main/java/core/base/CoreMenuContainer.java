/*
 * Base for holders of a menu tree: it builds the root node with itself as container, and
 * subclasses decide how the tree is shown, whether each item may be enabled and where item events
 * go.
 */
package core.base;

import core.event.MenuItemEvt;
import core.exception.InvalidMenuItemParamXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidMenuParamXcp;
import core.exception.InvalidMenuXcp;

/**
 * Something that holds a Core-driven menu tree (_menuBarObjects) and posts the events of its
 * menu items to Core.
 */
public abstract class CoreMenuContainer
{
    protected CoreMenuContainer(Core core)
    {
        _core = core;
        // Built here so the root exists before any menus are added; every node added through it
        // shares this container.
        _menuBarObjects = new CoreMenu(this);
    }

    public abstract String getContainerType();
    /**
     * Asked by CoreMenu each time a menu opens, once for each direct item path.
     */
    public abstract boolean okToEnableMenuItem(String menuPath);
    public abstract void postMenuItemEvt(String menuPath, MenuItemEvt evt);
    public abstract boolean isClosed();
    protected abstract void updateMenuContainer();
    protected abstract void addMenu(String path, MenuParams params) throws InvalidMenuXcp, InvalidMenuParamXcp;
    protected abstract void addMenuItem(String path, MenuItemParams params) throws InvalidMenuItemXcp, InvalidMenuItemParamXcp;
    protected abstract void removeMenu(String path) throws InvalidMenuXcp;
    protected abstract void removeMenuItem(String path) throws InvalidMenuItemXcp;

    public Core getCore()
    {
        return(_core);
    }

    protected Core _core;
    protected CoreMenu _menuBarObjects;
}
