/*
 * Event for the side panel expanding; the button argument may be null since no button is its
 * subject, and the base derives the owner window.
 */
package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The side panel was expanded. */
public class CMapSidePanelShownEvt extends CMapSidePanelEvt
{
    public CMapSidePanelShownEvt()
    {
        super();
    }

    public CMapSidePanelShownEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }
}
