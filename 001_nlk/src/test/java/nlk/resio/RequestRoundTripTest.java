package nlk.resio;

import static org.junit.Assert.*;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestRoundTripTest
{
    /** Echoes raw bytes: reads a count byte and that many bytes straight from the socket. */
    public static class RawEchoService extends Service
    {
        public Serializable requestToService(Serializable request, boolean local) { return null; }
        public void handleRequest(CommHelper ch, boolean local)
        {
            try {
                InputStream in = ch.getSocket().getInputStream();
                OutputStream out = ch.getSocket().getOutputStream();
                int n = in.read();
                for (int i = 0; i < n; i++)
                    out.write(in.read());
                out.flush();
            }
            catch (Exception e) {
            }
            ch.closeConnection();
        }
        public Hashtable getAttributes() { return null; }
        public String getServiceName() { return "RawEcho"; }
        public String getServiceType() { return "test"; }
        public boolean initService() { return true; }
        public void restartService() { }
        public boolean okToStopService() { return true; }
    }

    private ServerFixture _f;

    @Before
    public void setUp() throws Exception
    {
        _f = new ServerFixture("server.services=nlk.resio.ResourceService,nlk.resio.RequestRoundTripTest$RawEchoService\n");
    }

    @After
    public void tearDown()
    {
        _f.close();
    }

    @Test
    public void requestReachesServiceAndReplyComesBack() throws Exception
    {
        assertEquals(_f._ps.getRootFolderId(), _f.call("guest", "guest", null, "function.name", "getRootFolderId"));
    }

    @Test
    public void unknownFunctionIsThrownAsResioXcp49FromTheServer() throws Exception
    {
        try {
            _f.call("guest", "guest", null, "function.name", "noSuchFunction");
            fail();
        }
        catch (ResioXcp x) {
            assertEquals(49, x.getCode());
            assertEquals("server.error", x.get("error.origin"));
        }
    }

    @Test
    public void requestOfTheFullConstructorCarriesItsValues() throws Exception
    {
        Hashtable param = new Hashtable();
        param.put("function.name", "getRootFolderTOC");
        ServiceRequest sr = new ServiceRequest(new ObjectId(), new java.util.Vector(), "admin", "secret", param);
        sr.setDeveloperClientVersion();
        assertEquals(0, ((java.util.Vector)RequestSender.sendServiceRequest(_f.hci(), ResourceService.SERVICE_NAME,
                                                                             sr)).size());
        sr.setClientId(null);
        assertNull(sr.getClientId());
    }

    @Test
    public void unknownServerIsResioXcp25() throws Exception
    {
        try {
            RequestHandler.sendServerRequest(new ObjectId(), "Resource", new Hashtable());
            fail();
        }
        catch (ResioXcp x) {
            assertEquals(25, x.getCode());
        }
    }

    @Test
    public void unreachableServerIsAClientError() throws Exception
    {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        try {
            RequestSender.sendServiceRequest(new HostConnectionInfo("127.0.0.1", port, 0), "Resource", new Hashtable());
            fail();
        }
        catch (GenericXcp x) {
            assertEquals("client.error", x.get("error.origin"));
        }
    }

    @Test
    public void pingServiceAnswers() throws Exception
    {
        assertEquals("PING_OK", PingHelper.sendPing("127.0.0.1", _f._server.getPort(), 0, 2000));
        Hashtable info = (Hashtable)PingHelper.sendPingString("x", "127.0.0.1", _f._server.getPort(), 0, "info", 2000);
        assertEquals(_f._ps.getServerIdStr(), info.get("server.id"));
    }

    @Test
    public void streamConnectionIsHandedOverUnread() throws Exception
    {
        // header and service data in one write: the server must not read past the header
        Socket s = new Socket("127.0.0.1", _f._server.getPort());
        s.getOutputStream().write("CONNECT RawEcho\n\u0003abc".getBytes("UTF-8"));
        CommHelper ch = new CommHelper(s);
        s.setSoTimeout(5000);
        assertEquals("OK", ch.receiveLine());
        byte[] b = new byte[3];
        for (int i = 0; i < 3; i++)
            b[i] = (byte)s.getInputStream().read();
        assertEquals("abc", new String(b, "UTF-8"));
        s.close();
        assertNull(RequestSender.talkToService(_f.hci(), "NoSuchService", 2000));
    }
}
