package nlk.event.cmap;

import java.util.Vector;

/** A map event about several graphical entities. */
public interface CMapVectorEvtInterface
{
    public Vector getEntities();
}
