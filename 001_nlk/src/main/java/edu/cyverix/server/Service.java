package edu.cyverix.server;

import edu.cyverix.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A named service hosted by a ServiceHost. requestToService answers one request object;
 * handleRequest takes over a stream connection.
 */
public abstract class Service
{
    public Service()
    {
    }

    public abstract Serializable requestToService(Serializable request, boolean local);

    public abstract void handleRequest(CommHelper commHelper, boolean local);

    public abstract Hashtable getAttributes();

    public abstract String getServiceName();

    public abstract String getServiceType();

    public abstract boolean initService();

    public abstract void restartService();

    public abstract boolean okToStopService();
}
