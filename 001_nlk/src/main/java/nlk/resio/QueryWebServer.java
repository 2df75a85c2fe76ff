package nlk.resio;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.util.Hashtable;

import org.w3c.jigsaw.http.httpd;
import org.w3c.jigsaw.servlet.ServletDirectoryFrame;
import org.w3c.jigsaw.servlet.ServletWrapper;
import org.w3c.jigsaw.servlet.ServletWrapperFrame;
import org.w3c.tools.resources.ContainerResource;
import org.w3c.util.ObservableProperties;

/**
 * The web server of a resource server (Jigsaw) on webserver.port, answering keyword queries
 * through the QueryServlet at /QueryServlet. Its configuration and stores are made afresh under
 * the working area (folder "jigsaw") at each start.
 */
public class QueryWebServer
{
    public static final String SERVLET_NAME = "QueryServlet";

    public static httpd start(AppSettings settings, File workDir) throws Exception
    {
        Object port = settings.get(Config.WEBSERVER_PORT_KEY);
        Object host = settings.get(Config.SERVER_IP_ADDRESS_KEY);
        File root = new File(workDir, "jigsaw");
        // Any configuration or stores left by an earlier run are removed, so each start begins
        // from the same empty layout.
        delete(root);
        new File(root, "config/stores").mkdirs();
        new File(root, "WWW").mkdirs();
        new File(root, "logs").mkdirs();
        ObservableProperties p = new ObservableProperties(System.getProperties());
        p.put("org.w3c.jigsaw.root", root.getAbsolutePath());
        // The configured value is turned into a string and trimmed, so a number or a padded string
        // from the settings file both work.
        p.put("org.w3c.jigsaw.port", (port != null ? port.toString() : Config.WEBSERVER_PORT_DEFAULT).trim());
        p.put("org.w3c.jigsaw.host", host != null ? host.toString() : "127.0.0.1");
        p.put("org.w3c.jigsaw.version.counter", "4");
        p.put("org.w3c.jigsaw.serializer", "org.w3c.tools.resources.serialization.xml.XMLSerializer");
        p.put("org.w3c.jigsaw.root.class", "org.w3c.jigsaw.resources.DirectoryResource");
        p.put("org.w3c.jigsaw.root.name", "root");
        httpd server = new httpd();
        // The server must be initialized and started before getRoot returns the root resource the
        // servlet is attached to.
        server.initialize(null, "http-server", p);
        server.start();
        ContainerResource rootRes = (ContainerResource)server.getRoot();
        rootRes.registerFrame(new ServletDirectoryFrame(), new Hashtable());
        ServletWrapper wrapper = new ServletWrapper();
        Hashtable defs = new Hashtable();
        defs.put("identifier", SERVLET_NAME);
        defs.put("servlet-class", QueryServlet.class.getName());
        // The servlet is reached at the server URL followed by SERVLET_NAME, the same string used
        // as its identifier.
        rootRes.registerResource(SERVLET_NAME, wrapper, defs);
        wrapper.registerFrame(new ServletWrapperFrame(), new Hashtable());
        System.out.println("QueryWebServer: " + server.getURL() + SERVLET_NAME);
        return server;
    }

    /** Stops the server and waits for it to close (it runs without a ServerHandlerManager, which shutdown tells last). */
    public static void stop(httpd server)
    {
        try {
            server.shutdown();
        }
        catch (NullPointerException e) {
        }
        try {
            if (server.thread != null)
                server.thread.join(10000);
        }
        catch (InterruptedException e) {
        }
    }

    private static void delete(File f)
    {
        // listFiles returns null for plain files and missing paths, so the recursion stops there;
        // children are deleted first because File.delete only removes empty directories.
        File[] fs = f.listFiles();
        if (fs != null)
            for (int i = 0; i < fs.length; i++)
                delete(fs[i]);
        f.delete();
    }
}
