/*
 * Adds no fields; like the concept variant, it inherits _ge and _bTransient from
 * CMapEntityAddedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** A linking phrase was added. */
public class CMapLinkingPhraseAddedEvt extends CMapEntityAddedEvt
{
    public CMapLinkingPhraseAddedEvt()
    {
        super();
    }

    public CMapLinkingPhraseAddedEvt(Module mod)
    {
        super(mod);
    }
}
