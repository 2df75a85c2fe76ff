/*
 * Runs one location pass for a service type. Servers from the manager's SLP lookup are added
 * marked as found by broadcast. Then, unless the manager is offline, each places directory of the
 * DS list is queried and its services are converted to ServerInfo and added marked as found via
 * the directory. A failure in the SLP step or at one directory is logged and the pass goes on; a
 * task built with doLocation false does nothing when run.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.util.SLMTask;

import us.ihmc.dirplaces.PlacesDirectory;
import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;

/**
 * Finds the servers of a service type: asks SLP and each places directory of the DS list, and
 * gives what it finds to the server list manager.
 */
public class LocationTask extends SLMTask
{
    private ServerListManager _slm;
    private boolean _doLocation;

    public LocationTask(ServerListManager slm, String serviceType)
    {
        this(slm, serviceType, true);
    }

    public LocationTask(ServerListManager slm, String serviceType, boolean doLocation)
    {
        super(serviceType);
        _slm = slm;
        _doLocation = doLocation;
    }

    public void run()
    {
        if (!_doLocation)
            return;
        // SLP results are added even in offline mode; only the directory queries below are
        // skipped.
        try {
            for (Enumeration e = _slm.getListOfServers(getServiceType()); e.hasMoreElements();) {
                SourceInfo source = new SourceInfo();
                source.setFoundViaBroadcast(true);
                _slm.addServer(new ServerEntry((ServerInfo) e.nextElement(), source));
            }
        } catch (Throwable t) {
            ServerListManager.log("LocationTask: SLP lookup failed: " + t);
        }
        if (_slm.isOffline())
            return;
        // Entries are split on commas or spaces and read as host[:port]; further colon fields are
        // not read, so the default localhost:4748:80 queries localhost on port 4748. A missing or
        // zero port means PlacesDirectory.DEFAULT_PORT.
        for (StringTokenizer st = new StringTokenizer(_slm.getDSList(), ", "); st.hasMoreTokens();) {
            String ds = st.nextToken();
            try {
                StringTokenizer parts = new StringTokenizer(ds, ":");
                String host = parts.nextToken();
                int port = parts.hasMoreTokens() ? Integer.parseInt(parts.nextToken()) : 0;
                if (port == 0)
                    port = PlacesDirectory.DEFAULT_PORT;
                // Each directory query uses the first entry of the manager's timeout array as its
                // timeout.
                Vector found = PlacesDirectory.list(host, port, getServiceType(), _slm.getTimeoutArray()[0]);
                for (int i = 0; i < found.size(); i++) {
                    SourceInfo source = new SourceInfo();
                    source.setFoundViaDirPlaces(true);
                    _slm.addServer(new ServerEntry(toServerInfo((ServiceInfo) found.get(i)), source));
                }
            } catch (Throwable t) {
                ServerListManager.log("LocationTask: places directory " + ds + " not reached: " + t);
            }
        }
    }

    /**
     * A registered service as a ServerInfo: the attributes name, servOrg, hostName, id and
     * services fill the fields of the same meaning, the others stay attributes.
     */
    static ServerInfo toServerInfo(ServiceInfo serviceInfo)
    {
        Hashtable attributes = new Hashtable();
        if (serviceInfo.getAttributes() != null) {
            for (Enumeration e = serviceInfo.getAttributes().elements(); e.hasMoreElements();) {
                ServiceInfoAttribute a = (ServiceInfoAttribute) e.nextElement();
                StringBuffer sb = new StringBuffer();
                // Values of a multi-valued attribute are joined with commas, e.g. values a and b
                // give a,b.
                for (Enumeration v = a.getValues().elements(); v.hasMoreElements();)
                    sb.append(sb.length() > 0 ? "," : "").append(v.nextElement());
                attributes.put(a.getId(), sb.toString());
            }
        }
        Vector services = new Vector();
        // services is split on commas or spaces into the service list, so a,b becomes [a, b]; a
        // missing attribute leaves its field null, and every attribute not removed here is passed
        // on as a remaining attribute.
        Object list = attributes.remove("services");
        if (list != null)
            for (StringTokenizer st = new StringTokenizer(list.toString(), ", "); st.hasMoreTokens();)
                services.add(st.nextToken());
        return new ServerInfo((String) attributes.remove("name"), (String) attributes.remove("servOrg"),
            (String) attributes.remove("hostName"), serviceInfo.getIpAddress(), serviceInfo.getPort(),
            (String) attributes.remove("id"), services, serviceInfo.getServiceType(), attributes);
    }
}
