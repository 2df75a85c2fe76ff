/*
 * Window event subtype whose second constructor stores the window through WndEvt.
 */
package core.event;

import core.base.CoreWnd;

public class WndClosingEvt extends WndEvt
{
    public WndClosingEvt()
    {
    }

    public WndClosingEvt(CoreWnd wnd)
    {
        super(wnd);
    }
}
