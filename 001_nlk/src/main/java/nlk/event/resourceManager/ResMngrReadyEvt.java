package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Posted by the resource manager once every module is up; modules that need the
 * resource manager (or the places it reaches) wait for it.
 */
public class ResMngrReadyEvt extends ModuleEvt
{
    public ResMngrReadyEvt()
    {
    }

    public ResMngrReadyEvt(Module mod)
    {
        super(mod);
    }
}
