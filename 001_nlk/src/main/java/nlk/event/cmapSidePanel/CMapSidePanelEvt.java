package nlk.event.cmapSidePanel;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** Base of the events a map window's side panel posts. */
public class CMapSidePanelEvt extends ModuleEvt
{
    protected CMapSidePanel _sidePanel;
    protected CMapWnd _ownerWnd;
    /** The button the event is about (added, activated, deactivated), else null. */
    protected CMapSidePanelButton _button;

    public CMapSidePanelEvt()
    {
        super();
    }

    public CMapSidePanelEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod);
        _sidePanel = sidePanel;
        _ownerWnd = (sidePanel == null) ? null : sidePanel.getOwnerCMapWnd();
        _button = button;
    }

    public CMapWnd getOwnerCMapWnd()
    {
        return _ownerWnd;
    }

    public CMapSidePanel getCMapSidePanel()
    {
        return _sidePanel;
    }
}
