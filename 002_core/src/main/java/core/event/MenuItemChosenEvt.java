package core.event;

import core.base.CoreMenuContainer;

/**
 * Posted when the user chooses a menu item: menuSpec is the item's path, menuContainer the
 * window holding the menu.
 */
public class MenuItemChosenEvt extends MenuItemEvt
{
    public MenuItemChosenEvt()
    {
    }

    public MenuItemChosenEvt(String menuSpec, CoreMenuContainer menuContainer)
    {
        this.menuSpec = menuSpec;
        this.menuContainer = menuContainer;
    }

    public String menuSpec = null;
    public transient CoreMenuContainer menuContainer = null;
}
