package core.base;

import javax.swing.JFrame;

/**
 * The JFrame of a CoreWnd; it knows the CoreWnd it belongs to.
 */
public class CoreFrame extends JFrame
{
    public CoreFrame()
    {
        super();
    }

    public void setParentCoreWnd(CoreWnd wnd)
    {
        _parentCoreWnd = wnd;
    }

    public CoreWnd getParentCoreWnd()
    {
        return(_parentCoreWnd);
    }

    protected CoreWnd _parentCoreWnd = null;
}
