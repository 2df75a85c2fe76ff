/*
 * Command payload; _vEntities starts as an empty Vector that callers fill before posting, and this
 * class does not implement CMapVectorEvtInterface.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: select the entities of _vEntities. */
public class CMapSelectVectorOfEntitiesEvt extends CMapEvt
{
    public Vector _vEntities = new Vector();

    public CMapSelectVectorOfEntitiesEvt()
    {
        super();
    }

    public CMapSelectVectorOfEntitiesEvt(Module mod)
    {
        super(mod);
    }
}
