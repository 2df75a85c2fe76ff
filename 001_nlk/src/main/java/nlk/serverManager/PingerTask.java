/*
 * Pings one server entry on the manager's thread pool and reports its status, and on success its
 * response time, back to the manager.
 */
package nlk.serverManager;

import nlk.resio.PingHelper;

/**
 * Pings one server on the manager's thread pool and reports "up" or "down" (and "trying"
 * before, see updateServerStatus). Each timeout of the list is one more attempt.
 */
public class PingerTask implements Runnable
{
    private ServerListManager _slm;
    private ServerEntry _serverEntry;
    private int[] _timeouts;
    private boolean _refreshing;

    public PingerTask(ServerListManager slm, ServerEntry serverEntry, int[] timeouts)
    {
        _slm = slm;
        _serverEntry = serverEntry;
        _timeouts = timeouts;
    }

    public void setRefreshing(boolean refreshing)
    {
        _refreshing = refreshing;
    }

    public void go()
    {
        _slm.executeOnThreadPool(this);
    }

    public void run()
    {
        String type = _serverEntry.getServiceType();
        String key = _serverEntry.getKey();
        try {
            // Only the trying status carries the refreshing flag set through setRefreshing; the
            // final status is reported without it.
            if (ServerListManager.SHOW_TRYING_STATUS_ON_PING_TASK)
                _slm.updateServerStatus(type, key, "trying", _refreshing);
            long start = System.currentTimeMillis();
            boolean up = false;
            // Tries each timeout in order until one ping answers; with 3000,10000 a failed 3000 ms
            // attempt is followed by one of 10000 ms, and down is reported only after both fail.
            for (int i = 0; i < _timeouts.length && !up; i++)
                up = PingHelper.sendPing(ProxyConnection.getHostConnectionInfo(_serverEntry.getServerInfoRef()), _timeouts[i]) != null;
            _slm.updateServerStatus(type, key, up ? "up" : "down");
            // The response time is measured from before the first attempt, so it includes any
            // failed attempts.
            if (up)
                _slm.updateLastResponseTime(type, key, System.currentTimeMillis() - start);
        } catch (Throwable t) {
            ServerListManager.log("PingerTask: " + key + ": " + t);
        }
    }
}
