/*
 * Adds no fields; it is a sibling of the bidirectional-flag notification under
 * CMapConnectionDirectionModifiedEvt and carries the inherited _ge.
 */
package nlk.event.cmap;

import core.base.Module;

/** A connection was reversed. */
public class CMapReversedConnectionDirectionEvt extends CMapConnectionDirectionModifiedEvt
{
    public CMapReversedConnectionDirectionEvt()
    {
        super();
    }

    public CMapReversedConnectionDirectionEvt(Module mod)
    {
        super(mod);
    }
}
