package nlk.serverManager;

import java.util.Enumeration;

import nlk.serverManager.util.SLMTask;

/**
 * Pings the servers of a service type that are to be pinged (see checkPing). When refreshing,
 * servers that are not up show "trying" while they are pinged.
 */
public class StatusTask extends SLMTask
{
    private ServerListManager _slm;
    private boolean _refreshing;

    public StatusTask(ServerListManager slm, String serviceType, boolean refreshing)
    {
        super(serviceType);
        _slm = slm;
        _refreshing = refreshing;
    }

    public void run()
    {
        try {
            for (Enumeration e = _slm.getServerEntries(getServiceType()); e.hasMoreElements();) {
                ServerEntry entry = (ServerEntry) e.nextElement();
                if (_slm.checkPing(entry)) {
                    PingerTask pinger = PingerTaskFactory.createPingerTask(_slm, entry, _slm.getTimeoutArray());
                    pinger.setRefreshing(_refreshing);
                    pinger.go();
                }
            }
        } catch (Throwable t) {
            ServerListManager.log("StatusTask: " + t);
        }
    }
}
