/*
 * Event for a side panel button's panel closing; it passes panel and button to the base, which
 * also looks up the owner window, and adds no accessor of its own.
 */
package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The panel of a side panel button was closed. */
public class CMapSidePanelButtonDeactivatedEvt extends CMapSidePanelEvt
{
    public CMapSidePanelButtonDeactivatedEvt()
    {
        super();
    }

    public CMapSidePanelButtonDeactivatedEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }
}
