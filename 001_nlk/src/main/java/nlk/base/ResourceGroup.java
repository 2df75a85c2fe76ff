/*
 * Links a node with its resources of one MIME type. The node is stored as an id (putRef) and
 * resolved in ConvertIDsToRefs, which then calls attach so the node lists the group again; detach
 * removes it from the node's lists. Links register through the package-private add and remove
 * methods, and getResourceLinkRefs enumerates a copy.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * The resources of one kind (MIME type) attached to a node. Stored: the node id, the MIME type and
 * an optional icon name; its ResourceLinks register themselves here.
 */
public class ResourceGroup extends Entity
{
    public ResourceGroup(Node n, MIMEType type)
    {
        super(TRANSIENT_VARIABLE_COUNT);
        // Creating a group does not add it to the node; attach does that.
        _node = n;
        putRef(NODE_KEY, n);
        // A null type stores nothing, so getMIMETypeRef returns null and GraphicalResourceGroup
        // draws "?".
        if (type != null)
            put(MIME_KEY, type);
    }

    public Node getNodeRef()
    {
        return _node;
    }

    public MIMEType getMIMETypeRef()
    {
        return (MIMEType) get(MIME_KEY);
    }

    public String getIconName()
    {
        return (String) get(ICON_KEY);
    }

    public Enumeration getResourceLinkRefs()
    {
        return ((Vector) links().clone()).elements();
    }

    void addResourceLinkRef(ResourceLink rl)
    {
        // A link already present is not added a second time.
        if ( !links().contains(rl))
            links().addElement(rl);
    }

    void removeResourceLinkRef(ResourceLink rl)
    {
        links().removeElement(rl);
    }

    private Vector links()
    {
        if (_vLinks == null)
            _vLinks = new Vector(2);
        return _vLinks;
    }

    public void attach()
    {
        // A group without a node does nothing here or in detach.
        if (_node != null)
            _node.addResourceGroupRef(this);
    }

    public void detach()
    {
        if (_node != null)
            _node.removeResourceGroupRef(this);
    }

    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Entity n = lookupRef(htIDAndObjects, NODE_KEY);
        // A group whose node id does not resolve to a Node cannot be restored.
        if ( !(n instanceof Node))
            throw new EssentialFieldMissingXcp(NODE_KEY);
        _node = (Node) n;
        attach();
    }

    public synchronized Object clone()
    {
        ResourceGroup rg = (ResourceGroup) super.clone();
        // The copy starts with no links, and it is not on the node's list until attach is called.
        rg._vLinks = null;
        return rg;
    }

    protected static final String NODE_KEY = "_node_id";
    protected static final String MIME_KEY = "_mime_type";
    protected static final String ICON_KEY = "_icon_name";
    private static final int TRANSIENT_VARIABLE_COUNT = 3;

    private transient Node _node;
    private transient Vector _vLinks;

    private static final long serialVersionUID = 1L;
}
