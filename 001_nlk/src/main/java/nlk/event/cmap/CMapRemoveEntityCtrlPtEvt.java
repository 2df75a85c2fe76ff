/*
 * Adds no fields; the point to remove is given by the inherited _ge and _ctrlPt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Command: remove a control point. */
public class CMapRemoveEntityCtrlPtEvt extends CMapModifyEntityCtrlPtEvt
{
    public CMapRemoveEntityCtrlPtEvt()
    {
        super();
    }

    public CMapRemoveEntityCtrlPtEvt(Module mod)
    {
        super(mod);
    }
}
