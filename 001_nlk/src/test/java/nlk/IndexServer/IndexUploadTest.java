package nlk.IndexServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CyclicBarrier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import nlk.IndexServer.index.ISIndex;
import nlk.base.ObjectId;
import nlk.indexer.CMIndex;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.IndexChangeDocument;
import nlk.indexer.MasterACL;
import nlk.indexer.ProjectACLLink;
import nlk.indexer.ResourceSearchResult;
import nlk.resio.ServiceRequest;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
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
		// Each test gets its own server root under the rule's folder. The first test opens a
		// second ISIndex on this root to check what was written to disk.
		_root = tmp.newFolder("is").getPath() + File.separator;
		_isi = new ISIndex(_root);
		_server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					// Accepts forever. Closing the socket in stopServer makes accept throw, and
					// the empty catch then ends the thread.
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

	/**
	 * Overrides only openStream, so every connection the client opens goes to this test's chosen
	 * port.
	 */
	private ISRHClient client() {
		return new ISRHClient("127.0.0.1", new ObjectId("is")) {
			protected Socket openStream() throws java.io.IOException {
				return new Socket("127.0.0.1", _server.getLocalPort());
			}
		};
	}

	private static Document doc(String rid, String title) {
		return doc(rid, title, "visible");
	}

	private static Document doc(String rid, String title, String readStatus) {
		Document d = new Document();
		d.add(Field.Text("sid", SID.replace(':', 'a')));
		d.add(Field.Text("pid", "folder1"));
		d.add(Field.Text("rid", rid));
		d.add(Field.Text("title", title));
		d.add(Field.Text("words", title.toLowerCase()));
		d.add(Field.Text("readStatus", readStatus));
		d.add(Field.Text("mimeType", "x-cmap/x-binary"));
		return d;
	}

	/**
	 * Wraps one function call as a service request: the function name plus at most one parameter.
	 * The key is skipped when null because Hashtable rejects null keys and values.
	 */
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

	/**
	 * Keeps only the titles, in result order. Each element must be a ResourceSearchResult, or the
	 * cast throws.
	 */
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
		// The third argument true creates a new index in the empty folder; it then gets one
		// document.
		IndexWriter w = new IndexWriter(luc, new CMapAnalyzer(), true);
		w.addDocument(doc("map1", "Rivers of Europe"));
		w.close();
		// The master access list is a static on CMIndex, so it is set for the place's id before
		// the feed sends anything.
		CMIndex.masterAcl = new MasterACL(new ObjectId(SID));
		String name = SID.replace(':', '_');
		IndexServerFeed feed = new IndexServerFeed(name, luc, SID, client(), 10);
		feed.sendOnce();
		// The upload is handled on the server's thread, so the test polls: 100 tries of 100 ms
		// give it up to 10 seconds.
		for (int i = 0; i < 100 && !_isi.contains(SID); i++) {
			Thread.sleep(100);
		}

		// The service is given the same ISIndex the upload filled, so its answers reflect what was
		// just stored.
		IndexServerService iss = new IndexServerService();
		iss._isi = _isi;
		assertEquals(Boolean.TRUE, call(iss, "indexContains", "server.id", SID));
		assertEquals(Boolean.FALSE, call(iss, "indexContains", "server.id", "127.0.0.1:9999"));
		// Exactly one place is listed, the one just sent.
		assertEquals(new Vector(java.util.Collections.singleton(SID)), call(iss, "indexContainsList", null, null));
		assertEquals(new Integer(1), call(iss, "numServers", null, null));
		// The phrase must appear after the first character: if it started at position 0, indexOf
		// would return 0 and the check would fail.
		assertTrue(((String) call(iss, "indexStats", null, null)).indexOf("1 documents") > 0);
		assertEquals(titles((Vector) call(iss, "query", "query", "river")).toString(), "[Rivers of Europe]");

		// The second document enters as a change, not as part of a new whole index.
		CMIndex.addChange(new IndexChangeDocument("add", doc("map2", "Deltas of rivers"), new Date()));
		_isi._serverTime.put(name, new Date(0)); // the whole index was sent long ago
		feed.setIndexChanged(true);
		// No polling follows, so the next checks expect the change to be held once sendOnce
		// returns.
		feed.sendOnce();
		assertEquals(Boolean.TRUE, call(iss, "indexContains", "server.id", SID));
		assertTrue(((String) call(iss, "indexStats", null, null)).indexOf("2 documents") > 0);
		// Both documents now match "river", one from the whole index and one from the change, and
		// the query runs back over the socket.
		Vector found = client().query("river", null, 0, 10);
		assertEquals(2, found.size());
		assertTrue(titles(found).contains("Deltas of rivers"));

		// A fresh ISIndex on the same root must find the place and both documents, so the change
		// reached disk and was not only held in memory.
		ISIndex restarted = new ISIndex(_root);
		assertTrue(restarted.contains(SID));
		assertEquals(2, restarted.getSearcher(SID).maxDoc());
	}

	/** A place's index holding the document. */
	private String placeIndex(Document d) throws Exception {
		// Lucene index at place/cmindex.luc in the test's temporary folder, created new because
		// the third argument is true.
		String luc = tmp.newFolder("place", "cmindex.luc").getPath();
		IndexWriter w = new IndexWriter(luc, new CMapAnalyzer(), true);
		w.addDocument(d);
		w.close();
		return luc;
	}

	/** The place's feed sends its whole index through the client; waits until the server holds it. */
	private IndexServerFeed upload(Document d, ISRHClient c) throws Exception {
		// The place name is the id with ':' as '_', the same key the tests backdate in
		// _serverTime.
		IndexServerFeed feed = new IndexServerFeed(SID.replace(':', '_'), placeIndex(d), SID, c, 10);
		feed.sendOnce();
		// Waits up to 10 seconds (100 × 100 ms). If the server never holds the place, the loop
		// just ends and the caller's own checks fail.
		for (int i = 0; i < 100 && !_isi.contains(SID); i++) {
			Thread.sleep(100);
		}
		return feed;
	}

	/** A client whose first write reaches the server in two pieces. */
	private ISRHClient splitClient() {
		return new ISRHClient("127.0.0.1", new ObjectId("is")) {
			protected Socket openStream() throws IOException {
				return new Socket("127.0.0.1", _server.getLocalPort()) {
					// Kept per socket, so only the first array write on that connection is split,
					// however often getOutputStream is called.
					boolean first = true;

					public OutputStream getOutputStream() throws IOException {
						return new FilterOutputStream(super.getOutputStream()) {
							// Only the array write is overridden. write(byte[]) reaches it through
							// FilterOutputStream, while single-byte writes go straight through
							// unsplit.
							public void write(byte[] b, int off, int len) throws IOException {
								if (first) {
									first = false;
									// Sends 4 bytes, flushes and pauses 200 ms so the server reads
									// them on their own. The first write must carry at least 4
									// bytes.
									out.write(b, off, 4);
									out.flush();
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
									}
									off += 4;
									len -= 4;
								}
								// Writes the whole range at once, not byte by byte as
								// FilterOutputStream's default would.
								out.write(b, off, len);
							}
						};
					}
				};
			}
		};
	}

	/** How many of this process's open files have the name. */
	private static int openFiles(String name) throws IOException {
		int n = 0;
		// Each entry of /proc/self/fd is a link to one open file. Where that directory is absent,
		// listFiles gives null and the count stays 0.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++) {
			try {
				// getCanonicalPath follows the link to the file's path. A descriptor closed in the
				// meantime throws and is skipped.
				if (fds[i].getCanonicalPath().endsWith(name)) {
					n++;
				}
			} catch (IOException e) {
			}
		}
		return n;
	}

	@Test
	public void placeNameArrivingInPiecesIsRead() throws Exception {
		upload(doc("map1", "Rivers of Europe"), splitClient());
		assertTrue(_isi.contains(SID));
	}

	@Test
	public void indexWithoutAccessFileIsSearched() throws Exception {
		// Builds the jar by hand. It holds every file of a fresh place index under cmindex.luc/
		// plus id.txt with the place id in UTF-8, and no other entry.
		File[] files = new File(placeIndex(doc("map1", "Rivers of Europe"))).listFiles();
		File jar = tmp.newFile("index.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (int i = 0; i < files.length; i++) {
			out.putNextEntry(new ZipEntry("cmindex.luc/" + files[i].getName()));
			out.write(Files.readAllBytes(files[i].toPath()));
		}
		out.putNextEntry(new ZipEntry("id.txt"));
		out.write(SID.getBytes("UTF-8"));
		out.close();
		// Sent directly by the client, with no feed involved.
		client().sendIndex(SID.replace(':', '_'), "T", jar);
		for (int i = 0; i < 100 && !_isi.contains(SID); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, client().query("river", null, 0, 10).size());
	}

	@Test
	public void hiddenMapOfAFolderEveryoneReadsIsFoundAndTheAccessFileClosed() throws Exception {
		CMIndex.masterAcl = new MasterACL(new ObjectId(SID));
		// The folder's access link is overridden so everyone can read it, while the document
		// uploaded below is marked hidden.
		CMIndex.masterAcl.addACL(new ObjectId("folder1"), new ProjectACLLink(new ObjectId("folder1")) {
			public boolean everyoneCanRead() {
				return true;
			}
		}, "Folder 1");
		upload(doc("map1", "Rivers of Europe", "hidden"), client());
		assertEquals(1, client().query("river", null, 0, 10).size());
		// No descriptor may stay open on the access file after the query. Where /proc/self/fd is
		// unavailable, this count is always 0.
		assertEquals(0, openFiles("macl.obj"));
	}

	@Test
	public void indexOutOfDateAtARefreshIsSearchedOnceItsPlaceReportsIn() throws Exception {
		Document d = doc("map1", "Rivers of Europe");
		StringBuffer words = new StringBuffer();
		// 2000 extra words, w0 to w1999, enlarge the document's description.
		for (int i = 0; i < 2000; i++) {
			words.append(" w" + i);
		}
		d.add(Field.Text("desc", words.toString())); // a map big enough that a search reads the index files
		IndexServerFeed feed = upload(d, client());
		// Backdating the place's time before updateMultiSearcher makes its index out of date at
		// that refresh.
		_isi._serverTime.put(SID.replace(':', '_'), new Date(0));
		_isi.updateMultiSearcher(); // no index is up to date
		feed.sendOnce(); // "F": the place's index has not changed
		assertEquals(1, client().query("river", null, 0, 10).size());
	}

	@Test
	public void twoQueriesAtOnceOnAServerWithNoIndexBothEnd() throws Exception {
		final CyclicBarrier both = new CyclicBarrier(2);
		Thread[] t = new Thread[2];
		// Each thread takes the query lock and then waits on the barrier until both hold it. The
		// barrier can only trip if the lock admits two holders at once.
		for (int i = 0; i < 2; i++) {
			t[i] = new Thread() {
				public void run() {
					_isi.getQueryLock(); // as a query does before it takes the searcher
					try {
						both.await();
						_isi.getMS();
					} catch (Exception e) {
					} finally {
						// Released in finally, so a failing getMS or a broken barrier does not
						// leave the lock held.
						_isi.releaseQueryLock();
					}
				}
			};
			// Daemon threads, so a stuck one does not keep the JVM running after the test.
			t[i].setDaemon(true);
			t[i].start();
		}
		// Waits at most 5 seconds for each thread; a thread still alive means one query never
		// ended.
		t[0].join(5000);
		t[1].join(5000);
		assertFalse(t[0].isAlive() || t[1].isAlive());
	}

	@Test
	public void mergeAndConceptsOfAPlaceSentByTheFeed() throws Exception {
		upload(doc("map1", "Rivers of Europe"), client());
		assertTrue(_isi.getConceptsEntriesForCMap(SID, "folder1", "map1").isEmpty()); // no concept entries sent
		client().sendIndex("127.0.0.1_9999", "F", null); // a place whose index this server does not hold
		// Runs the merge on this thread, then reads the result at once from the merge folder
		// beside the server root, _root/../merge.
		_isi.mergeIndices();
		IndexReader merged = IndexReader.open(new File(_root, "../merge").getPath());
		// Only the one uploaded document is expected in the merged index.
		assertEquals(1, merged.numDocs());
		merged.close();
	}
}
