/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndActivatedEvt extends WndEvt
{
    public WndActivatedEvt()
    {
    }

    public WndActivatedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
