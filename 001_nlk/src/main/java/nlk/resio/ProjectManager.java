/*
 * Keeps a server's folder tree in static tables and maps each entry to a file or directory under
 * the root directory. open loads the tables from the index file in the root directory, or creates
 * a root folder entry; it must come before init, which otherwise fails with code 50, and close
 * forgets all of it. Two maps share the state: _entries holds each Entry by id, and _parentIndex
 * maps ids to their folders, which getParentId and getChildren consult. putEntry, removeEntry,
 * addResourceEntry and addResourceInfoToFolder each rewrite the whole index through save, under
 * the class lock.
 */
package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapSettings;

/**
 * The folder tree of a server: for each resource or folder id its parent folder, its name and
 * ResourceInfo, and the file or directory that holds it under the root folder. The table is kept
 * in the root folder (file ".cmapindex") so that it goes with the folder.
 */
public class ProjectManager
{
    /**
     * Its major type "x-nlk-project" is what ResourceInfoUtil.isFolder tests for.
     */
    public static final String FOLDER_MIME = "x-nlk-project/x-binary";
    /**
     * newFileName replaces a leading dot, so no entry's file name can equal this name or its
     * ".tmp" companion.
     */
    static final String INDEX_FILE = ".cmapindex";

    /** One resource or folder. */
    static class Entry implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * The root entry is the only one open creates with a null _parentId; getFile treats a null
         * parent as the root directory itself.
         */
        ObjectId _id;
        ObjectId _parentId;
        /**
         * Null for a resource added only through addResourceInfoToFolder, which is why
         * resourceFileExists checks it before touching the disk.
         */
        String _fileName;
        boolean _isFolder;
        ResourceInfo _info;
        /** folders: the ProjectAclInfo / ProjectACL set by clients, kept as given */
        Serializable _aclInfo;
        Serializable _acl;
    }

    /** Starts the manager: the server's listeners are told that the resources are ready. */
    public static void init(CMapSettings settings) throws ResioXcp
    {
        if (_rootDir == null)
            throw new ResioXcp(50, "no root folder");
        // The id-to-info snapshot is copied under the class lock, and the listeners are notified
        // after the lock is released.
        ResourceTable table = new ResourceTable();
        synchronized (ProjectManager.class) {
            for (Enumeration e = _entries.elements(); e.hasMoreElements(); ) {
                Entry en = (Entry)e.nextElement();
                table.put(en._id, en._info);
            }
        }
        PrivServer ps = PrivServer.getPrivServer();
        if (ps != null)
            ps.notifyReindexingComplete(table);
    }

    /** Opens (or creates) the folder tree under rootDir. Called by the PrivServer. */
    static synchronized void open(File rootDir, String rootName) throws ResioXcp
    {
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        rootDir.mkdirs();
        if (!rootDir.isDirectory())
            throw new ResioXcp(50, "cannot create root folder " + rootDir);
        _rootDir = rootDir;
        // The tables are reset before reading, so a failed read leaves _rootDir set but the tables
        // empty when the exception is thrown.
        _entries = new Hashtable();
        _parentIndex = new Hashtable();
        _rootId = null;
        File index = new File(rootDir, INDEX_FILE);
        if (index.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(index));
                try {
                    // The read order must match the write order in save: root id, entries, then
                    // parent index.
                    _rootId = (ObjectId)in.readObject();
                    _entries = (Hashtable)in.readObject();
                    _parentIndex = (Hashtable)in.readObject();
                }
                finally {
                    in.close();
                }
            }
            catch (Exception e) {
                throw new ResioXcp(50, e);
            }
        }
        // Taken when no index file exists: a fresh root folder with an empty file name is created
        // and saved, so later opens reuse its id.
        if (_rootId == null) {
            Entry root = new Entry();
            root._id = new ObjectId();
            root._isFolder = true;
            root._fileName = "";
            root._info = ResourceInfoUtil.newInfo(root._id, rootName, FOLDER_MIME);
            _rootId = root._id;
            _entries.put(root._id, root);
            save();
        }
    }

    static synchronized void close()
    {
        _rootDir = null;
        _entries = new Hashtable();
        _parentIndex = new Hashtable();
        _rootId = null;
    }

    public static synchronized ObjectId getRootId()
    {
        return _rootId;
    }

    /** The parent folder of a resource or folder; null for the root. Code 39 if unknown. */
    public static synchronized ObjectId getParentId(ObjectId id) throws ResioXcp
    {
        if (id == null)
            throw new ResioXcp(39, "null");
        // The root is never put in _parentIndex, so it has to be answered before the lookup.
        if (id.equals(_rootId))
            return null;
        ObjectId parent = (ObjectId)_parentIndex.get(id);
        if (parent == null)
            throw new ResioXcp(39, id.toString());
        return parent;
    }

    /**
     * Returns null both for the root and for an unknown id, so callers cannot tell the two apart.
     */
    public static ObjectId getParentIdNoXcp(ObjectId id)
    {
        try {
            return getParentId(id);
        }
        catch (ResioXcp e) {
            return null;
        }
    }

    /** Whether the resource has content on disk (a resource only announced by a lock has none). */
    public static synchronized boolean resourceFileExists(ObjectId id)
    {
        Entry e = (Entry)_entries.get(id);
        return e != null && e._fileName != null && getFile(e).exists();
    }

    /** Adds (or updates) a resource without content in a folder. */
    public static synchronized void addResourceInfoToFolder(ObjectId folderId, ResourceInfo info) throws ResioXcp
    {
        // Called only for its check: it throws code 39 if folderId is missing or is not a folder.
        getFolderEntry(folderId);
        Entry e = (Entry)_entries.get(info.getResourceId());
        if (e == null) {
            e = new Entry();
            e._id = info.getResourceId();
        }
        else if (e._isFolder)
            throw new ResioXcp(33, e._id.toString());
        e._parentId = folderId;
        e._info = info;
        // The id already stored in the info is kept, while the folder and server ids are recorded
        // on the info itself.
        ResourceInfoUtil.cacheIds(info, folderId);
        _entries.put(e._id, e);
        _parentIndex.put(e._id, folderId);
        save();
    }

    public static synchronized void deleteResourceEntry(ObjectId id)
    {
        // Only the parent link goes; the Entry stays in _entries, and getChildren stops listing it
        // because it needs both links to agree.
        _parentIndex.remove(id);
    }

    public static synchronized void addResourceEntry(ObjectId id, String name, ObjectId folderId)
    {
        _parentIndex.put(id, folderId);
        Entry e = (Entry)_entries.get(id);
        // An unknown id still gets an index entry, with no Entry behind it.
        if (e != null)
            e._parentId = folderId;
        save();
    }

    // ---- used by the PrivServer ----

    static synchronized Entry getEntry(ObjectId id) throws ResioXcp
    {
        Entry e = (id == null) ? null : (Entry)_entries.get(id);
        if (e == null)
            throw new ResioXcp(39, String.valueOf(id));
        return e;
    }

    static synchronized Entry getFolderEntry(ObjectId id) throws ResioXcp
    {
        Entry e = getEntry(id);
        if (!e._isFolder)
            throw new ResioXcp(39, "not a folder: " + id);
        return e;
    }

    static synchronized Vector getChildren(ObjectId folderId) throws ResioXcp
    {
        getFolderEntry(folderId);
        Vector v = new Vector();
        for (Enumeration en = _entries.elements(); en.hasMoreElements(); ) {
            Entry e = (Entry)en.nextElement();
            // Both the Entry's own parent and the index must name this folder.
            if (folderId.equals(e._parentId) && folderId.equals(_parentIndex.get(e._id)))
                v.addElement(e);
        }
        return v;
    }

    /** The file (or directory) of an entry under the root folder. */
    static synchronized File getFile(Entry e)
    {
        // The path is built by recursion up the parent chain; for example root, then folder "F",
        // then resource "a" gives rootDir/F/a.
        if (e._parentId == null)
            return _rootDir;
        Entry parent = (Entry)_entries.get(e._parentId);
        // An entry whose parent has no Entry is resolved directly under the root directory.
        File dir = (parent == null) ? _rootDir : getFile(parent);
        // A null file name gives an empty child, which resolves to the folder's own directory.
        return new File(dir, e._fileName == null ? "" : e._fileName);
    }

    /** A file name for a new entry in a folder: the resource name, made unique. */
    static synchronized String newFileName(ObjectId folderId, String name, boolean isFolder) throws ResioXcp
    {
        File dir = getFile(getFolderEntry(folderId));
        // For example "  my/doc " is trimmed to "my/doc", the regex makes it "my_doc", and if that
        // is taken the loop tries "my_doc (2)", then "my_doc (3)".
        String base = (name == null || name.trim().length() == 0) ? "unnamed" : name.trim();
        // Replaces backslash, slash, colon, *, ?, double quote, <, >, | and control characters
        // 0x00 to 0x1f with underscores.
        base = base.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        if (base.startsWith("."))
            base = "_" + base.substring(1);
        String fn = base;
        // A name counts as taken if it exists on disk or is claimed by an entry in this folder,
        // even one whose file has not been written yet.
        for (int i = 2; new File(dir, fn).exists() || fileNameUsed(folderId, fn); i++)
            fn = base + " (" + i + ")";
        return fn;
    }

    /**
     * Not synchronized itself, so it relies on the caller holding the class lock, as newFileName
     * does.
     */
    private static boolean fileNameUsed(ObjectId folderId, String fn)
    {
        for (Enumeration en = _entries.elements(); en.hasMoreElements(); ) {
            Entry e = (Entry)en.nextElement();
            // Compared without case, so "Doc" and "doc" cannot share a folder, which matters on
            // case-insensitive file systems.
            if (folderId.equals(e._parentId) && fn.equalsIgnoreCase(e._fileName))
                return true;
        }
        return false;
    }

    static synchronized void putEntry(Entry e)
    {
        _entries.put(e._id, e);
        if (e._parentId != null)
            _parentIndex.put(e._id, e._parentId);
        save();
    }

    static synchronized void removeEntry(ObjectId id)
    {
        _entries.remove(id);
        _parentIndex.remove(id);
        save();
    }

    /** Writes the table to the root folder (through a temporary file). */
    static synchronized void save()
    {
        // Does nothing after close or before open.
        if (_rootDir == null)
            return;
        File tmp = new File(_rootDir, INDEX_FILE + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            try {
                out.writeObject(_rootId);
                out.writeObject(_entries);
                out.writeObject(_parentIndex);
            }
            finally {
                out.close();
            }
            File index = new File(_rootDir, INDEX_FILE);
            // Writing to a temporary file first keeps the old index whole if serialization fails;
            // when renameTo refuses to overwrite an existing file, the old index is deleted and
            // the rename tried again.
            if (!tmp.renameTo(index)) {
                index.delete();
                tmp.renameTo(index);
            }
        }
        catch (IOException e) {
            // A failure is only printed; the in-memory tables keep the change, and the file
            // catches up at the next successful save.
            System.out.println("ProjectManager::save: could not write the index: " + e);
        }
    }

    private static File _rootDir;
    private static ObjectId _rootId;
    private static Hashtable _entries = new Hashtable();
    private static Hashtable _parentIndex = new Hashtable();
}
