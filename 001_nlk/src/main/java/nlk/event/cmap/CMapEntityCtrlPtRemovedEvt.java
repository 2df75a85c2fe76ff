/*
 * Adds no fields; _ctrlPt, _x and _y are inherited from CMapEntityCtrlPtModifiedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A control point was removed. */
public class CMapEntityCtrlPtRemovedEvt extends CMapEntityCtrlPtModifiedEvt
{
    public CMapEntityCtrlPtRemovedEvt()
    {
        super();
    }

    public CMapEntityCtrlPtRemovedEvt(Module mod)
    {
        super(mod);
    }
}
