/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndDeactivatedEvt extends WndEvt
{
    public WndDeactivatedEvt()
    {
    }

    public WndDeactivatedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
