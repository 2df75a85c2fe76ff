package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The side panel of a map window was created. */
public class CMapSidePanelCreatedEvt extends CMapSidePanelEvt
{
    public CMapSidePanelCreatedEvt()
    {
        super();
    }

    public CMapSidePanelCreatedEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }
}
