/*
 * Unlike CMapDroppedEntityEvt, it extends CMapEvt directly, so it has no _ge or mouse event and
 * lists the dropped entities in _vEntities.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** The user dropped several dragged entities. */
public class CMapDroppedVectorOfEntitiesEvt extends CMapEvt
{
    public Vector _vEntities = new Vector();

    public CMapDroppedVectorOfEntitiesEvt()
    {
        super();
    }

    public CMapDroppedVectorOfEntitiesEvt(Module mod)
    {
        super(mod);
    }
}
