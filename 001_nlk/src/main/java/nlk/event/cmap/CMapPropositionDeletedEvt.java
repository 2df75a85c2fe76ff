/*
 * Adds no fields; the broken proposition is in the _prop inherited from CMapPropositionEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A proposition was broken. */
public class CMapPropositionDeletedEvt extends CMapPropositionEvt
{
    public CMapPropositionDeletedEvt()
    {
        super();
    }

    public CMapPropositionDeletedEvt(Module mod)
    {
        super(mod);
    }
}
