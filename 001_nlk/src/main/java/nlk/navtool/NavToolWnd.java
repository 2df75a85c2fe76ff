package nlk.navtool;

import core.base.CoreDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.Timer;
import javax.swing.WindowConstants;

import nlk.cmap.CMapWnd;

/**
 * Floating overview of a map window (see NavToolView): the whole map scaled down, with the part
 * the window shows marked; dragging the mark moves the window's view. Closing it tells the module.
 */
public class NavToolWnd extends CoreDialog
{
    public NavToolWnd(CMapNavToolMod mod, CMapWnd wnd)
    {
        super(wnd, CMapNavToolMod.intl("NavToolWnd_Title"), false);
        _mod = mod;
        _view = new NavToolView(wnd.getCMapComponentInFocus());
        setContentPane(_view);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                _mod.NavToolWndClosedEvtHandler(NavToolWnd.this);
            }
        });
        // scrolling the map window posts no map event: follow its view by polling it
        _timer = new Timer(300, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _view.repaintIfViewMoved();
            }
        });
        _timer.start();
    }

    /** Called with what changed: the GraphicalConceptMap (redraw all) or one GraphicalEntity. */
    public void updateMap(Vector maps)
    {
        _view.updateMap(maps);
    }

    public void dispose()
    {
        _timer.stop();
        super.dispose();
    }

    private CMapNavToolMod _mod;
    private NavToolView _view;
    private Timer _timer;
}
