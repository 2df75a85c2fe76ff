package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * A user's wish to be told of the conditions of a server whose message contains a text.
 */
public class Rule implements Serializable {
	private ObjectId _serverId;
	private String _account;
	private String _text;

	public Rule(ObjectId serverId, String account, String text) {
		_serverId = serverId;
		_account = account;
		_text = text;
	}

	public ObjectId getServerId() {
		return _serverId;
	}

	public String getAccount() {
		return _account;
	}

	public boolean matches(ObjectId serverId, String message) {
		return _serverId.equals(serverId) && message != null && message.indexOf(_text) >= 0;
	}

	public boolean equals(Object o) {
		return o instanceof Rule && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return _serverId + "/" + _account + "/" + _text;
	}
}
