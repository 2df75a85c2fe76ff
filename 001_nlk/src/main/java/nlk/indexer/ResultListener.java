package nlk.indexer;

/**
 * Receives search results as they arrive.
 */
public interface ResultListener {
	void addResult(ResourceSearchResult result);
}
