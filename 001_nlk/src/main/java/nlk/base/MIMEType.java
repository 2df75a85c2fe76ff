/*
 * Parses MIME types and compares them without regard to case, using their "major/minor" string.
 */
package nlk.base;

import java.io.Serializable;

/**
 * A "major/minor" MIME type; a type without a slash has an empty minor part.
 */
public class MIMEType implements Serializable
{
    public MIMEType(String type)
    {
        int i = type.indexOf('/');
        // Example: " text / html " gives major "text" and minor "html"; "text" gives "text" and
        // "".
        _major = (i < 0) ? type.trim() : type.substring(0, i).trim();
        _minor = (i < 0) ? "" : type.substring(i + 1).trim();
    }

    public MIMEType(String major, String minor)
    {
        _major = major;
        _minor = minor;
    }

    public String getMajorType()
    {
        return _major;
    }

    public String getMinorType()
    {
        return _minor;
    }

    public String toString()
    {
        return _major + "/" + _minor;
    }

    public boolean equals(Object o)
    {
        // "Text/HTML" equals "text/html"; hashCode lowercases the string to stay consistent with
        // this.
        return (o instanceof MIMEType) && toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode()
    {
        return toString().toLowerCase().hashCode();
    }

    private final String _major;
    private final String _minor;

    private static final long serialVersionUID = 1L;
}
