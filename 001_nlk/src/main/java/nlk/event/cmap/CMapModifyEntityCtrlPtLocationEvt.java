package nlk.event.cmap;

import core.base.Module;

/** Command: move control point _ctrlPt to (_x, _y). */
public class CMapModifyEntityCtrlPtLocationEvt extends CMapModifyEntityCtrlPtEvt
{
    public CMapModifyEntityCtrlPtLocationEvt()
    {
        super();
    }

    public CMapModifyEntityCtrlPtLocationEvt(Module mod)
    {
        super(mod);
    }
}
