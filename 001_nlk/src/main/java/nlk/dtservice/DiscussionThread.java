package nlk.dtservice;

import java.io.Serializable;
import java.util.Vector;

import nlk.dtservice.data.message.Message;
import nlk.dtservice.data.message.MessageHeader;

/**
 * The messages of a discussion thread resource (x-cdt).
 */
public class DiscussionThread implements Serializable {
	private Vector _messages = new Vector();

	public void addMessage(Message m) {
		_messages.add(m);
	}

	/** The headers of the messages whose subject contains the filter (all for null). */
	public MessageHeader[] getHeaders(String subjectFilter) {
		Vector v = new Vector();
		for (int i = 0; i < _messages.size(); i++) {
			MessageHeader h = ((Message) _messages.get(i)).getHeader();
			if (subjectFilter == null || h.getSubject().indexOf(subjectFilter) >= 0) {
				v.add(h);
			}
		}
		return (MessageHeader[]) v.toArray(new MessageHeader[v.size()]);
	}

	public Message getMessage(String msgId, Boolean markRead) {
		for (int i = 0; i < _messages.size(); i++) {
			Message m = (Message) _messages.get(i);
			if (m.getHeader().getMsgId().equals(msgId)) {
				return m;
			}
		}
		return null;
	}
}
