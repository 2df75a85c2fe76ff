/*
 * View event subtype whose second constructor passes view type, view and window to ViewEvt.
 */
package core.event;

import core.base.CoreView;
import core.base.CoreWnd;

public class ViewDestroyedEvt extends ViewEvt
{
    public ViewDestroyedEvt()
    {
    }

    public ViewDestroyedEvt(String viewType, CoreView view, CoreWnd wnd)
    {
        super(viewType, view, wnd);
    }
}
