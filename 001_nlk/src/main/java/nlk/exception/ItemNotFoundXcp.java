/*
 * Adds no state to GenericXcp; the two constructors forward an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class ItemNotFoundXcp extends GenericXcp
{
    public ItemNotFoundXcp()
    {
        super();
    }

    public ItemNotFoundXcp(String msg)
    {
        super(msg);
    }
}
