package nlk.indexer;

import java.util.Vector;

/**
 * Collects the changes of the index since they were last taken (by the index server feed).
 */
public class IndexChangeTracker {
	private Vector _changes = new Vector();

	public synchronized void add(IndexChangeDocument d) {
		_changes.add(d);
	}

	/** Returns the changes collected so far and starts a new list. */
	public synchronized Vector takeChanges() {
		Vector v = _changes;
		_changes = new Vector();
		return v;
	}
}
