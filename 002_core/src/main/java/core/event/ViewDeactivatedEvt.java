/*
 * View event subtype whose second constructor passes view type, view and window to ViewEvt.
 */
package core.event;

import core.base.CoreView;
import core.base.CoreWnd;

public class ViewDeactivatedEvt extends ViewEvt
{
    public ViewDeactivatedEvt()
    {
    }

    public ViewDeactivatedEvt(String viewType, CoreView view, CoreWnd wnd)
    {
        super(viewType, view, wnd);
    }
}
