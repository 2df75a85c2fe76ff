/*
 * Command payload whose _vEntities starts as an empty, untyped Vector, so an event left unfilled
 * names nothing to delete.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: delete the entities of _vEntities. */
public class CMapDeleteVectorOfEntitiesEvt extends CMapEvt
{
    public Vector _vEntities = new Vector();

    public CMapDeleteVectorOfEntitiesEvt()
    {
        super();
    }

    public CMapDeleteVectorOfEntitiesEvt(Module mod)
    {
        super(mod);
    }
}
