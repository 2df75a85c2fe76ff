/*
 * Starts the place manager once for all tests together with the profile module, then checks the
 * local "My CMaps" server, the preference pages and checkPlace. Before that, startModules runs a
 * second PlaceManagerMod with a non-numeric port, to show that getFromCore does not throw. The
 * real modules then go through initialize, addEvtHandlers, getFromCore, initCompleted and
 * handleResMngrReadyEvt, in that order. Tests share the static module and the server list. The
 * tests with live servers start their own ServiceHost on loopback and shut it down at their end.
 */
package nlk.placeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.awt.Component;
import java.awt.Container;

import edu.cyverix.server.ServiceHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.placeManager.gui.DirPlacesProfilePanel;
import nlk.profile.ProfileMod;
import nlk.serverManager.SLMTestSupport;
import nlk.serverManager.ServerListManager;
import nlk.util.CMapSettings;
import nlk.util.ServerList;
import nlk.util.ServerRegistrar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The place manager as the client starts it (with the profile module): "My CMaps" on loopback,
 * its pages in the preferences, and the check of places added by hand.
 */
public class PlaceManagerModTest
{
    /**
     * Set once in startModules and shared by every test.
     */
    private static PlaceManagerMod _pmm;
    private static ProfileMod _profile;
    /**
     * How long initCompleted took, checked against 8000 ms in profileModuleTakesThePlacesPages.
     */
    private static long _initCompletedMillis;
    /**
     * Stays null unless getFromCore on the broken module throws, and
     * aMyCMapsThatCannotStartIsOnlyLogged requires null.
     */
    private static Exception _failedStartXcp;

    @BeforeClass
    public static void startModules() throws Exception
    {
        // Called first, before any module starts; its return value is not kept here.
        SLMTestSupport.slm();
        // Each run gets a new temporary folder, so work areas and root folders from earlier runs
        // are not reused.
        File tmp = Files.createTempDirectory("pmmtest").toFile();
        // first a "My CMaps" that can't start (its port is no number), before the one the tests use
        CMapSettings broken = new CMapSettings();
        broken.put("server.workarea", new File(tmp, "work0").getPath());
        broken.put("server.rootfolder", new File(tmp, "root0").getPath());
        broken.put("server.port", "none");
        PlaceManagerMod failing = new PlaceManagerMod();
        failing.initialize(new Core(broken));
        // An exception from getFromCore is stored instead of failing setup, so that a single test
        // reports it.
        try {
            failing.getFromCore();
        } catch (Exception e) {
            _failedStartXcp = e;
        }
        CMapSettings settings = new CMapSettings();
        settings.put("server.workarea", new File(tmp, "work").getPath());
        settings.put("server.rootfolder", new File(tmp, "root").getPath());
        // Port 0 lets the system pick a free port, and the tests read the real port back from the
        // server list.
        settings.put("server.port", "0");
        Core core = new Core(settings);
        _profile = new ProfileMod();
        _pmm = new PlaceManagerMod();
        _profile.initialize(core);
        _pmm.initialize(core);
        // Both modules add their handlers before getFromCore and initCompleted run.
        _profile.addEvtHandlers();
        _pmm.addEvtHandlers();
        _pmm.getFromCore();
        // Only initCompleted is timed.
        long start = System.currentTimeMillis();
        _pmm.initCompleted();
        _initCompletedMillis = System.currentTimeMillis() - start;
        // The call is made directly with a null event, not posted through the Core.
        _pmm.handleResMngrReadyEvt(null);
    }

    /**
     * Scans the whole places list and returns the last entry named "My CMaps", or null if there is
     * none.
     */
    private static ServerInfo myCMaps()
    {
        ServerInfo mine = null;
        for (Enumeration e = ServerList.getServerList().getPlacesList().elements(); e.hasMoreElements();) {
            ServerInfo si = (ServerInfo) e.nextElement();
            if (si.getServerName().equals("My CMaps"))
                mine = si;
        }
        return mine;
    }

    @Test
    public void myCMapsRunsOnLoopbackAndIsListed() throws Exception
    {
        ServerInfo mine = myCMaps();
        assertNotNull(mine);
        assertEquals("127.0.0.1", mine.getIPAddress());
        // A refused connection throws, so reaching the assertion shows the listed port is
        // listening.
        assertTrue(new java.net.Socket("127.0.0.1", mine.getPortNumber()).isConnected());
    }

    @Test
    public void aMyCMapsThatCannotStartIsOnlyLogged()
    {
        // If an exception was stored, the failure message shows its text.
        assertNull(String.valueOf(_failedStartXcp), _failedStartXcp);
    }

    @Test
    public void unregisteredResourceServerAddedByHandIsInTheCurrentScope() throws Exception
    {
        // "My CMaps" is not registered: its scope comes from its ping answer
        PlaceInfo place = new PlaceInfo("m", "127.0.0.1", myCMaps().getPortNumber(), 80, "unknown", true, true);
        // Web port 80 and the server's real port; the place is not registered, yet checkPlace
        // still reports PLACE_IS_OK.
        assertEquals(PlaceManagerMod.PLACE_IS_OK, _pmm.checkPlace(place));
    }

    @Test
    public void profileModuleTakesThePlacesPages() throws Exception
    {
        assertTrue("answered at once, not after the 10 s timeouts", _initCompletedMillis < 8000);
        Vector tabs = _profile.getTabNames();
        assertTrue(tabs.toString(), tabs.contains("Places") && tabs.contains("Directory of Places"));
    }

    @Test
    public void directoryOfPlacesPageEditsTheDSList() throws Exception
    {
        ServerListManager slm = SLMTestSupport.slm();
        // The DS list is saved here and restored in finally, so other tests see the original
        // value.
        String old = slm.getDSList();
        try {
            // The second entry has no port. The assertions expect 4748 as its port and 80 as the
            // first entry's web port, both filled in by the page.
            slm.setDSList("127.0.0.1:5000 localhost");
            DirPlacesProfilePanel page = new DirPlacesProfilePanel(_pmm);
            page.initializeValues(null);
            DefaultTableModel rows = (DefaultTableModel) ((JTable) find(page, JTable.class)).getModel();
            assertEquals(2, rows.getRowCount());
            assertEquals(Integer.valueOf(80), rows.getValueAt(0, 2));
            assertEquals(Integer.valueOf(4748), rows.getValueAt(1, 1));
            // After row 0 is removed and a row is added, okSelected writes the rows in table order
            // as host:port:webport joined by commas.
            rows.removeRow(0);
            rows.addRow(new Object[] {"127.0.0.1", Integer.valueOf(4749), Integer.valueOf(8080)});
            page.okSelected(null);
            assertEquals("localhost:4748:80,127.0.0.1:4749:8080", slm.getDSList());
        } finally {
            slm.setDSList(old);
        }
    }

    /**
     * Depth-first search for the first component of the given type under c; a subtree that matches
     * is searched a second time to return the result.
     */
    private static Component find(Container c, Class type)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return child;
            if (child instanceof Container && find((Container) child, type) != null)
                return find((Container) child, type);
        }
        return null;
    }

    @Test
    public void checkPlaceAcceptsALiveRegisteredServerAndRejectsADeadPort() throws Exception
    {
        // The host listens on loopback, and getPort gives the port it uses.
        ServiceHost host = new ServiceHost(0, 0, InetAddress.getByName("127.0.0.1"));
        host.start(true);
        Hashtable attrs = new Hashtable();
        attrs.put("webserverPortNumber", "80");
        // Registering the place with webserverPortNumber 80, matching the place's web port, lets
        // checkPlace accept it and record its ServerInfo.
        ServerRegistrar.register(new ServerInfo("Live Place", "Org", "127.0.0.1", "127.0.0.1", host.getPort(),
            new ServerId().toString(), new Vector(), "cmapV3", attrs), 60);

        PlaceInfo live = new PlaceInfo("x", "127.0.0.1", host.getPort(), 80, "unknown", true, true);
        assertEquals(PlaceManagerMod.PLACE_IS_OK, _pmm.checkPlace(live));
        assertEquals("Live Place", _pmm.getLastCheckedServerInfo().getServerName());

        int deadPort;
        // The socket takes a free port and is closed at once, leaving a port where nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        PlaceInfo dead = new PlaceInfo("y", "127.0.0.1", deadPort, 80, "unknown", true, true);
        assertEquals(PlaceManagerMod.PLACE_IS_UNREACHABLE, _pmm.checkPlace(dead));
        host.shutdown();
    }

    @Test
    public void unregisteredPlaceIsNamedByItsPingButHasNoScope() throws Exception
    {
        ServiceHost host = new ServiceHost(0, 0, InetAddress.getByName("127.0.0.1"));
        Hashtable ping = new Hashtable();
        ping.put("server.name", "Unlisted Place");
        ping.put("server.id", "unlisted-id");
        // The ping attributes are set before start, so pings are answered with this name and id.
        host.setPingAttributes(ping);
        host.start(true);
        PlaceInfo place = new PlaceInfo("z", "127.0.0.1", host.getPort(), 80, "unknown", true, true);
        // The host answers pings but is not registered, so checkPlace gives INVALID_SCOPE, while
        // the last checked ServerInfo still carries the ping's name and id.
        assertEquals(PlaceManagerMod.INVALID_SCOPE, _pmm.checkPlace(place));
        ServerInfo checked = _pmm.getLastCheckedServerInfo();
        assertEquals("Unlisted Place", checked.getServerName());
        assertEquals("unlisted-id", checked.getServerId());
        host.shutdown();
    }
}
