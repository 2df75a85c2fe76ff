package core.event;

import core.base.BaseEvt;
import core.base.CoreWnd;

/**
 * Base of the window events; _coreWnd is the window concerned.
 */
public class WndEvt extends BaseEvt
{
    public WndEvt()
    {
    }

    public WndEvt(CoreWnd wnd)
    {
        _coreWnd = wnd;
    }

    public transient CoreWnd _coreWnd = null;
}
