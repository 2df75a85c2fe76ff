/*
 * Adds no fields; the point's index and coordinates come from the _ctrlPt, _x and _y of
 * CMapEntityCtrlPtModifiedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A control point was added. */
public class CMapEntityCtrlPtAddedEvt extends CMapEntityCtrlPtModifiedEvt
{
    public CMapEntityCtrlPtAddedEvt()
    {
        super();
    }

    public CMapEntityCtrlPtAddedEvt(Module mod)
    {
        super(mod);
    }
}
