package nlk.resio;

import java.io.IOException;

import nlk.util.CMapSettings;

/**
 * Settings of a server program, read from a properties file (see Config for the keys).
 * Making one does not replace the client's CMapSettings.getCMapSettings().
 */
public class CMapServerSettings extends CMapSettings
{
    public CMapServerSettings(String fileName) throws IOException
    {
        super(remember(fileName));
        restore();
    }

    private static String remember(String fileName)
    {
        _previous.set(_cmapSettings);
        return fileName;
    }

    private static void restore()
    {
        CMapSettings prev = (CMapSettings)_previous.get();
        _previous.remove();
        if (prev != null)
            _cmapSettings = prev;
    }

    private static ThreadLocal _previous = new ThreadLocal();
}
