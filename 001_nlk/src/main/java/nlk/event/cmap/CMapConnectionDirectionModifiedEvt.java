/*
 * Shared base for direction notifications; the reversed and bidirectional-flag events both extend
 * it and inherit _ge.
 */
package nlk.event.cmap;

import core.base.Module;

/** The direction of a connection changed. */
public class CMapConnectionDirectionModifiedEvt extends CMapDSChangedEvt
{
    public CMapConnectionDirectionModifiedEvt()
    {
        super();
    }

    public CMapConnectionDirectionModifiedEvt(Module mod)
    {
        super(mod);
    }
}
