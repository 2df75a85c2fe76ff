package nlk.event.profile;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reply to AddProfilePanelEvt; _xcp holds the error if the page could not be added.
 */
public class AddProfilePanelRepEvt extends ModuleEvt
{
    public Exception _xcp;

    public AddProfilePanelRepEvt()
    {
    }

    public AddProfilePanelRepEvt(Module mod, Exception xcp)
    {
        super(mod);
        _xcp = xcp;
    }
}
