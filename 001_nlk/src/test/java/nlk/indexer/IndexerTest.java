/*
 * Starts one place for the whole class, with IndexChangeService named as its service and its
 * folders in a temporary directory. It stores a concept map, a one-page PDF and a text file in the
 * root folder, then starts the project manager and waits until the index reports ready. Tests read
 * the Lucene index directly by resource id, or search it through CMQuery or SearchMod. Others
 * drive changes by writing resources and notifying the place's listeners, then poll until searches
 * reflect them. All tests share this place, its index and the static map, and several add,
 * relabel, delete or reindex resources in it.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceHost;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.resio.LocalServer;
import nlk.resio.PrivServer;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;
import nlk.serverManager.ServerEntry;
import nlk.serverManager.ServerEvent;
import nlk.util.CMapSettings;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;

/**
 * The index of a place ("My CMaps" with its IndexChangeService): the documents DocumentBuilder
 * makes of a map and of a PDF, the search of them, the index following an added text file, a
 * changed and a deleted map.
 */
public class IndexerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static LocalServer _server;
	static PrivServer _ps;
	static ObjectId _root;
	static ConceptMap _map;
	static Concept _oceans;
	static ObjectId _mapId;
	static ObjectId _pdfId;

	@BeforeClass
	public static void indexPlace() throws Exception {
		CMapSettings s = new CMapSettings();
		s.putTransient("server.rootfolder", tmp.newFolder("root").getPath());
		s.putTransient("server.workarea", tmp.newFolder("work").getPath());
		s.putTransient("server.port", "0");
		s.putTransient("server.services", "nlk.indexer.IndexChangeService");
		_server = new LocalServer(s);
		// The place singleton, obtained once the LocalServer exists; its root folder receives
		// every resource stored here.
		_ps = PrivServer.getPrivServer();
		_root = _ps.getRootFolderId();

		_map = new ConceptMap();
		Concept rivers = new Concept("Rivers");
		LinkingPhrase flow = new LinkingPhrase("flow into");
		_oceans = new Concept("Oceans");
		_map.addEntity(rivers);
		_map.addEntity(flow);
		_map.addEntity(_oceans);
		// Rivers, flow into and Oceans form one proposition. _oceans is kept so a later test can
		// relabel it.
		_map.addEntity(new Connection(rivers, flow));
		_map.addEntity(new Connection(flow, _oceans));
		// Stored without any notice to listeners; like the PDF and the text file, it is written
		// before the project manager starts.
		_mapId = store(_map.getResourceInfoRef(), "Water", ConceptMap.MIME_TYPE, _map, false);

		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(pdf, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 12);
		// The text starts 100 points right of and 700 points up from the page's lower-left corner,
		// in 12-point Helvetica.
		cs.moveTextPositionByAmount(100, 700);
		cs.drawString("Glaciers melt in spring");
		cs.endText();
		cs.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pdf.save(bytes);
		pdf.close();
		ResourceInfo pdfInfo = new ResourceInfo(new ObjectId(), "", new MIMEType("application/pdf"));
		_pdfId = store(pdfInfo, "ice.pdf", "application/pdf", bytes.toByteArray(), false);
		ResourceInfo textInfo = new ResourceInfo(new ObjectId(), "", new MIMEType("text/plain"));
		store(textInfo, "notes.txt", "text/plain", "Volcanoes erupt\n", false);

		// Indexing runs in the background. Up to 300 × 100 ms = 30 seconds are allowed before
		// CMIndex must report ready.
		_server.startProjectManager();
		for (int i = 0; i < 300 && !CMIndex.isReady(); i++) {
			Thread.sleep(100);
		}
		assertTrue(CMIndex.isReady());
		assertTrue(new java.io.File(CMIndex.getIndexDir(), "version").exists()); // its folders made on the first start
	}

	@AfterClass
	public static void stop() {
		_ps.shutdown();
	}

	/** Writes a resource as the client does and tells the place's listeners, as the Resource service does. */
	static ObjectId store(ResourceInfo info, String name, String mime, Object data, boolean replace) throws Exception {
		// When replace is true, begins a replacement under the resource's own id; otherwise begins
		// a new resource in the root folder. It then writes the data as one part and finishes.
		// Only a replacement is announced here, so callers that add a resource call
		// notifyServiceResourceAdded themselves.
		info.setResourceName(name);
		WriteToken wt = replace ? WriteManager.beginReplacingResource(info, info.getResourceId())
				: WriteManager.beginWritingResource(_root, info);
		WriteManager.writePart(wt, "cmap", mime, data);
		ResourceInfo saved = WriteManager.doneWritingResource(wt, null);
		if (replace) {
			_ps.notifyServiceResourceReplaced(_root, saved.getResourceId(), new Hashtable());
		}
		return saved.getResourceId();
	}

	/**
	 * Opens a new reader on each call and scans every document number, skipping deleted ones. It
	 * returns the first document whose rid field matches, or null.
	 */
	static Document document(ObjectId rid) throws Exception {
		IndexReader ir = IndexReader.open(CMIndex.getIndexFileName());
		try {
			for (int i = 0; i < ir.maxDoc(); i++) {
				if (!ir.isDeleted(i) && rid.toString().equals(ir.document(i).get("rid"))) {
					return ir.document(i);
				}
			}
			return null;
		} finally {
			// Closed in finally, also when a match is returned; the returned Document holds its
			// stored fields.
			ir.close();
		}
	}

	/**
	 * Runs a local wildcard search as the client does, calling init first, and keeps the result
	 * titles in result order.
	 */
	static Vector titles(String query) {
		CMQuery.init();
		Vector titles = new Vector();
		Vector results = CMQuery.hitsToVector(CMQuery.submitWildcardLocal(query), query, 200, null);
		for (int i = 0; i < results.size(); i++) {
			titles.add(((ResourceSearchResult) results.get(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void documentOfAMapHoldsItsConceptsPhrasesAndPropositions() throws Exception {
		Document d = document(_mapId);
		assertNotNull(d);
		// Marker fields: a map gets "x" in cmap, as the PDF below gets "x" in pdf.
		assertEquals("x", d.get("cmap"));
		// The concepts field holds the title and the concept labels lowercased, each followed by a
		// space.
		assertTrue(Arrays.asList(d.getValues("concepts")).contains("water rivers oceans "));
		assertEquals("flow into ", d.get("links"));
		String in = "{ |Oceans|" + _oceans.getId() + " } { |flow into|";
		// The first in value must begin with the Oceans concept's label and id, then the linking
		// phrase. The full list serves as the failure message.
		assertTrue(Arrays.asList(d.getValues("in")).toString(), d.getValues("in")[0].startsWith(in));
		assertEquals("My Cmaps", d.get("server"));
		assertEquals(Arrays.asList(new String[] { "Water" }), titles("river"));
	}

	@Test
	public void documentsOfAPdfAndATextFileHoldTheirText() throws Exception {
		Document d = document(_pdfId);
		assertEquals("x", d.get("pdf"));
		String words = Arrays.asList(d.getValues("words")).toString();
		// The PDF's drawn text is stored lowercased in words.
		assertTrue(words, words.indexOf("glaciers melt in spring") >= 0);
		assertEquals(Arrays.asList(new String[] { "ice.pdf" }), titles("glacier"));
		assertEquals(Arrays.asList(new String[] { "notes.txt" }), titles("volcano"));
	}

	@Test
	public void changeOfAnAddedTextFileHoldsItsTextAndClosingTheClientKeepsItsDocument() throws Exception {
		IndexChangeTracker changes = new IndexChangeTracker();
		CMIndex.setICT(changes);
		CMIndex._isRemote = true; // the changes are kept, as for an index server
		Vector added = new Vector();
		ObjectId id;
		try {
			ResourceInfo info = new ResourceInfo(new ObjectId(), "", new MIMEType("text/plain"));
			id = store(info, "comets.txt", "text/plain", "Comet tails point away from the sun\n", false);
			_ps.notifyServiceResourceAdded(_root, id, new Hashtable());
			// Polls takeChanges for up to 10 seconds, keeping only add changes, until at least one
			// arrives.
			for (int i = 0; i < 100 && added.isEmpty(); i++) {
				Thread.sleep(100);
				for (Object c : changes.takeChanges()) {
					if (((IndexChangeDocument) c).getType().equals("add")) {
						added.add(c);
					}
				}
			}
		} finally {
			// Restored in finally, so later tests run with no tracker and _isRemote false.
			CMIndex._isRemote = false;
			CMIndex.setICT(null);
		}
		// Throws if no add change arrived in time, which fails the test.
		String words = Arrays.asList(((IndexChangeDocument) added.get(0)).getDocument().getValues("words")).toString();
		assertTrue(words, words.indexOf("tails") >= 0);
		IndexerMod.getIndexerMod().preliminaryCleanup(); // the client's last window was closed
		// The text file's document must survive that cleanup.
		assertNotNull(document(id));
	}

	@Test
	public void clientSearchListsMatchesAndReportsNoMatchAndUnreadableQuery() throws Exception {
		core.util.I18N i18n = IndexerMod.getIndexerMod()._i18n;
		StringBuffer message = new StringBuffer();
		// The message buffer is cleared before each later search, so each check reads only that
		// search's message.
		Vector found = SearchMod.search("glacier", i18n, message);
		assertEquals(1, found.size());
		// The path runs from the root folder's name to the file's name.
		assertEquals("/My CMaps/ice.pdf", ((ResourceSearchResult) found.get(0)).getField("folderPath"));
		// a place asked by a user without an account there lets through what everyone may read
		assertEquals(1, CMQuery.hitsToXMLVector(CMQuery.submitWildcardLocal("glacier"), "glacier", 2000, new Vector()).size());
		message.setLength(0);
		assertTrue(SearchMod.search("earthquake", i18n, message).isEmpty());
		assertTrue(message.toString(), message.toString().endsWith(i18n.getString("noResults")));
		message.setLength(0);
		// An unbalanced parenthesis gives no results and a message saying the query cannot be
		// read.
		assertTrue(SearchMod.search("title:(river", i18n, message).isEmpty());
		assertTrue(message.toString(), message.toString().startsWith("The query cannot be read"));
	}

	@Test
	public void changedMapIsIndexedAgainAndDeletedMapDropped() throws Exception {
		// Relabels the shared map's concept in place, then stores the map again as a replacement,
		// which store announces.
		_oceans.setLabel("Seas");
		store(_map.getResourceInfoRef(), "Water", ConceptMap.MIME_TYPE, _map, true);
		// Reindexing is asynchronous, so each poll re-runs the search for the new label, for up to
		// 10 seconds.
		for (int i = 0; i < 100 && titles("seas").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(new String[] { "Water" }), titles("seas"));
		assertTrue(titles("oceans").isEmpty());

		// Removes the map from its folder, then tells the place's listeners, then polls until the
		// search stops finding it.
		_ps.deleteResourceFromFolder(_root, _mapId);
		_ps.notifyServiceResourceDeleted(_root, _mapId, false, new Hashtable());
		for (int i = 0; i < 100 && !titles("river").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(titles("river").isEmpty());
	}

	@Test
	public void mapOfMapsInTheRootFolderIsIndexedOnceAndLeftOutOfTheFolderTable() throws Exception {
		ConceptMap atlas = new ConceptMap();
		atlas.addEntity(new Concept("Continents"));
		ResourceInfo info = atlas.getResourceInfoRef();
		info.setResourceName("Atlas");
		// The root folder's id is also set as momFolderRef in the resource info.
		info.put("momFolderRef", _root.toString());
		// the root folder's id as a request to the place carries it (a copy)
		WriteToken wt = WriteManager.beginWritingResource(new ObjectId(_root.toString()), info);
		WriteManager.writePart(wt, "cmap", ConceptMap.MIME_TYPE, atlas);
		ObjectId id = WriteManager.doneWritingResource(wt, null).getResourceId();
		_ps.notifyServiceResourceAdded(_root, id, new Hashtable());
		// Polls on a concept label; the title is checked afterwards.
		for (int i = 0; i < 100 && titles("continents").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(new String[] { "Atlas" }), titles("atlas"));
		// dump writes to System.out, so output is redirected into a buffer and restored in
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		System.setOut(new PrintStream(dump, true));
		try {
			CMIndex._indexInfo.dump();
		} finally {
			System.setOut(out);
		}
		// Takes the rest of the line after "Folders:", which must not contain the atlas's id. If
		// "Folders:" is absent, index 1 throws.
		String folders = dump.toString().split("Folders:")[1].split("\n")[0];
		assertTrue(folders, folders.indexOf(id.toString()) < 0);
	}

	@Test
	public void titleAndPathOfAResourceNamedWithAngleBracketsAreReadWhole() throws Exception {
		ResourceInfo info = new ResourceInfo(new ObjectId(), "", new MIMEType("text/plain"));
		ObjectId id = store(info, "Notes <draft>", "text/plain", "Estuaries\n", false);
		_ps.notifyServiceResourceAdded(_root, id, new Hashtable());
		for (int i = 0; i < 100 && titles("estuaries").isEmpty(); i++) {
			Thread.sleep(100);
		}
		StringBuffer message = new StringBuffer();
		ResourceSearchResult r = (ResourceSearchResult) SearchMod.search("estuaries", IndexerMod.getIndexerMod()._i18n,
				message).get(0);
		// The angle brackets come back in the path as *lt* and *gt*, and the rest of the name
		// stays whole.
		assertEquals("/My CMaps/Notes *lt*draft*gt*", r.getField("folderPath"));
	}

	@Test
	public void messageAddedToADiscussionThreadIsIndexed() throws Exception {
		NewMsgAddedToDTEvt evt = new NewMsgAddedToDTEvt();
		evt._msgId = "m1";
		evt._userName = "Ann";
		evt._subject = "Tides";
		evt._messageText = "The moon pulls the sea";
		evt._dtResourceInfo = new ResourceInfo(new ObjectId(), "Talk", new MIMEType("x-cdt/x-cdt"));
		// Caches this place's server id and root folder on the thread's resource info.
		evt._dtResourceInfo.cacheServerId(_ps.getServerId());
		evt._dtResourceInfo.cacheProjectId(_root);
		// run is called directly, so the message is indexed on this thread before the search.
		new DocumentBuilder(evt).run();
		// The hit's title is the subject, lowercased.
		assertEquals(Arrays.asList(new String[] { "tides" }), titles("moon"));
	}

	@Test
	public void hitsOfASearchStayReadableWhenTheNextSearchStarts() throws Exception {
		CMQuery.init();
		// Hits load documents lazily from the searcher that produced them, so they must stay
		// usable after init prepares the next search.
		org.apache.lucene.search.Hits hits = CMQuery.submitWildcardLocal("glacier");
		CMQuery.init(); // the next search, with no document added since the writer was closed
		assertEquals("ice.pdf", hits.doc(0).get("title"));
	}

	@Test
	public void resetOfTheIndexOfAPlaceWithNoIndexServerRebuildsIt() throws Exception {
		Hashtable reset = new Hashtable();
		reset.put("function.name", "resetIndex");
		// The service answers 1 to the Hashtable request. Reindexing then runs in the background,
		// so the test waits up to 30 seconds for ready again.
		assertEquals(new Integer(1), IndexChangeService.getIndexChangeService().requestToService(reset, true));
		for (int i = 0; i < 300 && !CMIndex.isReady(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(new String[] { "ice.pdf" }), titles("glacier"));
	}

	@Test
	public void addStartedBeforeTheFirstIndexingEndedLeavesTheIndexWritable() throws Exception {
		// The private static flag is set through reflection; the null receiver is used because the
		// field is static.
		java.lang.reflect.Field finished = IndexChangeService.class.getDeclaredField("_reindexingFinished");
		finished.setAccessible(true);
		finished.setBoolean(null, false);
		CMIndex.startRead(); // an add of the first indexing run, which ends meanwhile
		// Indexing is declared finished while a read started under the unfinished state is still
		// open.
		IndexChangeService.getIndexChangeService().indexerFinished();
		CMIndex.finishRead();
		// finalizeIndex runs on a daemon thread joined for at most 10 seconds; a thread still
		// alive means it blocked.
		Thread close = new Thread() {
			public void run() {
				CMIndex.finalizeIndex();
			}
		};
		close.setDaemon(true);
		close.start();
		close.join(10000);
		assertFalse(close.isAlive());
	}

	@Test
	public void hitsAnIndexServerGivesToAListenerAreCountedAsFound() throws Exception {
		// Service host on a free loopback port, with a backlog of 5.
		ServiceHost host = new ServiceHost(0, 5, InetAddress.getByName("127.0.0.1"));
		host.addService(new Service() { // answers a query with one hit, as ThreadedAddIndex does
			public Serializable requestToService(Serializable request, boolean local) {
				return new Integer(1);
			}
			public void handleRequest(CommHelper ch, boolean local) {
				try {
					ObjectOutputStream oos = new ObjectOutputStream(ch.getSocket().getOutputStream());
					// One hit, then the count, written as objects on the raw socket stream.
					oos.writeObject(new ResourceSearchResult("Deltas", "", new MIMEType(ConceptMap.MIME_TYPE), "s",
							"p", "r", new Float(1), null, null));
					oos.writeObject(new Integer(1));
					oos.flush();
					// the query is read to its end, so no write of the client meets a closed socket
					while (ch.getSocket().getInputStream().read(new byte[4096]) >= 0) {
					}
					ch.closeConnection();
				} catch (Exception e) {
				}
			}
			public Hashtable getAttributes() { return null; }
			public String getServiceName() { return "IndexServerService"; }
			public String getServiceType() { return "indexer"; }
			public boolean initService() { return true; }
			public void restartService() {}
			public boolean okToStopService() { return true; }
		});
		host.start(true);
		ServerEntry is = new ServerEntry(new ServerInfo("IS", "IS", "127.0.0.1", "127.0.0.1", host.getPort(), "is1",
				new Vector(), "indexer"), null);
		// Passes a server event for the stub's entry to FindIndexServers before the search. The
		// finally block passes one with code 3 for the same entry before the host shuts down.
		FindIndexServers.getInstance().handleServerEvent(new ServerEvent(is, 1));
		try {
			final Vector heard = new Vector();
			Vector results = new Vector();
			// The hit goes to the listener rather than into results, and the returned count is 1.
			int n = CMQuery.searchIndexServer("Index Server", "deltas", results, new ResultListener() {
				public void addResult(ResourceSearchResult r) {
					heard.add(r.getTitle());
				}
			});
			assertEquals(Arrays.asList(new String[] { "Deltas" }), heard);
			assertEquals(1, n);
			assertTrue(results.toString(), results.isEmpty());
		} finally {
			FindIndexServers.getInstance().handleServerEvent(new ServerEvent(is, 3));
			host.shutdown();
		}
	}
}
