package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import java.awt.BorderLayout;
import javax.swing.JScrollPane;
import nlk.base.ConceptMap;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/**
 * The concept-map window: the map canvas (in a scroll pane) with the side panel, to which modules
 * add their buttons when it posts CMapSidePanelCreatedEvt at init. Registered with Core under the
 * window type "CMapWnd".
 */
public class CMapWnd extends CoreWnd implements CMapComponentWndInterface
{
    protected CMapComponent _cmapComp;
    protected CMapSidePanel _sidePanel;
    protected JScrollPane _scrollPane;

    public static String getStaticWndType()
    {
        return ("CMapWnd");
    }

    public String getContainerType()
    {
        return (getStaticWndType());
    }

    /** A window with a new, empty map. */
    public CMapWnd(Core core)
    {
        this(core, null);
    }

    /** A window showing the given map (a new, empty one when null). */
    public CMapWnd(Core core, ConceptMap cmap)
    {
        super(core);
        _cmapComp = new CMapComponent(core, this, cmap);
        _scrollPane = new JScrollPane(_cmapComp);
        _scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        _scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        _sidePanel = new CMapSidePanel(core, this);
        getContentPane().add(_scrollPane, BorderLayout.CENTER);
        getContentPane().add(_sidePanel, BorderLayout.EAST);
        setTitle(_cmapComp.getMapName());
        setSize(800, 600);
    }

    public void init(boolean showFrame)
    {
        super.init(showFrame);
        // the modules add their side panel buttons while handling this
        _sidePanel.postCreated();
    }

    protected void destroy()
    {
        if (_bWndClosed)
            return;
        _cmapComp.stopTextEdit();
        _sidePanel.postDestroyed();
        super.destroy();
        _cmapComp.dispose();
    }

    public CMapComponent getCMapComponentInFocus()
    {
        return _cmapComp;
    }

    public CMapSidePanel getSidePanel()
    {
        return _sidePanel;
    }
}
