/*
 * Event for the side panel collapsing; the button argument may be null since no button is its
 * subject, and the base derives the owner window.
 */
package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The side panel was collapsed. */
public class CMapSidePanelHiddenEvt extends CMapSidePanelEvt
{
    public CMapSidePanelHiddenEvt()
    {
        super();
    }

    public CMapSidePanelHiddenEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }
}
