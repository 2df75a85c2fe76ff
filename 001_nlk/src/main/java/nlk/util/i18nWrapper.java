package nlk.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads strings from one resource bundle. Used from static initializers, so it never throws:
 * a missing bundle or key gives the key itself.
 */
public class i18nWrapper
{
    public i18nWrapper(String bundle)
    {
        try
        {
            _bundle = ResourceBundle.getBundle(bundle);
        }
        catch (MissingResourceException ex)
        {
            System.err.println("i18nWrapper: bundle not found: " + bundle);
        }
    }

    public String getstr(String key)
    {
        if (_bundle != null)
        {
            try
            {
                return _bundle.getString(key);
            }
            catch (MissingResourceException ex)
            {
                System.err.println("i18nWrapper: missing key " + key);
            }
        }
        return key;
    }

    private ResourceBundle _bundle;
}
