/*
 * Draws a connection as a straight segment from the edge of one node's box to the edge of the
 * other's, with filled arrow heads. Each end is the connected node's representation in this
 * entity's container, replaced by the collapsed big node hiding it if any. computeGraphicalData
 * caches the line, arrows, padded bounds and styles in the per-context table that drawEntity and
 * isPtInSelectableArea read.
 */
package nlk.base;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Hashtable;

import core.util.graphics.CoreGraphicsUtils;

/**
 * The drawn form of a connection: a straight line between the frames of the two node
 * representations in the same container, with an arrow head at the second end when it enters a
 * concept (at both ends when bidirectional). Styles: line.color, line.thickness, line.type.
 */
public class GraphicalConnection extends GraphicalEntity
{
    public GraphicalConnection(Connection c)
    {
        super(0);
        setEntityRef(c);
    }

    public Connection getConnectionRef()
    {
        return (Connection) getEntityRef();
    }

    /**
     * Null when n has no representation in the container; any other representation is cast to
     * GraphicalNode.
     */
    private GraphicalNode rep(Node n)
    {
        return (GraphicalNode) repInContainer(n);
    }

    public GraphicalNode getFirstGraphicalNodeRef()
    {
        return rep(getConnectionRef().getFirstNodeRef());
    }

    public GraphicalNode getSecondGraphicalNodeRef()
    {
        return rep(getConnectionRef().getSecondNodeRef());
    }

    /**
     * The node drawn in place of gn: gn itself, or the collapsed big node hiding it.
     */
    private static GraphicalNode shown(GraphicalNode gn)
    {
        GraphicalNode g = GraphicalNode.getRootCollapsedBigNode(gn);
        // A null result means no collapsed big node hides gn, so gn stands for itself.
        return (g == null) ? gn : g;
    }

    public boolean isVisible()
    {
        GraphicalNode a = getFirstGraphicalNodeRef(), b = getSecondGraphicalNodeRef();
        // Both ends shown as one collapsed big node would give a zero-length line at its centre,
        // so the connection is hidden.
        return (a != null) && (b != null) && (shown(a) != shown(b));
    }

    public Hashtable computeGraphicalData(DrawingContext dc, HashMap styles)
    {
        Hashtable ht = super.computeGraphicalData(dc, styles);
        ht.clear();
        GraphicalNode a = getFirstGraphicalNodeRef(), b = getSecondGraphicalNodeRef();
        if ((a == null) || (b == null))
            return ht;
        a = shown(a);
        b = shown(b);
        Rectangle2D ra = a.getBounds(dc), rb = b.getBounds(dc);
        if ((ra == null) || (rb == null))
            return ht;
        // E.g. ra at 0,0 sized 100x40 and rb centred at 300,20 give pa = 100,20, on ra's right
        // edge.
        Point2D pa = clip(ra, rb.getCenterX(), rb.getCenterY());
        Point2D pb = clip(rb, ra.getCenterX(), ra.getCenterY());
        Line2D.Float line = new Line2D.Float(pa, pb);
        ht.put(LINE, line);
        Integer i = (Integer) styles.get("line.thickness");
        int iThick = (i == null) ? 1 : i.intValue();
        GeneralPath gpArrows = new GeneralPath();
        Connection c = getConnectionRef();
        // The head at the second end appears only when that node is a concept; bidirectional adds
        // one at the first end too.
        if (c.getSecondNodeRef() instanceof Concept)
            gpArrows.append(arrow(pa, pb, iThick), false);
        if (c.isBidirectional())
            gpArrows.append(arrow(pb, pa, iThick), false);
        ht.put(ARROWS, gpArrows);
        Rectangle2D.Float r = new Rectangle2D.Float();
        r.setFrame(line.getBounds2D());
        Rectangle2D.union(r, gpArrows.getBounds2D(), r);
        // Padding of 4 plus the thickness per side keeps the stroke inside; thickness 2 grows each
        // side by 6.
        r.setFrame(r.x - 4 - iThick, r.y - 4 - iThick, r.width + 8 + 2 * iThick, r.height + 8 + 2 * iThick);
        ht.put(GraphicalNode.BOUNDING_RECT, r);
        ht.put(STYLES, styles);
        return ht;
    }

    /**
     * The point where the line from the centre of r toward x,y leaves r.
     */
    static Point2D clip(Rectangle2D r, double x, double y)
    {
        // t shrinks the offset to reach the nearer edge; a target inside r keeps t = 1 and returns
        // x,y itself.
        double cx = r.getCenterX(), cy = r.getCenterY(), dx = x - cx, dy = y - cy;
        double t = 1.0;
        if (dx != 0)
            t = Math.min(t, Math.abs(r.getWidth() / 2 / dx));
        if (dy != 0)
            t = Math.min(t, Math.abs(r.getHeight() / 2 / dy));
        return new Point2D.Double(cx + dx * t, cy + dy * t);
    }

    private static Shape arrow(Point2D from, Point2D to, int iThick)
    {
        double ang = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        // Head length is 8 plus twice the thickness (10 at thickness 1); its sides lie pi/7 either
        // side of the line, meeting at to.
        double len = 8 + 2 * iThick, spread = Math.PI / 7;
        GeneralPath gp = new GeneralPath();
        gp.moveTo((float) to.getX(), (float) to.getY());
        gp.lineTo((float) (to.getX() - len * Math.cos(ang - spread)), (float) (to.getY() - len * Math.sin(ang - spread)));
        gp.lineTo((float) (to.getX() - len * Math.cos(ang + spread)), (float) (to.getY() - len * Math.sin(ang + spread)));
        gp.closePath();
        return gp;
    }

    public void drawEntity(DrawingContext dc)
    {
        Hashtable ht = computeGraphicalData(dc);
        Line2D line = (Line2D) ht.get(LINE);
        if ((line == null) || !isVisible())
            return;
        HashMap styles = (HashMap) ht.get(STYLES);
        Integer i = (Integer) styles.get("line.thickness");
        int iThick = (i == null) ? 1 : i.intValue();
        i = (Integer) styles.get("line.type");
        int iType = (i == null) ? 2 : i.intValue();
        ExtColor c = (ExtColor) styles.get("line.color");
        Shape arrows = (Shape) ht.get(ARROWS);
        // A selected connection first gets a halo: the line stroked 6 px wider in the selection
        // colour, then the old stroke is restored.
        String sSel = DrawingContext.findSelectionName(dc.htSelected, this);
        if (sSel != null)
        {
            Color cs = DrawingContext.getSelectionColor(sSel, dc.htSelected);
            if (cs != null)
            {
                dc.graphics.setColor(cs);
                java.awt.Stroke old = dc.graphics.getStroke();
                dc.graphics.setStroke(new BasicStroke(iThick + 6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                dc.graphics.draw(line);
                dc.graphics.setStroke(old);
            }
        }
        // A transparent colour hides line and arrows but keeps any halo; no colour means black.
        if ((c != null) && c.isTransparent())
            return;
        dc.graphics.setColor((c == null) ? Color.black : c);
        // Type defaults to 2 and type 1 is passed on as 2.
        CoreGraphicsUtils.drawShape(dc.graphics, line, iThick, (iType == 1) ? 2 : iType);
        dc.graphics.fill(arrows);
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        Hashtable ht = (Hashtable) getTrans(dc);
        if (ht == null)
            ht = computeGraphicalData(dc);
        Line2D line = (Line2D) ht.get(LINE);
        // Hits are points within 4 px of the segment; the arrow heads are not tested.
        return (line != null) && isVisible() && (line.ptSegDist(x, y) <= 4);
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        // No position is stored, so recomputing rebuilds the line from the nodes' current bounds.
        computeGraphicalData(dc);
    }

    public static final String LINE = "line";
    public static final String ARROWS = "arrows";
    private static final String STYLES = "styles";

    private static final long serialVersionUID = 1L;
}
