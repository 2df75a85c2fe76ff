/*
 * Plain GenericXcp subclass whose constructors forward an optional message and add no state.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class EssentialFieldMissingXcp extends GenericXcp
{
    public EssentialFieldMissingXcp()
    {
        super();
    }

    public EssentialFieldMissingXcp(String msg)
    {
        super(msg);
    }
}
