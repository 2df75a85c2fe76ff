package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Asks the place manager to restart the local server ("My CMaps") on the current root directory.
 */
public class ChangeRootDirectoryEvt extends ModuleEvt
{
    public ChangeRootDirectoryEvt()
    {
    }

    public ChangeRootDirectoryEvt(Module mod)
    {
        super(mod);
    }
}
