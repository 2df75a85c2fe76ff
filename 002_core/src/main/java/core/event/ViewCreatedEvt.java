/*
 * View event subtype whose second constructor passes view type, view and window to ViewEvt.
 */
package core.event;

import core.base.CoreView;
import core.base.CoreWnd;

public class ViewCreatedEvt extends ViewEvt
{
    public ViewCreatedEvt()
    {
    }

    public ViewCreatedEvt(String viewType, CoreView view, CoreWnd wnd)
    {
        super(viewType, view, wnd);
    }
}
