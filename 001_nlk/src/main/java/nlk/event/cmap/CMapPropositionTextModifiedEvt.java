package nlk.event.cmap;

import core.base.Module;

/** A label of a proposition changed. */
public class CMapPropositionTextModifiedEvt extends CMapPropositionEvt
{
    public CMapPropositionTextModifiedEvt()
    {
        super();
    }

    public CMapPropositionTextModifiedEvt(Module mod)
    {
        super(mod);
    }
}
