/*
 * Counts the documents of one Lucene index, split into live and deleted documents and by type, and
 * prints a summary. gatherStatistics reads the index at the path given to the constructor. add
 * folds another instance's counts into this one, so one instance can total several indexes, and
 * its label then only names the report.
 */
package nlk.indexer;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

/**
 * Counts the documents of an index (in all, deleted, per MIME type); statistics of several
 * indexes can be summed with add.
 */
public class IndexStatistics {
	private String _label;
	/**
	 * Becomes 1 only after a complete pass, so an index whose pass failed adds nothing to this
	 * count in a total.
	 */
	private int _numIndexes = 0;
	private int _numDocs = 0;
	private int _numDeleted = 0;
	private Hashtable _perType = new Hashtable();
	private boolean _completed = false;

	public IndexStatistics(String dirOrLabel) {
		_label = dirOrLabel;
	}

	public void gatherStatistics() throws IndexCorruptEvt {
		IndexReader ir = null;
		try {
			ir = IndexReader.open(_label);
			// Walks every document slot up to maxDoc, deleted ones included: with maxDoc 5 and
			// slot 2 deleted, _numDocs ends at 4 and _numDeleted at 1.
			for (int i = 0; i < ir.maxDoc(); i++) {
				if (ir.isDeleted(i)) {
					_numDeleted++;
					continue;
				}
				Document d = ir.document(i);
				_numDocs++;
				// A document with a cmProp field counts as "proposition" whatever its mimeType;
				// one with neither field counts as "unknown".
				String type = d.get("cmProp") != null ? "proposition" : d.get("mimeType");
				count(type == null ? "unknown" : type, 1);
			}
			_numIndexes = 1;
			_completed = true;
		} catch (Throwable t) {
			throw new IndexCorruptEvt(_label, t);
		} finally {
			// Closing errors are ignored so they cannot hide the result or the exception already
			// thrown.
			try {
				if (ir != null) {
					ir.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds n to the type's running total, starting from 0 for a new type.
	 */
	private void count(String type, int n) {
		Integer old = (Integer) _perType.get(type);
		_perType.put(type, new Integer(n + (old == null ? 0 : old.intValue())));
	}

	public boolean hasCompleted() {
		return _completed;
	}

	public int getNumDocs() {
		return _numDocs;
	}

	public void add(IndexStatistics other) {
		_numIndexes += other._numIndexes;
		_numDocs += other._numDocs;
		_numDeleted += other._numDeleted;
		for (Enumeration e = other._perType.keys(); e.hasMoreElements();) {
			String type = (String) e.nextElement();
			count(type, ((Integer) other._perType.get(type)).intValue());
		}
	}

	public String report() {
		StringBuffer sb = new StringBuffer("Index statistics for " + _label + ": " + _numIndexes + " index(es), "
				+ _numDocs + " documents, " + _numDeleted + " deleted\n");
		for (Enumeration e = _perType.keys(); e.hasMoreElements();) {
			String type = (String) e.nextElement();
			sb.append("  ").append(type).append(": ").append(_perType.get(type)).append('\n');
		}
		return sb.toString();
	}
}
