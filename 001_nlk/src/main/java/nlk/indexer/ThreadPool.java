/*
 * Job queues of the indexer, with progress counting and a test for an empty pool.
 */
package nlk.indexer;

import java.util.Vector;

/**
 * The indexer's job queues.
 */
public interface ThreadPool {
	void addJob(Runnable job);

	void addPendingJobs(Vector jobs);

	void clearJobs();

	String getStats();

	void setTotalResources(int total);

	boolean poolEmpty();
}
