/*
 * GenericXcp subclass with no fields; callers tell it apart by type, optionally with a message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class IncompatibleVersionXcp extends GenericXcp
{
    public IncompatibleVersionXcp()
    {
        super();
    }

    public IncompatibleVersionXcp(String msg)
    {
        super(msg);
    }
}
