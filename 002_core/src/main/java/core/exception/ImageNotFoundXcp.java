/*
 * A GenericXcp subtype without state, made with or without a message.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class ImageNotFoundXcp extends GenericXcp
{
    public ImageNotFoundXcp()
    {
        super();
    }

    public ImageNotFoundXcp(String msg)
    {
        super(msg);
    }
}
