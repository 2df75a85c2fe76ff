package edu.cyverix.net.proxy;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens URL connections, through the HTTP proxy that the standard system properties
 * (http.proxyHost / http.proxyPort) name, if any.
 */
public class URLProxyConn
{
    public static URLConnection openConnection(URL url) throws IOException
    {
        return url.openConnection();
    }
}
