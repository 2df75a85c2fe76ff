/*
 * Exercises the "Resource" service of a ServerFixture server through admin and guest requests. It
 * covers folders that are mirrored as directories under root, resources stored as zip files whose
 * entries are the parts with the MIME type in each entry comment, part reads through tokens, locks
 * that expire, and refusals by folder ACL. Each test gets a fresh fixture and the root folder id
 * in setUp. The error codes checked are 54 for a missing part, 40 for a damaged archive and 55 for
 * refused access.
 */
package nlk.resio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceServiceTest
{
    private ServerFixture _f;
    private ObjectId _root;

    @Before
    public void setUp() throws Exception
    {
        _f = new ServerFixture("");
        _root = _f._ps.getRootFolderId();
    }

    @After
    public void tearDown()
    {
        // TIMEOUT_MS is static, so the value lowered in locks() would otherwise carry into later
        // tests in the same JVM. 3 * 60 * 1000 = 180000 ms is the value restored here.
        ResourceLockManager.TIMEOUT_MS = 3 * 60 * 1000L;
        _f.close();
    }

    /**
     * Creates a folder as admin with the project MIME type. The "project.acl.info" key is sent
     * only for a non-null acl, because call puts every value into a Hashtable, and a Hashtable
     * throws on a null value.
     */
    private ResourceInfo folder(ObjectId parent, String name, ProjectAclInfo acl) throws Exception
    {
        ResourceInfo info = new ResourceInfo(new ObjectId(), name, new MIMEType("x-nlk-project/x-binary"));
        return acl == null
            ? (ResourceInfo)_f.admin("function.name", "createFolder", "folder.id", parent, "resource.info", info)
            : (ResourceInfo)_f.admin("function.name", "createFolder", "folder.id", parent, "resource.info", info,
                                     "project.acl.info", acl);
    }

    /**
     * Turns a TOC Vector of ResourceInfo into their names, so that toString gives a compact form
     * such as "[Biology]" for the asserts.
     */
    private static Vector names(Object toc)
    {
        Vector v = new Vector();
        for (int i = 0; i < ((Vector)toc).size(); i++)
            v.addElement(((ResourceInfo)((Vector)toc).elementAt(i)).getResourceName());
        return v;
    }

    @Test
    public void folders() throws Exception
    {
        ResourceInfo f1 = folder(_root, "Maps", null);
        ResourceInfo f2 = folder(f1.getResourceId(), "Inner", null);
        // Folders are real directories under root, nested as they are on the server and named by
        // their resource names.
        assertTrue(new File(_f._dir, "root/Maps/Inner").isDirectory());

        _f.admin("function.name", "renameFolder", "folder.id", f1.getResourceId(), "folder.name", "Biology");
        assertEquals("[Biology]", names(_f.call("guest", "guest", null, "function.name", "getRootFolderTOC")).toString());
        assertEquals("[Inner]", names(_f.call("guest", "guest", null, "function.name", "getFolderTOC",
                                              "folder.id", f1.getResourceId())).toString());
        Vector path = (Vector)_f.admin("function.name", "getResourceInfoPathToResource",
                                       "folder.id", f1.getResourceId(), "resource.id", f2.getResourceId());
        // The path runs from the resource upward: Inner, then its parent Biology, then the root
        // folder, which is listed as Test.
        assertEquals("[Inner, Biology, Test]", names(path).toString());

        _f.admin("function.name", "deleteFolder", "resource.id", f1.getResourceId());
        assertEquals(0, ((Vector)_f.admin("function.name", "getRootFolderTOC")).size());
        // Deleting the folder also removed its subfolder Inner, and its directory is gone from
        // disk.
        assertFalse(new File(_f._dir, "root/Biology").exists());
    }

    @Test
    public void resourcesAndParts() throws Exception
    {
        ResourceInfo f1 = folder(_root, "Maps", null);
        ResourceInfo info = new ResourceInfo(new ObjectId(), "Cells", new MIMEType("x-nlk-cmap/x-binary"));
        // The WriteToken returned here ties the following writePart calls and the closing
        // doneWritingResource call to one resource. Part data may be a byte array or a String.
        WriteToken wt = (WriteToken)_f.admin("function.name", "BeginWritingResource", "folder.id", f1.getResourceId(),
                                             "resource.info", info);
        _f.admin("function.name", "writePart", "write.token", wt, "part.name", "notes.txt",
                 "mime.typeStr", "text/plain", "data", "some notes".getBytes("UTF-8"));
        _f.admin("function.name", "writePart", "write.token", wt, "part.name", "cmap",
                 "mime.typeStr", "x-nlk-cmap/x-binary", "data", "the map");
        ResourceInfo stored = (ResourceInfo)_f.admin("function.name", "doneWritingResource", "write.token", wt);
        assertEquals(info.getResourceId(), stored.getResourceId());

        Vector toc = (Vector)_f.admin("function.name", "getFolderTOC", "folder.id", f1.getResourceId());
        assertEquals("[Cells]", names(toc).toString());
        // The stored resource is one zip file named by the resource, and each part is an entry
        // named by its part name with its MIME type in the entry comment.
        ZipFile zf = new ZipFile(new File(_f._dir, "root/Maps/Cells"));
        ZipEntry main = zf.getEntry("cmap");
        assertEquals("x-nlk-cmap/x-binary", main.getComment());
        assertEquals("text/plain", zf.getEntry("notes.txt").getComment());
        zf.close();
        Hashtable parts = (Hashtable)_f.admin("function.name", "getResourceParts", "resource.id", info.getResourceId());
        assertEquals(2, parts.size());

        // An empty part name reads the main part "cmap". The third read shows that part names are
        // matched without regard to case.
        assertEquals("the map", new String(read(info.getResourceId(), ""), "UTF-8"));
        assertEquals("some notes", new String(read(info.getResourceId(), "notes.txt"), "UTF-8"));
        assertEquals("some notes", new String(read(info.getResourceId(), "Notes.TXT"), "UTF-8"));

        // a second write of the main part keeps the other part
        wt = (WriteToken)_f.admin("function.name", "BeginWritingResource", "folder.id", f1.getResourceId(),
                                  "resource.info", stored);
        // Only the "cmap" part is written this time, yet notes.txt survives. This shows that a
        // rewrite keeps every part it does not name.
        _f.admin("function.name", "writePart", "write.token", wt, "part.name", "cmap",
                 "mime.typeStr", "x-nlk-cmap/x-binary", "data", "the new map");
        _f.admin("function.name", "doneWritingResource", "write.token", wt);
        assertEquals("the new map", new String(read(info.getResourceId(), "cmap"), "UTF-8"));
        assertEquals("some notes", new String(read(info.getResourceId(), "notes.txt"), "UTF-8"));

        // Asking for a part the archive lacks fails with code 54.
        try {
            read(info.getResourceId(), "missing");
            fail();
        }
        catch (ResioXcp x) {
            assertEquals(54, x.getCode());
        }
        _f.admin("function.name", "deleteResourceFromFolder", "folder.id", f1.getResourceId(),
                 "resource.id", info.getResourceId());
        // Deleting the resource from its folder removes its zip file.
        assertFalse(new File(_f._dir, "root/Maps/Cells").exists());
    }

    @Test
    public void damagedArchiveIsAReadErrorNotAnEmptyPart() throws Exception
    {
        // Stores a real resource first and then overwrites its file with a hand-built archive, so
        // the service meets a file it believes it wrote.
        ResourceInfo f1 = folder(_root, "Maps", null);
        ResourceInfo info = new ResourceInfo(new ObjectId(), "Cells", new MIMEType("x-nlk-cmap/x-binary"));
        WriteToken wt = (WriteToken)_f.admin("function.name", "BeginWritingResource", "folder.id", f1.getResourceId(),
                                             "resource.info", info);
        _f.admin("function.name", "writePart", "write.token", wt, "part.name", "cmap",
                 "mime.typeStr", "x-nlk-cmap/x-binary", "data", "the map");
        _f.admin("function.name", "doneWritingResource", "write.token", wt);
        // the file as stored, with the CRC in the first entry's local header spoilt
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(bytes);
        // STORED entries need their size and CRC set before putNextEntry, which is why both are
        // computed from the data. Each entry's data is just its own name.
        zout.setMethod(ZipOutputStream.STORED);
        for (String part : new String[] { "cmap", "notes.txt" }) {
            ZipEntry ze = new ZipEntry(part);
            CRC32 crc = new CRC32();
            crc.update(part.getBytes("UTF-8"));
            ze.setSize(part.length());
            ze.setCrc(crc.getValue());
            zout.putNextEntry(ze);
            zout.write(part.getBytes("UTF-8"));
        }
        zout.close();
        byte[] b = bytes.toByteArray();
        // In a zip local file header the CRC-32 field starts at byte 14, after signature (4),
        // version (2), flags (2), method (2), time (2) and date (2). Flipping a bit there breaks
        // the first entry's checksum only.
        b[14] ^= 1;
        FileOutputStream out = new FileOutputStream(new File(_f._dir, "root/Maps/Cells"));
        out.write(b);
        out.close();
        try {
            // The read asks for notes.txt, the second entry, whose own header is intact. It must
            // still fail with code 40 instead of returning an empty part.
            read(info.getResourceId(), "notes.txt");
            fail();
        }
        catch (ResioXcp x) {
            assertEquals(40, x.getCode());
        }
    }

    /**
     * Opens a reader token for the part, reads the reported length, and reads up to 1000 bytes in
     * one request. The assert that the count equals the length means the parts used here must stay
     * under 1000 bytes. The token is released before the bytes are returned.
     */
    private byte[] read(ObjectId resId, String part) throws Exception
    {
        TokenResourceReader rd = (TokenResourceReader)_f.admin("function.name", "GetResourceReader",
                                                               "resource.id", resId, "part.name", part);
        long len = ((Long)_f.admin("function.name", "getResourceLength", "token.id", rd.getTokenId())).longValue();
        byte[] b = (byte[])_f.admin("function.name", "readResourceBytes", "token.id", rd.getTokenId(),
                                    "len", new Integer(1000));
        assertEquals(len, b.length);
        _f.admin("function.name", "releaseResourceToken", "token.id", rd.getTokenId());
        return b;
    }

    @Test
    public void locks() throws Exception
    {
        ResourceInfo f1 = folder(_root, "Maps", null);
        ObjectId a = new ObjectId(), b = new ObjectId();
        ResourceInfo info = new ResourceInfo(new ObjectId(), "Shared", new MIMEType("x-nlk-cmap/x-binary"));
        // One request both creates the resource and locks it. The lock's client id is the one call
        // sent in the request, here a.
        LockToken lt = (LockToken)_f.call("admin", "secret", a, "function.name", "CreateResourceAndGetLock",
                                          "folder.id", f1.getResourceId(), "resource.info", info,
                                          "lock.info", new LockInfo());
        assertEquals(a, lt.getLockInfo().getClientId());
        // A second client asking for the held lock gets ResourceAlreadyLockedXcp, which carries
        // the holder's LockInfo.
        try {
            lock(b, info.getResourceId());
            fail();
        }
        catch (ResourceAlreadyLockedXcp x) {
            assertEquals(a, x.getLockInfo().getClientId());
        }
        _f.call("admin", "secret", a, "function.name", "ReleaseResourceLock", "lock.token", lt);
        // After a has released the lock, client b can take it.
        LockToken lb = lock(b, info.getResourceId());
        assertEquals(b, lb.getLockInfo().getClientId());

        // a holder that stops polling loses the lock to the next client
        ResourceLockManager.TIMEOUT_MS = 100;
        // With the timeout at 100 ms, 300 ms without polling lets b's lock lapse, so client a gets
        // the lock again.
        Thread.sleep(300);
        assertEquals(a, lock(a, info.getResourceId()).getLockInfo().getClientId());
    }

    /**
     * Requests an ANY_LOCK as admin on behalf of the given client id.
     */
    private LockToken lock(ObjectId client, ObjectId resId) throws Exception
    {
        return (LockToken)_f.call("admin", "secret", client, "function.name", "GetResourceLock",
                                  "resource.id", resId, "lock.info", new LockInfo(), "lock.type", "ANY_LOCK");
    }

    @Test
    public void accessIsRefusedWith55() throws Exception
    {
        ProjectAclInfo acl = new ProjectAclInfo();
        Vector adminOnly = new Vector();
        adminOnly.addElement("admin");
        acl.put("read", adminOnly);
        ResourceInfo closed = folder(_root, "Closed", acl);
        // The folder's read permission lists only admin, and admin still sees its empty TOC.
        assertEquals(0, ((Vector)_f.admin("function.name", "getFolderTOC", "folder.id", closed.getResourceId())).size());

        Hashtable param = new Hashtable();
        param.put("function.name", "getFolderTOC");
        param.put("folder.id", closed.getResourceId());
        try {
            // as guest, and (headless) nobody to ask for another account
            RequestHandler.sendServerRequest(_f._ps.getServerId(), ResourceService.SERVICE_NAME, param);
            fail();
        }
        catch (ResioXcp x) {
            // The refusal carries the folder id, the missing permission and the server id along
            // with code 55.
            assertEquals(55, x.getCode());
            assertEquals(closed.getResourceId(), x._folderId);
            assertEquals("read", x._requiredPerm);
            assertEquals(_f._ps.getServerId(), x._serverId);
        }
        try {
            // Creating a folder in the root as guest needs the add_folder permission, which guest
            // lacks.
            folderAsGuest();
            fail();
        }
        catch (ResioXcp x) {
            assertEquals(55, x.getCode());
            assertEquals("add_folder", x._requiredPerm);
        }
    }

    @Test
    public void writesAndPartListsAreCheckedOnTheFolderHoldingTheResource() throws Exception
    {
        // Guest may add, modify and delete resources in Open, while only admin may read Closed.
        // "Theirs" is stored in Closed by admin, and "Mine" is stored in Open by guest.
        ProjectAclInfo acl = new ProjectAclInfo();
        Vector guest = new Vector();
        guest.addElement("guest");
        acl.put("add_modify_delete_resources", guest);
        ResourceInfo open = folder(_root, "Open", acl);
        ProjectAclInfo secret = new ProjectAclInfo();
        Vector adminOnly = new Vector();
        adminOnly.addElement("admin");
        secret.put("read", adminOnly);
        ResourceInfo closed = folder(_root, "Closed", secret);
        ResourceInfo theirs = new ResourceInfo(new ObjectId(), "Theirs", new MIMEType("x-nlk-cmap/x-binary"));
        // Writes an empty resource: begin and done with no parts in between.
        _f.admin("function.name", "doneWritingResource", "write.token", _f.admin("function.name",
                 "BeginWritingResource", "folder.id", closed.getResourceId(), "resource.info", theirs));
        ResourceInfo mine = new ResourceInfo(new ObjectId(), "Mine", new MIMEType("x-nlk-cmap/x-binary"));
        _f.call("guest", "guest", null, "function.name", "doneWritingResource", "write.token", _f.call("guest",
                "guest", null, "function.name", "BeginWritingResource", "folder.id", open.getResourceId(),
                "resource.info", mine));

        // Guest may replace and list parts of its own resource in Open.
        assertNotNull(_f.call("guest", "guest", null, "function.name", "beginReplacingResource", "folder.id",
                              open.getResourceId(), "resource.info", mine, "preserved.id", mine.getResourceId()));
        assertNotNull(_f.call("guest", "guest", null, "function.name", "getResourceParts",
                              "resource.id", mine.getResourceId()));
        Object[][] asks = {
            { "beginReplacingResource", "folder.id", open.getResourceId(), "resource.info", theirs,
              "preserved.id", theirs.getResourceId() },
            { "BeginWritingResource", "folder.id", open.getResourceId(), "resource.info", theirs },
            { "getResourceParts", "resource.id", theirs.getResourceId() } };
        // Every request names Open as folder.id but refers to Theirs, and each one is refused with
        // the folder id of Closed. So the check uses the folder that actually holds the resource,
        // not the folder id that was sent.
        for (int i = 0; i < asks.length; i++) {
            // Prepends the key: { "getResourceParts", "resource.id", id } becomes {
            // "function.name", "getResourceParts", "resource.id", id }.
            Object[] kv = new Object[asks[i].length + 1];
            kv[0] = "function.name";
            System.arraycopy(asks[i], 0, kv, 1, asks[i].length);
            try {
                _f.call("guest", "guest", null, kv);
                // The fail message names the function that was wrongly allowed.
                fail(asks[i][0].toString());
            }
            catch (ResioXcp x) {
                assertEquals(55, x.getCode());
                assertEquals(closed.getResourceId(), x._folderId);
            }
        }
    }

    /**
     * Asks as guest to create a folder directly under the root.
     */
    private void folderAsGuest() throws Exception
    {
        _f.call("guest", "guest", null, "function.name", "createFolder", "folder.id", _root,
                "resource.info", new ResourceInfo(new ObjectId(), "X", new MIMEType("x-nlk-project/x-binary")));
    }
}
