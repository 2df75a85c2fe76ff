package nlk.dtservice.data.message;

import java.io.Serializable;

/**
 * A message of a discussion thread: its header and text.
 */
public class Message implements Serializable {
	private MessageHeader _header;
	private String _text;

	public Message(MessageHeader header, String text) {
		_header = header;
		_text = text;
	}

	public MessageHeader getHeader() {
		return _header;
	}

	public String getMessage() {
		return _text;
	}
}
