/*
 * Receives each server entry that the cache reports as expired.
 */
package nlk.serverManager;

public interface CacheListener
{
    public void entryHasExpired(ServerEntry serverEntry);
}
