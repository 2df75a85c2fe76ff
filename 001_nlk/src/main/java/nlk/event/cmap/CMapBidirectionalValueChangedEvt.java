package nlk.event.cmap;

import core.base.Module;

/** A connection's bidirectional flag changed (originating event: CMapSetBidirectionalValueEvt). */
public class CMapBidirectionalValueChangedEvt extends CMapConnectionDirectionModifiedEvt
{
    public CMapBidirectionalValueChangedEvt()
    {
        super();
    }

    public CMapBidirectionalValueChangedEvt(Module mod)
    {
        super(mod);
    }
}
