/*
 * Writes a server.txt into a fresh temporary folder and builds a RemoteServer from it. The
 * settings give port 0, root and work area inside that folder, an admin/secret root account, and
 * ResourceService plus any extra lines. The server's id is then registered in ServerList with the
 * loopback address and the bound port, so requests addressed by server id reach it. close shuts
 * the server down and deletes the folder.
 */
package nlk.resio;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.ServerList;

/** A RemoteServer on a free loopback port in a temporary folder, and requests to its services. */
class ServerFixture
{
    File _dir;
    RemoteServer _server;
    PrivServer _ps;

    ServerFixture(String extraSettings) throws Exception
    {
        _dir = File.createTempFile("resio", "");
        _dir.delete();
        // The folder must exist before server.txt can be written into it.
        _dir.mkdirs();
        File cfg = new File(_dir, "server.txt");
        FileWriter w = new FileWriter(cfg);
        // extraSettings is appended after the fixed lines; for example, it can add a second
        // server.services line naming more services.
        w.write("server.name=Test\nserver.org=Test\nserver.port=0\n"
                + "server.rootfolder=" + new File(_dir, "root").getPath().replace('\\', '/') + "\n"
                + "server.workarea=" + new File(_dir, "work").getPath().replace('\\', '/') + "\n"
                + "root.folder.account=admin\nroot.folder.password=secret\n"
                + "server.services=nlk.resio.ResourceService\n" + extraSettings);
        w.close();
        _server = new RemoteServer(new CMapServerSettings(cfg.getPath()));
        _server.startProjectManager();
        _ps = PrivServer.getPrivServer();
        // The port passed here is only known after the server has bound port 0, so this
        // registration has to follow construction.
        ServerList.getServerList().put(new ServerId(_ps.getServerIdStr()),
            new ServerInfo("Test", "Test", "127.0.0.1", "127.0.0.1", _server.getPort(), _ps.getServerIdStr(),
                           new Vector(), "cmapV3"), false);
    }

    HostConnectionInfo hci()
    {
        return new HostConnectionInfo("127.0.0.1", _server.getPort(), 0);
    }

    /** Calls a function of the "Resource" service over loopback as user/password. */
    Object call(String user, String pwd, ObjectId clientId, Object... keysAndValues) throws Exception
    {
        Hashtable param = new Hashtable();
        // Keys sit at even indices and values at odd ones. ("function.name", "getFolderTOC",
        // "folder.id", id) gives two entries, while an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2)
            param.put(keysAndValues[i], keysAndValues[i + 1]);
        ServiceRequest sr = new ServiceRequest();
        sr.setDeveloperClientVersion();
        sr.setServiceParam(param);
        sr.setUserId(user);
        sr.setPassword(pwd);
        sr.setAccountsList(new Vector());
        // The client id is set only when one is given, which lets lock requests act for different
        // clients.
        if (clientId != null)
            sr.setClientId(clientId);
        return RequestSender.sendServiceRequest(hci(), ResourceService.SERVICE_NAME, (Serializable)sr);
    }

    Object admin(Object... kv) throws Exception
    {
        return call("admin", "secret", null, kv);
    }

    void close()
    {
        _server.shutdown();
        delete(_dir);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. listFiles
     * returns null for a plain file or a missing path, so the method also works on those.
     */
    static void delete(File f)
    {
        File[] fs = f.listFiles();
        if (fs != null)
            for (int i = 0; i < fs.length; i++)
                delete(fs[i]);
        f.delete();
    }
}
