/*
 * Represents a chain of connections read as one statement: getNodes walks the chain to list its
 * nodes, and getText joins their labels. The constructor writes the connection ids at once through
 * updateHashtable. On load, ConvertIDsToRefs turns the ids back into Connection objects and fails
 * if any id does not resolve to a Connection.
 */
package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A statement "concept -> linking phrase -> concept" read along a chain of connections. Stored:
 * the ids of the connections in order. ConceptMap creates and drops propositions as connections
 * come and go.
 */
public class Proposition extends Entity
{
    public Proposition(Connection[] cons)
    {
        super(TRANSIENT_VARIABLE_COUNT);
        _vCons = new Vector(cons.length);
        for (int i = 0; i < cons.length; i++)
            _vCons.addElement(cons[i]);
        // The ids are stored at construction, so the table matches the chain from the start.
        updateHashtable();
    }

    public Enumeration getConnectionRefs()
    {
        return ((Vector) cons().clone()).elements();
    }

    public boolean containsConnection(Connection c)
    {
        return cons().contains(c);
    }

    public boolean containsNode(Node n)
    {
        // Compares by identity against getNodes, so a node at any point in the chain counts.
        Node[] a = getNodes();
        for (int i = 0; i < a.length; i++)
            if (a[i] == n)
                return true;
        return false;
    }

    /**
     * The nodes along the chain: first node of the first connection, then the second node of each.
     */
    public Node[] getNodes()
    {
        Vector v = cons();
        if (v.isEmpty())
            return new Node[0];
        // Example: connections A->lp and lp->B give [A, lp, B], so n connections yield n + 1
        // nodes. Only the first connection's first node is read; the rest are second nodes, so
        // each connection is taken to start where the previous one ends.
        Node[] a = new Node[v.size() + 1];
        a[0] = ((Connection) v.firstElement()).getFirstNodeRef();
        for (int i = 0; i < v.size(); i++)
            a[i + 1] = ((Connection) v.elementAt(i)).getSecondNodeRef();
        return a;
    }

    /**
     * The labels of the nodes joined by spaces.
     */
    public String getText()
    {
        StringBuffer sb = new StringBuffer();
        Node[] a = getNodes();
        for (int i = 0; i < a.length; i++)
        {
            if (i > 0)
                sb.append(' ');
            // A null node adds an empty word, leaving two spaces in a row.
            sb.append((a[i] == null) ? "" : a[i].getLabel());
        }
        return sb.toString();
    }

    private Vector cons()
    {
        if (_vCons == null)
            _vCons = new Vector(2);
        return _vCons;
    }

    public void updateHashtable()
    {
        super.updateHashtable();
        // The ids are written in chain order, and ConvertIDsToRefs keeps that order when reading
        // them back.
        ExtVector v = new ExtVector(cons().size());
        for (int i = 0; i < cons().size(); i++)
            v.addElement(((Entity) cons().elementAt(i)).getId());
        put(CONS_KEY, v);
    }

    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Object o = get(CONS_KEY);
        // A missing id list, or one that is not a Vector, aborts the load.
        if ( !(o instanceof Vector))
            throw new EssentialFieldMissingXcp(CONS_KEY);
        Vector v = new Vector(2);
        Enumeration e = ((Vector) o).elements();
        while (e.hasMoreElements())
        {
            Object c = htIDAndObjects.get(e.nextElement());
            // An id that is missing from the table, or that names anything other than a
            // Connection, aborts the load.
            if ( !(c instanceof Connection))
                throw new EssentialFieldMissingXcp(CONS_KEY);
            v.addElement(c);
        }
        // The list is replaced only after every id has resolved, so a failure keeps the previous
        // list.
        _vCons = v;
    }

    protected static final String CONS_KEY = "_connection_ids";
    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private transient Vector _vCons;

    private static final long serialVersionUID = 1L;
}
