/*
 * A Node with a label, empty by default, and with 0 passed to Node's constructors.
 */
package nlk.base;

public class Concept extends Node
{
    public Concept()
    {
        this("");
    }

    public Concept(String label)
    {
        super(label, 0);
    }

    public Concept(ObjectId oid, String label)
    {
        super(oid, label, 0);
    }

    private static final long serialVersionUID = 1L;
}
