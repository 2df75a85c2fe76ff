/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndOpenedEvt extends WndEvt
{
    public WndOpenedEvt()
    {
    }

    public WndOpenedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
