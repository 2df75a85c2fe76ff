package nlk.indexer;

import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListManager;
import nlk.serverManager.ServerListener;

/**
 * The index servers ("indexer") the server list manager has found.
 */
public class FindIndexServers implements ServerListener {
	private static FindIndexServers _instance = new FindIndexServers();
	private Vector _servers = new Vector();

	public static FindIndexServers getInstance() {
		return _instance;
	}

	public synchronized void handleServerEvent(ServerEvent e) {
		ServerInfo info = e._serverEntry.getServerInfoRef();
		remove(info);
		if (e._type != 3) {
			_servers.add(info);
		}
	}

	private void remove(ServerInfo info) {
		for (int i = _servers.size() - 1; i >= 0; i--) {
			if (((ServerInfo) _servers.get(i)).getServerId().equals(info.getServerId())) {
				_servers.remove(i);
			}
		}
	}

	/** The known index servers; the server list manager's cache if no event came yet. */
	private synchronized Vector servers() {
		if (_servers.isEmpty()) {
			try {
				for (Enumeration en = ServerListManager.getInstance().getCachedListOfServers("indexer"); en
						.hasMoreElements();) {
					_servers.add(en.nextElement());
				}
			} catch (Exception ex) {
				System.out.println("No list of index servers: " + ex);
			}
		}
		return new Vector(_servers);
	}

	public int numIndexServers() {
		return servers().size();
	}

	public ServerInfo getIndexServer(int i) {
		Vector v = servers();
		return i >= 0 && i < v.size() ? (ServerInfo) v.get(i) : null;
	}

	/**
	 * The index server for this place: the one last used (cached address and port) if it is still
	 * known, otherwise the first one found.
	 */
	public ServerInfo getISForServer(String serverId, String ip, String cachedIp, int cachedPort) {
		Vector v = servers();
		for (int i = 0; i < v.size(); i++) {
			ServerInfo info = (ServerInfo) v.get(i);
			if (info.getIPAddress().equals(cachedIp) && info.getPortNumber() == cachedPort) {
				return info;
			}
		}
		return v.isEmpty() ? null : (ServerInfo) v.get(0);
	}
}
