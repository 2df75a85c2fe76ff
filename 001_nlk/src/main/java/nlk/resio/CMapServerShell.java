/*
 * main takes the settings file named by the first argument or the default, tries to start logging,
 * loads the server settings, prepares ServerListManager with them, and calls start with
 * registration on. start fills in the address and host name when they are not set, requires a name
 * and an organization, and builds the RemoteServer along with its PrivServer. It then merges the
 * services' attributes into a ServerInfo, records that info in the ServerList, starts the project
 * manager, starts the query web server when configured, and registers the server with
 * ServerRegistrar. _remoteServer holds the server built by the latest call.
 */
package nlk.resio;

import edu.cyverix.utils.logger.LogAdmin;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerListManager;
import nlk.util.ServerList;
import nlk.util.ServerRegistrar;

/**
 * Starts a standalone resource server: java nlk.resio.CMapServerShell [settings file]
 * (default serverconfig.txt). The settings name the server (server.name, server.org), where it
 * listens (server.port, server.ip.address, server.hostname), where it keeps its data
 * (server.rootfolder, server.workarea) and the services it runs (server.services); the server
 * is registered as a "cmapV3" place, renewed every server.registration.lifetime seconds. With
 * webserver.program.name=jigsaw.webserver the QueryServlet answers on webserver.port.
 */
public class CMapServerShell implements CMapServer
{
    public static final String SERVICE_TYPE = "cmapV3";

    public static void main(String[] args) throws Exception
    {
        // The first argument wins; with no arguments the default config path is used.
        String cfg = (args.length > 0) ? args[0] : Config.DEFAULT_SERVER_CONFIG_FILE_PATH;
        try {
            // Logging is optional. A failure is printed and startup continues.
            LogAdmin.getLogAdmin(cfg);
        }
        catch (Exception e) {
            System.out.println("CMapServerShell: logging not started: " + e);
        }
        CMapServerSettings settings = new CMapServerSettings(cfg);
        ServerListManager.init(settings);
        start(settings, true);
    }

    /** Builds the server and its ServerInfo; registers it as a place when register is set. */
    public static ServerInfo start(CMapServerSettings settings, boolean register) throws Exception
    {
        String ip = (String)settings.get(Config.SERVER_IP_ADDRESS_KEY);
        if (ip == null) {
            // Stored with putTransient, so later readers of the setting see the detected address.
            ip = InetAddress.getLocalHost().getHostAddress();
            settings.putTransient(Config.SERVER_IP_ADDRESS_KEY, ip);
        }
        String hostName = (String)settings.get(Config.SERVER_HOSTNAME_KEY);
        // The detected host name is used only for the ServerInfo and is not put into the settings.
        if (hostName == null)
            hostName = InetAddress.getLocalHost().getHostName();
        // Unlike the keys above, the name and organization are read with getRequired.
        String name = (String)settings.getRequired(Config.SERVER_NAME_KEY);
        String org = (String)settings.getRequired(Config.SERVER_ORG_KEY);

        _remoteServer = new RemoteServer(settings);
        PrivServer ps = _remoteServer.getPrivServer();

        Hashtable attrs = new Hashtable();
        // Attributes of all services are merged into one table. A key held by several services
        // keeps the value of the last one in iteration order.
        for (Enumeration srv = ps.getAllServices().elements(); srv.hasMoreElements(); ) {
            Hashtable a = ((edu.cyverix.server.Service)srv.nextElement()).getAttributes();
            if (a != null)
                for (Enumeration e = a.keys(); e.hasMoreElements(); ) {
                    Object k = e.nextElement();
                    // Only pairs whose key and value are both Serializable are copied.
                    if (k instanceof Serializable && a.get(k) instanceof Serializable)
                        attrs.put(k, a.get(k));
                }
        }
        // The web server port comes from the settings or falls back to its default.
        attrs.put(ServerInfo.WEBSERVER_PORT_ATTR, settings.get(Config.WEBSERVER_PORT_KEY) != null
                  ? settings.get(Config.WEBSERVER_PORT_KEY) : Config.WEBSERVER_PORT_DEFAULT);
        ServerInfo info = new ServerInfo(name, org, hostName, ip, _remoteServer.getPort(), ps.getServerIdStr(),
                                         _remoteServer.getNamesOfAllServices(), SERVICE_TYPE, attrs);
        ServerList.getServerList().put(new ServerId(ps.getServerIdStr()), info, true);
        // Starts only after the ServerInfo is in the ServerList.
        _remoteServer.startProjectManager();
        System.out.println("CMapServerShell: " + info + " serving " + ps.getNamesOfAllServices());
        // The query web server starts only when webserver.program.name equals
        // Config.JIGSAW_WEBSERVER_NAME. It is given the PrivServer's working directory.
        if (Config.JIGSAW_WEBSERVER_NAME.equals(settings.get(Config.WEBSERVER_PROGRAM_NAME)))
            QueryWebServer.start(settings, new java.io.File(PrivServer.getWorkingDirectory()));
        if (register) {
            Object life = settings.get(Config.SERVER_REGISTRATION_LIFETIME_KEY);
            // The lifetime is trimmed and parsed as an int. A value that is not a number throws
            // NumberFormatException out of start, and by then the server is already running.
            ServerRegistrar.register(info, Integer.parseInt(
                (life != null ? life.toString() : Config.SERVER_REGISTRATION_LIFETIME_DEFAULT).trim()));
        }
        return info;
    }

    private static RemoteServer _remoteServer;
}
