package core.event;

import core.base.BaseEvt;
import core.base.Module;

/**
 * Event exchanged between modules. Core sets the originating event of an event posted while
 * a handler runs to the event being handled, so a reply can be matched with its request.
 */
public class ModuleEvt extends BaseEvt
{
    public ModuleEvt()
    {
    }

    public ModuleEvt(Module originatingModule)
    {
        _originatingModule = originatingModule;
    }

    public ModuleEvt getOriginatingEvt()
    {
        return(_originatingEvt);
    }

    public void setOriginatingEvt(ModuleEvt evt)
    {
        _originatingEvt = evt;
    }

    public Module getOriginatingModule()
    {
        return(_originatingModule);
    }

    public void setOriginatingModule(Module mod)
    {
        _originatingModule = mod;
    }

    protected transient ModuleEvt _originatingEvt = null;
    protected transient Module _originatingModule = null;
}
