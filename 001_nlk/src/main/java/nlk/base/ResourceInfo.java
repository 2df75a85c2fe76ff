/*
 * Keeps all descriptive values in one Hashtable keyed by the public resource.* constants; the
 * typed getters and setters are casts over get and put. Putting null removes a key, so an unset
 * field reads as null. The cached project and server ids are ordinary fields and are serialized
 * with the object. _htTrans is transient and is created only on the first putTrans. clone gives
 * the copy its own tables.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The description of a stored resource (map, folder, file): id, name, description, creator,
 * owner, MIME type, keywords, times added / modified, plus any other named value (get / put).
 * The folder and server it was found in are cached (not part of the description proper). The
 * transient store (getTrans / putTrans) is not saved.
 */
public class ResourceInfo implements Serializable, Cloneable
{
    public ResourceInfo()
    {
        // Uses a fresh random id, an empty name and no MIME type.
        this(new ObjectId(), "", null);
    }

    public ResourceInfo(ObjectId resourceId, String name, MIMEType type)
    {
        setResourceId(resourceId);
        setResourceName(name);
        setResourceMIMETypeRef(type);
        // Both time stamps start equal, at construction time.
        long now = System.currentTimeMillis();
        put(ADDED, new ExtDate(now));
        put(MODIFIED, new ExtDate(now));
    }

    public Object get(String key)
    {
        return _ht.get(key);
    }

    public void put(String key, Object value)
    {
        // Null means remove, so Hashtable never receives a null value (it rejects one) and get
        // returns null for cleared keys.
        if (value == null)
            _ht.remove(key);
        else
            _ht.put(key, value);
    }

    public Object remove(String key)
    {
        return _ht.remove(key);
    }

    public Enumeration keys()
    {
        return _ht.keys();
    }

    public ObjectId getResourceId() { return (ObjectId) get(ID); }
    public void setResourceId(ObjectId id) { put(ID, id); }
    public String getResourceName() { return (String) get(NAME); }
    public void setResourceName(String s) { put(NAME, s); }
    public String getResourceDescription() { return (String) get(DESCRIPTION); }
    public void setResourceDescription(String s) { put(DESCRIPTION, s); }
    public String getResourceCreator() { return (String) get(CREATOR); }
    public void setResourceCreator(String s) { put(CREATOR, s); }
    public String getResourceOwner() { return (String) get(OWNER); }
    public void setResourceOwner(String s) { put(OWNER, s); }
    public MIMEType getResourceMIMETypeRef() { return (MIMEType) get(MIME); }
    public void setResourceMIMETypeRef(MIMEType t) { put(MIME, t); }
    public ExtDate getTimeResourceAddedRef() { return (ExtDate) get(ADDED); }
    public void setTimeResourceAddedRef(ExtDate d) { put(ADDED, d); }
    public ExtDate getTimeResourceModifiedRef() { return (ExtDate) get(MODIFIED); }
    public void setTimeResourceModifiedRef(ExtDate d) { put(MODIFIED, d); }

    public Vector getKeywords()
    {
        Vector v = (Vector) get(KEYWORDS);
        // A missing list gives a new empty Vector that is not stored, so adding to it changes
        // nothing here.
        return (v == null) ? new Vector() : v;
    }

    /**
     * These are set by whoever found the resource and have no link to the stored values.
     */
    public ObjectId getCachedProjectId() { return _cachedProjectId; }
    public void cacheProjectId(ObjectId id) { _cachedProjectId = id; }
    public ObjectId getCachedServerId() { return _cachedServerId; }
    public void cacheServerId(ObjectId id) { _cachedServerId = id; }

    public Object getTrans(Object key)
    {
        // Before any putTrans the store does not exist, so every lookup returns null.
        return (_htTrans == null) ? null : _htTrans.get(key);
    }

    public void putTrans(Object key, Object value)
    {
        if (_htTrans == null)
            _htTrans = new Hashtable(3);
        // Follows the same null-means-remove rule as put.
        if (value == null)
            _htTrans.remove(key);
        else
            _htTrans.put(key, value);
    }

    /**
     * A copy whose value table is its own (the values themselves are shared).
     */
    public Object clone() throws CloneNotSupportedException
    {
        ResourceInfo ri = (ResourceInfo) super.clone();
        // Put or remove on the copy leaves the original's keys alone, but a mutable value such as
        // the keyword Vector is shared.
        ri._ht = (Hashtable) _ht.clone();
        ri._htTrans = (_htTrans == null) ? null : (Hashtable) _htTrans.clone();
        return ri;
    }

    public String toString()
    {
        // Missing name, id or type print as null.
        return "ResourceInfo[" + getResourceName() + "," + getResourceId() + "," + getResourceMIMETypeRef() + "]";
    }

    public static final String ID = "resource.id";
    public static final String NAME = "resource.name";
    public static final String DESCRIPTION = "resource.description";
    public static final String CREATOR = "resource.creator";
    public static final String OWNER = "resource.owner";
    public static final String MIME = "resource.mimetype";
    public static final String KEYWORDS = "resource.keywords";
    public static final String ADDED = "resource.time.added";
    public static final String MODIFIED = "resource.time.modified";

    private Hashtable _ht = new Hashtable(11);
    private ObjectId _cachedProjectId;
    private ObjectId _cachedServerId;
    private transient Hashtable _htTrans;

    private static final long serialVersionUID = 1L;
}
