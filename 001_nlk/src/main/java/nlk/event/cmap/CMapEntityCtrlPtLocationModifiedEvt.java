/*
 * Adds no fields; the connection variant extends it with _NodeConnectionPt, while _ctrlPt, _x and
 * _y come from its parent.
 */
package nlk.event.cmap;

import core.base.Module;

/** A control point was moved. */
public class CMapEntityCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtModifiedEvt
{
    public CMapEntityCtrlPtLocationModifiedEvt()
    {
        super();
    }

    public CMapEntityCtrlPtLocationModifiedEvt(Module mod)
    {
        super(mod);
    }
}
