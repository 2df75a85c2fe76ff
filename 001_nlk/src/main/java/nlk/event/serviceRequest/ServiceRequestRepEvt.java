package nlk.event.serviceRequest;

import java.io.Serializable;

/**
 * Reply to a ServiceRequestEvt; _exception is set when the service could not do the request.
 */
public class ServiceRequestRepEvt implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ServiceRequestRepEvt()
    {
    }

    public Exception _exception;
}
