package nlk.IndexServer.search;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.indexer.CMQuery;
import nlk.indexer.MasterACL;
import nlk.indexer.ResourceSearchResult;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

/**
 * A query over all the indexes the index server holds. The query text is rewritten as in a
 * place's own search (CMQuery). Only documents everyone may read are returned, from the places
 * in the server list (all places when it is empty). The results go into results; with an output
 * stream each result of the range low..high is also written to it, followed by an Integer with
 * the number of hits.
 */
public class ResourceQuery implements Runnable {
	public Vector results = new Vector();

	private ISIndex _isi;
	private String _query;
	private Vector _servers;
	private ObjectOutputStream _out;
	private boolean _withData;
	private int _low;
	private int _high;
	private Hashtable _macls = new Hashtable();
	private Hashtable _keys;

	public ResourceQuery(ISIndex isi, String query, Object unused1, Object unused2, String root, Object unused3,
			Vector accounts, Vector servers, boolean clientVersionSent) {
		this(isi, query, unused1, unused2, root, unused3, accounts, servers, null, clientVersionSent, 0, 199);
	}

	public ResourceQuery(ISIndex isi, String query, Object unused1, Object unused2, String root, Object unused3,
			Vector accounts, Vector servers, ObjectOutputStream out, boolean isQuery2, int low, int high) {
		_isi = isi;
		_query = query;
		_servers = servers;
		_out = out;
		_withData = out != null || isQuery2;
		_low = low;
		_high = high;
	}

	public void run() {
		int total = 0;
		_isi.getQueryLock();
		try {
			MultiSearcher ms = _isi.getMS();
			Query q = (ms == null || _query == null || _query.equals("")) ? null : CMQuery.getWildcardWordQuery(_query);
			if (q != null) {
				Hits hits = ms.search(q);
				for (int i = 0; i < hits.length(); i++) {
					Document doc = hits.doc(i);
					if (!allowed(doc)) {
						continue;
					}
					if (total >= _low && total <= _high) {
						ResourceSearchResult r = new ResourceSearchResult(doc.get("title"), doc.get("desc"),
								new MIMEType(doc.get("mimeType")), doc.get("sid"), doc.get("pid"), doc.get("rid"),
								new Float(hits.score(i)), null, _withData ? doc.toString() : null);
						results.add(r);
						if (_out != null) {
							_out.writeObject(r);
						}
					}
					total++;
				}
			}
		} catch (IOException e) {
			System.out.println("ResourceQuery: error searching for " + _query + ": " + e);
		} finally {
			_isi.releaseQueryLock();
		}
		if (_out != null) {
			try {
				_out.writeObject(new Integer(total));
				_out.flush();
			} catch (IOException e) {
				System.out.println("ResourceQuery: could not send the results " + e);
			}
		}
	}

	private boolean allowed(Document doc) {
		String sid = doc.get("sid");
		String key = serverKey(sid);
		if (_servers != null && !_servers.isEmpty() && (key == null || !_servers.contains(key))) {
			return false;
		}
		if ("visible".equals(doc.get("readStatus"))) {
			return true;
		}
		MasterACL macl = key == null ? null : (MasterACL) _macls.get(key);
		if (macl == null && key != null && _isi.hasMACL(key)) {
			macl = _isi.getMACL(key);
			if (macl != null) {
				_macls.put(key, macl);
			}
		}
		return macl != null && doc.get("pid") != null && macl.everyoneCanRead(new ObjectId(doc.get("pid")));
	}

	/** The stored server id whose form in the documents (':' as 'a') is sid. */
	private String serverKey(String sid) {
		if (_keys == null) {
			_keys = new Hashtable();
			for (Iterator it = new Vector(_isi._serverIds.keySet()).iterator(); it.hasNext();) {
				String key = (String) it.next();
				_keys.put(key.replace(':', 'a'), key);
			}
		}
		return sid == null ? null : (String) _keys.get(sid);
	}
}
