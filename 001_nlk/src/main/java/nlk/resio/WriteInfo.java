/*
 * Collects the parts of one resource being written, with its target folder, info and id, until
 * they are stored together. putPart, getPartNames, getPartData and getPartMime are synchronized on
 * the instance, so parts may be added from several threads.
 */
package nlk.resio;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * A resource being written: where it goes, its info, and the parts written so far
 * (part name -> bytes and MIME type; null bytes = delete the part).
 */
public class WriteInfo
{
    public WriteInfo(ObjectId folderId, ResourceInfo info, ObjectId resourceId, boolean replacing)
    {
        _folderId = folderId;
        _info = info;
        _resourceId = resourceId;
        _replacing = replacing;
    }

    public ObjectId getResourceId() { return _resourceId; }

    public ObjectId getFolderId() { return _folderId; }

    public ResourceInfo getResourceInfo() { return _info; }

    public boolean isReplacing() { return _replacing; }

    synchronized void putPart(String name, String mime, byte[] data)
    {
        // The name list keeps first-write order and no duplicates, so writing a part again keeps
        // its position.
        if (!_names.contains(name))
            _names.addElement(name);
        if (data == null)
            _data.remove(name);
        else
            _data.put(name, data);
        // A null type keeps the type given by an earlier write of the same part.
        if (mime != null)
            _mimes.put(name, mime);
    }

    /**
     * Returns a copy, so callers can iterate while other threads add parts.
     */
    synchronized Vector getPartNames() { return new Vector(_names); }

    synchronized byte[] getPartData(String name) { return (byte[])_data.get(name); }

    synchronized String getPartMime(String name) { return (String)_mimes.get(name); }

    private ObjectId _folderId;
    private ResourceInfo _info;
    private ObjectId _resourceId;
    private boolean _replacing;
    private Vector _names = new Vector();
    private Hashtable _data = new Hashtable();
    private Hashtable _mimes = new Hashtable();
}
