/*
 * Subclass of AWT Point; without arguments it is the point 0,0.
 */
package nlk.base;

import java.awt.Point;

public class ExtPoint extends Point
{
    public ExtPoint()
    {
        super();
    }

    public ExtPoint(int x, int y)
    {
        super(x, y);
    }

    private static final long serialVersionUID = 1L;
}
