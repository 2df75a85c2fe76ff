// Stands in for the outside library class us.ihmc.net.HCISocketFactory (not served by any registry):
// a factory the request framework asks for client sockets.
package us.ihmc.net;

import java.io.IOException;
import java.net.Socket;

public interface HCISocketFactory
{
    /** Opens a connected socket to host:port, waiting at most timeoutMs (0 = no limit). */
    public Socket createSocket(String host, int port, int timeoutMs) throws IOException;
}
