package nlk.serverManager;

import nlk.serverManager.util.SLMTask;

/**
 * Writes the cache out when it changed (and reports expired entries if expiry is on).
 */
public class CacheTask extends SLMTask
{
    private ServerCache _serverCache;

    public CacheTask(ServerCache serverCache, String serviceType)
    {
        super(serviceType);
        _serverCache = serverCache;
    }

    public void run()
    {
        try {
            if (ServerListManager.EXPIRE_CACHE_ENTRIES)
                _serverCache.checkExpired(getServiceType());
            _serverCache.persistChange();
        } catch (Throwable t) {
            ServerListManager.log("CacheTask: " + t);
        }
    }
}
