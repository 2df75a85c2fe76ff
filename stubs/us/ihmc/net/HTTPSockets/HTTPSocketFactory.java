// Stands in for the outside library class us.ihmc.net.HTTPSockets.HTTPSocketFactory (not served by any
// registry): sockets tunnelled through the HTTP proxy named by http.proxyHost / http.proxyPort (CONNECT).
package us.ihmc.net.HTTPSockets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import us.ihmc.net.HCISocketFactory;

public class HTTPSocketFactory implements HCISocketFactory
{
    public HTTPSocketFactory()
    {
    }

    public Socket createSocket(String host, int port, int timeoutMs) throws IOException
    {
        String proxy = System.getProperty("http.proxyHost");
        if (proxy == null || proxy.length() == 0)
            throw new IOException("no HTTP proxy configured (http.proxyHost)");
        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        Socket s = new Socket();
        s.connect(new InetSocketAddress(proxy, proxyPort), timeoutMs);
        s.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port
                                   + "\r\n\r\n").getBytes("US-ASCII"));
        s.getOutputStream().flush();
        InputStream in = s.getInputStream();
        String status = readLine(in);
        while (true) {
            String h = readLine(in);
            if (h == null || h.length() == 0)
                break;
        }
        if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].equals("200")) {
            s.close();
            throw new IOException("proxy refused the tunnel: " + status);
        }
        return s;
    }

    /** One header line, read byte by byte so nothing after the headers is taken. */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            if (b != '\r')
                buf.write(b);
        return (b == -1 && buf.size() == 0) ? null : buf.toString("US-ASCII");
    }
}
