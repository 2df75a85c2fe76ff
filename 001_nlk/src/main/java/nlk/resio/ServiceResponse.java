package nlk.resio;

import java.io.Serializable;
import java.security.Principal;

/**
 * A service's answer together with the principal the request was accepted for.
 */
public class ServiceResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ServiceResponse()
    {
    }

    public void setPrincipal(Principal principal) { _principal = principal; }

    public Principal getPrincipal() { return _principal; }

    public void setReturnValue(Object value) { _returnValue = value; }

    public Object getReturnValue() { return _returnValue; }

    private Principal _principal;
    private Object _returnValue;
}
