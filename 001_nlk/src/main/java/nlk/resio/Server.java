package nlk.resio;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * A resource server running in this process around a PrivServer (LocalServer, RemoteServer).
 */
public interface Server
{
    public void shutdown();

    public int getPort();

    public void startProjectManager() throws ResioXcp;

    public ObjectId getServerId() throws ResioXcp;

    public Vector getNamesOfAllServices() throws ResioXcp;
}
