/*
 * Command payload whose fields the poster fills before posting.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;
import nlk.base.GraphicalNode;

/** Command: put _vNodes into big node _geBigNode. */
public class CMapAddVectorOfNodesToBigNodeEvt extends CMapEvt
{
    public GraphicalNode _geBigNode;
    /**
     * Starts as an empty Vector, so callers append nodes directly, while _geBigNode stays null
     * until it is assigned.
     */
    public Vector _vNodes = new Vector();

    public CMapAddVectorOfNodesToBigNodeEvt()
    {
        super();
    }

    public CMapAddVectorOfNodesToBigNodeEvt(Module mod)
    {
        super(mod);
    }
}
