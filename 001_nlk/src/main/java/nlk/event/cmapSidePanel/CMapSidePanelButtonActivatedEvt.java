/*
 * Event posted when a side panel button's panel opens; the base constructor records the panel, its
 * owner window (null for a null panel) and the button.
 */
package nlk.event.cmapSidePanel;

import core.base.Module;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/** The panel of a side panel button was opened. */
public class CMapSidePanelButtonActivatedEvt extends CMapSidePanelEvt
{
    public CMapSidePanelButtonActivatedEvt()
    {
        super();
    }

    public CMapSidePanelButtonActivatedEvt(Module mod, CMapSidePanel sidePanel, CMapSidePanelButton button)
    {
        super(mod, sidePanel, button);
    }

    /**
     * Reads the button stored by the base constructor.
     */
    public CMapSidePanelButton getActivatedCMapSidePanelButton()
    {
        return _button;
    }
}
