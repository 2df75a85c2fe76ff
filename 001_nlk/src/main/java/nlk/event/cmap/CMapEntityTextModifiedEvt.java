package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** The label of a node was modified. */
public class CMapEntityTextModifiedEvt extends CMapEntityModifiedEvt
{
    public String _text;
    /** Events that undo this change (a CMapModifyEntityTextEvt holding the old text). */
    public Vector _undoEvents = new Vector(1);

    public CMapEntityTextModifiedEvt()
    {
        super();
    }

    public CMapEntityTextModifiedEvt(Module mod)
    {
        super(mod);
    }
}
