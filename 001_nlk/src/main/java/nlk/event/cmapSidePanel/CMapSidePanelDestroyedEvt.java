package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The side panel is going away with its window. */
public class CMapSidePanelDestroyedEvt extends CMapSidePanelEvt
{
    public CMapSidePanelDestroyedEvt()
    {
        super();
    }

    public CMapSidePanelDestroyedEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }
}
