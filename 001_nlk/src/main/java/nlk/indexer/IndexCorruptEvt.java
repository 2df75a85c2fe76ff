package nlk.indexer;

/**
 * Thrown when an index cannot be read.
 */
public class IndexCorruptEvt extends Exception {
	private String _indexPath;

	public IndexCorruptEvt(String indexPath, Throwable cause) {
		super("Corrupt index at " + indexPath + ": " + cause, cause);
		_indexPath = indexPath;
	}

	public String getIndexPath() {
		return _indexPath;
	}
}
