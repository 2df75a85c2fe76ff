package nlk.event.cmap;

import core.base.Module;

/** The map is about to be saved. */
public class CMapSaveMapPreEvt extends CMapEvt
{
    public CMapSaveMapPreEvt()
    {
        super();
    }

    public CMapSaveMapPreEvt(Module mod)
    {
        super(mod);
    }
}
