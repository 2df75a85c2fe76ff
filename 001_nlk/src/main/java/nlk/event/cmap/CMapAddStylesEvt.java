/*
 * Command payload with public fields that the poster sets; both constructors only chain to
 * CMapEvt, so _ge and _styles start out null.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;
import nlk.base.StyleSheet;

/** Command: add styles to _ge. */
public class CMapAddStylesEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public StyleSheet _styles;
    public boolean _bModifyDefault = false;

    public CMapAddStylesEvt()
    {
        super();
    }

    public CMapAddStylesEvt(Module mod)
    {
        super(mod);
    }
}
