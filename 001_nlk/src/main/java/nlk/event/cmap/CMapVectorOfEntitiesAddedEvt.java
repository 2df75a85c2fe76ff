/*
 * Multi-entity add notification; it keeps _ge and _bTransient from CMapEntityAddedEvt and lists
 * the added entities in _vEntities.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Several entities were added. */
public class CMapVectorOfEntitiesAddedEvt extends CMapEntityAddedEvt implements CMapVectorEvtInterface
{
    public Vector _vEntities = new Vector();

    public CMapVectorOfEntitiesAddedEvt()
    {
        super();
    }

    public CMapVectorOfEntitiesAddedEvt(Module mod)
    {
        super(mod);
    }

    /**
     * Returns the field itself, so changes made through the result alter this event.
     */
    public Vector getEntities()
    {
        return _vEntities;
    }
}
