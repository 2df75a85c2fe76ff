package nlk.navtool;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import nlk.util.CMapComponent;

import org.junit.Test;

/** The overview under the navigation tool's window: dragging its mark scrolls the map. */
public class NavToolViewTest
{
    @Test
    public void draggingTheMarkScrollsTheMapWindowsView()
    {
        CMapComponent comp = new CMapComponent(null, null, null);
        comp.getGraphicalConceptMapRef().setCanvasSize(1400, 1400);
        JScrollPane sp = new JScrollPane(comp);
        sp.setSize(300, 200);
        sp.doLayout();
        sp.getViewport().doLayout();
        NavToolView view = new NavToolView(comp);
        view.setSize(140, 140); // 1400 x 1400 map at scale 0.1

        mouse(view, MouseEvent.MOUSE_PRESSED, 5, 5);   // inside the mark (map 50,50)
        mouse(view, MouseEvent.MOUSE_DRAGGED, 25, 15); // 20,10 further: map 200,100
        mouse(view, MouseEvent.MOUSE_RELEASED, 25, 15);
        JViewport vp = sp.getViewport();
        assertEquals(new Point(200, 100), vp.getViewPosition());

        // a click beside the mark centres the view there
        mouse(view, MouseEvent.MOUSE_PRESSED, 70, 70);
        Point p = vp.getViewPosition();
        assertEquals(new Point(700 - vp.getExtentSize().width / 2, 700 - vp.getExtentSize().height / 2), p);
    }

    private static void mouse(NavToolView view, int id, int x, int y)
    {
        view.dispatchEvent(new MouseEvent(view, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
