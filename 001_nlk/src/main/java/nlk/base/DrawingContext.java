package nlk.base;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import core.util.graphics.CoreGraphicsUtils;

/**
 * What a graphical entity draws with: the graphics, the zoom, the selections (htSelected maps a
 * selection name to the Vector of its GraphicalEntitys; the local user's selection is named
 * DEFAULT_SELECTION), the image observer and the entity under the mouse. Entities cache their
 * layout per DrawingContext, so a view keeps one and only swaps its graphics.
 */
public class DrawingContext
{
    public DrawingContext()
    {
    }

    public DrawingContext(Graphics2D g, ImageObserver observer)
    {
        this.graphics = g;
        this.imgObserver = observer;
    }

    /**
     * The style value of key in the given style sheet (parent chain and defaults included).
     */
    public Object get(String key, Object styleSheet)
    {
        if (styleSheet instanceof StyleSheet)
            return ((StyleSheet) styleSheet).lookup(key);
        return StyleSheet.getDefaultStyleSheet().lookup(key);
    }

    /**
     * The name of the selection holding ge, the default one first; null when not selected. The
     * default name is returned as the DEFAULT_SELECTION literal itself.
     */
    public static String findSelectionName(Hashtable htSelected, GraphicalEntity ge)
    {
        if ((htSelected == null) || (ge == null))
            return null;
        Vector v = (Vector) htSelected.get(DEFAULT_SELECTION);
        if ((v != null) && v.contains(ge))
            return DEFAULT_SELECTION;
        Enumeration e = htSelected.keys();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            v = (Vector) htSelected.get(name);
            if ((v != null) && v.contains(ge))
                return DEFAULT_SELECTION.equals(name) ? DEFAULT_SELECTION : name;
        }
        return null;
    }

    /**
     * The colour of a selection: the standard one for the default selection, a colour per name
     * for the others.
     */
    public static Color getSelectionColor(String name, Hashtable htSelected)
    {
        if ((name == null) || DEFAULT_SELECTION.equals(name))
            return CoreGraphicsUtils.SELECTION_COLOR;
        Color c = (Color) _htNameColors.get(name);
        if (c == null)
        {
            c = PALETTE[_htNameColors.size() % PALETTE.length];
            _htNameColors.put(name, c);
        }
        return c;
    }

    // selection helpers for views
    public void select(String name, GraphicalEntity ge)
    {
        if (name == null)
            name = DEFAULT_SELECTION;
        Vector v = (Vector) htSelected.get(name);
        if (v == null)
        {
            v = new Vector(5);
            htSelected.put(name, v);
        }
        if ( !v.contains(ge))
            v.addElement(ge);
    }

    public void deselect(String name, GraphicalEntity ge)
    {
        Vector v = (Vector) htSelected.get((name == null) ? DEFAULT_SELECTION : name);
        if (v != null)
            v.removeElement(ge);
    }

    /**
     * Drops ge from every selection.
     */
    public void deselect(GraphicalEntity ge)
    {
        Enumeration e = htSelected.elements();
        while (e.hasMoreElements())
            ((Vector) e.nextElement()).removeElement(ge);
    }

    public void deselectAll(String name)
    {
        if (name == null)
            htSelected.clear();
        else
            htSelected.remove(name);
    }

    public boolean isSelected(GraphicalEntity ge)
    {
        return findSelectionName(htSelected, ge) != null;
    }

    /**
     * The entities of one selection (null = default); a copy.
     */
    public Vector getSelected(String name)
    {
        Vector v = (Vector) htSelected.get((name == null) ? DEFAULT_SELECTION : name);
        return (v == null) ? new Vector() : (Vector) v.clone();
    }

    public static final String DEFAULT_SELECTION = "__default.name__";

    public Graphics2D graphics;
    public double dScaleFactor = 1.0;
    public Hashtable htSelected = new Hashtable(5);
    public ImageObserver imgObserver;
    public Vector vUnfinishedImages = new Vector();
    public GraphicalEntity geRolloverFocus;

    private static final Hashtable _htNameColors = new Hashtable(5);
    private static final Color[] PALETTE = { new Color(255, 153, 0), new Color(0, 170, 90),
            new Color(200, 60, 200), new Color(220, 50, 50), new Color(90, 90, 255) };
}
