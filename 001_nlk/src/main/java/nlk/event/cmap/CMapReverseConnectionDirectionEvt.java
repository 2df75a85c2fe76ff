/*
 * Adds no fields; the connection to reverse is the _ge inherited from
 * CMapModifyConnectionDirectionEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** Command: reverse connection _ge. */
public class CMapReverseConnectionDirectionEvt extends CMapModifyConnectionDirectionEvt
{
    public CMapReverseConnectionDirectionEvt()
    {
        super();
    }

    public CMapReverseConnectionDirectionEvt(Module mod)
    {
        super(mod);
    }
}
