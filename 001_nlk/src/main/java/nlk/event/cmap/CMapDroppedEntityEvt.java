package nlk.event.cmap;

import core.base.Module;
import java.awt.event.MouseEvent;

/** The user dropped a dragged entity (ends a move). */
public class CMapDroppedEntityEvt extends CMapEntityEvt
{
    public MouseEvent _mevt;

    public CMapDroppedEntityEvt()
    {
        super();
    }

    public CMapDroppedEntityEvt(Module mod)
    {
        super(mod);
    }
}
