/*
 * Event whose public _vNodes vector starts empty and is filled by the poster with the nodes
 * removed from a big node.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Nodes were taken out of a big node. */
public class CMapVectorOfNodesRemovedFromBigNodeEvt extends CMapBigNodeChildrenModifiedEvt implements CMapVectorEvtInterface
{
    public Vector _vNodes = new Vector();

    public CMapVectorOfNodesRemovedFromBigNodeEvt()
    {
        super();
    }

    public CMapVectorOfNodesRemovedFromBigNodeEvt(Module mod)
    {
        super(mod);
    }

    /**
     * Returns the field itself, so changes made through it show in _vNodes.
     */
    public Vector getEntities()
    {
        return _vNodes;
    }
}
