/*
 * Multi-entity delete notification; it inherits _ge through CMapEntityDeletedEvt and lists the
 * deleted entities in _vEntities, which starts empty.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Several entities were deleted. */
public class CMapVectorOfEntitiesDeletedEvt extends CMapEntityDeletedEvt implements CMapVectorEvtInterface
{
    public Vector _vEntities = new Vector();

    public CMapVectorOfEntitiesDeletedEvt()
    {
        super();
    }

    public CMapVectorOfEntitiesDeletedEvt(Module mod)
    {
        super(mod);
    }

    /**
     * Returns the field itself rather than a copy, so callers share the event's list.
     */
    public Vector getEntities()
    {
        return _vEntities;
    }
}
