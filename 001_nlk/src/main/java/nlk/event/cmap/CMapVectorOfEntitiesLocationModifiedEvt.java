/*
 * Multi-entity move notification; it keeps two parallel lists, the entities and their new
 * positions, which callers must fill in step so that index i in one matches index i in the other.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Several entities were moved. */
public class CMapVectorOfEntitiesLocationModifiedEvt extends CMapEntityModifiedEvt implements CMapVectorEvtInterface
{
    public Vector _vEntities = new Vector();
    /** ExtPoint per entity of _vEntities, same order. */
    public Vector _vExtPointValues = new Vector();

    public CMapVectorOfEntitiesLocationModifiedEvt()
    {
        super();
    }

    public CMapVectorOfEntitiesLocationModifiedEvt(Module mod)
    {
        super(mod);
    }

    /**
     * Returns only the entity list, the field itself; callers read the positions from
     * _vExtPointValues directly.
     */
    public Vector getEntities()
    {
        return _vEntities;
    }
}
