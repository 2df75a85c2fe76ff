package nlk.indexer;

/**
 * The required and prohibited flags of a query group.
 */
public class PermissionPair {
	private boolean _req;
	private boolean _pro;

	public PermissionPair(boolean req, boolean pro) {
		_req = req;
		_pro = pro;
	}

	public boolean getReq() {
		return _req;
	}

	public boolean getPro() {
		return _pro;
	}
}
