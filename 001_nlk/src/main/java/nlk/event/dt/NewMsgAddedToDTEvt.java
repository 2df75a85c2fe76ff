package nlk.event.dt;

import java.io.Serializable;

import nlk.base.ResourceInfo;

/**
 * A message was added to a discussion thread.
 */
public class NewMsgAddedToDTEvt implements Serializable {
	public String _msgId;
	public String _userName;
	public String _subject;
	public String _messageText;
	public ResourceInfo _dtResourceInfo;
}
