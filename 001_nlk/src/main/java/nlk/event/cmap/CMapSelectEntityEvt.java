/*
 * Single-entity select command; _ge is null until set, and CMapSelectVectorOfEntitiesEvt covers
 * several entities.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: select _ge. */
public class CMapSelectEntityEvt extends CMapEvt
{
    public GraphicalEntity _ge;

    public CMapSelectEntityEvt()
    {
        super();
    }

    public CMapSelectEntityEvt(Module mod)
    {
        super(mod);
    }
}
