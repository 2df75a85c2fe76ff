/*
 * Merge notification: the merged result is the inherited _ge, and the absorbed nodes go in
 * _vNodesMerged, which starts empty.
 */
package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Nodes were merged into _ge. */
public class CMapNodesMergedEvt extends CMapDSChangedEvt
{
    public Vector _vNodesMerged = new Vector();

    public CMapNodesMergedEvt()
    {
        super();
    }

    public CMapNodesMergedEvt(Module mod)
    {
        super(mod);
    }
}
