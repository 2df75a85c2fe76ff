package nlk.event.cmap;

import core.base.Module;

/** A big node was expanded or shrunk. */
public class CMapBigNodeExpandedStateChangedEvt extends CMapEntityModifiedEvt
{
    public CMapBigNodeExpandedStateChangedEvt()
    {
        super();
    }

    public CMapBigNodeExpandedStateChangedEvt(Module mod)
    {
        super(mod);
    }
}
