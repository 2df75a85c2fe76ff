/*
 * Runs one search of a server's place on its own thread. CMQuery.searchServerXML fills a page of
 * XML result strings and is handed this worker; each string is then turned into a
 * ResourceSearchResult in the inherited results, in page order. The four tables keep paging
 * numbers per site name (last hit, denied hits, total, hit count), filled through the setters and
 * read back through the getters.
 */
package nlk.indexer.search;

import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMQuery;
import nlk.indexer.XMLResult;

/**
 * Searches a place that no index server holds, through its IndexChangeService, one page of hits
 * a call; keeps the paging numbers of each site.
 */
public class PrivateServerSearchWorker extends GenericSearchWorker {
	private ServerInfo _server;
	private String _query;
	private Hashtable _lastHit = new Hashtable();
	private Hashtable _noPerm = new Hashtable();
	private Hashtable _total = new Hashtable();
	private Hashtable _numHits = new Hashtable();

	public PrivateServerSearchWorker(ServerInfo server, String query) {
		super();
		setName("PrivateServerSearchWorker " + server.getServerName());
		_server = server;
		_query = query;
	}

	public void run() {
		Vector page = new Vector();
		CMQuery.searchServerXML(_server.getServerId().toString(), _query, page, this);
		for (int i = 0; i < page.size(); i++) {
			_results.add(XMLResult.toResult((String) page.get(i)));
		}
	}

	public String getSiteName() {
		return _server.getServerName();
	}

	/**
	 * A site with no entry reads as 0, so incNoPermNumber and incNumHits can start a count with no
	 * setup: two calls of incNumHits("a", 10) leave 20.
	 */
	private static int get(Hashtable h, String site) {
		Integer i = (Integer) h.get(site);
		return i == null ? 0 : i.intValue();
	}

	public int getLastHitNumber(String site) {
		return get(_lastHit, site);
	}

	public int getNoPermNumber(String site) {
		return get(_noPerm, site);
	}

	public int getTotalHitNumber(String site) {
		return get(_total, site);
	}

	public int getNumHits(String site) {
		return get(_numHits, site);
	}

	/**
	 * Tells a total never set apart from one set to 0, which getTotalHitNumber alone cannot do,
	 * since both read as 0.
	 */
	public boolean getTotalSet(String site) {
		return _total.containsKey(site);
	}

	public void setLastHitNumber(String site, int n) {
		_lastHit.put(site, new Integer(n));
	}

	public void incNoPermNumber(String site, int n) {
		_noPerm.put(site, new Integer(get(_noPerm, site) + n));
	}

	public void setTotalHitNumber(String site, int n) {
		_total.put(site, new Integer(n));
	}

	public void incNumHits(String site, int n) {
		_numHits.put(site, new Integer(get(_numHits, site) + n));
	}
}
