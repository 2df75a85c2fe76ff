/*
 * Base command for direction changes; the reverse and set-bidirectional commands extend it and
 * reuse its _ge connection field.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: change the direction of connection _ge. */
public class CMapModifyConnectionDirectionEvt extends CMapEvt
{
    public GraphicalEntity _ge;

    public CMapModifyConnectionDirectionEvt()
    {
        super();
    }

    public CMapModifyConnectionDirectionEvt(Module mod)
    {
        super(mod);
    }
}
