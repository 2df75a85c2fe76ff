/*
 * A service request that carries the query text besides the usual request fields; its reply object
 * collects the hits.
 */
package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;

/**
 * A query sent to the IndexChangeService of another place.
 */
public class IndexServiceReqEvt extends ServiceRequestEvt {
	/**
	 * The raw query string, passed unchanged to the receiving place.
	 */
	private String _query;

	public IndexServiceReqEvt(IndexServiceReqRepEvt reply, Object module, ObjectId destination, String serviceName,
			String function, Serializable param, String query) {
		super(reply, module, destination, serviceName, function, param);
		_query = query;
	}

	public String getQueryStr() {
		return _query;
	}
}
