package nlk.indexer;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * The read permissions of the folders of one place, as the indexer saw them. It is sent to the
 * index server with the index (macl.obj) so that searches there can filter by permission.
 */
public class MasterACL implements Serializable {
	private String _serverId;
	/** folder id (String) -> Boolean "everyone can read" */
	private Hashtable _everyone = new Hashtable();
	private Hashtable _names = new Hashtable();
	private transient Hashtable _links = new Hashtable();

	public MasterACL(ObjectId serverId) {
		_serverId = serverId == null ? null : serverId.toString();
	}

	public String getServerId() {
		return _serverId;
	}

	public void addACL(ObjectId folderId, ProjectACLLink link, String name) {
		if (folderId == null) {
			return;
		}
		links().put(folderId.toString(), link);
		_names.put(folderId.toString(), name == null ? "" : name);
		_everyone.put(folderId.toString(), Boolean.valueOf(link.everyoneCanRead()));
	}

	public boolean hasReadData(ObjectId folderId) {
		return folderId != null && _everyone.get(folderId.toString()) != null;
	}

	public boolean everyoneCanRead(ObjectId folderId) {
		return folderId != null && Boolean.TRUE.equals(_everyone.get(folderId.toString()));
	}

	/** Reads the folder's ACL again. */
	public void update(ObjectId folderId) {
		String key = folderId.toString();
		ProjectACLLink link = (ProjectACLLink) links().get(key);
		if (link == null) {
			link = new ProjectACLLink(folderId);
			links().put(key, link);
		}
		_everyone.put(key, Boolean.valueOf(link.everyoneCanRead()));
	}

	/**
	 * True if the folder is readable by everyone, or the place's ACL lets one of the principals
	 * read it (only where the place runs; a copy on the index server knows public folders only).
	 */
	public boolean checkPermission(Vector principals, String folderId) {
		if (folderId == null) {
			return false;
		}
		if (Boolean.TRUE.equals(_everyone.get(folderId))) {
			return true;
		}
		ProjectACLLink link = (ProjectACLLink) links().get(folderId);
		if (link == null) {
			link = new ProjectACLLink(new ObjectId(folderId));
		}
		return link.everyoneCanRead() || principals != null && link.canRead(principals);
	}

	private Hashtable links() {
		if (_links == null) {
			_links = new Hashtable();
		}
		return _links;
	}
}
