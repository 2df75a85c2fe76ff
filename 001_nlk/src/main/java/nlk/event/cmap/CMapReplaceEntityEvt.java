/*
 * Command whose fields match CMapEntityReplacedEvt: _ge is the entity to swap out and _geNew is
 * its replacement.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: replace _ge by _geNew. */
public class CMapReplaceEntityEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public GraphicalEntity _geNew;

    public CMapReplaceEntityEvt()
    {
        super();
    }

    public CMapReplaceEntityEvt(Module mod)
    {
        super(mod);
    }
}
