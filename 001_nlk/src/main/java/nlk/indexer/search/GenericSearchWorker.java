package nlk.indexer.search;

import java.util.Vector;

/**
 * A search of one site run on its own thread; the results are collected in a Vector. The
 * placeholder entries (errors) added to the results of a search are counted in the correction.
 */
public abstract class GenericSearchWorker extends Thread {
	private static int _resultTotalCorrection = 0;
	protected Vector _results = new Vector();

	public static synchronized void incResultTotalCorrection(int n) {
		_resultTotalCorrection += n;
	}

	public static synchronized int getResultTotalCorrection() {
		return _resultTotalCorrection;
	}

	public Vector getResults() {
		return _results;
	}
}
