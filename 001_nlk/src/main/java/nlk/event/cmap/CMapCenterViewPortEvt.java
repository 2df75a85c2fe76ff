package nlk.event.cmap;

import core.base.Module;
import nlk.util.CMapComponent;

/** Command: scroll the map so that point (_x, _y) is in the middle of the view. */
public class CMapCenterViewPortEvt extends CMapEvt
{
    public int _x;
    public int _y;

    public CMapCenterViewPortEvt()
    {
        super();
    }

    public CMapCenterViewPortEvt(Module mod, CMapComponent cmapComp, int x, int y)
    {
        super(mod);
        _cmapComp = cmapComp;
        _x = x;
        _y = y;
    }
}
