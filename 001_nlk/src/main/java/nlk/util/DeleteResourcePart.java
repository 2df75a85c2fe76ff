package nlk.util;

import java.io.Serializable;

/**
 * Given as the data of a part to write, it tells the resource manager to remove that part
 * from the resource instead of writing it.
 */
public class DeleteResourcePart implements Serializable
{
    public DeleteResourcePart()
    {
    }

    private static final long serialVersionUID = 1L;
}
