/*
 * Multi-entity select notification; it inherits _ge through CMapEntitySelectedEvt and lists the
 * selected entities in _vEntities, which starts empty.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Several entities were selected. */
public class CMapVectorOfEntitiesSelectedEvt extends CMapEntitySelectedEvt implements CMapVectorEvtInterface
{
    public Vector _vEntities = new Vector();

    public CMapVectorOfEntitiesSelectedEvt()
    {
        super();
    }

    public CMapVectorOfEntitiesSelectedEvt(Module mod)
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
