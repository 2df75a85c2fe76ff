package core.util.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

/**
 * Drawing helpers shared by the views: oval geometry, image placement, stroked outlines, nubs.
 */
public class CoreGraphicsUtils
{
    public static final Color SELECTION_COLOR = new Color(153, 204, 255);

    /**
     * The oval that passes through the corners of r (same centre, sides scaled by sqrt 2).
     */
    public static Rectangle2D getBoundingOval(Rectangle2D r)
    {
        double w = r.getWidth() * Math.sqrt(2), h = r.getHeight() * Math.sqrt(2);
        return new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
    }

    /**
     * The largest axis-aligned rectangle inside the oval bounded by r; its corners touch the oval.
     */
    public static Rectangle2D getInscribedRectOfOval(Rectangle2D r)
    {
        double w = r.getWidth() / Math.sqrt(2), h = r.getHeight() / Math.sqrt(2);
        return new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
    }

    /**
     * Draws img (iw x ih) into the box x,y,w,h. mode 1 draws nothing, 2 tiles, 3 stretches to the
     * box, 4 scales to fit keeping the aspect, 5 (and others) draws it at its size; hAlign / vAlign
     * 0 = start, 1 = centre, 2 = end place it in the box. Returns true when the image was complete.
     */
    public static boolean drawImage(Graphics2D g, int x, int y, int w, int h, Image img, int iw, int ih,
            int mode, int hAlign, int vAlign, ImageObserver observer)
    {
        if ((img == null) || (mode == 1) || (iw <= 0) || (ih <= 0))
            return true;
        boolean bDone = true;
        switch (mode)
        {
            case 2:
                for (int ty = y; ty < y + h; ty += ih)
                    for (int tx = x; tx < x + w; tx += iw)
                        bDone &= g.drawImage(img, tx, ty, observer);
                return bDone;
            case 3:
                return g.drawImage(img, x, y, w, h, observer);
            case 4:
            {
                double s = Math.min((double) w / iw, (double) h / ih);
                int sw = (int) (iw * s), sh = (int) (ih * s);
                return g.drawImage(img, x + align(w - sw, hAlign), y + align(h - sh, vAlign), sw, sh, observer);
            }
            default:
                return g.drawImage(img, x + align(w - iw, hAlign), y + align(h - ih, vAlign), observer);
        }
    }

    private static int align(int free, int alignment)
    {
        if (alignment == 0)
            return 0;
        if (alignment == 2)
            return free;
        return free / 2;
    }

    /**
     * Strokes sh with the given thickness; type 1 draws nothing, 3 dashed, 4 dotted, others solid.
     */
    public static void drawShape(Graphics2D g, Shape sh, int thickness, int type)
    {
        if ((sh == null) || (type == 1))
            return;
        float t = Math.max(1, thickness);
        Stroke old = g.getStroke();
        switch (type)
        {
            case 3:
                g.setStroke(new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                        new float[] { 6 * t, 4 * t }, 0f));
                break;
            case 4:
                g.setStroke(new BasicStroke(t, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f,
                        new float[] { 1, 3 * t }, 0f));
                break;
            default:
                g.setStroke(new BasicStroke(t));
                break;
        }
        g.draw(sh);
        g.setStroke(old);
    }

    /**
     * A white square nub of size dim with a black outline centred on x,y.
     */
    public static void drawNub(Graphics2D g, int dim, int x, int y)
    {
        Rectangle r = new Rectangle(x - dim / 2, y - dim / 2, dim, dim);
        g.setColor(Color.white);
        g.fill(r);
        g.setColor(Color.black);
        g.draw(r);
    }
}
