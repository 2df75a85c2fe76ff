// Stands in for us.ihmc.slp.ServiceLocationManager: hands out the service locator
// (see us.ihmc.slp.util.ServiceLocator for the loopback registry it uses).
package us.ihmc.slp;

import java.util.Properties;

import us.ihmc.slp.util.ServiceLocator;

public class ServiceLocationManager
{
    private static ServiceLocator _locator = new ServiceLocator();

    /**
     * The configuration is not needed by the loopback registry; null is accepted.
     */
    public static ServiceLocator getLocator(Properties config)
    {
        return _locator;
    }
}
