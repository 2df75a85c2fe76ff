package core.util;

import core.exception.ImageNotFoundXcp;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images from the classpath, relative to the package of a context object (or class):
 * first from its "images" subfolder, then from the package itself.
 */
public class ImageLoader
{
    public static ImageIcon getImageAsImageIcon(Object context, String name) throws ImageNotFoundXcp
    {
        Class c = (context instanceof Class) ? (Class) context : (context == null ? ImageLoader.class : context.getClass());
        URL url = c.getResource("images/" + name);
        if(url == null) url = c.getResource(name);
        if(url == null) throw new ImageNotFoundXcp("Image not found: " + name + " (near " + c.getName() + ")");
        return(new ImageIcon(url));
    }
}
