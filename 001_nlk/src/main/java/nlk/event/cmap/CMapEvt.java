package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.util.CMapComponent;

/**
 * Base of every concept-map event: commands posted to a map component and the
 * notifications the component posts about its map.
 */
public class CMapEvt extends ModuleEvt
{
    /** Value of _actionId on events rebuilt from a received action; they make no new action. */
    public static final String ignoreActionId = "ignoreActionId";

    /** The map component the event is about (commands: the one that must act). */
    public transient CMapComponent _cmapComp;
    /** Name of the user on whose behalf the event is posted (selection colour, remote user). */
    public String _name;
    public String _actionId;

    public CMapEvt()
    {
        super();
    }

    public CMapEvt(Module mod)
    {
        super(mod);
    }
}
