/*
 * A GenericXcp subclass set apart only by its type, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class VersionMismatchXcp extends GenericXcp
{
    public VersionMismatchXcp()
    {
        super();
    }

    public VersionMismatchXcp(String msg)
    {
        super(msg);
    }
}
