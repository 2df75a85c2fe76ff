/*
 * Checks the server list manager end to end against real local services. A server registered with
 * a running ServiceHost is reported found and up, then down once the host shuts down. A server
 * registered with a PlacesDirectory is found through the directory list. A server added by hand is
 * written to the cache file and leaves it again, either alone or through removeAllServers. Each
 * test gets its manager from SLMTestSupport, subscribes a Recorder for one server type, and uses
 * waitFor to wait until the recorder holds the expected event.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.cyverix.server.ServiceHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.ServerRegistrar;

import org.junit.Test;

import us.ihmc.dirplaces.PlacesDirectory;
import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;

public class ServerListManagerTest
{
    /**
     * Builds loopback server info for the given name, port and type. Each call makes a new
     * ServerId, so two calls with the same arguments still give different server ids.
     */
    private static ServerInfo serverInfo(String name, int port, String type)
    {
        Hashtable attrs = new Hashtable();
        attrs.put("webserverPortNumber", "80");
        return new ServerInfo(name, "Test Org", "127.0.0.1", "127.0.0.1", port, new ServerId().toString(), new Vector(), type, attrs);
    }

    @Test
    public void registeredServerIsFoundUpAndThenDownWhenStopped() throws Exception
    {
        ServerListManager slm = SLMTestSupport.slm();
        ServiceHost host = new ServiceHost(0, 0, InetAddress.getByName("127.0.0.1"));
        host.start(true);
        // The host's port is read back after start, so the registered info points at the port the
        // host actually has.
        ServerInfo si = serverInfo("Registered Place", host.getPort(), "cmapV3");
        ServerRegistrar.register(si, 60);
        // The key is kept so that the recorder's events can be matched to this server alone, and
        // not to others that the manager may report for the same type.
        final String key = si.getKey();
        final SLMTestSupport.Recorder rec = new SLMTestSupport.Recorder();
        slm.addServerListener("cmapV3", rec, 0, 300);

        // The message shows what is awaited: an event for this key marked "up". The found event is
        // then read without waiting, since it has to come before the up event.
        assertTrue("found and up", SLMTestSupport.waitFor(() -> rec.find(2, key, "up") != null));
        ServerEntry added = rec.find(1, key, null);
        assertNotNull(added);
        assertEquals("Registered Place", added.getServerInfoRef().getServerName());
        assertEquals(si.getServerId(), added.getServerInfoRef().getServerId());
        // The entry must say it was found by broadcast, which sets it apart from the directory and
        // user-added sources checked below.
        assertTrue(added.getSourceInfoRef().isFoundViaBroadcast());
        // The results are OR-ed over the whole cached list, so the test passes wherever the server
        // appears in it.
        boolean listed = false;
        for (Enumeration e = slm.getCachedListOfServers("cmapV3"); e.hasMoreElements();)
            listed |= ((ServerInfo) e.nextElement()).getKey().equals(key);
        assertTrue(listed);

        host.shutdown();
        assertTrue("down once stopped", SLMTestSupport.waitFor(() -> rec.find(2, key, "down") != null));
        // Unsubscribing stops further events for this type from reaching the recorder.
        slm.removeServerListener("cmapV3", rec);
    }

    @Test
    public void serverOfAPlacesDirectoryIsFound() throws Exception
    {
        ServerListManager slm = SLMTestSupport.slm();
        PlacesDirectory dir = PlacesDirectory.start("127.0.0.1", 0);
        // The previous directory list is restored in the finally block, so later tests see it even
        // if an assertion here fails.
        String oldList = slm.getDSList();
        try {
            // The list entry has the form host:port:80, with the port of the directory just
            // started.
            slm.setDSList("127.0.0.1:" + dir.getPort() + ":80");
            Vector attrs = new Vector();
            Vector name = new Vector();
            name.add("Directory Place");
            attrs.add(new ServiceInfoAttribute("name", name));
            int port;
            // A ServerSocket on port 0 gets a free port from the system and is closed at once. The
            // registered service points at a port where nothing listens, so only the directory can
            // report it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            PlacesDirectory.register("127.0.0.1", dir.getPort(), new ServiceInfo("dirtest", "127.0.0.1", port, attrs), 60, 2000);
            // The key is built from host, port and type, matching the key the recorder reports for
            // the registered service.
            final String key = ServerInfo.createKey("127.0.0.1", String.valueOf(port), "dirtest");
            final SLMTestSupport.Recorder rec = new SLMTestSupport.Recorder();
            slm.addServerListener("dirtest", rec, 0, 0);
            assertTrue(SLMTestSupport.waitFor(() -> rec.find(1, key, null) != null));
            ServerEntry found = rec.find(1, key, null);
            // Only the directory path can have produced this entry, and the source flag confirms
            // it.
            assertTrue(found.getSourceInfoRef().isFoundViaDirPlaces());
            assertEquals("Directory Place", found.getServerInfoRef().getServerName());
            slm.removeServerListener("dirtest", rec);
        } finally {
            slm.setDSList(oldList);
            dir.stop();
        }
    }

    @Test
    public void userAddedServerSurvivesInTheCacheUntilRemoved() throws Exception
    {
        ServerListManager slm = SLMTestSupport.slm();
        final SLMTestSupport.Recorder rec = new SLMTestSupport.Recorder();
        slm.addServerListener("cachetest", rec, -1, 0);
        SLMTestSupport.waitForLoaders();
        // Each test uses its own port and type (1 with cachetest, 2 with removetest), so their
        // keys and cache entries stay apart.
        ServerInfo si = serverInfo("Hand Place", 1, "cachetest");
        final String key = si.getKey();
        slm.addServer(si);
        assertTrue(SLMTestSupport.waitFor(() -> rec.find(1, key, null) != null));
        // Saving and then reading the file through cachedEntry checks what reached disk, not the
        // manager's memory.
        slm.saveCache();

        ServerEntry cached = cachedEntry(key, "cachetest");
        assertNotNull("written to the cache file", cached);
        assertTrue(cached.getSourceInfoRef().isFromCache());
        assertTrue(cached.getSourceInfoRef().isFoundViaUserAdded());
        assertEquals("Hand Place", cached.getServerInfoRef().getServerName());

        slm.removeServer(si);
        // The removal event is read without waiting, so removeServer must have notified the
        // listener before it returned.
        assertNotNull(rec.find(3, key, null));
        slm.saveCache();
        assertNull("gone from the cache", cachedEntry(key, "cachetest"));
    }

    @Test
    public void removeAllServersTellsListenersAndUncaches() throws Exception
    {
        ServerListManager slm = SLMTestSupport.slm();
        final SLMTestSupport.Recorder rec = new SLMTestSupport.Recorder();
        slm.addServerListener("removetest", rec, -1, 0);
        SLMTestSupport.waitForLoaders();
        ServerInfo si = serverInfo("To Remove", 2, "removetest");
        final String key = si.getKey();
        slm.addServer(si);
        assertTrue(SLMTestSupport.waitFor(() -> rec.find(1, key, null) != null));

        slm.removeAllServers("removetest");
        assertNotNull("removal event", rec.find(3, key, null));
        // Besides the removal event, the manager's cached list for the type must be empty right
        // away.
        assertFalse(slm.getCachedListOfServers("removetest").hasMoreElements());
        slm.saveCache();
        assertNull(cachedEntry(key, "removetest"));
    }

    private static ServerEntry cachedEntry(String key, String type) throws Exception
    {
        // A separate ServerCache reads the file that saveCache wrote. It is given Long.MAX_VALUE
        // and a consumer that does nothing, so only the file contents are checked.
        ServerCache cache = new ServerCache(SLMTestSupport.cachePath(), Long.MAX_VALUE, se -> {});
        cache.loadFromFile();
        // The file must carry version 1 before its entries are trusted.
        assertEquals(1, cache.version());
        for (Enumeration e = cache.getCachedServerEntries(type); e.hasMoreElements();) {
            ServerEntry se = (ServerEntry) e.nextElement();
            if (se.getKey().equals(key))
                return se;
        }
        // Null means no entry of that type in the file has the key.
        return null;
    }
}
