// Stands in for the outside library class us.ihmc.net.NormalSocketFactory (not served by any registry):
// plain TCP sockets.
package us.ihmc.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import us.ihmc.net.ssl.PKIParams;

public class NormalSocketFactory implements HCISocketFactory
{
    public NormalSocketFactory()
    {
    }

    /** The PKI parameters are kept for callers that ask; the sockets made stay plain TCP. */
    public NormalSocketFactory(PKIParams pkiParams)
    {
        if (pkiParams == null)
            throw new NullPointerException("pkiParams");
        _pkiParams = pkiParams;
    }

    public PKIParams getPKIParams()
    {
        return _pkiParams;
    }

    public Socket createSocket(String host, int port, int timeoutMs) throws IOException
    {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        return s;
    }

    public String toString()
    {
        return "NormalSocketFactory";
    }

    private PKIParams _pkiParams;
}
