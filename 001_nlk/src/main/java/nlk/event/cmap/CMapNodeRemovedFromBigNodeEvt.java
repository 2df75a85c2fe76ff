package nlk.event.cmap;

import core.base.Module;

/** Node _ge was taken out of big node _geBigNode. */
public class CMapNodeRemovedFromBigNodeEvt extends CMapBigNodeChildrenModifiedEvt
{
    public CMapNodeRemovedFromBigNodeEvt()
    {
        super();
    }

    public CMapNodeRemovedFromBigNodeEvt(Module mod)
    {
        super(mod);
    }
}
