/*
 * Keeps one lock per resource id and the time each client last polled, both in hashtables guarded
 * by the instance lock. Creating or transferring a lock counts as a poll for that client, and
 * timedOut compares the last poll with TIMEOUT_MS. releaseLock only removes a lock for the client
 * that holds it, while removeLock drops it whatever the client.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;

/**
 * The locks on the resources of a server, and the time each client last polled. A client that
 * has not polled for TIMEOUT_MS has timed out: its locks may be taken over.
 */
public class ResourceLockManager
{
    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes; it is public and mutable, so it can be changed at
     * run time.
     */
    public static long TIMEOUT_MS = 3 * 60 * 1000L;

    public synchronized LockToken getLock(ObjectId serverId, ObjectId resourceId)
    {
        // Locks are keyed by resource id alone; serverId plays no part in the lookup.
        return (LockToken)_locks.get(resourceId);
    }

    public synchronized LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo)
        throws DuplicateElementXcp
    {
        // A second lock on the same resource is refused with a DuplicateElementXcp, whatever
        // client asks.
        if (_locks.containsKey(resourceId))
            throw new DuplicateElementXcp(resourceId.toString());
        if (lockInfo == null)
            lockInfo = new LockInfo();
        LockToken t = new LockToken(serverId, resourceId, lockInfo);
        _locks.put(resourceId, t);
        if (lockInfo.getClientId() != null)
            updatePollTime(lockInfo.getClientId());
        return t;
    }

    public synchronized boolean timedOut(ObjectId clientId)
    {
        // A null client, or one never seen polling, counts as timed out.
        if (clientId == null)
            return true;
        Long t = (Long)_pollTimes.get(clientId);
        // For example, a client last polled at time t is timed out once a check at t + 180001 ms
        // or later finds more than TIMEOUT_MS has passed.
        return t == null || System.currentTimeMillis() - t.longValue() > TIMEOUT_MS;
    }

    public synchronized void transferLock(LockToken token, ObjectId clientId)
    {
        LockToken held = (LockToken)_locks.get(token.getResourceId());
        if (held == null)
            return;
        // The new owner gets a fresh LockInfo that keeps the earlier holder's user name.
        LockInfo li = new LockInfo(clientId, held.getLockInfo() != null ? held.getLockInfo().getUserName() : null);
        held.setLockInfo(li);
        // If the caller passed a copy of the token, it is updated too, so both agree on the new
        // owner.
        if (token != held)
            token.setLockInfo(li);
        updatePollTime(clientId);
    }

    public synchronized void updatePollTime(ObjectId clientId)
    {
        if (clientId != null)
            _pollTimes.put(clientId, new Long(System.currentTimeMillis()));
    }

    /** Removes the lock the token stands for, if the token's client still holds it. */
    public synchronized void releaseLock(LockToken token)
    {
        if (token == null)
            return;
        LockToken held = (LockToken)_locks.get(token.getResourceId());
        if (held == null)
            return;
        ObjectId holder = held.getLockInfo().getClientId();
        ObjectId asker = (token.getLockInfo() != null) ? token.getLockInfo().getClientId() : null;
        // Removal is allowed when either side has no client id, or when both ids are equal.
        if (holder == null || asker == null || holder.equals(asker))
            _locks.remove(token.getResourceId());
    }

    synchronized void removeLock(ObjectId resourceId)
    {
        _locks.remove(resourceId);
    }

    private Hashtable _locks = new Hashtable();
    private Hashtable _pollTimes = new Hashtable();
}
