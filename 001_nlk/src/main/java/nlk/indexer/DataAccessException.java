package nlk.indexer;

/**
 * The index lock could not be taken.
 */
public class DataAccessException extends Exception {
	public DataAccessException(String message, InterruptedException cause) {
		super(message, cause);
	}
}
