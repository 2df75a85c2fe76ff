package core.util;

import core.base.Module;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * class I18N This class implements the access functions of the I18N package for
 * applications. It basically keeps a hashtable of I18NHelperobjects for every
 * resource bundle passed to it. When a request for aresource is found the
 * hashtable is consulted to see if it has beenfetched previously. If yes that
 * bundle is used otherwise a new one isinstantiated.
 */
public class I18N extends Object {

    /*
     * Hashtable of helpers keyed from the bundle name (and locale, if one is
     * given).
     */
    public static Hashtable _htHelpers = new Hashtable(11);

    /** Access I18N strings from this helper. */
    public I18NHelper _helper = null;

    public static final String MISSING_KEY_PREFIX = "MISSING I18N KEY=";

    /**
     * Constructor I18N. Used when the bundle used is your classes one. Used
     * with the bundle name.
     */
    public I18N(String bundle) throws MissingResourceException {
        // The cache is static, so all I18N objects built with the same bundle name share one
        // I18NHelper.
        String key = bundle;
        // chk to see if we have a helper for this bundle
        _helper = (I18NHelper) _htHelpers.get(key);

        // Ok we need to create a new one
        if (_helper == null) {
            // If the I18NHelper constructor throws, the put is skipped, so nothing is cached for
            // this key and the next call tries again.
            _helper = new I18NHelper(bundle);
            _htHelpers.put(key, _helper);
        }
        // Otherwise we provide the one found as helper
        else {
            System.out.println("\r\n\r\n***>>> Using an existing bundle : "
                    + key + "\r\n\r\n");
        }
    }

    /**
     * Constructor I18N. Used when the bundle used is your classes one. Used
     * with your module.
     */
    public I18N(Module mod) throws MissingResourceException {
        String key;
        String className;
        String bundle;

        // We follow the conventions - key by the package root
        // and add a "." 'encodings' .Resources
        className = mod.getClass().getName();
        // e.g. class a.b.MyModule gives package "a.b" and bundle "a.b.encodings.Resources". A
        // class with no package gives -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int lastpoint = className.lastIndexOf(".");
        key = className.substring(0, lastpoint);
        bundle = key + ".encodings.Resources";
        // The key is the full bundle name, so this constructor shares cached helpers with
        // I18N(String) for the same name.
        key = bundle;
        // chk to see if we have a helper for this bundle
        _helper = (I18NHelper) _htHelpers.get(key);

        // Ok we need to create a new one
        if (_helper == null) {
            _helper = new I18NHelper(bundle);
            _htHelpers.put(key, _helper);
        }
        // Otherwise we provide the one found as helper
        else {
            System.out.println("\r\n\r\n***>>> Using an existing bundle : "
                    + key + "\r\n\r\n");
        }

    }

    /**
     * Constructor I18N. Used with the bundle name and the user's locale.
     */
    public I18N(String bundle, Locale locale) throws MissingResourceException {
        // The key is the bundle name followed directly by the locale's toString(), e.g. "app.Msgs"
        // with locale fr_CA gives "app.Msgsfr_CA". A null locale throws NullPointerException here.
        String key = bundle + locale.toString();
        // chk to see if we have a helper for this bundle
        _helper = (I18NHelper) _htHelpers.get(key);

        // Ok we need to create a new one
        if (_helper == null) {
            _helper = new I18NHelper(bundle, locale);
            _htHelpers.put(key, _helper);
        }
        // Otherwise we provide the one found as helper
        else {
            System.out.println("\r\n\r\n***>>> Using an existing bundle : "
                    + key + "\r\n\r\n");
        }
    }

    /**
     * Constructor I18N. Used with the user's locale.
     */
    public I18N(Module mod, Locale locale) {
        String key;
        String className;

        // We follow the conventions
        className = mod.getClass().getName();
        int lastpoint = className.lastIndexOf(".");
        key = className.substring(0, lastpoint);
        String bundle = key + ".encodings.Resources";
        // Same key form as I18N(String, Locale), so both constructors share a cached helper. Here,
        // unlike the others, reuse is not printed.
        key = bundle + locale.toString();

        // chk to see if we have a helper for this bundle
        _helper = (I18NHelper) _htHelpers.get(key);

        // Ok we need to create a new one
        if (_helper == null) {
            _helper = new I18NHelper(bundle, locale);
            _htHelpers.put(key, _helper);
        }
    }

    /**
     * Function getString given a key param returns the current value for that
     * key in the bundle.
     */
    public final String getString(String key) throws MissingResourceException {
        // Every I18N with the same cache key delegates to the same helper, so state changed
        // through one is seen by all of them.
        return _helper.getString(key);
    }

    /**
     * Function getString given a key param and associated values returns the
     * current value for that key in the bundle.
     */
    public final String getString(String key, Object[] args)
            throws MissingResourceException {
        return _helper.getString(key, args);

    }

    /**
     * Function formatString given a token and an array of canditates to
     * substitution in the string returns the substituted string.
     */
    public final String formatString(String token, Object[] args) {
        return _helper.formatString(token, args);

    }

    /**
     * Function getObject given a key param returns the current value for that
     * key in the bundle.
     */
    public final Object getObject(String key) {
        return _helper.getObject(key);
    }

    /**
     * Function getDefaultLocale Returns the current default locale.
     */
    public Locale getDefaultLocale() {
        return _helper.getDefaultLocale();
    }

    /**
     * Function getDisplayLanguage Returns a descriptive string of the language
     * bound to the bundle.
     */
    public final String getDisplayLanguage() {
        return _helper.getDisplayLanguage();
    }

    /**
     * Function getDisplayLanguage given a locale returns a descriptive string
     * of the language bound to the bundle.
     */
    public String getDisplayLanguage(Locale locale) {
        return _helper.getDisplayLanguage(locale);
    }

    /**
     * Function getDisplayCountry Returns a descriptive string of the country
     * bound to the bundle.
     */
    public final String getDisplayCountry() {
        return _helper.getDisplayCountry();
    }

    /**
     * Function getDisplayCountry given a locale returns a descriptive string of
     * the country bound to the bundle.
     */
    public String getDisplayCountry(Locale locale) {
        return _helper.getDisplayCountry(locale);
    }

    /**
     * Function getDisplayName Returns a descriptive string of the language
     * and country bound to the bundle.
     */
    public final String getDisplayName() {
        return _helper.getDisplayName();
    }

    /**
     * Function getDisplayName given a locale returns a descriptive string of
     * the language and country bound to the bundle.
     */
    public String getDisplayName(Locale locale) {
        return _helper.getDisplayName(locale);
    }

    /**
     * Function getCountry Returns the country of the locale bound to the
     * bundle.
     */
    public String getCountry() {
        return _helper.getCountry();
    }

    /**
     * Function getLanguage Returns the language of the locale bound to the
     * bundle.
     */
    public String getLanguage() {
        return _helper.getLanguage();
    }

    /**
     * Add all the languages which I18N need to be able to convert to unicode
     */
    public static void addSuportedLanguages(String lang) {
        // Static: this applies to I18NHelper as a whole, not to this instance's bundle.
        I18NHelper.addSuportedLanguages(lang);
    }

    /** Returns the list of supported languages for the helper. */
    public static Vector getSuportedLanguages() {
        return I18NHelper.getSuportedLanguages();
    }

    public void languageNull() {
        // This acts on the shared helper, so other I18N objects with the same cache key are
        // affected too.
        _helper.languageNull();
    }

    /**
     * Static: this applies to I18NHelper as a whole, whichever instance or bundle the caller has.
     */
    public static void setLocale(String localeName) {
        I18NHelper.setLocale(localeName);
    }

    public static final String LANGUAGE = "language";

}
