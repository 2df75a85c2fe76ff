package nlk.event.cmap;

import core.base.Module;

/** Styles were added to an entity. */
public class CMapEntityStylesAddedEvt extends CMapEntityStylesModifiedEvt
{
    public CMapEntityStylesAddedEvt()
    {
        super();
    }

    public CMapEntityStylesAddedEvt(Module mod)
    {
        super(mod);
    }
}
