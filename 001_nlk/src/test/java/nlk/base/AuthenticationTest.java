/*
 * Searches the users and groups of a locally started place through FolderFetcher against an LDAP
 * directory on loopback, and checks that a request with a wrong password is refused. The class
 * setup first probes the directory's port and skips every test through an assumption if nothing
 * answers. Otherwise it starts the place on a free port, from settings in a temporary folder, and
 * registers it in the server list under its id. The search helper folds results into a TreeMap
 * keyed by display name, so the expected lists come out sorted.
 */
package nlk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cyverix.server.ServiceHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import nlk.acl.directory.Group;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LocalServer;
import nlk.resio.ResourceService;
import nlk.resio.ServiceRequest;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.UserInfo;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Principal search of a place against the test directory (001_nlk/src/test/resources/ldap/
 * start-slapd.sh, 127.0.0.1:3890 or the system property ldap.test.port); skipped without it.
 */
public class AuthenticationTest
{
    /**
     * The directory port, overridable with the system property ldap.test.port.
     */
    private static String PORT = System.getProperty("ldap.test.port", "3890");
    private static LocalServer _server;
    private static ServerId _serverId;

    @BeforeClass
    public static void startPlace() throws Exception
    {
        // A one-second connect probe; try-with-resources closes the socket either way.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(PORT)), 1000);
        } catch (Exception e) {
            // A failed assumption in @BeforeClass marks all tests of the class as skipped rather
            // than failed.
            Assume.assumeTrue("no test LDAP directory on 127.0.0.1:" + PORT, false);
        }
        File tmp = Files.createTempDirectory("authtest").toFile();
        CMapSettings settings = new CMapSettings();
        settings.put("server.workarea", new File(tmp, "work").getPath());
        settings.put("server.rootfolder", new File(tmp, "root").getPath());
        // Port 0; the port actually used is read back with getPort() when the place is registered
        // below.
        settings.put("server.port", "0");
        settings.put("ldap.host", "127.0.0.1");
        settings.put("ldap.port", PORT);
        settings.put("userInfo", new UserInfo("Alice Smith", "alice@cmap.test", "CMap Test", "alice", "alice-pw"));
        settings.put("client.id", new ObjectId());
        _server = new LocalServer(settings);
        _serverId = new ServerId(_server.getServerId().toString());
        // Registers the place under its id with its real port and the names of its services.
        ServerList.getServerList().put(_serverId, new ServerInfo("Place", "Org", "localhost", "127.0.0.1", _server.getPort(),
            _serverId.toString(), _server.getNamesOfAllServices(), "cmapV3"), false);
    }

    /**
     * Maps each principal's display name to whether it is a Group. A repeated name keeps only the
     * last entry, and a principal that is not an LDAPPrincipal makes the cast throw.
     */
    private static TreeMap search(String userType, String query) throws Exception
    {
        SearchFilter filter = new SearchFilter();
        filter.put("userType", userType);
        filter.put("queryParams", query);
        TreeMap found = new TreeMap();
        for (Enumeration e = new FolderFetcher(null, null).getPrincipals(_serverId, filter, null); e.hasMoreElements();) {
            Principal p = (Principal) e.nextElement();
            found.put(((LDAPPrincipal) p).getUserFriendlyName(), Boolean.valueOf(p instanceof Group));
        }
        return found;
    }

    @Test
    public void searchOfAPlaceReturnsTheMatchingUsersAndGroups() throws Exception
    {
        TreeMap found = search("all", "smith");
        assertEquals("[Alice Smith, Carol Smithers, Smith Family]", found.keySet().toString());
        assertEquals(Boolean.TRUE, found.get("Smith Family"));
        assertEquals(Boolean.FALSE, found.get("Alice Smith"));
        assertEquals("[Smith Family, Teachers]", search("group", "").keySet().toString());
        assertEquals("[Bob Jones]", search("individual", "jones").keySet().toString());
        // A query matching no entry gives an empty map, not an error.
        assertTrue(search("all", "nobody*").isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception
    {
        // The service is taken in-process from the local service host, found by port and service
        // name.
        ResourceService rs = (ResourceService) ServiceHost.findLocalService(_server.getPort(), ResourceService.SERVICE_NAME);
        ServiceRequest request = new ServiceRequest();
        request.setUserId("alice");
        request.setPassword("not-her-password");
        request.setAccountsList(new Vector());
        Hashtable param = new Hashtable();
        param.put("search.filter", new SearchFilter());
        param.put("server.id", _serverId);
        try {
            // Must throw ResioXcp; reaching fail means the request was accepted.
            rs.getPrincipals(request, param);
            fail("accepted a wrong password");
        } catch (ResioXcp xcp) {
            assertEquals(55, xcp.getCode());
        }
    }
}
