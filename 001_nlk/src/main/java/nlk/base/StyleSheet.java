package nlk.base;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named set of style values. Keys are qualified by the lower-cased class name of the graphical
 * entity they apply to, e.g. "nlk.base.graphicalconcept.background.color" or
 * "nlk.base.graphicalnode.text.font.size" (a key of a superclass applies to its subclasses).
 * lookup() falls back to the parent sheet (not saved; set by GraphicalEntity.getStyleSheet) and
 * last to the built-in defaults.
 */
public class StyleSheet implements Serializable, Cloneable
{
    public StyleSheet()
    {
        this(null, null);
    }

    public StyleSheet(String name)
    {
        this(name, null);
    }

    public StyleSheet(String name, String type)
    {
        _name = name;
        _type = type;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getType()
    {
        return _type;
    }

    public Object get(String key)
    {
        return _htValues.get(key);
    }

    /**
     * Sets a value (null removes it); colours are kept as ExtColor, which the entities expect.
     */
    public void put(String key, Object value)
    {
        if (value == null)
            _htValues.remove(key);
        else
            _htValues.put(key, ((value instanceof Color) && !(value instanceof ExtColor)) ? new ExtColor((Color) value) : value);
    }

    public Object remove(String key)
    {
        return _htValues.remove(key);
    }

    public boolean isEmpty()
    {
        return _htValues.isEmpty();
    }

    public Enumeration getAllKeys()
    {
        return getAllKeysVector().elements();
    }

    public Vector getAllKeysVector()
    {
        return new Vector(_htValues.keySet());
    }

    /**
     * Copies all values of ss into this sheet.
     */
    public void putAll(StyleSheet ss)
    {
        _htValues.putAll(ss._htValues);
    }

    /**
     * Removes every key of ss from this sheet.
     */
    public void removeAll(StyleSheet ss)
    {
        Enumeration e = ss._htValues.keys();
        while (e.hasMoreElements())
            _htValues.remove(e.nextElement());
    }

    public StyleSheet getParent()
    {
        return _parent;
    }

    public void setParent(StyleSheet parent)
    {
        _parent = (parent == this) ? null : parent;
    }

    /**
     * The value of key here, else in the parent chain, else in the defaults.
     */
    public Object lookup(String key)
    {
        for (StyleSheet ss = this; ss != null; ss = ss._parent)
        {
            Object o = ss._htValues.get(key);
            if (o != null)
                return o;
        }
        return (this == DEFAULTS) ? null : DEFAULTS._htValues.get(key);
    }

    /**
     * Fills out with the values for a graphical entity class: for each prefix (general first),
     * the defaults, then the parent chain from the root down to this sheet; the prefix is cut off
     * the keys.
     */
    public void collect(String[] prefixes, HashMap out)
    {
        Vector vChain = new Vector(4);
        for (StyleSheet ss = this; ss != null; ss = ss._parent)
            vChain.insertElementAt(ss, 0);
        if (this != DEFAULTS)
            vChain.insertElementAt(DEFAULTS, 0);
        for (int p = 0; p < prefixes.length; p++)
        {
            String prefix = prefixes[p];
            for (int i = 0; i < vChain.size(); i++)
            {
                Hashtable ht = ((StyleSheet) vChain.elementAt(i))._htValues;
                Enumeration e = ht.keys();
                while (e.hasMoreElements())
                {
                    String k = (String) e.nextElement();
                    if (k.startsWith(prefix))
                        out.put(k.substring(prefix.length()), ht.get(k));
                }
            }
        }
    }

    public Object clone()
    {
        try
        {
            StyleSheet ss = (StyleSheet) super.clone();
            ss._htValues = (Hashtable) _htValues.clone();
            return ss;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public static StyleSheet getDefaultStyleSheet()
    {
        return DEFAULTS;
    }

    public String toString()
    {
        return "StyleSheet[" + _name + "," + _type + "," + _htValues + "]";
    }

    private String _name;
    private String _type;
    private Hashtable _htValues = new Hashtable(11);
    private transient StyleSheet _parent;

    private static final StyleSheet DEFAULTS = new StyleSheet("__defaults__");

    static
    {
        String n = "nlk.base.graphicalnode.";
        DEFAULTS.put(n + "text.color", new ExtColor(Color.black));
        DEFAULTS.put(n + "text.font.name", "Verdana");
        DEFAULTS.put(n + "text.font.size", Integer.valueOf(12));
        DEFAULTS.put(n + "text.font.style", Integer.valueOf(Font.PLAIN));
        DEFAULTS.put(n + "line.color", new ExtColor(Color.black));
        DEFAULTS.put(n + "line.thickness", Integer.valueOf(1));
        DEFAULTS.put(n + "border.shadow.color", new ExtColor(128, 128, 128, 128));
        DEFAULTS.put(n + "insets", new ExtInsets(2, 2, 2, 2));
        String c = "nlk.base.graphicalconcept.";
        DEFAULTS.put(c + "background.color", new ExtColor(237, 244, 246));
        DEFAULTS.put(c + "line.type", Integer.valueOf(2));
        DEFAULTS.put(c + "border.shape", Integer.valueOf(2));
        DEFAULTS.put(c + "insets", new ExtInsets(4, 6, 4, 6));
        String l = "nlk.base.graphicallinkingphrase.";
        DEFAULTS.put(l + "background.color", ExtColor.TRANSPARENT);
        DEFAULTS.put(l + "line.type", Integer.valueOf(1));
        DEFAULTS.put(l + "border.shape", Integer.valueOf(1));
        String k = "nlk.base.graphicalconnection.";
        DEFAULTS.put(k + "line.color", new ExtColor(Color.black));
        DEFAULTS.put(k + "line.thickness", Integer.valueOf(1));
        DEFAULTS.put(k + "line.type", Integer.valueOf(2));
        String m = "nlk.base.graphicalconceptmap.";
        DEFAULTS.put(m + "background.color", new ExtColor(Color.white));
        DEFAULTS.put("nlk.base.graphicalresourcegroup.placement", Integer.valueOf(5));
    }

    private static final long serialVersionUID = 1L;
}
