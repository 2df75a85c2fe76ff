/*
 * Adds no fields; the entity is the _ge from CMapEntityEvt, and the vector variant extends this
 * class.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was deselected. */
public class CMapEntityDeselectedEvt extends CMapEntityEvt
{
    public CMapEntityDeselectedEvt()
    {
        super();
    }

    public CMapEntityDeselectedEvt(Module mod)
    {
        super(mod);
    }
}
