package nlk.indexer;

import nlk.base.MIMEType;

/**
 * A resource found in an index: its ids, type, score and the stored document text (data), from
 * which the place ("server") and folder path ("folderPath") are read.
 */
public class ResourceSearchResult extends SearchResult {
	private MIMEType _mimeType;
	private String _sid;
	private String _pid;
	private String _rid;
	private transient Object _icon;
	private String _data;

	public ResourceSearchResult(String title, String desc, MIMEType mimeType, String sid, String pid, String rid,
			Float score, Object icon, String data) {
		super(title, desc, score);
		_mimeType = mimeType;
		_sid = sid;
		_pid = pid;
		_rid = rid;
		_icon = icon;
		_data = data;
	}

	public MIMEType getMIMEType() {
		return _mimeType;
	}

	public String getSid() {
		return _sid;
	}

	public String getPid() {
		return _pid;
	}

	public String getRid() {
		return _rid;
	}

	public Object getIcon() {
		return _icon;
	}

	public String getData() {
		return _data;
	}

	/** The first stored value of a field in data (a Lucene Document.toString()), or null. */
	public String getField(String name) {
		if (_data == null) {
			return null;
		}
		int start = _data.indexOf("<" + name + ":");
		if (start < 0) {
			return null;
		}
		start += name.length() + 2;
		int end = _data.indexOf('>', start);
		return end < 0 ? _data.substring(start) : _data.substring(start, end);
	}

	public String toString() {
		return _title + " (" + getField("server") + " " + getField("folderPath") + ")";
	}
}
