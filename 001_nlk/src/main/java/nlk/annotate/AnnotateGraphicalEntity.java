/*
 * Draws a note as a pale yellow box. Its top-left position is stored in the entity's own table
 * under _x and _y, and its width comes from the note's first line. computeGraphicalData hands the
 * box to callers as the bounding rectangle, and moveBy shifts the stored position and recomputes
 * it. drawEntity paints from that same rectangle, so the hit area and the drawing match.
 */
package nlk.annotate;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Hashtable;

import nlk.base.DrawingContext;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;

/**
 * The drawn form of a note: a yellow box at _x,_y (top left) showing the note's first line.
 */
public class AnnotateGraphicalEntity extends GraphicalEntity
{
    public AnnotateGraphicalEntity(AnnotateEntity ae, int x, int y)
    {
        super(2);
        setEntityRef(ae);
        put(X_KEY, Integer.valueOf(x));
        put(Y_KEY, Integer.valueOf(y));
    }

    private int storedInt(String key)
    {
        Integer i = (Integer) get(key);
        // A missing coordinate counts as 0.
        return (i == null) ? 0 : i.intValue();
    }

    private String firstLine()
    {
        String s = ((AnnotateEntity) getEntityRef()).getAnnotationText();
        int i = s.indexOf('\n');
        return (i < 0) ? s : s.substring(0, i);
    }

    public Hashtable computeGraphicalData(DrawingContext dc, HashMap styles)
    {
        Hashtable ht = super.computeGraphicalData(dc, styles);
        // The width allows 7 pixels per character plus 8 of padding, with at least 4 characters:
        // "Hi" gives 7*4+8 = 36, and "Hello world" gives 7*11+8 = 85; the height is fixed at 18.
        float w = 7f * Math.max(4, firstLine().length()) + 8;
        ht.put(GraphicalNode.BOUNDING_RECT, new Rectangle2D.Float(storedInt(X_KEY), storedInt(Y_KEY), w, 18));
        return ht;
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
        put(X_KEY, Integer.valueOf(storedInt(X_KEY) + dx));
        put(Y_KEY, Integer.valueOf(storedInt(Y_KEY) + dy));
        setModified();
        computeGraphicalData(dc);
    }

    public void drawEntity(DrawingContext dc)
    {
        Rectangle2D.Float r = (Rectangle2D.Float) computeGraphicalData(dc).get(GraphicalNode.BOUNDING_RECT);
        dc.graphics.setColor(new Color(255, 255, 180));
        dc.graphics.fill(r);
        dc.graphics.setColor(Color.gray);
        dc.graphics.draw(r);
        dc.graphics.setColor(Color.black);
        dc.graphics.setFont(new Font("Dialog", Font.PLAIN, 11));
        dc.graphics.drawString(firstLine(), r.x + 4, r.y + 13);
    }

    private static final String X_KEY = "_x";
    private static final String Y_KEY = "_y";

    private static final long serialVersionUID = 1L;
}
