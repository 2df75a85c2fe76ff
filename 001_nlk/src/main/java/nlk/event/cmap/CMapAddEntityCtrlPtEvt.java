/*
 * Adds no fields of its own; _ge, _ctrlPt, _x and _y come from CMapModifyEntityCtrlPtEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Command: add a control point. */
public class CMapAddEntityCtrlPtEvt extends CMapModifyEntityCtrlPtEvt
{
    public CMapAddEntityCtrlPtEvt()
    {
        super();
    }

    public CMapAddEntityCtrlPtEvt(Module mod)
    {
        super(mod);
    }
}
