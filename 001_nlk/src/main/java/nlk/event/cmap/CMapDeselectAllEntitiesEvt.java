/*
 * Adds no target fields; it relies on inherited CMapEvt fields such as _cmapComp and _name.
 */
package nlk.event.cmap;

import core.base.Module;

/** Command: deselect every entity. */
public class CMapDeselectAllEntitiesEvt extends CMapEvt
{
    public CMapDeselectAllEntitiesEvt()
    {
        super();
    }

    public CMapDeselectAllEntitiesEvt(Module mod)
    {
        super(mod);
    }
}
