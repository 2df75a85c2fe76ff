/*
 * Command naming in _ge the node whose in-place label editing should end; _ge is null until the
 * poster sets it.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: end in-place label editing. */
public class CMapStopTextEditNodeEvt extends CMapEvt
{
    public GraphicalEntity _ge;

    public CMapStopTextEditNodeEvt()
    {
        super();
    }

    public CMapStopTextEditNodeEvt(Module mod)
    {
        super(mod);
    }
}
