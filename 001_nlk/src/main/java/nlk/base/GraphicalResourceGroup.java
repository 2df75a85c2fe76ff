/*
 * Draws a small rounded box for one resource group of a node, lettered with the first character of
 * the group's MIME minor type. Its bounds live in the entity's graphics data under
 * GraphicalNode.BOUNDING_RECT. computeGraphicalData supplies a default WIDTH x HEIGHT rectangle at
 * the origin when none is set, setBounds replaces it, and moveBy shifts the stored rectangle in
 * place. drawEntity paints at getBounds2D. Visibility follows the owning node's graphical form.
 */
package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Hashtable;


/**
 * The small box drawn at a node for one resource group; the node places it (setBounds).
 */
public class GraphicalResourceGroup extends GraphicalEntity
{
    public GraphicalResourceGroup(ResourceGroup rg)
    {
        super(0);
        setEntityRef(rg);
    }

    public ResourceGroup getResourceGroupRef()
    {
        return (ResourceGroup) getEntityRef();
    }

    public GraphicalNode getGraphicalNodeRef()
    {
        return (GraphicalNode) repInContainer(getResourceGroupRef().getNodeRef());
    }

    public String getIconName()
    {
        return getResourceGroupRef().getIconName();
    }

    public MIMEType getMIMETypeRef()
    {
        return getResourceGroupRef().getMIMETypeRef();
    }

    public boolean isVisible()
    {
        GraphicalNode gn = getGraphicalNodeRef();
        // If no graphical node is found in the container, the box counts as visible.
        return (gn == null) || gn.isVisible();
    }

    public Hashtable computeGraphicalData(DrawingContext dc, HashMap styles)
    {
        Hashtable ht = super.computeGraphicalData(dc, styles);
        // Bounds already set by setBounds are kept; only a missing rectangle gets the default 18 x
        // 14 at 0,0.
        if (ht.get(GraphicalNode.BOUNDING_RECT) == null)
            ht.put(GraphicalNode.BOUNDING_RECT, new Rectangle2D.Float(0, 0, WIDTH, HEIGHT));
        return ht;
    }

    public void setBounds(DrawingContext dc, Rectangle2D.Float r)
    {
        Hashtable ht = super.computeGraphicalData(dc, null);
        // Stores a copy of r, so later changes to the caller's rectangle do not move this box;
        // moveBy changes only this stored copy.
        Rectangle2D.Float f = new Rectangle2D.Float();
        f.setFrame(r);
        ht.put(GraphicalNode.BOUNDING_RECT, f);
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        Hashtable ht = (Hashtable) getTrans(dc);
        // Before any graphics data or bounds exist, a move does nothing.
        Rectangle2D.Float r = (ht == null) ? null : (Rectangle2D.Float) ht.get(GraphicalNode.BOUNDING_RECT);
        if (r != null)
        {
            r.x += dx;
            r.y += dy;
        }
    }

    public void prepareImagesForRendering(DrawingContext dc)
    {
    }

    public void drawEntity(DrawingContext dc)
    {
        Rectangle2D.Float r = getBounds2D(dc);
        if ((r == null) || !isVisible())
            return;
        RoundRectangle2D.Float rr = new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 5, 5);
        // The box under the rollover focus gets a pale yellow fill; otherwise it is light grey.
        dc.graphics.setColor((dc.geRolloverFocus == this) ? new Color(255, 255, 200) : new Color(240, 240, 240));
        dc.graphics.fill(rr);
        dc.graphics.setColor(Color.gray);
        dc.graphics.draw(rr);
        MIMEType t = getMIMETypeRef();
        // Example: "application/pdf" gives "p"; a missing type or an empty minor part gives "?".
        String s = ((t == null) || (t.getMinorType().length() == 0)) ? "?" : t.getMinorType().substring(0, 1);
        dc.graphics.setColor(Color.darkGray);
        dc.graphics.setFont(new Font("Dialog", Font.PLAIN, 9));
        // Roughly centres the one letter: 3 pixels left of the middle and 4 above the bottom edge.
        dc.graphics.drawString(s, r.x + r.width / 2 - 3, r.y + r.height - 4);
    }

    private static final float WIDTH = 18, HEIGHT = 14;

    private static final long serialVersionUID = 1L;
}
