/*
 * Adds no fields; it inherits _ge and _bTransient through CMapEntityAddedEvt and CMapEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A concept was added. */
public class CMapConceptAddedEvt extends CMapEntityAddedEvt
{
    public CMapConceptAddedEvt()
    {
        super();
    }

    public CMapConceptAddedEvt(Module mod)
    {
        super(mod);
    }
}
