package core.base;

import java.io.Serializable;

/**
 * Root of every event that goes through Core.
 */
public class BaseEvt implements Serializable
{
    public BaseEvt()
    {
    }
}
