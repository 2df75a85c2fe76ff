package nlk.serverManager;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PingHelper;

import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceLocator;

/**
 * Checks that a server answers in a connection mode. Returns its current description, marked
 * "up" and with "serverConnectionMode" (its registration's name, id and attributes when it is
 * registered on this machine, else the name, id, services and scope it gives when pinged), or
 * null when it does not answer.
 */
public class ServerValidator
{
    public static ServerInfo checkServer(ServerInfo serverInfo, String connMode)
    {
        ServerInfo probe = (ServerInfo) serverInfo.getCopy();
        probe.put("serverConnectionMode", connMode);
        // one attempt, with the shortest ping timeout: the user waits for the answer
        int timeout = timeouts()[0];
        if (PingHelper.sendPing(probe.toHostConnectionInfo(), timeout) == null)
            return null;
        ServerInfo result = findRegistration(probe);
        if (result == null)
            result = askServer(probe, timeout);
        result.put("serverConnectionMode", connMode);
        result.setStatus("up");
        return result;
    }

    private static ServerInfo findRegistration(ServerInfo serverInfo)
    {
        try {
            InetAddress address = InetAddress.getByName(serverInfo.getIPAddress());
            for (Enumeration e = ServiceLocator.getListOfServices(serverInfo.getServiceType(), null); e.hasMoreElements();) {
                ServiceInfo si = (ServiceInfo) e.nextElement();
                if (si.getPort() == serverInfo.getPortNumber() && sameHost(address, si.getIpAddress())) {
                    ServerInfo found = LocationTask.toServerInfo(si);
                    found.setValidIpAddr(serverInfo.getIPAddress());
                    return found;
                }
            }
        } catch (Exception e) {
            ServerListManager.log("ServerValidator: " + e);
        }
        return null;
    }

    /**
     * The probe with the name, id, services and scope the server gives in its ping attributes.
     */
    private static ServerInfo askServer(ServerInfo probe, int timeout)
    {
        Object answer = PingHelper.sendPingString(probe.getServerName(), probe.toHostConnectionInfo(), "attributes", timeout);
        if (!(answer instanceof Hashtable))
            return probe;
        Hashtable attrs = (Hashtable) answer;
        Object name = attrs.get("server.name"), id = attrs.get("server.id"), services = attrs.get("services"), scope = attrs.get("scope");
        ServerInfo si = new ServerInfo(name != null ? name.toString() : probe.getServerName(), probe.getOrganization(),
            probe.getHostName(), probe.getRegIPAddress(), probe.getPortNumber(), id != null ? id.toString() : probe.getServerId(),
            services instanceof Vector ? (Vector) services : probe.getServices(), probe.getServiceType(), probe.getAttributes());
        si.setValidIpAddr(probe.getIPAddress());
        if (scope != null)
            si.put("scope", scope.toString());
        return si;
    }

    private static boolean sameHost(InetAddress address, String host) throws Exception
    {
        InetAddress other = InetAddress.getByName(host);
        return other.equals(address) || (other.isLoopbackAddress() && address.isLoopbackAddress())
            || (isLocal(other) && isLocal(address));
    }

    private static boolean isLocal(InetAddress a)
    {
        try {
            return a.isLoopbackAddress() || java.net.NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static int[] timeouts()
    {
        try {
            return ServerListManager.getInstance().getTimeoutArray();
        } catch (Exception e) {
            return new int[] {3000};
        }
    }
}
