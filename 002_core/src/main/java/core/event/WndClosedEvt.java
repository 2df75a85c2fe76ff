/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndClosedEvt extends WndEvt
{
    public WndClosedEvt()
    {
    }

    public WndClosedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
