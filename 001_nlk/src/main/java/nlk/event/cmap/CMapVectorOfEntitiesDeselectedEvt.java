/*
 * Multi-entity deselect notification; it inherits _ge through CMapEntityDeselectedEvt and lists
 * the deselected entities in _vEntities, which starts empty.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Several entities were deselected. */
public class CMapVectorOfEntitiesDeselectedEvt extends CMapEntityDeselectedEvt implements CMapVectorEvtInterface
{
    public Vector _vEntities = new Vector();

    public CMapVectorOfEntitiesDeselectedEvt()
    {
        super();
    }

    public CMapVectorOfEntitiesDeselectedEvt(Module mod)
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
