package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * The scope list of the places changed from _oldScope to _newScope.
 */
public class ScopeChangedEvt extends ModuleEvt
{
    public String _oldScope;
    public String _newScope;

    public ScopeChangedEvt()
    {
    }

    public ScopeChangedEvt(Module mod, String oldScope, String newScope)
    {
        super(mod);
        _oldScope = oldScope;
        _newScope = newScope;
    }
}
