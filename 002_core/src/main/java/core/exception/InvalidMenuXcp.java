/*
 * A GenericXcp subtype without state, made with or without a message.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidMenuXcp extends GenericXcp
{
    public InvalidMenuXcp()
    {
        super();
    }

    public InvalidMenuXcp(String msg)
    {
        super(msg);
    }
}
