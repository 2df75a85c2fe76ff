package nlk.event.cmap;

import core.base.Module;

/** An entity was added to the map. */
public class CMapEntityAddedEvt extends CMapDSChangedEvt
{
    public boolean _bTransient = false;

    public CMapEntityAddedEvt()
    {
        super();
    }

    public CMapEntityAddedEvt(Module mod)
    {
        super(mod);
    }
}
