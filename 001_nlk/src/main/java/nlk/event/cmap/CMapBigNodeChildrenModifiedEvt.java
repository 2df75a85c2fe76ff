/*
 * Adds _geBigNode to the _ge inherited from CMapEntityEvt; the node-added and node-removed big
 * node events extend it.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalNode;

/** The children of a big node changed. */
public class CMapBigNodeChildrenModifiedEvt extends CMapEntityModifiedEvt
{
    public GraphicalNode _geBigNode;

    public CMapBigNodeChildrenModifiedEvt()
    {
        super();
    }

    public CMapBigNodeChildrenModifiedEvt(Module mod)
    {
        super(mod);
    }
}
