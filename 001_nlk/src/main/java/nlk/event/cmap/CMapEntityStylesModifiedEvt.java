/*
 * Shared base of the styles-added and styles-removed notifications; it mirrors the _styles and
 * _bModifyDefault fields of the add and remove style commands.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Styles of an entity were modified. */
public class CMapEntityStylesModifiedEvt extends CMapEntityModifiedEvt
{
    public StyleSheet _styles;
    public boolean _bModifyDefault = false;

    public CMapEntityStylesModifiedEvt()
    {
        super();
    }

    public CMapEntityStylesModifiedEvt(Module mod)
    {
        super(mod);
    }
}
