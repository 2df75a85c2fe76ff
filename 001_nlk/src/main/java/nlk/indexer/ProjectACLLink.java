package nlk.indexer;

import java.io.Serializable;
import java.util.Vector;

import nlk.acl.CmapACLManager;
import nlk.base.ObjectId;

/**
 * Link from the master ACL to the ACL of one folder, kept by the place's ACL manager.
 */
public class ProjectACLLink implements Serializable {
	private ObjectId _folderId;

	public ProjectACLLink(ObjectId folderId) {
		_folderId = folderId;
	}

	/** True if the given principals ([account, password] Vectors) may read the folder. */
	public boolean canRead(Vector principals) {
		try {
			return CmapACLManager.checkPermission(principals, "read", _folderId) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean everyoneCanRead() {
		Vector guest = new Vector();
		guest.add("guest");
		guest.add("guest");
		Vector principals = new Vector();
		principals.add(guest);
		return canRead(principals);
	}
}
