package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: set the label of node _ge to _text. */
public class CMapModifyEntityTextEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public String _text;

    public CMapModifyEntityTextEvt()
    {
        super();
    }

    public CMapModifyEntityTextEvt(Module mod)
    {
        super(mod);
    }
}
