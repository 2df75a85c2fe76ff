package nlk.IndexServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.base.ObjectId;
import nlk.indexer.CMIndex;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.IndexChangeDocument;
import nlk.indexer.MasterACL;
import nlk.indexer.ResourceSearchResult;
import nlk.resio.ServiceRequest;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A place's index sent to the index server over loopback with ThreadedAddIndex's protocol (a
 * whole index, then changes), and the index server's functions and queries answering from it.
 */
public class IndexUploadTest {
	static final String SID = "127.0.0.1:4447";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket _server;
	private ISIndex _isi;
	private String _root;

	@Before
	public void startServer() throws Exception {
		_root = tmp.newFolder("is").getPath() + File.separator;
		_isi = new ISIndex(_root);
		_server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					for (int n = 0;; n++) {
						new ThreadedAddIndex(_server.accept(), n, _isi).start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@After
	public void stopServer() throws Exception {
		_server.close();
	}

	private ISRHClient client() {
		return new ISRHClient("127.0.0.1", new ObjectId("is")) {
			protected Socket openStream() throws java.io.IOException {
				return new Socket("127.0.0.1", _server.getLocalPort());
			}
		};
	}

	private static Document doc(String rid, String title) {
		Document d = new Document();
		d.add(Field.Text("sid", SID.replace(':', 'a')));
		d.add(Field.Text("pid", "folder1"));
		d.add(Field.Text("rid", rid));
		d.add(Field.Text("title", title));
		d.add(Field.Text("words", title.toLowerCase()));
		d.add(Field.Text("readStatus", "visible"));
		d.add(Field.Text("mimeType", "x-cmap/x-binary"));
		return d;
	}

	private Object call(IndexServerService iss, String function, String key, Object value) {
		Hashtable h = new Hashtable();
		h.put("function.name", function);
		if (key != null) {
			h.put(key, value);
		}
		ServiceRequest sr = new ServiceRequest();
		sr.setServiceParam(h);
		return iss.requestToService(sr, true);
	}

	private Vector titles(Vector results) {
		Vector v = new Vector();
		for (int i = 0; i < results.size(); i++) {
			v.add(((ResourceSearchResult) results.get(i)).getTitle());
		}
		return v;
	}

	@Test
	public void indexSentWholeThenAsChangesIsFoundByQueries() throws Exception {
		String luc = tmp.newFolder("place", "cmindex.luc").getPath();
		IndexWriter w = new IndexWriter(luc, new CMapAnalyzer(), true);
		w.addDocument(doc("map1", "Rivers of Europe"));
		w.close();
		CMIndex.masterAcl = new MasterACL(new ObjectId(SID));
		String name = SID.replace(':', '_');
		IndexServerFeed feed = new IndexServerFeed(name, luc, SID, client(), 10);
		feed.sendOnce();
		for (int i = 0; i < 100 && !_isi.contains(SID); i++) {
			Thread.sleep(100);
		}

		IndexServerService iss = new IndexServerService();
		iss._isi = _isi;
		assertEquals(Boolean.TRUE, call(iss, "indexContains", "server.id", SID));
		assertEquals(Boolean.FALSE, call(iss, "indexContains", "server.id", "127.0.0.1:9999"));
		assertEquals(new Vector(java.util.Collections.singleton(SID)), call(iss, "indexContainsList", null, null));
		assertEquals(new Integer(1), call(iss, "numServers", null, null));
		assertTrue(((String) call(iss, "indexStats", null, null)).indexOf("1 documents") > 0);
		assertEquals(titles((Vector) call(iss, "query", "query", "river")).toString(), "[Rivers of Europe]");

		CMIndex.addChange(new IndexChangeDocument("add", doc("map2", "Deltas of rivers"), new Date()));
		_isi._serverTime.put(name, new Date(0)); // the whole index was sent long ago
		feed.setIndexChanged(true);
		feed.sendOnce();
		assertEquals(Boolean.TRUE, call(iss, "indexContains", "server.id", SID));
		assertTrue(((String) call(iss, "indexStats", null, null)).indexOf("2 documents") > 0);
		Vector found = client().query("river", null, 0, 10);
		assertEquals(2, found.size());
		assertTrue(titles(found).contains("Deltas of rivers"));

		ISIndex restarted = new ISIndex(_root);
		assertTrue(restarted.contains(SID));
		assertEquals(2, restarted.getSearcher(SID).maxDoc());
	}
}
