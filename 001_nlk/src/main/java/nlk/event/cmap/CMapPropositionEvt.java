/*
 * Extends CMapEvt directly rather than CMapEntityEvt, so it has no _ge; _prop holds the
 * proposition.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.Proposition;

/** A proposition of the map changed. */
public class CMapPropositionEvt extends CMapEvt
{
    public Proposition _prop;

    public CMapPropositionEvt()
    {
        super();
    }

    public CMapPropositionEvt(Module mod)
    {
        super(mod);
    }
}
