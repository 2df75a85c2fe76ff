/*
 * A layout-change notification that can point back at the command that requested the change.
 */
package nlk.event.cmap;

import core.base.Module;

/** The layout of the map changed. */
public class CMapModifiedLayoutEvt extends CMapDSChangedEvt
{
    /**
     * The referenced command holds both _newLayout and _prvLayout; this field is null when unset.
     */
    public CMapModifyLayoutEvt _modifyLayoutRequestingEvt;

    public CMapModifiedLayoutEvt()
    {
        super();
    }

    public CMapModifiedLayoutEvt(Module mod)
    {
        super(mod);
    }
}
