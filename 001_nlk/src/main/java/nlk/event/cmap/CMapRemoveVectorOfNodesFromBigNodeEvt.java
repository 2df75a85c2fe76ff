/*
 * Command payload matching CMapAddVectorOfNodesToBigNodeEvt: _vNodes starts as an empty Vector and
 * _geBigNode stays null until the poster assigns it.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.base.GraphicalNode;

/** Command: take _vNodes out of their big node. */
public class CMapRemoveVectorOfNodesFromBigNodeEvt extends CMapEvt
{
    public GraphicalNode _geBigNode;
    public Vector _vNodes = new Vector();

    public CMapRemoveVectorOfNodesFromBigNodeEvt()
    {
        super();
    }

    public CMapRemoveVectorOfNodesFromBigNodeEvt(Module mod)
    {
        super(mod);
    }
}
