package nlk.event.cmap;

import core.base.Module;

/** The map's data changed; base of all change notifications. */
public class CMapDSChangedEvt extends CMapEntityEvt
{
    public CMapDSChangedEvt()
    {
        super();
    }

    public CMapDSChangedEvt(Module mod)
    {
        super(mod);
    }
}
