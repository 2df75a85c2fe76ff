/*
 * Event whose public _vNodes vector starts empty and is filled by the poster with the nodes added
 * to a big node.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Nodes were put into a big node. */
public class CMapVectorOfNodesAddedToBigNodeEvt extends CMapBigNodeChildrenModifiedEvt implements CMapVectorEvtInterface
{
    public Vector _vNodes = new Vector();

    public CMapVectorOfNodesAddedToBigNodeEvt()
    {
        super();
    }

    public CMapVectorOfNodesAddedToBigNodeEvt(Module mod)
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
