/*
 * The old entity travels in the inherited _ge and the replacement in _geNew; both stay null until
 * assigned.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Entity _ge was replaced by _geNew. */
public class CMapEntityReplacedEvt extends CMapEntityModifiedEvt
{
    public GraphicalEntity _geNew;

    public CMapEntityReplacedEvt()
    {
        super();
    }

    public CMapEntityReplacedEvt(Module mod)
    {
        super(mod);
    }
}
