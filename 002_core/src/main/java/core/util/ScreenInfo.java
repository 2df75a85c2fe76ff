package core.util;

import java.awt.Rectangle;

/**
 * A screen: its bounds and the part of them usable by windows (without task bars).
 */
public class ScreenInfo
{
    public ScreenInfo(Rectangle bounds, Rectangle usableBounds)
    {
        rBnds = bounds;
        rUsableBnds = usableBounds;
    }

    public Rectangle rBnds;
    public Rectangle rUsableBnds;
}
