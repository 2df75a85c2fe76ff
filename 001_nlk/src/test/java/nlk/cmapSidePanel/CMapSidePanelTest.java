/*
 * Checks the order of side-panel events and what the activation event names. A module registered
 * with Core for side-panel events adds a button while handling the Created event, and sets its
 * flag only after that call returns. The flag it records on ButtonAdded therefore shows whether
 * that event came during or after the Created handler. The button is then expanded, and the last
 * activation event received must name it.
 */
package nlk.cmapSidePanel;

import static org.junit.Assert.*;

import core.base.Core;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import org.junit.Test;

public class CMapSidePanelTest
{
    /** Adds its button while handling Created and registers its panel only afterwards (as ListViewMod). */
    public static class PanelModule
    {
        public boolean _bRegistered = false;
        public Vector _evts = new Vector();
        public Vector _registeredAtAdded = new Vector();

        /**
         * Records every event it receives. Core is given this method's name as a string at
         * registration, so a rename is not caught by the compiler.
         */
        public void handle(CMapSidePanelEvt evt)
        {
            _evts.addElement(evt);
            if (evt instanceof CMapSidePanelCreatedEvt)
            {
                evt.getCMapSidePanel().addSidePanelButton(new ImageIcon(), new ImageIcon(), new ImageIcon(), "tip",
                        "List", new JPanel(), null, 5);
                _bRegistered = true;
            }
            else if (evt instanceof CMapSidePanelButtonAddedEvt)
                _registeredAtAdded.addElement(Boolean.valueOf(_bRegistered));
        }
    }

    @Test
    public void buttonAddedComesAfterCreatedIsHandledAndActivationNamesTheButton() throws Exception
    {
        Core core = new Core(null);
        PanelModule mod = new PanelModule();
        core.registerForModuleEvt(null, new CMapSidePanelEvt(), mod, "handle", 16);
        CMapSidePanel sp = new CMapSidePanel(core, null);
        sp.postCreated();
        // One ButtonAdded event arrived, and the flag was already true then, so it was delivered
        // after the Created handler had finished.
        assertEquals(1, mod._registeredAtAdded.size());
        assertEquals(Boolean.TRUE, mod._registeredAtAdded.firstElement());

        CMapSidePanelButton b = sp.getSidePanelButton("List");
        assertNotNull(b);
        b.expandParentSidePanel();
        assertTrue(sp.isExpanded());
        CMapSidePanelButtonActivatedEvt act = null;
        // Keeps the last activation event among those received.
        for (int i = 0; i < mod._evts.size(); i++)
            if (mod._evts.elementAt(i) instanceof CMapSidePanelButtonActivatedEvt)
                act = (CMapSidePanelButtonActivatedEvt) mod._evts.elementAt(i);
        assertNotNull(act);
        assertSame(b, act.getActivatedCMapSidePanelButton());
    }
}
