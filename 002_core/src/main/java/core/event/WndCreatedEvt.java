/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndCreatedEvt extends WndEvt
{
    public WndCreatedEvt()
    {
    }

    public WndCreatedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
