/*
 * Reports facts about the running system: the OS family read from os.name, the Java version, and
 * the screen that holds a point with the part of it windows may use. centerDialog builds on
 * getScreenContaining, and the two mouse tests build on currentOS, so a Mac is detected the same
 * way everywhere.
 */
package core.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Facts about the system the program runs on.
 */
public class SysUtils
{
    public static final int OS_OTHER = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_MAC = 4;

    /** 1 on Windows, 4 on Mac OS, 0 elsewhere. */
    public static int currentOS()
    {
        // The empty default keeps a missing property from failing; lowercasing lets "Mac OS X"
        // match "mac" and give 4.
        String os = System.getProperty("os.name", "").toLowerCase();
        if(os.startsWith("windows")) return(OS_WINDOWS);
        if(os.startsWith("mac")) return(OS_MAC);
        return(OS_OTHER);
    }

    public static String currentJavaVersion()
    {
        return(System.getProperty("java.version", ""));
    }

    /**
     * The screen holding the point, else the default screen. Headless, a 1024x768 screen at 0,0.
     */
    public static ScreenInfo getScreenContaining(Point pt)
    {
        // Without a display no devices can be queried, so a fixed screen is returned whose usable
        // bounds are a separate copy of its bounds.
        if(GraphicsEnvironment.isHeadless())
        {
            Rectangle r = new Rectangle(0, 0, 1024, 768);
            return(new ScreenInfo(r, new Rectangle(r)));
        }
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = ge.getScreenDevices();
        GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
        // A null point skips the search and keeps the default screen; otherwise the first screen
        // whose bounds contain the point wins.
        for(int i = 0; pt != null && i < devices.length; i++)
        {
            GraphicsConfiguration c = devices[i].getDefaultConfiguration();
            if(c.getBounds().contains(pt))
            {
                gc = c;
                break;
            }
        }
        Rectangle bounds = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Usable area is bounds minus insets: a 1920x1080 screen with a 40-pixel bottom inset
        // gives 1920x1040 at the same origin.
        Rectangle usable = new Rectangle(bounds.x + in.left, bounds.y + in.top,
                                         bounds.width - in.left - in.right, bounds.height - in.top - in.bottom);
        return(new ScreenInfo(bounds, usable));
    }

    /** Centres the window on the usable area of the screen holding it. */
    public static void centerDialog(Window w)
    {
        Rectangle r = getScreenContaining(w.getLocation()).rUsableBnds;
        Dimension size = w.getSize();
        // The screen is picked by the window's top-left corner; a 400x300 window on a 1920x1040
        // area at 0,0 goes to 760,370.
        w.setLocation(r.x + (r.width - size.width) / 2, r.y + (r.height - size.height) / 2);
    }

    public static boolean isRightClick(MouseEvent e)
    {
        // On Mac OS a control-click also counts as a right click.
        return(SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()
               || (currentOS() == OS_MAC && e.isControlDown()));
    }

    /** Shift, or Ctrl (Command on Mac), held: the click adds to the selection. */
    public static boolean isMultiSelect(MouseEvent e)
    {
        if(e.isShiftDown()) return(true);
        // Elsewhere the CTRL_DOWN_MASK bit of the extended modifiers decides.
        return(currentOS() == OS_MAC ? e.isMetaDown() : (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
    }
}
