package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** A map event about one graphical entity (_ge). */
public class CMapEntityEvt extends CMapEvt
{
    public GraphicalEntity _ge;

    public CMapEntityEvt()
    {
        super();
    }

    public CMapEntityEvt(Module mod)
    {
        super(mod);
    }
}
