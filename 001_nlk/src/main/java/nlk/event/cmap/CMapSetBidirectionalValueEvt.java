package nlk.event.cmap;

import core.base.Module;

/** Command: set the bidirectional flag of connection _ge. */
public class CMapSetBidirectionalValueEvt extends CMapModifyConnectionDirectionEvt
{
    public boolean _bidirectional;

    public CMapSetBidirectionalValueEvt()
    {
        super();
    }

    public CMapSetBidirectionalValueEvt(Module mod)
    {
        super(mod);
    }
}
