package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A directed link from a first node to a second node (bidirectional when flagged). Stored: the
 * two node ids and the flag. attach() registers it as outgoing of the first node and incoming of
 * the second; the map calls it when the connection is added or restored.
 */
public class Connection extends Entity
{
    public Connection(Node first, Node second)
    {
        super(TRANSIENT_VARIABLE_COUNT);
        setNodes(first, second);
    }

    public Connection(ObjectId oid, Node first, Node second)
    {
        super(oid, TRANSIENT_VARIABLE_COUNT);
        setNodes(first, second);
    }

    public Node getFirstNodeRef()
    {
        return _first;
    }

    public Node getSecondNodeRef()
    {
        return _second;
    }

    /**
     * Sets the ends; an attached connection moves to the new nodes.
     */
    public void setNodes(Node first, Node second)
    {
        boolean bAttached = _bAttached;
        detach();
        _first = first;
        _second = second;
        putRef(FIRST_KEY, first);
        putRef(SECOND_KEY, second);
        if (bAttached)
            attach();
        setModified();
    }

    /**
     * Swaps first and second node.
     */
    public void reverse()
    {
        setNodes(_second, _first);
    }

    public boolean isBidirectional()
    {
        return Boolean.TRUE.equals(get(BIDIR_KEY));
    }

    public void setBidirectional(boolean b)
    {
        put(BIDIR_KEY, Boolean.valueOf(b));
        setModified();
    }

    public void attach()
    {
        if (_first != null)
            _first.addConnectionRef(this, false);
        if (_second != null)
            _second.addConnectionRef(this, true);
        _bAttached = true;
    }

    public void detach()
    {
        if (_first != null)
            _first.removeConnectionRef(this);
        if (_second != null)
            _second.removeConnectionRef(this);
        _bAttached = false;
    }

    public void updateHashtable()
    {
        super.updateHashtable();
        putRef(FIRST_KEY, _first);
        putRef(SECOND_KEY, _second);
    }

    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Entity a = lookupRef(htIDAndObjects, FIRST_KEY);
        Entity b = lookupRef(htIDAndObjects, SECOND_KEY);
        if ( !(a instanceof Node) || !(b instanceof Node))
            throw new EssentialFieldMissingXcp("connection ends of " + getId());
        _first = (Node) a;
        _second = (Node) b;
        attach();
    }

    public synchronized Object clone()
    {
        Connection c = (Connection) super.clone();
        c._bAttached = false;
        return c;
    }

    /**
     * The copy joins the copies of its nodes when those were copied in the same operation.
     */
    public Object copyForGUICutCopyPaste(Hashtable htCopyPathMap) throws CloneXcp
    {
        if (htCopyPathMap == null)
            htCopyPathMap = new Hashtable(5);
        if (htCopyPathMap.containsKey(this))
            return htCopyPathMap.get(this);
        Connection c = (Connection) super.copyForGUICutCopyPaste(htCopyPathMap);
        Object a = htCopyPathMap.get(_first), b = htCopyPathMap.get(_second);
        c._first = (a instanceof Node) ? (Node) a : _first;
        c._second = (b instanceof Node) ? (Node) b : _second;
        c.putRef(FIRST_KEY, c._first);
        c.putRef(SECOND_KEY, c._second);
        return c;
    }

    protected static final String FIRST_KEY = "_first_node_id";
    protected static final String SECOND_KEY = "_second_node_id";
    protected static final String BIDIR_KEY = "_bidirectional";
    private static final int TRANSIENT_VARIABLE_COUNT = 3;

    private transient Node _first;
    private transient Node _second;
    private transient boolean _bAttached;

    private static final long serialVersionUID = 1L;
}
