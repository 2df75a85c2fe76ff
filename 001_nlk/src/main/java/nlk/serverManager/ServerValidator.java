package nlk.serverManager;

import java.net.InetAddress;
import java.util.Enumeration;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PingHelper;

import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceLocator;

/**
 * Checks that a server answers in a connection mode. Returns its current description (with its
 * registration's name, id and attributes when it is registered on this machine, marked "up"
 * and with "serverConnectionMode"), or null when it does not answer.
 */
public class ServerValidator
{
    public static ServerInfo checkServer(ServerInfo serverInfo, String connMode)
    {
        ServerInfo probe = (ServerInfo) serverInfo.getCopy();
        probe.put("serverConnectionMode", connMode);
        boolean up = false;
        int[] timeouts = timeouts();
        for (int i = 0; i < timeouts.length && !up; i++)
            up = PingHelper.sendPing(probe.toHostConnectionInfo(), timeouts[i]) != null;
        if (!up)
            return null;
        ServerInfo result = findRegistration(probe);
        if (result == null)
            result = probe;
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
