package nlk.event.cmap;

import core.base.Module;

/** An entity was moved to (_x, _y). */
public class CMapEntityLocationModifiedEvt extends CMapEntityModifiedEvt
{
    public int _x;
    public int _y;

    public CMapEntityLocationModifiedEvt()
    {
        super();
    }

    public CMapEntityLocationModifiedEvt(Module mod)
    {
        super(mod);
    }
}
