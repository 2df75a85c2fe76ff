package nlk.serverManager.util;

import java.util.TimerTask;

/**
 * A task of the server list manager for one service type.
 */
public abstract class SLMTask extends TimerTask
{
    private String _serviceType;

    protected SLMTask(String serviceType)
    {
        _serviceType = serviceType;
    }

    public String getServiceType()
    {
        return _serviceType;
    }
}
