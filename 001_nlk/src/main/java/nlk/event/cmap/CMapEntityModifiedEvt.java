package nlk.event.cmap;

import core.base.Module;

/** An entity of the map was modified. */
public class CMapEntityModifiedEvt extends CMapDSChangedEvt
{
    public CMapEntityModifiedEvt()
    {
        super();
    }

    public CMapEntityModifiedEvt(Module mod)
    {
        super(mod);
    }
}
