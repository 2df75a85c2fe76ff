package core.event;

import core.base.BaseEvt;
import core.base.CoreView;
import core.base.CoreWnd;

/**
 * Base of the view events: the view type, the view and its window.
 */
public class ViewEvt extends BaseEvt
{
    public ViewEvt()
    {
    }

    public ViewEvt(String viewType, CoreView view, CoreWnd wnd)
    {
        _viewType = viewType;
        _coreView = view;
        _coreWnd = wnd;
    }

    public String _viewType = null;
    public transient CoreView _coreView = null;
    public transient CoreWnd _coreWnd = null;
}
