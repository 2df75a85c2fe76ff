/*
 * Event pairing a server's state before and after a change, plus its service type and an info
 * string, all in public fields the constructor sets.
 */
package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * A known server changed (status, name, address...): _oldServerInfo before, _newServerInfo after.
 */
public class ServerChangedEvt extends ModuleEvt
{
    public String _serviceType;
    public String _info;
    public ServerInfo _oldServerInfo;
    public ServerInfo _newServerInfo;

    /**
     * Leaves every field null for the poster to assign directly.
     */
    public ServerChangedEvt()
    {
    }

    public ServerChangedEvt(Module mod, String serviceType, String info, ServerInfo oldServerInfo, ServerInfo newServerInfo)
    {
        super(mod);
        _serviceType = serviceType;
        _info = info;
        _oldServerInfo = oldServerInfo;
        _newServerInfo = newServerInfo;
    }
}
