/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidMenuItemXcp extends GenericXcp
{
    public InvalidMenuItemXcp()
    {
        super();
    }

    public InvalidMenuItemXcp(String msg)
    {
        super(msg);
    }
}
