package nlk.util;

import edu.cyverix.utils.AppSettings;

import java.io.IOException;

/**
 * The client's settings. The last one made is the one getCMapSettings() returns, and the one
 * Core hands out through getAppSettings().
 */
public class CMapSettings extends AppSettings
{
    public CMapSettings()
    {
        super();
        _cmapSettings = this;
    }

    public CMapSettings(String fileName) throws IOException
    {
        super(fileName);
        _cmapSettings = this;
    }

    /** The client's settings; empty ones are made if none exist yet. */
    public static synchronized CMapSettings getCMapSettings()
    {
        if(_cmapSettings == null) new CMapSettings();
        return(_cmapSettings);
    }

    protected static CMapSettings _cmapSettings = null;
}
