/*
 * Mirrors the label and parent into the entity's stored table (put / putRef), while the live
 * values sit in transient fields. updateTransients and ConvertIDsToRefs restore those fields after
 * loading, and updateHashtable writes them back. Back-references to connections, resource groups
 * and nested nodes are kept in five lazily created vectors, indexed by kind. Their add and remove
 * methods are package-private, so other classes of nlk.base, such as ResourceGroup.attach, keep
 * them in step. Getters return enumerations over copies, so callers may change the map while
 * iterating.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A labelled map node (concept or linking phrase). Stored: the label, the id of the enclosing big
 * node and the shortcut flag. The connections, nested nodes and resource groups are kept by the
 * map (they register themselves here when added or restored).
 */
public class Node extends Entity
{
    protected Node(String label, int iADHtCapacity)
    {
        // Adds this class's three keys (label, parent, shortcut) to the capacity a subclass
        // requests.
        super(TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
        setLabel(label);
    }

    protected Node(ObjectId oid, String label, int iADHtCapacity)
    {
        super(oid, TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
        setLabel(label);
    }

    public String getLabel()
    {
        return _label == null ? "" : _label;
    }

    public void setLabel(String label)
    {
        // A null label is stored as "", and every call marks the node modified, even when the
        // label is unchanged.
        _label = (label == null) ? "" : label;
        put(LABEL_KEY, _label);
        setModified();
    }

    public boolean hasShortCut()
    {
        // Only a stored Boolean TRUE counts; a missing or any other value means no shortcut.
        return Boolean.TRUE.equals(get(SHORTCUT_KEY));
    }

    // big nodes
    public boolean isBigNode()
    {
        // A node is big exactly when at least one node has it as parent.
        return !refs(3).isEmpty();
    }

    public Node getParentBigNodeRef()
    {
        return _parentBigNode;
    }

    /**
     * Puts this node inside the big node parent (null: takes it out).
     */
    public void setParentBigNodeRef(Node parent)
    {
        // Leaves the old parent's list first, so a node is listed under at most one big node.
        if (_parentBigNode != null)
            _parentBigNode.refs(3).removeElement(this);
        _parentBigNode = parent;
        putRef(PARENT_KEY, parent);
        // The contains check avoids a duplicate entry when the same parent is set again.
        if ((parent != null) && !parent.refs(3).contains(this))
            parent.refs(3).addElement(this);
        setModified();
    }

    public Enumeration getNodeWithinBigNodeRefs()
    {
        return copy(3);
    }

    // connections
    public Enumeration getIncomingConnectionRefs()
    {
        return copy(0);
    }

    public Enumeration getOutgoingConnectionRefs()
    {
        return copy(1);
    }

    public boolean hasIncomingConnections()
    {
        return !refs(0).isEmpty();
    }

    public boolean hasOutgoingConnections()
    {
        return !refs(1).isEmpty();
    }

    void addConnectionRef(Connection c, boolean bIncoming)
    {
        // Duplicates are ignored. A connection added once as incoming and once as outgoing sits in
        // both lists; removeConnectionRef clears both.
        Vector v = refs(bIncoming ? 0 : 1);
        if ( !v.contains(c))
            v.addElement(c);
    }

    void removeConnectionRef(Connection c)
    {
        refs(0).removeElement(c);
        refs(1).removeElement(c);
    }

    // resource groups
    public Enumeration getResourceGroupRefs()
    {
        return copy(2);
    }

    public boolean hasResourceGroups()
    {
        return !refs(2).isEmpty();
    }

    void addResourceGroupRef(ResourceGroup rg)
    {
        if ( !refs(2).contains(rg))
            refs(2).addElement(rg);
    }

    void removeResourceGroupRef(ResourceGroup rg)
    {
        refs(2).removeElement(rg);
        // Removal also drops the group from the transient list (index 4); nothing in this class
        // adds to that list.
        refs(4).removeElement(rg);
    }

    /**
     * Resource groups shown with this node but not saved with the map.
     */
    public Enumeration getTransientResourceGroupRefs()
    {
        return copy(4);
    }

    private Vector refs(int i)
    {
        // Lazy creation also covers nodes restored from storage, whose transient array starts
        // null.
        if (_vRefs == null)
            _vRefs = new Vector[5];
        if (_vRefs[i] == null)
            _vRefs[i] = new Vector(2);
        return _vRefs[i];
    }

    private Enumeration copy(int i)
    {
        // The enumeration walks a clone, so later adds or removes do not affect it.
        return ((Vector) refs(i).clone()).elements();
    }

    // persistence
    public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp,
            EssentialFieldMissingXcp
    {
        super.updateTransients();
        Object o = get(LABEL_KEY);
        // A label of another type means data from an incompatible version. A missing label leaves
        // _label null, which getLabel reports as "".
        if ((o != null) && !(o instanceof String))
            throw new IncompatibleVersionXcp(LABEL_KEY);
        _label = (String) o;
    }

    public void updateHashtable()
    {
        super.updateHashtable();
        put(LABEL_KEY, getLabel());
        // The parent goes back as an id through putRef; ConvertIDsToRefs resolves it again on
        // load.
        putRef(PARENT_KEY, _parentBigNode);
    }

    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        // An entity already listed in vConverted is skipped.
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Object o = get(LABEL_KEY);
        if ((o != null) && !(o instanceof String))
            throw new IncompatibleVersionXcp(LABEL_KEY);
        _label = (String) o;
        Entity p = lookupRef(htIDAndObjects, PARENT_KEY);
        if (p instanceof Node)
        {
            // setParentBigNodeRef marks the node modified, so the earlier flag is saved, and
            // restoring the parent alone does not leave the node modified.
            boolean bModified = isModified();
            setParentBigNodeRef((Node) p);
            if ( !bModified)
                clearModified();
        }
    }

    public synchronized Object clone()
    {
        Node n = (Node) super.clone();
        // The copy starts with no back-references. It keeps _parentBigNode but is not in that
        // parent's nested list.
        n._vRefs = null;
        return n;
    }

    protected static final String LABEL_KEY = "_label";
    protected static final String PARENT_KEY = "_parent_big_node_id";
    protected static final String SHORTCUT_KEY = "_shortcut";
    private static final int TRANSIENT_VARIABLE_COUNT = 3;

    private transient String _label;
    private transient Node _parentBigNode;
    // 0 incoming, 1 outgoing connections, 2 resource groups, 3 nested nodes, 4 transient groups
    private transient Vector[] _vRefs;

    private static final long serialVersionUID = 1L;
}
