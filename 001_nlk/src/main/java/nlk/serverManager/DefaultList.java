/*
 * Builds the built-in server entries of a service type from a system property, marking each entry
 * as coming from the cache, and tells whether a key belongs to one of them.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Built-in servers of a service type, from the system property slm.default.list.<type>:
 * entries host:port[:name] separated by commas or spaces. None by default.
 */
public class DefaultList
{
    public static final String PROPERTY_PREFIX = "slm.default.list.";

    public static Enumeration getDefaultListOfServers(String serviceType)
    {
        Vector v = new Vector();
        String list = System.getProperty(PROPERTY_PREFIX + serviceType, "");
        for (StringTokenizer st = new StringTokenizer(list, ", "); st.hasMoreTokens();) {
            String item = st.nextToken();
            try {
                String[] parts = item.split(":");
                // The host also serves as name when none is given, e.g. h:4000 yields name h, host
                // h, port 4000; an entry such as h or h:x throws, is logged and skipped.
                String name = parts.length > 2 ? parts[2] : parts[0];
                ServerInfo si = new ServerInfo(name, "", parts[0], parts[0], Integer.parseInt(parts[1]), null, new Vector(), serviceType);
                SourceInfo source = new SourceInfo();
                source.setFromCache(true);
                v.add(new ServerEntry(si, source));
            } catch (Exception e) {
                ServerListManager.log("DefaultList: bad entry " + item);
            }
        }
        return v.elements();
    }

    public static boolean isDefaultServer(String serviceType, String key)
    {
        // The list is rebuilt from the property on every call, so a changed property takes effect
        // at once.
        for (Enumeration e = getDefaultListOfServers(serviceType); e.hasMoreElements();)
            if (((ServerEntry) e.nextElement()).getKey().equals(key))
                return true;
        return false;
    }
}
