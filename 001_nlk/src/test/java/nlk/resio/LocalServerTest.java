/*
 * Starts a LocalServer on a system-chosen port, with its root folder and work area under a fresh
 * temporary path, and checks over loopback that it answers a ping and offers the "Resource"
 * service. It then writes a two-part resource into the root folder through WriteManager and reads
 * a part back through token readers. setUp must call startProjectManager before any request is
 * made, and tearDown shuts the server down before it deletes the temporary tree.
 */
package nlk.resio;

import static org.junit.Assert.*;

import java.io.File;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.CMapSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalServerTest
{
    private File _dir;
    private LocalServer _server;

    @Before
    public void setUp() throws Exception
    {
        // createTempFile followed by delete reserves a unique path name; this code never creates
        // the directory itself and only uses it as the parent of the two folder paths.
        _dir = File.createTempFile("local", "");
        _dir.delete();
        CMapSettings s = new CMapSettings();
        s.putTransient("server.rootfolder", new File(_dir, "My CMaps").getPath());
        s.putTransient("server.workarea", new File(_dir, "work").getPath());
        // Port "0" lets the system pick any free port, and getPort then reports the port that was
        // actually bound.
        s.putTransient("server.port", "0");
        _server = new LocalServer(s);
        _server.startProjectManager();
    }

    @After
    public void tearDown()
    {
        _server.shutdown();
        ServerFixture.delete(_dir);
    }

    @Test
    public void myCMapsAnswersOnLoopbackAndReadsAndWritesParts() throws Exception
    {
        assertEquals("PING_OK", PingHelper.sendPing("127.0.0.1", _server.getPort(), 0, 2000));
        assertTrue(_server.getNamesOfAllServices().contains("Resource"));

        ObjectId root = _server.getRootFolderId(null, "me", "pw");
        ResourceInfo info = new ResourceInfo(new ObjectId(), "Map", new MIMEType("x-nlk-cmap/x-binary"));
        WriteToken wt = WriteManager.beginWritingResource(root, info);
        WriteManager.writePart(wt, "cmap", "x-nlk-cmap/x-binary", "main");
        WriteManager.writePart(wt, "notes.txt", "text/plain", "some notes");
        WriteManager.doneWritingResource(wt, null);
        // The resource holds two parts but appears in the root folder TOC as a single entry.
        assertEquals(1, _server.getRootFolderTOC(null, "me", "pw").size());

        // the reader type names the part (not the user name)
        TokenResourceReader rd = (TokenResourceReader)_server.getResourceReader(null, root, info.getResourceId(),
                                                                                "me", "pw", "notes.txt");
        assertEquals("some notes", new String((byte[])rd.readResource(), "UTF-8"));

        // 3 bytes from index 1
        _server.writeResourceBytes(null, rd.getTokenId(), "abcdef".getBytes("UTF-8"), 3, 1);
        // The token is released before a new reader is opened, and the written bytes are checked
        // only through that fresh reader.
        _server.releaseResourceToken(null, rd.getTokenId());
        rd = (TokenResourceReader)_server.getResourceReader(null, root, info.getResourceId(), "me", "pw", "notes.txt");
        assertEquals("bcd", new String(rd.readBytes(), "UTF-8"));
        rd.closeResource();
    }
}
