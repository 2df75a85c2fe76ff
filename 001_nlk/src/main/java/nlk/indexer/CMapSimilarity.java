package nlk.indexer;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * Scoring of the concept map indexes: long fields (a map with many concepts) are not pushed down
 * as hard as by the default length norm.
 */
public class CMapSimilarity extends DefaultSimilarity {
	public float lengthNorm(String fieldName, int numTerms) {
		return (float) (1.0 / Math.sqrt(Math.sqrt(Math.max(numTerms, 1))));
	}
}
