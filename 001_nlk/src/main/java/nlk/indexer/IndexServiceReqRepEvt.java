package nlk.indexer;

import java.util.Vector;

import nlk.event.serviceRequest.ServiceRequestRepEvt;

/**
 * The hits of a query sent to a place.
 */
public class IndexServiceReqRepEvt extends ServiceRequestRepEvt {
	public String _function;
	public Vector _hits;

	public IndexServiceReqRepEvt() {
	}

	public IndexServiceReqRepEvt(String function) {
		_function = function;
	}
}
