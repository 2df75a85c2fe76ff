/*
 * A GenericXcp subtype without state, made with or without a message.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class NoReplyEvtXcp extends GenericXcp
{
    public NoReplyEvtXcp()
    {
        super();
    }

    public NoReplyEvtXcp(String msg)
    {
        super(msg);
    }
}
