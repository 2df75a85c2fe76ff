/*
 * A Node with no stored fields of its own: every constructor passes 0 extra capacity, and the
 * no-argument one uses an empty label.
 */
package nlk.base;

public class LinkingPhrase extends Node
{
    public LinkingPhrase()
    {
        this("");
    }

    public LinkingPhrase(String label)
    {
        super(label, 0);
    }

    public LinkingPhrase(ObjectId oid, String label)
    {
        super(oid, label, 0);
    }

    private static final long serialVersionUID = 1L;
}
