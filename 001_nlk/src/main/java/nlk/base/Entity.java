package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Base of every map entity. The persistent state of an entity is the content of this Hashtable
 * (String keys, serializable values, references to other entities stored as their ObjectId);
 * subclasses keep working copies in transient fields. updateHashtable writes the fields into the
 * table before a save, updateTransients reads them back after a load and ConvertIDsToRefs turns
 * the stored ids into references (htIDAndObjects maps ObjectId to Entity).
 * Entities compare by identity, not by content.
 */
public class Entity extends Hashtable implements Cloneable
{
    protected Entity(int iADHtCapacity)
    {
        this(new ObjectId(), iADHtCapacity);
    }

    protected Entity(ObjectId oid, int iADHtCapacity)
    {
        super(TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
        if (oid == null)
            oid = new ObjectId();
        _id = oid;
        put(ID_KEY, oid);
    }

    public ObjectId getId()
    {
        if (_id == null)
            _id = (ObjectId) get(ID_KEY);
        return _id;
    }

    public void setModified()
    {
        _bModified = true;
    }

    public boolean isModified()
    {
        return _bModified;
    }

    public void clearModified()
    {
        _bModified = false;
    }

    // transient store (not saved)
    public Object getTrans(Object key)
    {
        return (_htTrans == null) ? null : _htTrans.get(key);
    }

    public void putTrans(Object key, Object value)
    {
        if (_htTrans == null)
            _htTrans = new Hashtable(5);
        if (value == null)
            _htTrans.remove(key);
        else
            _htTrans.put(key, value);
    }

    public Object removeTrans(Object key)
    {
        return (_htTrans == null) ? null : _htTrans.remove(key);
    }

    // graphical representations
    protected Vector reps()
    {
        if (_vGraphicalReps == null)
            _vGraphicalReps = new Vector(2);
        return _vGraphicalReps;
    }

    /**
     * The representation of this entity inside the graphical container with the given id (null:
     * the representation that has no container).
     */
    public GraphicalEntity getGraphicalRepRef(ObjectId oidContainer) throws ItemNotFoundXcp
    {
        Enumeration e = reps().elements();
        while (e.hasMoreElements())
        {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            ObjectId oid = ge.getGraphicalContainerId();
            if ((oid == null) ? (oidContainer == null) : oid.equals(oidContainer))
                return ge;
        }
        throw new ItemNotFoundXcp("no graphical representation of " + getId() + " in " + oidContainer);
    }

    /**
     * The representation last selected with setSelectedGraphicalRepRef, else the first one.
     */
    public GraphicalEntity getSelectedGraphicalRepRef() throws ItemNotFoundXcp
    {
        if ((_geSelected != null) && reps().contains(_geSelected))
            return _geSelected;
        if (reps().isEmpty())
            throw new ItemNotFoundXcp("no graphical representation of " + getId());
        return (GraphicalEntity) reps().firstElement();
    }

    public void setSelectedGraphicalRepRef(GraphicalEntity ge)
    {
        _geSelected = ge;
    }

    public Enumeration getGraphicalRepRefs()
    {
        return ((Vector) reps().clone()).elements();
    }

    public void addGraphicalRepRef(GraphicalEntity ge)
    {
        if ( !reps().contains(ge))
            reps().addElement(ge);
    }

    public void removeGraphicalRepRef(GraphicalEntity ge)
    {
        reps().removeElement(ge);
        if (_geSelected == ge)
            _geSelected = null;
    }

    // persistence
    public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp,
            EssentialFieldMissingXcp
    {
        readId();
    }

    private void readId() throws IncompatibleVersionXcp, EssentialFieldMissingXcp
    {
        Object o = get(ID_KEY);
        if (o == null)
            throw new EssentialFieldMissingXcp(ID_KEY);
        if ( !(o instanceof ObjectId))
            throw new IncompatibleVersionXcp(ID_KEY);
        _id = (ObjectId) o;
    }

    public void updateHashtable()
    {
        put(ID_KEY, getId());
    }

    /**
     * Records this entity as converted and restores its id; subclasses resolve their stored ids
     * through htIDAndObjects after calling this. vConverted stops revisits.
     */
    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if (vConverted != null)
        {
            if (vConverted.contains(this))
                return;
            vConverted.addElement(this);
        }
        readId();
    }

    /**
     * Looks up an entity stored by id under the given key; null when the key is absent.
     */
    protected Entity lookupRef(Hashtable htIDAndObjects, String key) throws IncompatibleVersionXcp
    {
        Object o = get(key);
        if (o == null)
            return null;
        if ( !(o instanceof ObjectId))
            throw new IncompatibleVersionXcp(key);
        Object e = (htIDAndObjects == null) ? null : htIDAndObjects.get(o);
        if ((e != null) && !(e instanceof Entity))
            throw new IncompatibleVersionXcp(key);
        return (Entity) e;
    }

    protected void putRef(String key, Entity e)
    {
        if (e == null)
            remove(key);
        else
            put(key, e.getId());
    }

    /**
     * A copy with the same id and table content; the copy has no graphical representations and
     * an empty transient store.
     */
    public synchronized Object clone()
    {
        Entity e = (Entity) super.clone();
        e._htTrans = null;
        e._vGraphicalReps = null;
        e._geSelected = null;
        return e;
    }

    /**
     * A copy with a new id for cut/copy/paste; htCopyPathMap maps each copied entity to its copy
     * so that shared references are copied once.
     */
    public Object copyForGUICutCopyPaste(Hashtable htCopyPathMap) throws CloneXcp
    {
        if (htCopyPathMap == null)
            htCopyPathMap = new Hashtable(5);
        Object o = htCopyPathMap.get(this);
        if (o != null)
            return o;
        Entity e = (Entity) clone();
        e._id = new ObjectId();
        e.put(ID_KEY, e._id);
        e.setModified();
        htCopyPathMap.put(this, e);
        return e;
    }

    public boolean equals(Object o)
    {
        return this == o;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    public synchronized String toString()
    {
        return getClass().getName() + "[" + getId() + "]";
    }

    protected static final String ID_KEY = "_id";
    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private transient ObjectId _id;
    private transient boolean _bModified = false;
    private transient Hashtable _htTrans;
    private transient Vector _vGraphicalReps;
    private transient GraphicalEntity _geSelected;

    private static final long serialVersionUID = 1L;
}
