package nlk.base;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A serializable image icon for style values (background bitmaps, resource icons).
 */
public class ExtImageIcon extends ImageIcon
{
    public ExtImageIcon()
    {
        super();
    }

    public ExtImageIcon(Image img)
    {
        super(img);
    }

    public ExtImageIcon(URL url)
    {
        super(url);
    }

    public ExtImageIcon(byte[] data)
    {
        super(data);
    }

    private static final long serialVersionUID = 1L;
}
