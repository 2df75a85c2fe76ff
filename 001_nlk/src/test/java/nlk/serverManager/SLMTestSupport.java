package nlk.serverManager;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

/**
 * One server list manager for the tests of this JVM (it is a singleton): SLP registry and cache
 * in a temp dir, short ping timeouts, no places directory unless a test sets one. Records the events a listener receives.
 */
public class SLMTestSupport
{
    private static boolean _done;

    public static synchronized ServerListManager slm() throws Exception
    {
        if (!_done) {
            File tmp = Files.createTempDirectory("slmtest").toFile();
            System.setProperty("slp.registry.dir", new File(tmp, "slp").getPath());
            System.setProperty(SLMConfig.CACHE_FILE_KEY, new File(tmp, "slm.cache").getPath());
            System.setProperty(SLMConfig.PING_TIMEOUTS_KEY, "800");
            System.setProperty(SLMConfig.DS_LIST_KEY, "");
            ServerListManager.init(new AppSettings());
            _done = true;
        }
        return ServerListManager.getInstance();
    }

    /** The cache file the manager writes. */
    public static String cachePath() throws Exception
    {
        Field f = ServerListManager.class.getDeclaredField("_slmConfig");
        f.setAccessible(true);
        return ((SLMConfig) f.get(slm())).getCacheFilePathname();
    }

    /** Waits until the threads loading the cached entries are done (they may re-add an entry). */
    public static void waitForLoaders() throws InterruptedException
    {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SLM_LoadCacheThread")));
    }

    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.getAsBoolean())
                return true;
        return false;
    }

    public static class Recorder implements ServerListener
    {
        public Vector _events = new Vector();

        public synchronized void handleServerEvent(ServerEvent ev)
        {
            _events.add(new Object[] {Integer.valueOf(ev._type), ev._serverEntry.getKey(), ev._serverEntry.getServerInfoRef().getStatus(), ev._serverEntry});
        }

        /** The entry of the first event of the type for the key with the status (any if null). */
        public synchronized ServerEntry find(int type, String key, String status)
        {
            for (int i = 0; i < _events.size(); i++) {
                Object[] e = (Object[]) _events.get(i);
                if (((Integer) e[0]).intValue() == type && e[1].equals(key) && (status == null || status.equals(e[2])))
                    return (ServerEntry) e[3];
            }
            return null;
        }
    }
}
