package nlk.indexer.cbr;

import java.util.Iterator;
import java.util.Vector;

/**
 * The entries of one map in the case base: each entry is a Vector of concept labels.
 */
public class MapEntries {
	private Vector _entries = new Vector();

	public void addEntry(Vector concepts) {
		_entries.add(concepts);
	}

	public Iterator getEntryIterator() {
		return _entries.iterator();
	}
}
