// Stands in for us.ihmc.slp.util.ServiceInfoAttribute (SLP service attribute: an id and its values).
package us.ihmc.slp.util;

import java.util.Vector;

public class ServiceInfoAttribute
{
    private String _id;
    private Vector _values;

    public ServiceInfoAttribute(String id, Vector values)
    {
        _id = id;
        _values = values;
    }

    public String getId()
    {
        return _id;
    }

    public Vector getValues()
    {
        return _values;
    }
}
