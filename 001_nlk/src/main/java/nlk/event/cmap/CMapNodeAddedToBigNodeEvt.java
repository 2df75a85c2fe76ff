package nlk.event.cmap;

import core.base.Module;

/** Node _ge was put into big node _geBigNode. */
public class CMapNodeAddedToBigNodeEvt extends CMapBigNodeChildrenModifiedEvt
{
    public CMapNodeAddedToBigNodeEvt()
    {
        super();
    }

    public CMapNodeAddedToBigNodeEvt(Module mod)
    {
        super(mod);
    }
}
