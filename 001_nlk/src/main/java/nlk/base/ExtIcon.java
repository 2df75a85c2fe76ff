/*
 * Adapts an AWT image to the Swing Icon interface; a null image gives a 0 by 0 icon that paints
 * nothing.
 */
package nlk.base;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * An icon drawn from an image, for style values (background bitmaps).
 */
public class ExtIcon implements Icon, Serializable
{
    public ExtIcon(Image img)
    {
        _img = img;
    }

    public Image getImage()
    {
        return _img;
    }

    public int getIconWidth()
    {
        return (_img == null) ? 0 : _img.getWidth(null);
    }

    public int getIconHeight()
    {
        return (_img == null) ? 0 : _img.getHeight(null);
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (_img != null)
            g.drawImage(_img, x, y, c);
    }

    /**
     * Transient: not written when serialized, so a deserialized icon has a null image.
     */
    protected transient Image _img;

    private static final long serialVersionUID = 1L;
}
