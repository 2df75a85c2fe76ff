package nlk.base;

import java.awt.Color;

/**
 * A colour whose string form is one token "#aarrggbb" (no space or comma), read back by
 * ExtColor(String). Alpha 0 means transparent.
 */
public class ExtColor extends Color
{
    public ExtColor(Color c)
    {
        super(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    public ExtColor(int r, int g, int b)
    {
        super(r, g, b);
    }

    public ExtColor(int r, int g, int b, int a)
    {
        super(r, g, b, a);
    }

    public ExtColor(String s)
    {
        super(parse(s), true);
    }

    private static int parse(String s)
    {
        String h = s.trim();
        if (h.startsWith("#"))
            h = h.substring(1);
        long v = Long.parseLong(h, 16);
        // six digits carry no alpha: opaque
        if (h.length() <= 6)
            v |= 0xff000000L;
        return (int) v;
    }

    public boolean isTransparent()
    {
        return getAlpha() == 0;
    }

    public String toString()
    {
        String h = Long.toHexString(getRGB() & 0xffffffffL);
        while (h.length() < 8)
            h = "0" + h;
        return "#" + h;
    }

    public static final ExtColor TRANSPARENT = new ExtColor(0, 0, 0, 0);

    private static final long serialVersionUID = 1L;
}
