package nlk.indexer;

/**
 * A web page found by a search.
 */
public class WebSearchResult extends SearchResult {
	public WebSearchResult(String title, String desc, Float score) {
		super(title, desc, score);
	}
}
