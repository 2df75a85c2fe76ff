/*
 * Extends the control-point move notification, which carries _ctrlPt, _x and _y, with one extra
 * index.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection end point was moved. */
public class CMapConnectionCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtLocationModifiedEvt
{
    /**
     * Holds -1 unless someone assigns it.
     */
    public int _NodeConnectionPt = -1;

    public CMapConnectionCtrlPtLocationModifiedEvt()
    {
        super();
    }

    public CMapConnectionCtrlPtLocationModifiedEvt(Module mod)
    {
        super(mod);
    }
}
