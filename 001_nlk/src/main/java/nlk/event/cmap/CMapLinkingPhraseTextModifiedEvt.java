/*
 * Adds no fields; the new label is in the inherited _text and the undo events are in _undoEvents
 * from CMapEntityTextModifiedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A linking phrase label was modified. */
public class CMapLinkingPhraseTextModifiedEvt extends CMapEntityTextModifiedEvt
{
    public CMapLinkingPhraseTextModifiedEvt()
    {
        super();
    }

    public CMapLinkingPhraseTextModifiedEvt(Module mod)
    {
        super(mod);
    }
}
