package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: move several entities. */
public class CMapModifyVectorOfEntitiesLocationEvt extends CMapEvt
{
    public Vector _vEntities = new Vector();
    /** ExtPoint per entity of _vEntities, same order. */
    public Vector _vExtPointValues = new Vector();

    public CMapModifyVectorOfEntitiesLocationEvt()
    {
        super();
    }

    public CMapModifyVectorOfEntitiesLocationEvt(Module mod)
    {
        super(mod);
    }
}
