package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

/**
 * The rewrite of a typed query for the local and index server searches.
 */
public class CMQueryRewriteTest {
	private static String rewrite(String q) {
		return CMQuery.getWildcardWordQuery(q).toString();
	}

	@Test
	public void longWordsMatchInsideWordsShortAndQuotedOnesExactly() {
		assertEquals("words:*river*", rewrite("River"));
		assertEquals("words:rock", rewrite("rock"));
		assertEquals("+words:*river* -words:rock", rewrite("+river -rock"));
		assertEquals("words:\"river delta\"", rewrite("\"river delta\""));
		assertEquals("words:delta", rewrite("\"delta\""));
		assertEquals("title:*europe* -cmProp:x", rewrite("title:Europe"));
		assertNull(CMQuery.getWildcardWordQuery("(river"));
	}

	@Test
	public void rewrittenQueryFindsTheWordInsideLongerWords() throws Exception {
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new CMapAnalyzer(), true);
		Document map = new Document();
		map.add(Field.Text("words", "the riverbank of europe"));
		w.addDocument(map);
		w.close();
		IndexSearcher s = new IndexSearcher(dir);
		assertEquals(1, s.search(CMQuery.getWildcardWordQuery("River")).length());
		assertEquals(0, s.search(CMQuery.getWildcardWordQuery("rive")).length());
		s.close();
	}
}
