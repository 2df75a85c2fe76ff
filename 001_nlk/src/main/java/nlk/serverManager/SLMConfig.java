/*
 * Reads and writes the server list manager's settings in an AppSettings store. Each getter looks a
 * key up in the settings, then as a system property of the same name, then falls back to a
 * built-in default. Setters store only non-null values.
 */
package nlk.serverManager;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.util.StringTokenizer;

/**
 * The server list manager's settings, read from and written to the application settings.
 * A system property of the same name overrides the default of each key.
 */
public class SLMConfig
{
    public static final String SCOPE_LIST_KEY = "slm.scope.list";
    public static final String DS_LIST_KEY = "slm.ds.list";
    public static final String SECURE_MODE_KEY = "slm.secure.mode";
    public static final String OFFLINE_MODE_KEY = "slm.offline.mode";
    public static final String AGENT_ID_KEY = "slm.agent.id";
    public static final String SLP_PORT_KEY = "slm.slp.port";
    public static final String PING_TIMEOUTS_KEY = "slm.ping.timeouts";
    public static final String CACHE_FILE_KEY = "slm.cache.file";

    public static final String DEFAULT_SCOPE_LIST = "DEFAULT";
    // the places directory of this machine
    public static final String DEFAULT_DS_LIST = "localhost:4748:80";
    public static final int DEFAULT_SLP_PORT = 427;
    public static final String DEFAULT_PING_TIMEOUTS = "3000,10000";

    private AppSettings _settings;

    public SLMConfig(AppSettings settings)
    {
        _settings = settings;
    }

    public void setAgentID(String agentID) { set(AGENT_ID_KEY, agentID); }

    public String getScopeList() { return get(SCOPE_LIST_KEY, getDefaultScopeList()); }
    public void setScopeList(String scopeList) { set(SCOPE_LIST_KEY, scopeList); }
    /**
     * The default scope list can itself be set through the slm.scope.list system property.
     */
    public String getDefaultScopeList() { return System.getProperty(SCOPE_LIST_KEY, DEFAULT_SCOPE_LIST); }

    /**
     * Only the text true, ignoring case, turns secure mode on; any other value means off, and
     * isOffline reads its key the same way.
     */
    public boolean getSecureMode() { return Boolean.valueOf(get(SECURE_MODE_KEY, "false")).booleanValue(); }
    public void setSecureMode(boolean secureMode) { set(SECURE_MODE_KEY, String.valueOf(secureMode)); }

    public String getDSList() { return get(DS_LIST_KEY, getDefaultDSList()); }
    public void setDSList(String dsList) { set(DS_LIST_KEY, dsList); }
    public String getDefaultDSList() { return System.getProperty(DS_LIST_KEY, DEFAULT_DS_LIST); }

    public boolean isOffline() { return Boolean.valueOf(get(OFFLINE_MODE_KEY, "false")).booleanValue(); }

    public int getSLPPort()
    {
        try {
            // Surrounding blanks are ignored, and a value that is not a number falls back to 427.
            return Integer.parseInt(get(SLP_PORT_KEY, String.valueOf(DEFAULT_SLP_PORT)).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_SLP_PORT;
        }
    }

    /**
     * Connect timeouts (ms) of the successive ping attempts, e.g. "3000,10000".
     */
    public int[] getPingTimeouts()
    {
        // E.g. 3000,10000 gives {3000, 10000}; an empty value gives {3000}; any non-number, as in
        // 3000,x, gives {3000, 10000}.
        String value = get(PING_TIMEOUTS_KEY, DEFAULT_PING_TIMEOUTS);
        StringTokenizer st = new StringTokenizer(value, ", ");
        int[] result = new int[st.countTokens()];
        try {
            for (int i = 0; i < result.length; i++)
                result[i] = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
            return new int[] {3000, 10000};
        }
        return result.length == 0 ? new int[] {3000} : result;
    }

    public String getCacheFilePathname()
    {
        // Defaults to the file .slm_cache in the user's home directory.
        return get(CACHE_FILE_KEY, new File(System.getProperty("user.home"), ".slm_cache").getPath());
    }

    private String get(String key, String def)
    {
        // The stored setting wins over the system property, which wins over def.
        Object value = _settings.get(key);
        if (value == null)
            value = System.getProperty(key);
        return value == null ? def : value.toString();
    }

    private void set(String key, String value)
    {
        // A null value is ignored, so a setter cannot clear a stored key.
        if (value != null)
            _settings.put(key, value);
    }
}
