/*
 * Mirror of CMapAddStylesEvt with the same three fields; _bModifyDefault defaults to false and the
 * other two to null.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;
import nlk.base.StyleSheet;

/** Command: remove styles from _ge. */
public class CMapRemoveStylesEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public StyleSheet _styles;
    public boolean _bModifyDefault = false;

    public CMapRemoveStylesEvt()
    {
        super();
    }

    public CMapRemoveStylesEvt(Module mod)
    {
        super(mod);
    }
}
