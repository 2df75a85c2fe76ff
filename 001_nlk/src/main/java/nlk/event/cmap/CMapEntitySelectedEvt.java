/*
 * Adds no fields; the selected entity is the inherited _ge, and the concept and vector variants
 * extend this class.
 */
package nlk.event.cmap;

import core.base.Module;

/** An entity was selected. */
public class CMapEntitySelectedEvt extends CMapEntityEvt
{
    public CMapEntitySelectedEvt()
    {
        super();
    }

    public CMapEntitySelectedEvt(Module mod)
    {
        super(mod);
    }
}
