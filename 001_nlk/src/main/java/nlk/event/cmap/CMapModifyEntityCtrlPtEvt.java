/*
 * Base command for control-point edits; the add, remove and move commands extend it and reuse _ge,
 * the _ctrlPt index and the coordinates _x and _y.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: change a control point of _ge. */
public class CMapModifyEntityCtrlPtEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public int _ctrlPt;
    public int _x;
    public int _y;

    public CMapModifyEntityCtrlPtEvt()
    {
        super();
    }

    public CMapModifyEntityCtrlPtEvt(Module mod)
    {
        super(mod);
    }
}
