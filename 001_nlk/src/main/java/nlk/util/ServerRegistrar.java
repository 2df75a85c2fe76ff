/*
 * Registers a server with SLP and the places directories and keeps the registrations alive.
 * register converts the ServerInfo once with toServiceInfo, calls registerOnce at once, schedules
 * it again every period on one shared daemon Timer, and adds a shutdown hook that deregisters from
 * SLP. registerOnce reads the scopes back out of the ServiceInfo's scope attribute and fetches the
 * directory list on every run, so a changed list applies at the next renewal.
 */
package nlk.util;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerListManager;
import nlk.serverManager.SLMConfig;

import us.ihmc.dirplaces.PlacesDirectory;
import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;
import us.ihmc.slp.util.ServiceLocator;

/**
 * Makes a server known: registers it with SLP and with each places directory of the DS list,
 * at once, and renews the registrations every updatePeriod seconds (each lasts twice that long).
 */
public class ServerRegistrar
{
    /**
     * Created by the first register call and shared by all later ones; as a daemon it does not
     * keep the JVM running.
     */
    private static Timer _timer;

    public static synchronized void register(final ServerInfo serverInfo, int updatePeriodSecs)
    {
        // Each registration lasts two periods, so it is still valid when the next renewal runs.
        // For example, 30 s gives 60 s lifetimes renewed every 30000 ms; the max keeps the
        // lifetime at least 2 s.
        final int lifetime = 2 * Math.max(updatePeriodSecs, 1);
        final ServiceInfo serviceInfo = toServiceInfo(serverInfo);
        registerOnce(serviceInfo, lifetime);
        if (_timer == null)
            _timer = new Timer("ServerRegistrar", true);
        _timer.schedule(new TimerTask() {
            public void run() {
                registerOnce(serviceInfo, lifetime);
            }
        }, updatePeriodSecs * 1000L, updatePeriodSecs * 1000L);
        // Each register call adds its own hook; only the SLP registration is withdrawn, and the
        // places directories get no deregistration call.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ServiceLocator.deregister(serviceInfo);
            }
        });
    }

    static void registerOnce(ServiceInfo serviceInfo, int lifetimeSecs)
    {
        // A failed SLP registration is only printed; the places directories are still tried.
        try {
            ServiceLocator.register(serviceInfo, scopes(serviceInfo), lifetimeSecs);
        } catch (Exception e) {
            System.out.println("ServerRegistrar: SLP registration failed: " + e);
        }
        String dsList = null;
        try {
            // If the server list manager fails, the list comes from the system property, or else
            // from its default.
            dsList = ServerListManager.getInstance().getDSList();
        } catch (Exception e) {
            dsList = System.getProperty(SLMConfig.DS_LIST_KEY, SLMConfig.DEFAULT_DS_LIST);
        }
        // Entries are split on commas and spaces and are either host or host:port. A missing or
        // zero port means PlacesDirectory.DEFAULT_PORT, and a bad port or an unreachable directory
        // is printed and skipped without stopping the loop.
        for (StringTokenizer st = new StringTokenizer(dsList, ", "); st.hasMoreTokens();) {
            String ds = st.nextToken();
            try {
                String[] parts = ds.split(":");
                int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                PlacesDirectory.register(parts[0], port == 0 ? PlacesDirectory.DEFAULT_PORT : port, serviceInfo, lifetimeSecs, 5000);
            } catch (Exception e) {
                System.out.println("ServerRegistrar: places directory " + ds + " not reached: " + e);
            }
        }
    }

    /**
     * The server as an SLP service: its address and port, the attributes name, servOrg,
     * hostName, id, services, scope (the server's, else the configured scope list) and all of
     * its own attributes.
     */
    static ServiceInfo toServiceInfo(ServerInfo serverInfo)
    {
        Vector attrs = new Vector();
        add(attrs, "name", serverInfo.getServerName());
        add(attrs, "servOrg", serverInfo.getOrganization());
        add(attrs, "hostName", serverInfo.getHostName());
        add(attrs, "id", serverInfo.getServerId());
        StringBuffer services = new StringBuffer();
        for (Enumeration e = serverInfo.getServices().elements(); e.hasMoreElements();)
            services.append(services.length() > 0 ? "," : "").append(e.nextElement());
        add(attrs, "services", services.toString());
        Object scope = serverInfo.get("scope");
        // The server's own scope wins; the loop below skips its scope key, so the attribute
        // appears only once.
        add(attrs, "scope", scope != null ? scope.toString() : scopeList());
        for (Enumeration e = serverInfo.getAttributes().keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (!key.equals("scope"))
                add(attrs, key.toString(), String.valueOf(serverInfo.getAttributes().get(key)));
        }
        return new ServiceInfo(serverInfo.getServiceType(), serverInfo.getIPAddress(), serverInfo.getPortNumber(), attrs);
    }

    /** The configured scope list: the scope of a server that has no "scope" attribute of its own. */
    public static String scopeList()
    {
        try {
            return ServerListManager.getInstance().getScopeList();
        } catch (Exception e) {
            return System.getProperty(SLMConfig.SCOPE_LIST_KEY, SLMConfig.DEFAULT_SCOPE_LIST);
        }
    }

    private static Vector scopes(ServiceInfo serviceInfo)
    {
        Vector scopes = new Vector();
        for (Enumeration e = serviceInfo.getAttributes().elements(); e.hasMoreElements();) {
            ServiceInfoAttribute a = (ServiceInfoAttribute) e.nextElement();
            if (a.getId().equals("scope"))
                for (StringTokenizer st = new StringTokenizer(a.getValues().get(0).toString(), ", "); st.hasMoreTokens();)
                    scopes.add(st.nextToken());
        }
        return scopes;
    }

    private static void add(Vector attrs, String id, String value)
    {
        if (value != null) {
            Vector values = new Vector();
            values.add(value);
            attrs.add(new ServiceInfoAttribute(id, values));
        }
    }
}
