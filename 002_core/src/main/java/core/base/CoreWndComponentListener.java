package core.base;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Component listener of a CoreWnd's frame. Moves and resizes post no event.
 */
public class CoreWndComponentListener implements ComponentListener
{
    public CoreWndComponentListener(CoreWnd wnd)
    {
        _wnd = wnd;
    }

    public void componentResized(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}

    protected CoreWnd _wnd;
}
