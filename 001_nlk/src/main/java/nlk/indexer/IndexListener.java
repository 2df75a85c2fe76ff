package nlk.indexer;

/**
 * Told of the progress of the indexing pools.
 */
public interface IndexListener {
	void indexProgress(String poolName, int jobsDone, int totalResources);
}
