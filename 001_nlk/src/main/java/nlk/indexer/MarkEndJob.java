package nlk.indexer;

/**
 * Queued after the resource jobs of a full indexing run: waits until the other jobs of both
 * pools are done, then marks the run finished, optimizes the index and makes it ready.
 */
public class MarkEndJob implements Runnable {
	private String _indexFile;
	private ThreadPool _pool;
	private ThreadPool _htmlPool;

	public MarkEndJob(String indexFile, ThreadPool pool, ThreadPool htmlPool) {
		_indexFile = indexFile;
		_pool = pool;
		_htmlPool = htmlPool;
	}

	public void run() {
		try {
			while (((ThreadPoolImpl) _pool).otherJobs() > 0 || !_htmlPool.poolEmpty()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			return;
		}
		CMIndex._endTime = new java.util.Date();
		System.out.println("Finished indexing " + _indexFile + " started at " + CMIndex._startTime);
		CMIndex.markEnd();
		CMIndex.optimize();
		if (IndexChangeService.getIndexChangeService() != null) {
			IndexChangeService.getIndexChangeService().indexerFinished();
		}
		CMIndex.setReady(true);
	}
}
