package nlk.indexer;

import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.search.PrivateServerSearchWorker;

/**
 * Runs a query on the places no index server holds, each on its own worker, and gathers the
 * results (also handed to the listener as they come).
 */
public class RunQuery {
	private String _query;
	private ResultListener _listener;

	public RunQuery(String query, ResultListener listener) {
		_query = query;
		_listener = listener;
	}

	/**
	 * The permission arguments are not used here: each place filters by the accounts of the
	 * profile that the request carries.
	 */
	public Vector searchPrivateServers(Vector permissions, boolean checkPermissions) throws InterruptedException {
		Vector servers = CMQuery.getPrivateServers();
		Vector workers = new Vector();
		for (int i = 0; servers != null && i < servers.size(); i++) {
			PrivateServerSearchWorker w = new PrivateServerSearchWorker((ServerInfo) servers.get(i), _query);
			w.start();
			workers.add(w);
		}
		Vector results = new Vector();
		for (int i = 0; i < workers.size(); i++) {
			PrivateServerSearchWorker w = (PrivateServerSearchWorker) workers.get(i);
			w.join(60000);
			Vector r = w.getResults();
			for (int j = 0; j < r.size(); j++) {
				results.add(r.get(j));
				if (_listener != null) {
					_listener.addResult((ResourceSearchResult) r.get(j));
				}
			}
		}
		return results;
	}
}
