/*
 * Command payload; _vEntities starts as an empty, untyped Vector that callers fill with entities
 * before posting the event.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: deselect the entities of _vEntities. */
public class CMapDeselectVectorOfEntitiesEvt extends CMapEvt
{
    public Vector _vEntities = new Vector();

    public CMapDeselectVectorOfEntitiesEvt()
    {
        super();
    }

    public CMapDeselectVectorOfEntitiesEvt(Module mod)
    {
        super(mod);
    }
}
