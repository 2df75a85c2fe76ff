/*
 * Holds a message's id, sender and subject with no setters, so nothing can change them after
 * construction; the constructor wraps the sender name in a nested Sender.
 */
package nlk.dtservice.data.message;

import java.io.Serializable;

/**
 * Id, sender and subject of a message of a discussion thread.
 */
public class MessageHeader implements Serializable {
	private String _msgId;
	private Sender _sender;
	private String _subject;

	public MessageHeader(String msgId, String senderName, String subject) {
		_msgId = msgId;
		_sender = new Sender(senderName);
		_subject = subject;
	}

	/**
	 * DiscussionThread.getMessage finds a message by calling equals on this id.
	 */
	public String getMsgId() {
		return _msgId;
	}

	public Sender getSender() {
		return _sender;
	}

	/**
	 * DiscussionThread.getHeaders matches its subject filter against this value with indexOf.
	 */
	public String getSubject() {
		return _subject;
	}

	public static class Sender implements Serializable {
		private String _fullName;

		public Sender(String fullName) {
			_fullName = fullName;
		}

		public String getFullName() {
			return _fullName;
		}
	}
}
