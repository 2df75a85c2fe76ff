/*
 * A query request that also carries paging bounds, so the other place returns at most max hits
 * following hit lastHit.
 */
package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * A query for at most max hits after the hit lastHit.
 */
public class IndexServiceBoundedReqEvt extends IndexServiceReqEvt {
	/**
	 * Number of the last hit already received, as given by the caller.
	 */
	private int _lastHit;
	private int _max;

	public IndexServiceBoundedReqEvt(IndexServiceBoundedReqRepEvt reply, Object module, ObjectId destination,
			String serviceName, String function, Serializable param, String query, int lastHit, int max) {
		super(reply, module, destination, serviceName, function, param, query);
		_lastHit = lastHit;
		_max = max;
	}

	public int getLastHit() {
		return _lastHit;
	}

	public int getMax() {
		return _max;
	}
}
