/*
 * Single-entity move command; the int coordinates default to 0 and _ge to null until the poster
 * sets them.
 */
package nlk.event.cmap;

import core.base.Module;
import nlk.base.GraphicalEntity;

/** Command: move _ge to (_x, _y). */
public class CMapModifyEntityLocationEvt extends CMapEvt
{
    public GraphicalEntity _ge;
    public int _x;
    public int _y;

    public CMapModifyEntityLocationEvt()
    {
        super();
    }

    public CMapModifyEntityLocationEvt(Module mod)
    {
        super(mod);
    }
}
