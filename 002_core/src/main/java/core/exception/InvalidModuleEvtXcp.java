/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidModuleEvtXcp extends GenericXcp
{
    public InvalidModuleEvtXcp()
    {
        super();
    }

    public InvalidModuleEvtXcp(String msg)
    {
        super(msg);
    }
}
