/*
 * Builds and caches small icons for MIME types: getAssociatedIcon turns the type into a lower-case
 * key and returns the cached icon if there is one. Otherwise it splits the key into major and
 * minor parts, paints a tag coloured by colorOf with the minor part's initial, and stores the icon
 * in _htIcons.
 */
package nlk.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * The 16 x 16 icon shown for a resource of a MIME type ("major/minor"): a coloured tag per major
 * type with the first letter of the minor type. Icons are made once per type.
 */
public class IconMapper
{
    public static synchronized ImageIcon getAssociatedIcon(String mimeType)
    {
        // A null type becomes x-unknown/x-unknown, which draws a grey tag, since colorOf has no
        // match, with the letter U once the x- prefix is stripped.
        String key = (mimeType == null) ? "x-unknown/x-unknown" : mimeType.toLowerCase();
        // This method is synchronized, so the Hashtable check and the put happen under one lock
        // and each key is drawn once.
        ImageIcon icon = (ImageIcon) _htIcons.get(key);
        if (icon == null)
        {
            // A type with no slash is all major part and has an empty minor part, which draws as
            // ?; image/png, for example, gives a green tag with P.
            int i = key.indexOf('/');
            String major = (i < 0) ? key : key.substring(0, i);
            String minor = (i < 0) ? "" : key.substring(i + 1);
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(colorOf(major));
            g.fillRoundRect(1, 1, 14, 14, 4, 4);
            g.setColor(Color.darkGray);
            g.drawRoundRect(1, 1, 14, 14, 4, 4);
            String s = minor.startsWith("x-") ? minor.substring(2) : minor;
            g.setColor(Color.white);
            g.setFont(new Font("Dialog", Font.BOLD, 10));
            g.drawString(s.length() == 0 ? "?" : s.substring(0, 1).toUpperCase(), 5, 12);
            g.dispose();
            icon = new ImageIcon(img);
            _htIcons.put(key, icon);
        }
        return icon;
    }

    private static Color colorOf(String major)
    {
        if (major.equals("x-cmap") || major.equals("x-tpl"))
            return new Color(60, 120, 200);
        if (major.equals("image"))
            return new Color(60, 160, 80);
        if (major.equals("text"))
            return new Color(120, 120, 120);
        if (major.equals("application"))
            return new Color(200, 110, 40);
        if (major.equals("audio") || major.equals("video"))
            return new Color(150, 70, 170);
        if (major.equals("x-nlk-project"))
            return new Color(210, 170, 40);
        return new Color(160, 160, 160);
    }

    private static final Hashtable _htIcons = new Hashtable(11);
}
