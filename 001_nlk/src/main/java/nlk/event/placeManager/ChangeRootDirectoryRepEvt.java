package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reply to ChangeRootDirectoryEvt; _exception is set if the local server could not restart.
 */
public class ChangeRootDirectoryRepEvt extends ModuleEvt
{
    public Exception _exception;

    public ChangeRootDirectoryRepEvt()
    {
    }

    public ChangeRootDirectoryRepEvt(Module mod)
    {
        super(mod);
    }
}
