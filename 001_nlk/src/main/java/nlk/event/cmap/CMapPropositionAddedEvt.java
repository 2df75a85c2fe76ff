/*
 * Adds no fields; the proposition travels in the _prop inherited from CMapPropositionEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A proposition was formed. */
public class CMapPropositionAddedEvt extends CMapPropositionEvt
{
    public CMapPropositionAddedEvt()
    {
        super();
    }

    public CMapPropositionAddedEvt(Module mod)
    {
        super(mod);
    }
}
