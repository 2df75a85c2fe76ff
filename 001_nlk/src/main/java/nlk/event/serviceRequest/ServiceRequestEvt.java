package nlk.event.serviceRequest;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ObjectId;

/**
 * A request to a function of a service on a server, sent as the service parameter of a
 * ServiceRequest. Extra arguments are table entries. The reply event and the module stay
 * on the sending side (not serialized).
 */
public class ServiceRequestEvt extends Hashtable
{
    private static final long serialVersionUID = 1L;

    public ServiceRequestEvt()
    {
    }

    public ServiceRequestEvt(ServiceRequestRepEvt replyEvt, Object module, ObjectId destination,
                             String serviceName, String serviceFunction, Serializable param)
    {
        _replyEvt = replyEvt;
        _module = module;
        _destination = destination;
        _serviceName = serviceName;
        _serviceFunction = serviceFunction;
        _param = param;
    }

    public String getServiceFunction() { return _serviceFunction; }

    public String getServiceName() { return _serviceName; }

    public ObjectId getDestination() { return _destination; }

    public Serializable getParam() { return _param; }

    public ServiceRequestRepEvt getReplyEvt() { return _replyEvt; }

    public Object getModule() { return _module; }

    public synchronized boolean equals(Object o) { return this == o; }

    public synchronized int hashCode() { return System.identityHashCode(this); }

    protected transient ServiceRequestRepEvt _replyEvt;
    protected transient Object _module;
    protected ObjectId _destination;
    protected String _serviceName;
    protected String _serviceFunction;
    protected Serializable _param;
}
