package nlk.event.cmap;

import core.base.Module;

/** Styles were removed from an entity. */
public class CMapEntityStylesRemovedEvt extends CMapEntityStylesModifiedEvt
{
    public CMapEntityStylesRemovedEvt()
    {
        super();
    }

    public CMapEntityStylesRemovedEvt(Module mod)
    {
        super(mod);
    }
}
