/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidMenuParamXcp extends GenericXcp
{
    public InvalidMenuParamXcp()
    {
        super();
    }

    public InvalidMenuParamXcp(String msg)
    {
        super(msg);
    }
}
