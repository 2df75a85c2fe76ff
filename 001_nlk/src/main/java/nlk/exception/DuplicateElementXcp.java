/*
 * GenericXcp subclass adding nothing: it is thrown with an optional message only.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class DuplicateElementXcp extends GenericXcp
{
    public DuplicateElementXcp()
    {
        super();
    }

    public DuplicateElementXcp(String msg)
    {
        super(msg);
    }
}
