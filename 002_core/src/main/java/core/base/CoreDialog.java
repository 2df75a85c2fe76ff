/*
 * Dialog base that records which CoreWnd or parent CoreDialog it was opened from, so it can later
 * center itself on that parent or, with no parent, on the screen holding its current location. The
 * CoreWnd constructors take the owner from the window's getFrame, while the CoreDialog-parent
 * constructor inherits that dialog's parent window. dispose is routed through disposeCoreDialog,
 * which drops both parent links after the window is released.
 */
package core.base;

import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDialog;

/**
 * The class that all dialog windows must derive from.
 */
public class CoreDialog extends JDialog
{

    public CoreDialog()
    {
        super();
    }
    public CoreDialog(CoreWnd frameParent)
    {
        // A null parent window gives JDialog a null owner frame and leaves _parent null.
        super(frameParent == null ?
                                null : frameParent.getFrame());
        _parent = frameParent;
    }
    public CoreDialog(CoreWnd frameParent, boolean modal)
    {
        super(frameParent == null ?
                                null : frameParent.getFrame(), modal);
        _parent = frameParent;
    }
    public CoreDialog(CoreWnd frameParent, String sTitle)
    {
        super(frameParent == null ?
                                null : frameParent.getFrame(), sTitle);
        _parent = frameParent;
    }
    public CoreDialog(CoreWnd frameParent, String sTitle, boolean modal)
    {
        super(frameParent == null ?
                                null : frameParent.getFrame(), sTitle, modal);
        _parent = frameParent;
    }
    public CoreDialog(CoreDialog parentDLG, String sTitle, boolean modal)
    {
        super(parentDLG, sTitle, modal);
        // With a null parent dialog both links keep their null initial values, so centerOnCoreWnd
        // falls back to centerOnScreen.
        if (parentDLG != null)
        {
            _parent = parentDLG.getParentWnd();
            _parentDLG = parentDLG;
        }
    }

    /*
     * Position the dialog.
     */
     public void centerOnScreen()
     {
        // The screen is picked from the dialog's current top-left corner; a 400-pixel-wide dialog
        // on a screen with rBnds.x 1920 and width 1920 gets x = 1920 + 760 = 2680.
        ScreenInfo si = SysUtils.getScreenContaining(getLocation());

        Dimension size = this.getSize();
        // When the dialog is larger than the screen, it is clamped to the screen's top-left corner.
        int iX = si.rBnds.x + (si.rBnds.width - size.width) / 2;
        int iY = si.rBnds.y + (si.rBnds.height - size.height) / 2;
        if (iX < si.rBnds.x) iX = si.rBnds.x;
        if (iY < si.rBnds.y) iY = si.rBnds.y;
        setLocation(iX, iY);
     }
     public void centerOnCoreWnd()
     {
        if ((_parentDLG == null) && (_parent == null))
        {
            centerOnScreen();
            return;
        }

        Rectangle rectParent = null;
        // The parent dialog wins over the parent window when both are set.
        if (_parentDLG == null)
            rectParent = _parent.getBounds();
        else
            rectParent = _parentDLG.getBounds();
        Rectangle rectWnd = getBounds();

        // Parent x 100, width 800 and dialog width 300 give (200 + 800 - 300) / 2 = 350, centering
        // the dialog on 500; negative results are clamped to 0.
        int iX = (2*rectParent.x + rectParent.width - rectWnd.width) / 2;
        int iY = (2*rectParent.y + rectParent.height - rectWnd.height) / 2;
        if (iX < 0) iX = 0;
        if (iY < 0) iY = 0;
        setLocation(iX, iY);

     }

    public CoreWnd getParentWnd() { return _parent; }
    public CoreDialog getParentDLG() { return _parentDLG; }


    // Override this method, in case you forget to call disposeCoreDialog()!
    public void dispose()

    {
        disposeCoreDialog();
    }

    /**
     * Releases the window first, then clears both links, so getParentWnd and getParentDLG return
     * null afterwards.
     */
    protected void disposeCoreDialog()
    {
        super.dispose();

        _parent = null;
        _parentDLG = null;
    }

    protected CoreWnd _parent = null;
    protected CoreDialog _parentDLG = null;
}
