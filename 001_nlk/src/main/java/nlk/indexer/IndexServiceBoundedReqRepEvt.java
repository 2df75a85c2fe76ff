package nlk.indexer;

/**
 * A page of hits as XMLResult elements; the paging numbers are read from the last element.
 */
public class IndexServiceBoundedReqRepEvt extends IndexServiceReqRepEvt {
	public IndexServiceBoundedReqRepEvt() {
	}

	public IndexServiceBoundedReqRepEvt(String function) {
		super(function);
	}

	private int fromLast(String attribute) {
		if (_hits == null || _hits.isEmpty()) {
			return 0;
		}
		return XMLResult.intAttribute((String) _hits.lastElement(), attribute);
	}

	public int getLastHitNum() {
		return _hits == null || _hits.isEmpty() ? 0 : fromLast("hit") + 1;
	}

	public int getNoPermHits() {
		return fromLast("noPerm");
	}

	public int getTotalHitNum() {
		return fromLast("total");
	}
}
