package nlk.base;

import java.io.Serializable;

/**
 * One part to write with a resource: its name, MIME type and data (an object to serialize, or a
 * DeleteResourcePart marker to delete the part).
 */
public class PartWriterData implements Serializable
{
    public PartWriterData(String partName, String mimeType, Object data)
    {
        _partName = partName;
        _mimeType = mimeType;
        _data = data;
    }

    public String getPartName()
    {
        return _partName;
    }

    public String getMIMEType()
    {
        return _mimeType;
    }

    public Object getData()
    {
        return _data;
    }

    private final String _partName;
    private final String _mimeType;
    private final Object _data;

    private static final long serialVersionUID = 1L;
}
