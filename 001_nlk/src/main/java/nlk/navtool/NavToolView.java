/*
 * Draws a scaled-down picture of a concept map component and lets the user steer that component's
 * scrolling from it. mapExtent unions the canvas, every visible node box and the current visible
 * area, and scale fits that rectangle into this component. Painting and toMap both use the same
 * extent and scale, so screen and map points agree. Painting records the visible area it drew in
 * _lastView, which repaintIfViewMoved compares against; mouse presses and drags turn screen points
 * into map points and hand them to scrollMapTo, which moves the enclosing JViewport.
 */
package nlk.navtool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.CMapComponent;

/**
 * The drawing of the navigation tool: the map of a component scaled to fit, nodes as boxes and
 * connections as lines, with the component's visible area marked in red. Dragging the mark, or
 * clicking beside it, scrolls the component's JViewport.
 */
public class NavToolView extends JComponent
{
    public NavToolView(CMapComponent cmapComp)
    {
        _cmapComp = cmapComp;
        setOpaque(true);
        // One adapter is registered for both button and motion events, so press, drag and release
        // share the _grab offset.
        MouseAdapter ma = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                Rectangle view = viewableArea();
                if (view == null) return;
                Point p = toMap(e.getPoint());
                // _grab is the press point's offset inside the red mark; keeping it during the
                // drag makes the mark follow the cursor without jumping its corner to it.
                if (view.contains(p))
                    _grab = new Point(p.x - view.x, p.y - view.y);
                else
                {
                    // a click beside the mark centres the view there, then drags it
                    _grab = new Point(view.width / 2, view.height / 2);
                    scrollMapTo(p.x - _grab.x, p.y - _grab.y);
                }
            }

            public void mouseDragged(MouseEvent e)
            {
                if (_grab == null) return;
                Point p = toMap(e.getPoint());
                scrollMapTo(p.x - _grab.x, p.y - _grab.y);
            }

            public void mouseReleased(MouseEvent e)
            {
                _grab = null;
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /** What changed: the GraphicalConceptMap or one GraphicalEntity. The drawing reads the live map. */
    public void updateMap(Vector maps)
    {
        // The vector's contents are not read: any non-empty notice repaints from the live map, and
        // an empty or null one is ignored.
        if (maps != null && !maps.isEmpty())
            repaint();
    }

    /**
     * NavToolWnd's timer polls this, since scrolling posts no map event; it repaints only when the
     * visible area differs from the one last painted, so an idle map costs no redraws.
     */
    void repaintIfViewMoved()
    {
        Rectangle r = viewableArea();
        if (r != null && !r.equals(_lastView))
            repaint();
    }

    /** Overview point to map point. */
    Point toMap(Point p)
    {
        Rectangle ext = mapExtent();
        double s = scale(ext);
        // Inverse of the painting transform: divide by the scale, then shift by the extent's
        // origin. With ext at (-100, 0) and s = 0.2, screen point (50, 30) becomes map point (150,
        // 150).
        return new Point(ext.x + (int)Math.round(p.x / s), ext.y + (int)Math.round(p.y / s));
    }

    private double scale(Rectangle ext)
    {
        // The smaller ratio keeps the whole extent visible and keeps its shape. A 1000 x 500
        // extent in a 200 x 200 view gives min(0.2, 0.4) = 0.2, leaving the lower part of the view
        // empty.
        double s = Math.min(getWidth() / (double)ext.width, getHeight() / (double)ext.height);
        // Before layout the component has zero size and s would be 0; toMap divides by it, so 1 is
        // used instead.
        return s > 0 ? s : 1;
    }

    /** The canvas, widened by any node or view outside it. */
    Rectangle mapExtent()
    {
        GraphicalConceptMap gcm = _cmapComp.getGraphicalConceptMapRef();
        // The canvas size is floored at 1 so the extent never has zero width or height, which
        // would make scale divide by zero.
        Rectangle ext = new Rectangle(0, 0, Math.max(1, gcm.getCanvasWidth()), Math.max(1, gcm.getCanvasHeight()));
        Vector nodes = graphicalNodes(gcm.getConceptMapRef());
        for (int i = 0; i < nodes.size(); i++)
            ext.add(bounds((GraphicalNode)nodes.get(i)));
        Rectangle view = viewableArea();
        if (view != null)
            ext.add(view);
        return ext;
    }

    /**
     * Moves the component's view so that its top left corner shows map point (x, y). The
     * component scrolls inside a JViewport; its zoom is the ratio of the viewport to the visible area.
     */
    void scrollMapTo(int x, int y)
    {
        JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, _cmapComp);
        Rectangle view = viewableArea();
        if (vp == null || view == null || view.width <= 0)
            return;
        Dimension vs = vp.getViewSize(), es = vp.getExtentSize();
        // zoom converts map units to viewport pixels: an extent of 800 pixels showing 400 map
        // units gives 2, so map x = 100 scrolls to pixel 200.
        double zoom = es.width / (double)view.width;
        // The position is clamped to 0..(view size minus extent size) so the viewport never shows
        // past the component's edge; when the component is narrower than the viewport the upper
        // bound is negative and 0 wins.
        int px = Math.max(0, Math.min((int)Math.round(x * zoom), vs.width - es.width));
        int py = Math.max(0, Math.min((int)Math.round(y * zoom), vs.height - es.height));
        vp.setViewPosition(new Point(px, py));
        // Repaints at once so the mark moves with the drag instead of waiting for the timer.
        repaint();
    }

    private Rectangle viewableArea()
    {
        // Any runtime failure while reading the area yields null; every caller treats null as no
        // visible area and skips the mark or the scroll.
        try
        {
            return _cmapComp.getViewableArea();
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    private static Rectangle bounds(GraphicalNode gn)
    {
        int w = Math.max(gn.getWidth(), 2), h = Math.max(gn.getHeight(), 2);
        // Node coordinates are the box centre: a node at (100, 50) sized 60 x 20 covers (70, 40)
        // to (130, 60). Sizes below 2 are raised to 2 so tiny nodes still show.
        return new Rectangle(gn.getX() - w / 2, gn.getY() - h / 2, w, h);
    }

    private static Vector graphicalNodes(ConceptMap cmap)
    {
        Vector v = new Vector();
        // Concepts are collected before linking phrases, so in paintMap phrase boxes are drawn
        // over concept boxes where they overlap. Only visible GraphicalNode representations are
        // kept.
        Enumeration[] en = {cmap.getConceptRefs(), cmap.getLinkingPhraseRefs()};
        for (int i = 0; i < en.length; i++)
            while (en[i].hasMoreElements())
            {
                Enumeration reps = ((Node)en[i].nextElement()).getGraphicalRepRefs();
                while (reps.hasMoreElements())
                {
                    Object ge = reps.nextElement();
                    if (ge instanceof GraphicalNode && ((GraphicalNode)ge).isVisible())
                        v.add(ge);
                }
            }
        return v;
    }

    private static GraphicalNode firstRep(Node n)
    {
        Enumeration reps = n.getGraphicalRepRefs();
        // Connections are drawn between the first representation of each end only; a node with
        // none yields null and its lines are skipped.
        return reps.hasMoreElements() ? (GraphicalNode)reps.nextElement() : null;
    }

    protected void paintComponent(Graphics g0)
    {
        // Works on a copy of the Graphics so the scale, translation and strokes set here do not
        // leak to the caller; the copy is freed in finally.
        Graphics2D g = (Graphics2D)g0.create();
        try
        {
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle ext = mapExtent();
            double s = scale(ext);
            // Scale is applied before the translation, so map point (ext.x, ext.y) lands at the
            // component's top left.
            g.scale(s, s);
            g.translate(-ext.x, -ext.y);
            g.setColor(Color.white);
            g.fill(ext);
            paintMap(g, s);
            Rectangle view = viewableArea();
            // Stored even when null, so repaintIfViewMoved sees a change once an area becomes
            // readable again.
            _lastView = view;
            if (view != null)
            {
                // Dividing by the scale keeps the outline about 2 screen pixels wide whatever the
                // zoom.
                g.setStroke(new BasicStroke((float)(2 / s)));
                g.setColor(Color.red);
                g.draw(view);
            }
        }
        catch (RuntimeException ex)
        {
            // a map in the middle of a change: the next update repaints it
        }
        finally
        {
            g.dispose();
        }
    }

    private void paintMap(Graphics2D g, double s)
    {
        Vector nodes = graphicalNodes(_cmapComp.getGraphicalConceptMapRef().getConceptMapRef());
        // Line width is divided by the scale for the same reason as the red mark, giving 1 screen
        // pixel.
        g.setStroke(new BasicStroke((float)(1 / s)));
        g.setColor(Color.gray);
        // Lines go first so the node boxes drawn in the second loop cover their ends, leaving only
        // the parts between boxes.
        for (int i = 0; i < nodes.size(); i++)
        {
            Node n = (Node)((GraphicalNode)nodes.get(i)).getEntityRef();
            for (Enumeration e = n.getOutgoingConnectionRefs(); e.hasMoreElements();)
            {
                Connection c = (Connection)e.nextElement();
                GraphicalNode a = firstRep(c.getFirstNodeRef()), b = firstRep(c.getSecondNodeRef());
                if (a != null && b != null)
                    g.drawLine(a.getX(), a.getY(), b.getX(), b.getY());
            }
        }
        for (int i = 0; i < nodes.size(); i++)
        {
            GraphicalNode gn = (GraphicalNode)nodes.get(i);
            Rectangle r = bounds(gn);
            boolean lp = gn.getEntityRef() instanceof LinkingPhrase;
            g.setColor(lp ? Color.white : CONCEPT_COLOR);
            g.fill(r);
            g.setColor(lp ? Color.lightGray : Color.darkGray);
            g.draw(r);
        }
    }

    private static final Color CONCEPT_COLOR = new Color(205, 220, 240);

    private CMapComponent _cmapComp;
    /**
     * Offset of the grab point inside the visible-area mark during a drag; null when no drag is
     * under way.
     */
    private Point _grab;
    /**
     * Visible area at the last paint, compared by repaintIfViewMoved.
     */
    private Rectangle _lastView;
}
