/*
 * Message-only GenericXcp subclass; both constructors just forward to the superclass.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class CloneXcp extends GenericXcp
{
    public CloneXcp()
    {
        super();
    }

    public CloneXcp(String msg)
    {
        super(msg);
    }
}
