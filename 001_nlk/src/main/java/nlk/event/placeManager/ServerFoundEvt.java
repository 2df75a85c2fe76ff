package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * A server of service type _serviceType was found by the place manager.
 */
public class ServerFoundEvt extends ModuleEvt
{
    public String _serviceType;
    public String _info;
    public ServerInfo _serverInfo;

    public ServerFoundEvt()
    {
    }

    public ServerFoundEvt(Module mod, String serviceType, String info, ServerInfo serverInfo)
    {
        super(mod);
        _serviceType = serviceType;
        _info = info;
        _serverInfo = serverInfo;
    }
}
