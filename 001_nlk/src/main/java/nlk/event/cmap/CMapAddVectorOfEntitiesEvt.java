package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: add the graphical entities of _vEntities (nodes before connections). */
public class CMapAddVectorOfEntitiesEvt extends CMapEvt
{
    public boolean _bTransient = false;
    public Vector _vEntities = new Vector();

    public CMapAddVectorOfEntitiesEvt()
    {
        super();
    }

    public CMapAddVectorOfEntitiesEvt(Module mod)
    {
        super(mod);
    }

    public Vector getEntities()
    {
        return _vEntities;
    }
}
