package core.event;

import core.base.BaseEvt;

/**
 * Base of the events that menu items post.
 */
public class MenuItemEvt extends BaseEvt
{
    public MenuItemEvt()
    {
    }
}
