/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndIconifiedEvt extends WndEvt
{
    public WndIconifiedEvt()
    {
    }

    public WndIconifiedEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
