package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: expand (_bExpand) or shrink big node _ge. */
public class CMapExpandShrinkBigNode extends CMapEvt
{
    public GraphicalEntity _ge;
    public boolean _bExpand;

    public CMapExpandShrinkBigNode()
    {
        super();
    }

    public CMapExpandShrinkBigNode(Module mod)
    {
        super(mod);
    }
}
