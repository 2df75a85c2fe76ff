package nlk.event.cmap;

import core.base.Module;
import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.util.CMapComponent;

/** Command: apply layout _newLayout (node positions, canvas size); _prvLayout is the one it replaces. */
public class CMapModifyLayoutEvt extends CMapEvt
{
    public RestoreInfoCMapLayout _newLayout;
    public RestoreInfoCMapLayout _prvLayout;

    public CMapModifyLayoutEvt()
    {
        super();
    }

    public CMapModifyLayoutEvt(Module mod, CMapComponent cmapComp, RestoreInfoCMapLayout newLayout,
            RestoreInfoCMapLayout prvLayout)
    {
        super(mod);
        _cmapComp = cmapComp;
        _newLayout = newLayout;
        _prvLayout = prvLayout;
    }
}
