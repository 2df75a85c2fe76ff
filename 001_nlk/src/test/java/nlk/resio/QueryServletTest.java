/*
 * Starts the QueryWebServer on a port that was free a moment before and requests QueryServlet for
 * query "cells" with returnfilesize=1. It checks that the reply is a 4-byte big-endian length
 * followed by exactly that many body bytes, here "No Results". The finally block stops the web
 * server and deletes its folder even when an assertion fails.
 */
package nlk.resio;

import static org.junit.Assert.*;

import edu.cyverix.utils.AppSettings;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.w3c.jigsaw.http.httpd;

public class QueryServletTest
{
    @Test
    public void queryServletAnswersOverHttpWithItsLengthPrefix() throws Exception
    {
        // Binding port 0 and closing the socket only finds a free port number, which is then
        // handed to the web server through its settings.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        AppSettings settings = new AppSettings();
        settings.putTransient("webserver.port", String.valueOf(port));
        File dir = File.createTempFile("web", "");
        dir.delete();
        httpd web = QueryWebServer.start(settings, dir);
        try {
            HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port
                                                             + "/QueryServlet?query=cells&returnfilesize=1").openConnection();
            assertEquals(200, c.getResponseCode());
            DataInputStream in = new DataInputStream(c.getInputStream());
            int n = in.readInt();
            byte[] body = new byte[n];
            in.readFully(body);
            // With "No Results" the prefix is n = 10, so nothing may follow those 10 bytes, and
            // Content-Length must count the prefix as well: 10 + 4 = 14.
            assertEquals(-1, in.read());
            assertEquals(n + 4, c.getContentLength());
            assertEquals("No Results", new String(body));
        }
        finally {
            QueryWebServer.stop(web);
            ServerFixture.delete(dir);
        }
    }
}
