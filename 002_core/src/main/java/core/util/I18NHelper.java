package core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Strings of one resource bundle in one locale. An absent key gives
 * I18N.MISSING_KEY_PREFIX + key; an absent bundle throws MissingResourceException when made.
 * Without a locale of its own, a helper follows the locale set with setLocale.
 */
public class I18NHelper
{
    public I18NHelper(String bundle) throws MissingResourceException
    {
        _bundleName = bundle;
        _loadedFor = getCurrentLocale();
        _bundle = ResourceBundle.getBundle(bundle, _loadedFor);
    }

    public I18NHelper(String bundle, Locale locale) throws MissingResourceException
    {
        _bundleName = bundle;
        _locale = locale;
        _bundle = ResourceBundle.getBundle(bundle, locale);
    }

    public String getString(String key)
    {
        ResourceBundle b = bundle();
        if(key == null || !b.containsKey(key)) return(I18N.MISSING_KEY_PREFIX + key);
        Object o = b.getObject(key);
        return(o instanceof String ? (String) o : String.valueOf(o));
    }

    public String getString(String key, Object[] args)
    {
        return(formatString(getString(key), args));
    }

    public String formatString(String token, Object[] args)
    {
        return(new MessageFormat(token, getDefaultLocale()).format(args));
    }

    /** The value of the key, null if absent. */
    public Object getObject(String key)
    {
        ResourceBundle b = bundle();
        return(key != null && b.containsKey(key) ? b.getObject(key) : null);
    }

    /** The locale this helper's strings are in. */
    public Locale getDefaultLocale()
    {
        return(_locale != null ? _locale : getCurrentLocale());
    }

    public String getDisplayLanguage()
    {
        return(getDefaultLocale().getDisplayLanguage(getDefaultLocale()));
    }

    public String getDisplayLanguage(Locale inLocale)
    {
        return(getDefaultLocale().getDisplayLanguage(inLocale));
    }

    public String getDisplayCountry()
    {
        return(getDefaultLocale().getDisplayCountry(getDefaultLocale()));
    }

    public String getDisplayCountry(Locale inLocale)
    {
        return(getDefaultLocale().getDisplayCountry(inLocale));
    }

    public String getDisplayName()
    {
        return(getDefaultLocale().getDisplayName(getDefaultLocale()));
    }

    public String getDisplayName(Locale inLocale)
    {
        return(getDefaultLocale().getDisplayName(inLocale));
    }

    public String getCountry()
    {
        return(getDefaultLocale().getCountry());
    }

    public String getLanguage()
    {
        return(getDefaultLocale().getLanguage());
    }

    /** Drops this helper's own locale: it follows the locale set with setLocale from now on. */
    public synchronized void languageNull()
    {
        _locale = null;
        _bundle = null;
    }

    public static synchronized void addSuportedLanguages(String lang)
    {
        if(lang != null && !_supportedLanguages.contains(lang)) _supportedLanguages.addElement(lang);
    }

    public static synchronized Vector getSuportedLanguages()
    {
        return((Vector) _supportedLanguages.clone());
    }

    /** Sets the locale ("fr", "fr_CA") of the helpers without a locale of their own. */
    public static synchronized void setLocale(String localeName)
    {
        if(localeName == null || localeName.length() == 0)
        {
            _currentLocale = null;
            return;
        }
        String[] parts = localeName.split("_", 3);
        _currentLocale = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    protected static synchronized Locale getCurrentLocale()
    {
        return(_currentLocale != null ? _currentLocale : Locale.getDefault());
    }

    /** The bundle, reloaded if this helper follows a locale that has changed. */
    protected synchronized ResourceBundle bundle()
    {
        if(_bundle == null || (_locale == null && !getCurrentLocale().equals(_loadedFor)))
        {
            _bundle = ResourceBundle.getBundle(_bundleName, getDefaultLocale());
            _loadedFor = getDefaultLocale();
        }
        return(_bundle);
    }

    protected String _bundleName;
    protected Locale _locale = null;
    protected Locale _loadedFor = null;
    protected ResourceBundle _bundle;
    protected static Locale _currentLocale = null;
    protected static Vector _supportedLanguages = new Vector();
}
