/*
 * Wraps a PrivServer and passes each Server method on to it, except startProjectManager, which
 * starts ProjectManager with the settings kept from construction.
 */
package nlk.resio;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * A resource server that serves other machines: a PrivServer listening on all interfaces.
 */
public class RemoteServer implements Server
{
    public RemoteServer(CMapServerSettings settings) throws ResioXcp
    {
        _settings = settings;
        _privServer = new PrivServer(settings, "file:///", this);
    }

    public void shutdown()
    {
        _privServer.shutdown();
    }

    public int getPort()
    {
        return _privServer.getPort();
    }

    public void startProjectManager() throws ResioXcp
    {
        // Throws code 50 unless the folder tree has been opened first.
        ProjectManager.init(_settings);
    }

    public ObjectId getServerId()
    {
        return _privServer.getServerId();
    }

    public Vector getNamesOfAllServices()
    {
        return _privServer.getNamesOfAllServices();
    }

    public PrivServer getPrivServer()
    {
        return _privServer;
    }

    private CMapServerSettings _settings;
    private PrivServer _privServer;
}
