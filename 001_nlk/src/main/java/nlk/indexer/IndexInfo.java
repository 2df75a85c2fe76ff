/*
 * Keeps three tables for the indexer: indexed resource ids to names, folder ids to Vectors of
 * member ids, and map ids to Vectors of the ids they link to. The whole object is serialized to
 * indexInfo.ser in CMIndex's index directory. The no-argument constructor loads that file, and
 * store writes it back, so changes outlive the process only after store is called. The methods
 * that touch the tables are synchronized on the instance, so calls from several indexing threads
 * do not interleave.
 */
package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;

/**
 * Bookkeeping of the indexer: which resources are indexed (id -> name), which resources each
 * folder holds, and which resources each map links to (to find cycles). Kept beside the index
 * in indexInfo.ser.
 */
public class IndexInfo implements Serializable {
	private Hashtable _indexed = new Hashtable();
	private Hashtable _folders = new Hashtable();
	private Hashtable _children = new Hashtable();

	/** Reads the stored information, if any. */
	public IndexInfo() {
		// this(false) leaves the empty tables of the field initializers; if the file is missing or
		// cannot be read they stay empty and only a message is printed.
		this(false);
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file()));
			IndexInfo stored = (IndexInfo) ois.readObject();
			ois.close();
			// The stored tables replace the empty ones outright; nothing is merged.
			_indexed = stored._indexed;
			_folders = stored._folders;
			_children = stored._children;
		} catch (Exception e) {
			System.out.println("No stored index information: " + e);
		}
	}

	public IndexInfo(boolean fresh) {
	}

	private static File file() {
		return new File(CMIndex.getIndexDir(), "indexInfo.ser");
	}

	public synchronized void store() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file()));
			oos.writeObject(this);
			oos.close();
		} catch (Exception e) {
			System.out.println("Could not store the index information " + e);
		}
	}

	public synchronized void dump() {
		System.out.println("Indexed resources: " + _indexed);
		System.out.println("Folders: " + _folders);
		System.out.println("Linked resources: " + _children);
	}

	/**
	 * Removes the resource from the indexed and link tables and from every folder's member list.
	 */
	public synchronized void clear(String rid) {
		_indexed.remove(rid);
		_children.remove(rid);
		resetIdInFolders(rid);
	}

	public synchronized boolean alreadyIndexed(String rid) {
		return _indexed.containsKey(rid);
	}

	public synchronized void addIndexed(String rid, String name) {
		// A null name is stored as "" because a Hashtable rejects null values.
		_indexed.put(rid, name == null ? "" : name);
	}

	public synchronized void resetIdInFolder(String folderId, String rid) {
		Vector v = (Vector) _folders.get(folderId);
		if (v != null) {
			v.remove(rid);
		}
	}

	/**
	 * Scans every folder's list, so the cost grows with the number of folders.
	 */
	public synchronized void resetIdInFolders(String rid) {
		for (Enumeration e = _folders.elements(); e.hasMoreElements();) {
			((Vector) e.nextElement()).remove(rid);
		}
	}

	public void addFolderNode(ResourceInfo folder, ResourceInfo child) {
		addFolderNode(folder.getResourceId().toString(), child == null ? null : child.getResourceId().toString());
	}

	/**
	 * The folder's list is created on first use even when rid is null, so an empty folder is still
	 * recorded; an id already in the list is not added twice.
	 */
	public synchronized void addFolderNode(String folderId, String rid) {
		Vector v = (Vector) _folders.get(folderId);
		if (v == null) {
			v = new Vector();
			_folders.put(folderId, v);
		}
		if (rid != null && !v.contains(rid)) {
			v.add(rid);
		}
	}

	/**
	 * Replaces any earlier link list of this map with the ids, as strings, of the resources its
	 * links reference.
	 */
	public synchronized void addChildren(ResourceInfo ri, Vector links) {
		Vector ids = new Vector();
		for (int i = 0; i < links.size(); i++) {
			ResourceLink link = (ResourceLink) links.get(i);
			ids.add(link.getResourceReferenceRef().getResourceId().toString());
		}
		_children.put(ri.getResourceId().toString(), ids);
	}

	/** True if the resource can be reached again from the resources it links to. */
	public synchronized boolean cycleExists(String rid) {
		HashSet seen = new HashSet();
		Vector todo = new Vector();
		Vector first = (Vector) _children.get(rid);
		if (first != null) {
			todo.addAll(first);
		}
		while (!todo.isEmpty()) {
			String id = (String) todo.remove(0);
			if (id.equals(rid)) {
				return true;
			}
			// seen.add is false for an id already expanded, so a loop that does not pass through
			// rid still ends.
			if (seen.add(id) && _children.get(id) != null) {
				todo.addAll((Vector) _children.get(id));
			}
		}
		return false;
	}
}
