package nlk.event.cmap;

import core.base.Module;

/** An entity was deleted from the map. */
public class CMapEntityDeletedEvt extends CMapDSChangedEvt
{
    public CMapEntityDeletedEvt()
    {
        super();
    }

    public CMapEntityDeletedEvt(Module mod)
    {
        super(mod);
    }
}
