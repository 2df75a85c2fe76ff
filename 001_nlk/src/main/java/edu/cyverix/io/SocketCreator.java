/*
 * createSocket copies the factory list under the lock and starts with the factory whose index the
 * HostConnectionInfo remembers. It moves through the rest in order and writes back the index that
 * succeeded, so the next call to that host starts there.
 */
package edu.cyverix.io;

import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import us.ihmc.net.HCISocketFactory;
import us.ihmc.net.NormalSocketFactory;

/**
 * Opens client sockets through the installed socket factories: the factory that last worked for
 * a host (its index is the HostConnectionInfo's algorithm) is tried first, then the others in order.
 */
public class SocketCreator
{
    public synchronized void setSocketFactories(Vector factories)
    {
        if (factories == null || factories.isEmpty())
            throw new IllegalArgumentException("factories");
        // The list is copied, so later changes to the caller's Vector have no effect.
        _factories = new Vector(factories);
    }

    public synchronized Vector getSocketFactories()
    {
        return new Vector(_factories);
    }

    public Socket createSocket(HostConnectionInfo hci, int timeoutMs) throws IOException
    {
        Vector factories = getSocketFactories();
        int first = hci.getAlgorithm();
        // An index out of range, for example after the list shrank, falls back to 0.
        if (first < 0 || first >= factories.size())
            first = 0;
        IOException last = null;
        for (int i = 0; i < factories.size(); i++) {
            // For example, with 3 factories and algorithm 2 the order tried is 2, 0, 1.
            int idx = (first + i) % factories.size();
            HCISocketFactory f = (HCISocketFactory)factories.elementAt(idx);
            try {
                Socket s = f.createSocket(hci.getIPAddress(), hci.getPort(), timeoutMs);
                hci.setAlgorithm(idx);
                return s;
            }
            catch (IOException e) {
                last = e;
            }
        }
        // The last factory's error is rethrown when every factory fails.
        throw (last != null) ? last : new IOException("no socket factory");
    }

    private Vector _factories = new Vector();
    {
        // The default list holds one NormalSocketFactory.
        _factories.addElement(new NormalSocketFactory());
    }
}
