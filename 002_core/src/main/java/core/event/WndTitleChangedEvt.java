/*
 * Window event that carries its window, stored by WndEvt, and the string given as _oldTitle.
 */
package core.event;

import core.base.CoreWnd;

public class WndTitleChangedEvt extends WndEvt
{
    public WndTitleChangedEvt()
    {
    }

    public WndTitleChangedEvt(CoreWnd wnd, String oldTitle)
    {
        super(wnd);
        _oldTitle = oldTitle;
    }

    public String _oldTitle = null;
}
