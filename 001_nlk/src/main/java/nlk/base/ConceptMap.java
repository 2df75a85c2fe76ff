package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A concept map resource. It holds, in the order added, every entity of the map: concepts,
 * linking phrases, connections, propositions, resource groups and links, and the graphical
 * representations (the GraphicalConceptMap views and everything drawn in them). The whole map is
 * saved by Java serialization; entities refer to each other by id in their tables and are joined
 * again by updateTransients (writeReplace / readObject do both ends by themselves).
 * Propositions are kept by the map: one per (connection into a linking phrase, connection out of
 * it) pair; addEntity / removeEntity return the propositions that came or went.
 */
public class ConceptMap extends Resource
{
    public ConceptMap()
    {
        this(new ObjectId());
    }

    public ConceptMap(ObjectId oid)
    {
        super(oid, TRANSIENT_VARIABLE_COUNT);
        put(ENTITIES_KEY, new ExtVector());
        setResourceInfoRef(new ResourceInfo(oid, "", new MIMEType(MIME_TYPE)));
    }

    // look-ups
    protected ExtVector entities()
    {
        ExtVector v = (ExtVector) get(ENTITIES_KEY);
        if (v == null)
        {
            v = new ExtVector();
            put(ENTITIES_KEY, v);
        }
        return v;
    }

    protected synchronized Hashtable index()
    {
        if (_htIndex == null)
        {
            _htIndex = new Hashtable(entities().size() * 2 + 11);
            Enumeration e = entities().elements();
            while (e.hasMoreElements())
            {
                Entity en = (Entity) e.nextElement();
                _htIndex.put(en.getId(), en);
            }
        }
        return _htIndex;
    }

    /**
     * Any entity of the map by id; null when absent.
     */
    public Entity getEntity(ObjectId oid)
    {
        return (oid == null) ? null : (Entity) index().get(oid);
    }

    public boolean containsEntity(Entity e)
    {
        return (e != null) && (getEntity(e.getId()) == e);
    }

    /**
     * All entities in the order added.
     */
    public Enumeration getEntities()
    {
        return ((Vector) entities().clone()).elements();
    }

    public Enumeration getEntities(Class type)
    {
        Vector v = new Vector();
        Enumeration e = entities().elements();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (type.isInstance(o))
                v.addElement(o);
        }
        return v.elements();
    }

    public Enumeration getConceptRefs() { return getEntities(Concept.class); }
    public Enumeration getLinkingPhraseRefs() { return getEntities(LinkingPhrase.class); }
    public Enumeration getConnectionRefs() { return getEntities(Connection.class); }
    public Enumeration getPropositionRefs() { return getEntities(Proposition.class); }
    public Enumeration getResourceGroupRefs() { return getEntities(ResourceGroup.class); }

    private Entity find(ObjectId oid, Class type) throws ItemNotFoundXcp
    {
        Entity e = getEntity(oid);
        if ( !type.isInstance(e))
            throw new ItemNotFoundXcp(type.getName() + " " + oid);
        return e;
    }

    public Concept getConceptRef(ObjectId oid) throws ItemNotFoundXcp { return (Concept) find(oid, Concept.class); }
    public LinkingPhrase getLinkingPhraseRef(ObjectId oid) throws ItemNotFoundXcp { return (LinkingPhrase) find(oid, LinkingPhrase.class); }
    public Connection getConnectionRef(ObjectId oid) throws ItemNotFoundXcp { return (Connection) find(oid, Connection.class); }
    public Proposition getPropositionRef(ObjectId oid) throws ItemNotFoundXcp { return (Proposition) find(oid, Proposition.class); }

    // changes
    /**
     * Adds e (a node, connection, resource group or link, or a graphical representation whose
     * entity is already in the map). A connection is attached to its nodes. Returns the
     * propositions created by the addition (already added), possibly empty.
     */
    public synchronized Vector addEntity(Entity e)
    {
        Vector vProps = new Vector(2);
        if ((e == null) || containsEntity(e))
            return vProps;
        entities().addElement(e);
        index().put(e.getId(), e);
        if (e instanceof Connection)
            ((Connection) e).attach();
        else if (e instanceof ResourceGroup)
            ((ResourceGroup) e).attach();
        else if (e instanceof ResourceLink)
            ((ResourceLink) e).attach();
        else if (e instanceof GraphicalEntity)
        {
            GraphicalEntity ge = (GraphicalEntity) e;
            if (ge.getEntityRef() != null)
                ge.getEntityRef().addGraphicalRepRef(ge);
        }
        setModified();
        if (e instanceof Connection)
            vProps = updatePropositions(null);
        return vProps;
    }

    /**
     * Removes e with everything that depends on it: its graphical representations; for a node its
     * connections, resource groups and the propositions through it (nested nodes are taken out of
     * it); for a connection the propositions through it; for a group its links. Returns all the
     * removed entities, e first (empty when e was not in the map).
     */
    public synchronized Vector removeEntity(Entity e)
    {
        Vector vRemoved = new Vector(5);
        removeInto(e, vRemoved);
        if ( !vRemoved.isEmpty())
            vRemoved.addAll(updatePropositions(vRemoved));
        return vRemoved;
    }

    private void removeInto(Entity e, Vector vRemoved)
    {
        if ((e == null) || !containsEntity(e) || vRemoved.contains(e))
            return;
        vRemoved.addElement(e);
        entities().removeElement(e);
        index().remove(e.getId());
        setModified();
        if (e instanceof GraphicalEntity)
        {
            GraphicalEntity ge = (GraphicalEntity) e;
            if (ge.getEntityRef() != null)
                ge.getEntityRef().removeGraphicalRepRef(ge);
            return;
        }
        Enumeration en = e.getGraphicalRepRefs();
        while (en.hasMoreElements())
            removeInto((Entity) en.nextElement(), vRemoved);
        if (e instanceof Node)
        {
            Node n = (Node) e;
            en = n.getIncomingConnectionRefs();
            while (en.hasMoreElements())
                removeInto((Entity) en.nextElement(), vRemoved);
            en = n.getOutgoingConnectionRefs();
            while (en.hasMoreElements())
                removeInto((Entity) en.nextElement(), vRemoved);
            en = n.getResourceGroupRefs();
            while (en.hasMoreElements())
                removeInto((Entity) en.nextElement(), vRemoved);
            en = n.getNodeWithinBigNodeRefs();
            while (en.hasMoreElements())
                ((Node) en.nextElement()).setParentBigNodeRef(n.getParentBigNodeRef());
            if (n.getParentBigNodeRef() != null)
                n.setParentBigNodeRef(null);
        }
        else if (e instanceof Connection)
            ((Connection) e).detach();
        else if (e instanceof ResourceGroup)
        {
            en = ((ResourceGroup) e).getResourceLinkRefs();
            while (en.hasMoreElements())
                removeInto((Entity) en.nextElement(), vRemoved);
            ((ResourceGroup) e).detach();
        }
        else if (e instanceof ResourceLink)
            ((ResourceLink) e).detach();
    }

    /**
     * Brings the propositions in line with the connections: drops those whose connections are gone
     * (appended to vRemoved when given) and creates the missing ones. Returns the created ones
     * when vRemoved is null, else the dropped ones.
     */
    protected Vector updatePropositions(Vector vRemoved)
    {
        Vector vDropped = new Vector(2), vAdded = new Vector(2);
        Enumeration e = getPropositionRefs();
        while (e.hasMoreElements())
        {
            Proposition p = (Proposition) e.nextElement();
            Enumeration ec = p.getConnectionRefs();
            boolean bValid = ec.hasMoreElements();
            while (ec.hasMoreElements())
                bValid &= containsEntity((Entity) ec.nextElement());
            if ( !bValid)
            {
                entities().removeElement(p);
                index().remove(p.getId());
                vDropped.addElement(p);
            }
        }
        e = getLinkingPhraseRefs();
        while (e.hasMoreElements())
        {
            LinkingPhrase lp = (LinkingPhrase) e.nextElement();
            Enumeration eIn = lp.getIncomingConnectionRefs();
            while (eIn.hasMoreElements())
            {
                Connection cIn = (Connection) eIn.nextElement();
                if ( !containsEntity(cIn) || (cIn.getFirstNodeRef() instanceof LinkingPhrase))
                    continue;
                Enumeration eOut = lp.getOutgoingConnectionRefs();
                while (eOut.hasMoreElements())
                {
                    Connection cOut = (Connection) eOut.nextElement();
                    if ( !containsEntity(cOut) || (cOut.getSecondNodeRef() instanceof LinkingPhrase)
                            || (findProposition(cIn, cOut) != null))
                        continue;
                    Proposition p = new Proposition(new Connection[] { cIn, cOut });
                    entities().addElement(p);
                    index().put(p.getId(), p);
                    vAdded.addElement(p);
                }
            }
        }
        return (vRemoved == null) ? vAdded : vDropped;
    }

    private Proposition findProposition(Connection c1, Connection c2)
    {
        Enumeration e = getPropositionRefs();
        while (e.hasMoreElements())
        {
            Proposition p = (Proposition) e.nextElement();
            if (p.containsConnection(c1) && p.containsConnection(c2))
                return p;
        }
        return null;
    }

    /**
     * The propositions that read through the given node.
     */
    public Vector getPropositionsOf(Node n)
    {
        Vector v = new Vector(2);
        Enumeration e = getPropositionRefs();
        while (e.hasMoreElements())
        {
            Proposition p = (Proposition) e.nextElement();
            if (p.containsNode(n))
                v.addElement(p);
        }
        return v;
    }

    /**
     * True when the map or any of its entities changed since clearModified.
     */
    public boolean isModified()
    {
        if (super.isModified())
            return true;
        Enumeration e = entities().elements();
        while (e.hasMoreElements())
            if (((Entity) e.nextElement()).isModified())
                return true;
        return false;
    }

    public void clearModified()
    {
        super.clearModified();
        Enumeration e = entities().elements();
        while (e.hasMoreElements())
            ((Entity) e.nextElement()).clearModified();
    }

    // persistence
    public void updateHashtable()
    {
        super.updateHashtable();
        Enumeration e = entities().elements();
        while (e.hasMoreElements())
            ((Entity) e.nextElement()).updateHashtable();
    }

    /**
     * Restores every entity of the map and joins them again. A VersionMismatchXcp of an entity
     * (a field defaulted) is thrown at the end, after everything was restored.
     */
    public void updateTransients() throws VersionMismatchXcp, IncompatibleVersionXcp,
            EssentialFieldMissingXcp
    {
        super.updateTransients();
        if ( !(get(ENTITIES_KEY) instanceof ExtVector))
            throw new EssentialFieldMissingXcp(ENTITIES_KEY);
        _htIndex = null;
        boolean bMismatch = false;
        Enumeration e = entities().elements();
        while (e.hasMoreElements())
        {
            try
            {
                ((Entity) e.nextElement()).updateTransients();
            }
            catch (VersionMismatchXcp x)
            {
                bMismatch = true;
            }
        }
        Hashtable ht = new Hashtable(index());
        ht.put(getId(), this);
        Vector vConverted = new Vector(entities().size() + 1);
        vConverted.addElement(this);
        e = entities().elements();
        while (e.hasMoreElements())
        {
            try
            {
                ((Entity) e.nextElement()).ConvertIDsToRefs(ht, vConverted);
            }
            catch (VersionMismatchXcp x)
            {
                bMismatch = true;
            }
        }
        clearModified();
        if (bMismatch)
            throw new VersionMismatchXcp();
    }

    /**
     * Joins entities received from elsewhere (their tables refer by id to each other and to
     * entities of this map): each gets its references from this map and from vEntities. The
     * entities are not added to the map.
     */
    public void ConvertIDsToRefs(Vector vEntities) throws IncompatibleVersionXcp,
            EssentialFieldMissingXcp, VersionMismatchXcp
    {
        Hashtable ht = new Hashtable(index());
        ht.put(getId(), this);
        Enumeration e = vEntities.elements();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof Entity)
                ht.put(((Entity) o).getId(), o);
        }
        Vector vConverted = new Vector(vEntities.size());
        e = vEntities.elements();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof Entity)
            {
                Entity en = (Entity) o;
                en.updateTransients();
                en.ConvertIDsToRefs(ht, vConverted);
            }
        }
    }

    /**
     * Writing a map stores the current fields of all its entities first.
     */
    protected Object writeReplace()
    {
        updateHashtable();
        return this;
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // a read map is usable at once
        try
        {
            updateTransients();
        }
        catch (VersionMismatchXcp x)
        {
            setModified();
        }
        catch (Exception x)
        {
            throw new java.io.InvalidObjectException("concept map " + get(ID_KEY) + ": " + x);
        }
    }

    /**
     * A copy of the resource whose entity list is its own (the entities are shared).
     */
    public synchronized Object clone()
    {
        ConceptMap cm = (ConceptMap) super.clone();
        cm.put(ENTITIES_KEY, new ExtVector(entities()));
        cm._htIndex = null;
        return cm;
    }

    public static final String MIME_TYPE = "x-cmap/x-storable";
    protected static final String ENTITIES_KEY = "_entities";
    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private transient Hashtable _htIndex;

    private static final long serialVersionUID = 1L;
}
