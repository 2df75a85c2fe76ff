package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
import nlk.resio.LocalServer;
import nlk.resio.PrivServer;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;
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
		_ps = PrivServer.getPrivServer();
		_root = _ps.getRootFolderId();

		_map = new ConceptMap();
		Concept rivers = new Concept("Rivers");
		LinkingPhrase flow = new LinkingPhrase("flow into");
		_oceans = new Concept("Oceans");
		_map.addEntity(rivers);
		_map.addEntity(flow);
		_map.addEntity(_oceans);
		_map.addEntity(new Connection(rivers, flow));
		_map.addEntity(new Connection(flow, _oceans));
		_mapId = store(_map.getResourceInfoRef(), "Water", ConceptMap.MIME_TYPE, _map, false);

		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(pdf, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 12);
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

		_server.startProjectManager();
		for (int i = 0; i < 300 && !CMIndex.isReady(); i++) {
			Thread.sleep(100);
		}
		assertTrue(CMIndex.isReady());
	}

	@AfterClass
	public static void stop() {
		_ps.shutdown();
	}

	/** Writes a resource as the client does and tells the place's listeners, as the Resource service does. */
	static ObjectId store(ResourceInfo info, String name, String mime, Object data, boolean replace) throws Exception {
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
			ir.close();
		}
	}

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
		assertEquals("x", d.get("cmap"));
		assertTrue(Arrays.asList(d.getValues("concepts")).contains("water rivers oceans "));
		assertEquals("flow into ", d.get("links"));
		String in = "{ |Oceans|" + _oceans.getId() + " } { |flow into|";
		assertTrue(Arrays.asList(d.getValues("in")).toString(), d.getValues("in")[0].startsWith(in));
		assertEquals("My Cmaps", d.get("server"));
		assertEquals(Arrays.asList(new String[] { "Water" }), titles("river"));
	}

	@Test
	public void documentsOfAPdfAndATextFileHoldTheirText() throws Exception {
		Document d = document(_pdfId);
		assertEquals("x", d.get("pdf"));
		String words = Arrays.asList(d.getValues("words")).toString();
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
			for (int i = 0; i < 100 && added.isEmpty(); i++) {
				Thread.sleep(100);
				for (Object c : changes.takeChanges()) {
					if (((IndexChangeDocument) c).getType().equals("add")) {
						added.add(c);
					}
				}
			}
		} finally {
			CMIndex._isRemote = false;
			CMIndex.setICT(null);
		}
		String words = Arrays.asList(((IndexChangeDocument) added.get(0)).getDocument().getValues("words")).toString();
		assertTrue(words, words.indexOf("tails") >= 0);
		IndexerMod.getIndexerMod().preliminaryCleanup(); // the client's last window was closed
		assertNotNull(document(id));
	}

	@Test
	public void clientSearchListsMatchesAndReportsNoMatchAndUnreadableQuery() throws Exception {
		core.util.I18N i18n = IndexerMod.getIndexerMod()._i18n;
		StringBuffer message = new StringBuffer();
		Vector found = SearchMod.search("glacier", i18n, message);
		assertEquals(1, found.size());
		assertEquals("/My CMaps/ice.pdf", ((ResourceSearchResult) found.get(0)).getField("folderPath"));
		// a place asked by a user without an account there lets through what everyone may read
		assertEquals(1, CMQuery.hitsToXMLVector(CMQuery.submitWildcardLocal("glacier"), "glacier", 2000, new Vector()).size());
		message.setLength(0);
		assertTrue(SearchMod.search("earthquake", i18n, message).isEmpty());
		assertTrue(message.toString(), message.toString().endsWith(i18n.getString("noResults")));
		message.setLength(0);
		assertTrue(SearchMod.search("title:(river", i18n, message).isEmpty());
		assertTrue(message.toString(), message.toString().startsWith("The query cannot be read"));
	}

	@Test
	public void changedMapIsIndexedAgainAndDeletedMapDropped() throws Exception {
		_oceans.setLabel("Seas");
		store(_map.getResourceInfoRef(), "Water", ConceptMap.MIME_TYPE, _map, true);
		for (int i = 0; i < 100 && titles("seas").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(new String[] { "Water" }), titles("seas"));
		assertTrue(titles("oceans").isEmpty());

		_ps.deleteResourceFromFolder(_root, _mapId);
		_ps.notifyServiceResourceDeleted(_root, _mapId, false, new Hashtable());
		for (int i = 0; i < 100 && !titles("river").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(titles("river").isEmpty());
	}
}
