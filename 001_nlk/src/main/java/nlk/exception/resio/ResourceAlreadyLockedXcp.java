package nlk.exception.resio;

import nlk.resio.LockInfo;

/**
 * Another client holds the lock of the resource; carries the holder's LockInfo.
 */
public class ResourceAlreadyLockedXcp extends ResioXcp
{
    private static final long serialVersionUID = 1L;

    public ResourceAlreadyLockedXcp(String resourceId, LockInfo holder)
    {
        super(57, resourceId);
        _lockInfo = holder;
    }

    public LockInfo getLockInfo()
    {
        return _lockInfo;
    }

    private LockInfo _lockInfo;
}
