package nlk.cmapSidePanel;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import nlk.cmap.CMapWnd;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonDeactivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelHiddenEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;

/**
 * The side panel of a map window: a strip of buttons that modules add (addSidePanelButton),
 * each with a panel of its own. Clicking a button expands the side panel and shows that
 * button's panel; clicking the active button again collapses it. Every change is posted as a
 * CMapSidePanel* module event through Core.
 */
public class CMapSidePanel extends JPanel
{
    protected Core _core;
    protected CMapWnd _ownerWnd;
    /** Buttons sorted by position. */
    protected Vector _buttons = new Vector();
    protected Box _buttonStrip = new Box(BoxLayout.Y_AXIS);
    protected JPanel _cards = new JPanel(new CardLayout());
    protected CMapSidePanelButton _activeButton = null;
    protected boolean _bExpanded = false;
    /** Buttons added while Created is being posted. */
    protected Vector _vPendingAdded = null;

    public CMapSidePanel(Core core, CMapWnd ownerWnd)
    {
        super(new BorderLayout());
        _core = core;
        _ownerWnd = ownerWnd;
        add(_buttonStrip, BorderLayout.WEST);
        add(_cards, BorderLayout.CENTER);
        _cards.setVisible(false);
    }

    public CMapWnd getOwnerCMapWnd()
    {
        return _ownerWnd;
    }

    public boolean isExpanded()
    {
        return _bExpanded;
    }

    /**
     * Adds a button for a module panel. Buttons are ordered by ascending position. A name that is
     * already used throws IllegalArgumentException.
     */
    public void addSidePanelButton(ImageIcon normal, ImageIcon rollover, ImageIcon pressed, String tipText,
            final String name, final JPanel panel, Module owner, int position)
    {
        if ((name == null) || (panel == null))
            throw new IllegalArgumentException("name and panel are required");
        if (getSidePanelButton(name) != null)
            throw new IllegalArgumentException("side panel button '" + name + "' exists already");
        final CMapSidePanelButton btn = new CMapSidePanelButton(this, normal, rollover, pressed, tipText, name,
                panel, owner, position);
        int i = 0;
        while ((i < _buttons.size()) && (((CMapSidePanelButton) _buttons.elementAt(i)).getPosition() <= position))
            i++;
        _buttons.insertElementAt(btn, i);
        final int iPos = i;
        // modules may add buttons from a handler thread: the components go in on the event thread
        onEventThread(new Runnable()
        {
            public void run()
            {
                _buttonStrip.add(btn, Math.min(iPos, _buttonStrip.getComponentCount()));
                _cards.add(panel, name);
                revalidate();
                repaint();
            }
        });
        // a module adds its button while it handles the Created event and registers its panel
        // right after: the ButtonAdded events wait until every module has seen Created
        if (_vPendingAdded != null)
            _vPendingAdded.addElement(btn);
        else
            post(new CMapSidePanelButtonAddedEvt(null, this, btn));
    }

    /** The button added under this name, or null. */
    public CMapSidePanelButton getSidePanelButton(String name)
    {
        for (int i = 0; i < _buttons.size(); i++)
        {
            CMapSidePanelButton b = (CMapSidePanelButton) _buttons.elementAt(i);
            if (b.getSideButtonName().equals(name))
                return b;
        }
        return null;
    }

    /** Shows the panel of the button, expanding the side panel. */
    public void activateButton(CMapSidePanelButton btn)
    {
        if (btn == _activeButton)
        {
            if (!_bExpanded)
                setExpanded(true);
            return;
        }
        CMapSidePanelButton prev = _activeButton;
        _activeButton = btn;
        final String name = btn.getSideButtonName();
        onEventThread(new Runnable()
        {
            public void run()
            {
                ((CardLayout) _cards.getLayout()).show(_cards, name);
            }
        });
        if (prev != null)
            post(new CMapSidePanelButtonDeactivatedEvt(null, this, prev));
        if (!_bExpanded)
            setExpanded(true);
        post(new CMapSidePanelButtonActivatedEvt(null, this, btn));
    }

    /** Closes the open panel and collapses the side panel to its button strip. */
    public void collapse()
    {
        if (!_bExpanded)
            return;
        CMapSidePanelButton prev = _activeButton;
        _activeButton = null;
        setExpanded(false);
        if (prev != null)
            post(new CMapSidePanelButtonDeactivatedEvt(null, this, prev));
    }

    void buttonClicked(CMapSidePanelButton btn)
    {
        if (_bExpanded && (btn == _activeButton))
            collapse();
        else
            activateButton(btn);
    }

    protected void setExpanded(boolean bExpanded)
    {
        _bExpanded = bExpanded;
        onEventThread(new Runnable()
        {
            public void run()
            {
                _cards.setVisible(_bExpanded);
                revalidate();
                repaint();
            }
        });
        post(bExpanded ? new CMapSidePanelShownEvt(null, this, _activeButton)
                : new CMapSidePanelHiddenEvt(null, this, null));
    }

    public Dimension getPreferredSize()
    {
        Dimension d = _buttonStrip.getPreferredSize();
        if (_bExpanded && (_activeButton != null))
        {
            Dimension p = _activeButton.getSidePanel().getPreferredSize();
            d = new Dimension(d.width + p.width, Math.max(d.height, p.height));
        }
        return d;
    }

    /** Called by the window once it shows the panel: modules add their buttons now. */
    public void postCreated()
    {
        _vPendingAdded = new Vector();
        post(new CMapSidePanelCreatedEvt(null, this, null));
        Vector v = _vPendingAdded;
        _vPendingAdded = null;
        for (int i = 0; i < v.size(); i++)
            post(new CMapSidePanelButtonAddedEvt(null, this, (CMapSidePanelButton) v.elementAt(i)));
    }

    /** Called by the window when it closes. */
    public void postDestroyed()
    {
        post(new CMapSidePanelDestroyedEvt(null, this, null));
    }

    protected static void onEventThread(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    protected void post(ModuleEvt evt)
    {
        if (_core == null)
            return;
        try
        {
            _core.postModuleEvt(evt);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
