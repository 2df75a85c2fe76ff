package core.base;

/**
 * A typed view held by a CoreViewArea of a window.
 */
public class CoreView
{
    public CoreView(String viewType)
    {
        _viewType = viewType;
    }

    public String getViewType()
    {
        return(_viewType);
    }

    public void setParentWnd(CoreWnd wnd)
    {
        _parentWnd = wnd;
    }

    public CoreWnd getParentWnd()
    {
        return(_parentWnd);
    }

    protected String _viewType;
    protected CoreWnd _parentWnd = null;
}
