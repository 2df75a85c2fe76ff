package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** A module added a button (and its panel) to the side panel. */
public class CMapSidePanelButtonAddedEvt extends CMapSidePanelEvt
{
    public CMapSidePanelButtonAddedEvt()
    {
        super();
    }

    public CMapSidePanelButtonAddedEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }

    public CMapSidePanelButton getAddedCMapSidePanelButton()
    {
        return _button;
    }
}
