/*
 * Adds no fields; the selected concept travels in the _ge inherited through CMapEntitySelectedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A concept was selected. */
public class CMapConceptSelectedEvt extends CMapEntitySelectedEvt
{
    public CMapConceptSelectedEvt()
    {
        super();
    }

    public CMapConceptSelectedEvt(Module mod)
    {
        super(mod);
    }
}
