/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidMenuItemParamXcp extends GenericXcp
{
    public InvalidMenuItemParamXcp()
    {
        super();
    }

    public InvalidMenuItemParamXcp(String msg)
    {
        super(msg);
    }
}
