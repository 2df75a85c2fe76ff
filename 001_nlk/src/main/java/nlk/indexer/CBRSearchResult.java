package nlk.indexer;

/**
 * A map found by its concepts (case based retrieval).
 */
public class CBRSearchResult extends SearchResult {
	public CBRSearchResult(String title, String desc, Float score) {
		super(title, desc, score);
	}
}
