/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndDeiconifiedEvt extends WndEvt
{
    public WndDeiconifiedEvt()
    {
    }

    public WndDeiconifiedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
