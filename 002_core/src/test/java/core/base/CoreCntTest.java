/*
 * Tests CoreCnt's mouse handling by dispatching synthetic mouse events to it and checking, in
 * order, what listeners added from outside receive through Recorder's log.
 */
package core.base;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class CoreCntTest
{
    /** Records what the outside mouse and motion listeners get. */
    static class Recorder extends MouseAdapter
    {
        public void mousePressed(MouseEvent e) { _log.append("pressed "); }
        public void mouseClicked(MouseEvent e) { _log.append("clicked "); }
        public void mouseDragged(MouseEvent e) { _log.append("dragged "); }
        StringBuffer _log = new StringBuffer();
    }

    static Recorder listen(CoreCnt c)
    {
        Recorder r = new Recorder();
        c.addMouseListener(r);
        c.addMouseMotionListener(r);
        return r;
    }

    static void mouse(CoreCnt c, int id, int x, int y)
    {
        // Each event has button 1 down, a click count of 1 and no popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void outsideListenersGetEventsAgainAfterRemovalAndReset()
    {
        CoreCnt c = new CoreCnt();
        Recorder r = listen(c);
        c.CleanUp();    // as when it is taken out of its container
        c.Reset();      // put back
        mouse(c, MouseEvent.MOUSE_PRESSED, 10, 10);
        mouse(c, MouseEvent.MOUSE_RELEASED, 10, 10);
        // Recorder does not log releases, so a press and release at one point should show as
        // pressed then clicked.
        assertEquals("pressed clicked ", r._log.toString());
    }

    @Test
    public void dragPastTheLeftEdgeIsADrag()
    {
        CoreCnt c = new CoreCnt();
        Recorder r = listen(c);
        mouse(c, MouseEvent.MOUSE_PRESSED, 2, 10);
        mouse(c, MouseEvent.MOUSE_DRAGGED, -4, 10);
        mouse(c, MouseEvent.MOUSE_RELEASED, -4, 10);
        // Moving from x 2 to -4 leaves the component; the expected log holds a drag and no click.
        assertEquals("pressed dragged ", r._log.toString());
    }
}
