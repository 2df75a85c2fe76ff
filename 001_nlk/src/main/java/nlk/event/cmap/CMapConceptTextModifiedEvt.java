/*
 * Adds no fields; it carries _ge, the new _text and _undoEvents inherited from
 * CMapEntityTextModifiedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A concept label was modified. */
public class CMapConceptTextModifiedEvt extends CMapEntityTextModifiedEvt
{
    public CMapConceptTextModifiedEvt()
    {
        super();
    }

    public CMapConceptTextModifiedEvt(Module mod)
    {
        super(mod);
    }
}
