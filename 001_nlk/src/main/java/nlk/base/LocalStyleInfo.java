/*
 * Records one text attribute over a range of a label and converts it to and from a pipe-separated
 * string. The value constructor and toString both turn a plain Color into an ExtColor, so the
 * string form can be read back through the 'C' case. attribName finds the name of the matching
 * TextAttribute constant by reflection, and the string constructor resolves that name with
 * getField. Equality compares the range, the attribute's identity and the value.
 */
package nlk.base;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.AttributedCharacterIterator;

/**
 * A text attribute applied to the label range [_startIndex, _endIndex). The string form
 * "start|end|ATTRIBUTE|type|value" (ATTRIBUTE = name of the java.awt.font.TextAttribute constant,
 * type one of S F I B C) is read back by LocalStyleInfo(String); a string that cannot be read gives
 * _endIndex -1. Colour values are always ExtColor.
 */
public class LocalStyleInfo implements Serializable
{
    public LocalStyleInfo()
    {
    }

    public LocalStyleInfo(AttributedCharacterIterator.Attribute attrib, Object value, int start, int end)
    {
        _attrib = attrib;
        // A style built from a plain Color and one read back from its string both end up holding
        // an ExtColor.
        _value = (value instanceof Color && !(value instanceof ExtColor)) ? new ExtColor((Color) value) : value;
        _startIndex = start;
        _endIndex = end;
    }

    public LocalStyleInfo(String s)
    {
        try
        {
            // The limit of 5 keeps any '|' inside the value in p[4]. Example: "0|4|WEIGHT|F|2.0"
            // gives start 0, end 4, TextAttribute.WEIGHT and Float 2.0.
            String[] p = s.split("\\|", 5);
            int start = Integer.parseInt(p[0]);
            int end = Integer.parseInt(p[1]);
            Field f = TextAttribute.class.getField(p[2]);
            AttributedCharacterIterator.Attribute a = (AttributedCharacterIterator.Attribute) f.get(null);
            Object v;
            // Any type letter other than F, I, B or C, including S, keeps the raw string. An empty
            // type part throws and ends in the catch.
            switch (p[3].charAt(0))
            {
                case 'F': v = Float.valueOf(p[4]); break;
                case 'I': v = Integer.valueOf(p[4]); break;
                case 'B': v = Boolean.valueOf(p[4]); break;
                case 'C': v = new ExtColor(p[4]); break;
                default: v = p[4]; break;
            }
            // Fields are set only after every part has parsed, so a failure never leaves them half
            // set.
            _attrib = a;
            _value = v;
            _startIndex = start;
            _endIndex = end;
        }
        catch (Exception e)
        {
            // unreadable: dropped by the callers (negative end)
            _attrib = null;
            _value = null;
            _startIndex = -1;
            _endIndex = -1;
        }
    }

    public String toString()
    {
        String type;
        Object v = _value;
        if (v instanceof Float) type = "F";
        else if (v instanceof Integer) type = "I";
        else if (v instanceof Boolean) type = "B";
        else if (v instanceof Color)
        {
            type = "C";
            if ( !(v instanceof ExtColor))
                v = new ExtColor((Color) v);
        }
        else type = "S";
        // attribName writes the constant name that getField in the string constructor looks up.
        return _startIndex + "|" + _endIndex + "|" + attribName(_attrib) + "|" + type + "|" + v;
    }

    static String attribName(AttributedCharacterIterator.Attribute a)
    {
        if (a == null)
            return "null";
        for (Field f : TextAttribute.class.getFields())
        {
            try
            {
                // Matches on the same constant object, not on an equal value.
                if (Modifier.isStatic(f.getModifiers()) && (f.get(null) == a))
                    return f.getName();
            }
            catch (IllegalAccessException e)
            {
            }
        }
        // An attribute that is not a TextAttribute constant falls back to its toString, which the
        // string constructor cannot resolve.
        return a.toString();
    }

    public boolean equals(LocalStyleInfo o)
    {
        if (o == null)
            return false;
        // Attributes are compared by identity, the same way attribName matches them.
        return (_startIndex == o._startIndex) && (_endIndex == o._endIndex) && (_attrib == o._attrib)
                && ((_value == null) ? (o._value == null) : _value.equals(o._value));
    }

    public boolean equals(Object o)
    {
        return (o instanceof LocalStyleInfo) && equals((LocalStyleInfo) o);
    }

    public int hashCode()
    {
        // Uses only the range, so equal objects always hash alike; styles over the same range
        // share a bucket.
        return _startIndex * 31 + _endIndex;
    }

    public AttributedCharacterIterator.Attribute _attrib;
    public Object _value;
    public int _startIndex;
    public int _endIndex;

    private static final long serialVersionUID = 1L;
}
