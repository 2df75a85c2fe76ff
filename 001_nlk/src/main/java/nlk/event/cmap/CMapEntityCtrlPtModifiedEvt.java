package nlk.event.cmap;

import core.base.Module;

/** A control point of an entity changed. */
public class CMapEntityCtrlPtModifiedEvt extends CMapEntityModifiedEvt
{
    public int _ctrlPt;
    public int _x;
    public int _y;

    public CMapEntityCtrlPtModifiedEvt()
    {
        super();
    }

    public CMapEntityCtrlPtModifiedEvt(Module mod)
    {
        super(mod);
    }
}
