package nlk.indexer;

import java.io.Serializable;

/**
 * Why a server condition was raised; passed with CMapServerListener.handleCondition to the rules.
 */
public class RuleJustification implements Serializable {
	public String _reason;
	public Object _data;

	public RuleJustification(String reason, Object data) {
		_reason = reason;
		_data = data;
	}

	public String toString() {
		return _reason;
	}
}
