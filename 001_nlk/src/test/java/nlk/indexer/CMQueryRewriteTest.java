/*
 * Checks how CMQuery.getWildcardWordQuery rewrites typed queries into field queries, compared
 * through their string form.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		// The five-letter "River" is lowercased and wrapped in wildcards, while the four-letter
		// "rock" stays exact; quoting also keeps a word exact.
		assertEquals("words:*river*", rewrite("River"));
		assertEquals("words:rock", rewrite("rock"));
		assertEquals("+words:*river* -words:rock", rewrite("+river -rock"));
		assertEquals("words:\"river delta\"", rewrite("\"river delta\""));
		assertEquals("words:delta", rewrite("\"delta\""));
		assertEquals("title:*europe* -cmProp:x", rewrite("title:Europe"));
		// An unbalanced parenthesis yields null. It is checked directly, because rewrite would
		// throw calling toString on null.
		assertNull(CMQuery.getWildcardWordQuery("(river"));
	}

	@Test
	public void termsAfterANestedGroupStayInTheOuterGroupAndAQuoteBeforeTheLastWordIsRead() {
		assertEquals("words:*glaciers* (words:*rivers* (words:*oceans* words:*lakes*) +words:*peaks*)",
				rewrite("glaciers (rivers (oceans lakes) +peaks)"));
		assertEquals("words:\"goes to\" words:*rivers*", rewrite("\"goes to\"rivers"));
	}
}
