/*
 * Runs this process's resource server. The constructor fixes the working and root directories,
 * loads or creates the server id, opens ProjectManager on the root and prepares the ACL manager,
 * makes the lock manager, starts the ServiceHost with its services, and schedules a timer that
 * releases idle read tokens. The static _privServer is set in the constructor, so the static
 * getters answer for the latest server built. Folder and resource methods change ProjectManager
 * entries and the matching files and directories, and the methods that change them are
 * synchronized on the server. Data goes through tokens: getResourceReader registers one, reads
 * stream from it, writes append to a temp buffer, and releasing the token commits that buffer into
 * the file or into one zip part through storeParts.
 */
package nlk.resio;

import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceHost;
import edu.cyverix.utils.AppSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nlk.acl.CmapACLManager;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ServerId;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapSettings;
import nlk.util.ServerRegistrar;

/**
 * The resource server of this process. It keeps folders and resources under server.rootfolder
 * (a folder is a directory, a resource a file; a resource of several parts is a zip file whose
 * entries are the parts, entry comment = MIME type, main part "cmap"), hosts the services that
 * server.services names (default: the ResourceService) on server.port, and tells its listeners
 * about every change. The last one made is the one getPrivServer() returns.
 */
public class PrivServer
{
    /**
     * Its value is a list of class names split on commas and spaces, so "a.B, c.D" names two
     * services.
     */
    public static final String SERVICES_KEY = "server.services";
    public static final String DEFAULT_SERVICES = "nlk.resio.ResourceService,nlk.indexer.IndexChangeService";
    /** Minutes an unused read token is kept. */
    public static int TOKEN_IDLE_MINUTES = 10;

    /**
     * The order of the steps matters: the id file lives in the working directory, and services are
     * created only after _privServer, the ACL manager and the lock manager exist.
     */
    public PrivServer(CMapSettings settings, String urlPrefix, Server owner) throws ResioXcp
    {
        _settings = settings;
        _urlPrefix = urlPrefix;
        _owner = owner;
        // The working directory is created here; the root folder is left to ProjectManager.open.
        _workDir = new File(setting(Config.WORK_AREA_KEY, Config.WORK_AREA_DEFAULT)).getAbsoluteFile();
        _workDir.mkdirs();
        _rootDir = new File(setting(Config.ROOT_FOLDER_KEY, Config.ROOT_FOLDER_DEFAULT)).getAbsoluteFile();
        _serverId = readServerId();
        // Set before startServices, so services that call getPrivServer while they start see this
        // server and not an earlier one or null.
        _privServer = this;
        ProjectManager.open(_rootDir, getServerName());
        CmapACLManager.init(settings, _workDir.getPath());
        _lockManager = new ResourceLockManager();
        startHost();
        startServices();
        // The timer thread is a daemon, so it does not keep the JVM alive. The first pass comes
        // one period after start, then one every TOKEN_IDLE_MINUTES; with the default of 10 that
        // is every 600000 ms.
        _timer = new Timer("PrivServer-tokens", true);
        _timer.schedule(new TimerTask() {
            public void run() {
                reapIdleTokens();
            }
        }, TOKEN_IDLE_MINUTES * 60000L, TOKEN_IDLE_MINUTES * 60000L);
    }

    // ------------------------------------------------------------ statics

    public static PrivServer getPrivServer()
    {
        // Null until the first PrivServer is built.
        return _privServer;
    }

    /** The settings of the server of this process, else the client's settings. */
    public static AppSettings getAppSettings()
    {
        PrivServer ps = _privServer;
        // Before any server exists, the client's settings are returned.
        return (ps != null) ? ps._settings : CMapSettings.getCMapSettings();
    }

    public static String getWorkingDirectory()
    {
        PrivServer ps = _privServer;
        if (ps != null)
            return ps._workDir.getPath();
        Object wa = CMapSettings.getCMapSettings().get(Config.WORK_AREA_KEY);
        // With no server, the client's work area setting is used, or the default, turned into an
        // absolute path.
        return new File(wa != null ? wa.toString() : Config.WORK_AREA_DEFAULT).getAbsolutePath();
    }

    // ------------------------------------------------------------ lifecycle

    private void startHost() throws ResioXcp
    {
        // Both numbers are trimmed and parsed. A value that is not a number throws
        // NumberFormatException and not ResioXcp.
        int port = Integer.parseInt(setting(Config.SERVER_PORT_KEY, Config.SERVER_PORT_DEFAULT).trim());
        int backlog = Integer.parseInt(setting(Config.SERVER_SOCKET_BACKLOG, "50").trim());
        try {
            // A remote server binds every interface (null); the client's own server binds only the
            // loopback address.
            InetAddress bind = isRemote() ? null : InetAddress.getByName("127.0.0.1");
            try {
                _host = new ServiceHost(port, backlog, bind);
            }
            catch (IOException e) {
                // A remote server must get its configured port, so the failure goes on to the
                // outer catch and becomes ResioXcp 50.
                if (isRemote())
                    throw e;
                // The client's own server takes any free port when its port is in use.
                System.out.println("PrivServer: port " + port + " is in use (" + e + "); taking a free port");
                // From here the real port may differ from the setting, so callers must ask
                // getPort.
                _host = new ServiceHost(0, backlog, bind);
            }
        }
        catch (IOException e) {
            throw new ResioXcp(50, e);
        }
        // The setting is in seconds and the host takes milliseconds: the default 60 becomes 60000.
        _host.setRequestReadTimeout(1000 * Integer.parseInt(setting(Config.REQUEST_READ_TIMEOUT, "60").trim()));
    }

    private void startServices()
    {
        for (StringTokenizer st = new StringTokenizer(setting(SERVICES_KEY, DEFAULT_SERVICES), ", "); st.hasMoreTokens(); ) {
            String className = st.nextToken();
            try {
                // Each service class needs a no-argument constructor. Any Throwable is caught, so
                // a class that is missing or fails only leaves out that service.
                Service s = (Service)Class.forName(className).getDeclaredConstructor().newInstance();
                // A service whose initService returns false is not added to the host.
                if (s.initService())
                    _host.addService(s);
                else
                    System.out.println("PrivServer: service " + className + " did not start");
            }
            catch (Throwable t) {
                System.out.println("PrivServer: could not start service " + className + ": " + t);
                t.printStackTrace();
            }
        }
        // Built after all services are added, so the ping answer lists the full set of service
        // names.
        Hashtable ping = new Hashtable();
        ping.put("server.id", getServerIdStr());
        ping.put("server.name", getServerName());
        ping.put("services", getNamesOfAllServices());
        ping.put("scope", ServerRegistrar.scopeList());
        _host.setPingAttributes(ping);
        // The host starts only after its services and ping attributes are in place.
        _host.start(!isRemote());
    }

    public void shutdown()
    {
        // The host stops first so no new requests arrive, then the timer, then every open token is
        // released.
        _host.shutdown();
        _timer.cancel();
        synchronized (_tokens) {
            for (Enumeration e = _tokens.elements(); e.hasMoreElements(); )
                ((ResourceToken)e.nextElement()).release();
            // Tokens dropped here are not committed; write buffers are committed only through
            // releaseResourceToken.
            _tokens.clear();
        }
        // ProjectManager is closed only if this server is still the current one, so an older
        // server shutting down leaves a newer one's store open.
        if (_privServer == this)
            ProjectManager.close();
    }

    public int getPort()
    {
        return _host.getPort();
    }

    public Vector getNamesOfAllServices()
    {
        return _host.getServiceNames();
    }

    public Vector getAllServices()
    {
        return _host.getServices();
    }

    public boolean isRemote()
    {
        // A server is treated as remote exactly when its owner is a RemoteServer; this choice sets
        // the binding, the port fallback, the default name and the default address.
        return _owner instanceof RemoteServer;
    }

    // ------------------------------------------------------------ identity and settings

    public String getSetting(String key)
    {
        Object v = _settings.get(key);
        return (v != null) ? v.toString() : null;
    }

    private String setting(String key, String def)
    {
        String v = getSetting(key);
        // A blank value counts as missing: "  " gives the default.
        return (v != null && v.trim().length() > 0) ? v : def;
    }

    private ObjectId readServerId() throws ResioXcp
    {
        // An explicit server.id setting wins. Next comes the file server.id in the working
        // directory. Failing both, a new id is generated and written to that file, so the next
        // start reuses it.
        String id = getSetting(Config.SERVER_ID_KEY);
        if (id != null && id.trim().length() > 0)
            return new ServerId(id.trim());
        File f = new File(_workDir, "server.id");
        try {
            if (f.exists()) {
                byte[] b = readFile(f);
                // The file is read as UTF-8 and trimmed. An empty file falls through to a new id,
                // which overwrites it.
                String s = new String(b, "UTF-8").trim();
                if (s.length() > 0)
                    return new ServerId(s);
            }
            ServerId sid = new ServerId();
            FileOutputStream out = new FileOutputStream(f);
            out.write(sid.toString().getBytes("UTF-8"));
            out.close();
            return sid;
        }
        catch (IOException e) {
            throw new ResioXcp(50, e);
        }
    }

    public ObjectId getServerId()
    {
        return _serverId;
    }

    public String getServerIdStr()
    {
        return _serverId.toString();
    }

    public String getServerName()
    {
        // A remote server defaults to its root directory's name; the client's own server defaults
        // to "My CMaps".
        return setting(Config.SERVER_NAME_KEY, isRemote() ? _rootDir.getName() : "My CMaps");
    }

    public String getOrganization()
    {
        return setting(Config.SERVER_ORG_KEY, Config.SERVER_ORG_DEFAULT);
    }

    public String getServerIPAddr()
    {
        String ip = getSetting(Config.SERVER_IP_ADDRESS_KEY);
        if (ip != null)
            return ip;
        // The local server answers with loopback, matching the address startHost binds.
        if (!isRemote())
            return "127.0.0.1";
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (IOException e) {
            // If the local host name cannot be resolved, loopback is returned instead of failing.
            return "127.0.0.1";
        }
    }

    public ResourceLockManager getResourceLockManager()
    {
        return _lockManager;
    }

    // ------------------------------------------------------------ listeners

    public void addListener(CMapServerListener l)
    {
        // A listener already in the list is not added again.
        if (!_listeners.contains(l))
            _listeners.addElement(l);
    }

    private Vector listeners()
    {
        // Notifications loop over this copy, so a listener may add listeners during a callback
        // without disturbing the loop.
        return (Vector)_listeners.clone();
    }

    void notifyReindexingComplete(ResourceTable table)
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).reindexingComplete(table);
    }

    public void notifyServiceResourceAdded(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceAdded(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceModified(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceModified(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceReplaced(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceReplaced(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceInfoChanged(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceInfoChanged(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceRead(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceRead(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resId, Hashtable attrs) throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceDeleted(_serverId, folderId, resId, attrs);
    }

    public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resId, boolean isFolder, Hashtable attrs)
        throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceDeleted(_serverId, folderId, resId, isFolder, attrs);
    }

    public void notifyServiceResourceMoved(ObjectId fromId, ObjectId toId, ObjectId resId, Hashtable attrs)
        throws ResioXcp
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).resourceMoved(_serverId, fromId, toId, resId, attrs);
    }

    // ------------------------------------------------------------ folders

    public ObjectId getRootFolderId() throws ResioXcp
    {
        return ProjectManager.getRootId();
    }

    public ResourceInfo getRootResourceInfo() throws ResioXcp
    {
        return infoOf(ProjectManager.getEntry(getRootFolderId()));
    }

    public Vector getRootFolderTOC() throws ResioXcp
    {
        return getFolderTOC(getRootFolderId());
    }

    /** The infos of a folder's contents, folders first, then by name. */
    public Vector getFolderTOC(ObjectId folderId) throws ResioXcp
    {
        // Folders sort before resources, and names compare case-insensitively. A null name
        // compares as the text "null".
        Vector entries = ProjectManager.getChildren(folderId);
        Collections.sort(entries, new Comparator() {
            public int compare(Object a, Object b) {
                ProjectManager.Entry x = (ProjectManager.Entry)a, y = (ProjectManager.Entry)b;
                if (x._isFolder != y._isFolder)
                    return x._isFolder ? -1 : 1;
                return String.valueOf(x._info.getResourceName()).compareToIgnoreCase(String.valueOf(y._info.getResourceName()));
            }
        });
        Vector v = new Vector();
        for (Enumeration e = entries.elements(); e.hasMoreElements(); )
            v.addElement(infoOf((ProjectManager.Entry)e.nextElement()));
        return v;
    }

    private ResourceInfo infoOf(ProjectManager.Entry e)
    {
        // The ids are cached with the parent's id, or with the entry's own id for the root, which
        // has no parent.
        ResourceInfoUtil.cacheIds(e._info, e._parentId != null ? e._parentId : e._id);
        return e._info;
    }

    public synchronized ResourceInfo createFolder(ObjectId parentId, ResourceInfo info, ProjectAclInfo aclInfo)
        throws ResioXcp
    {
        if (info == null)
            throw new ResioXcp(39, "no resource info");
        // The returned entry is not used. The lookup runs so that a parent id it rejects stops the
        // call before anything is created.
        ProjectManager.getFolderEntry(parentId);
        // A missing id is filled in here, so the caller's info object carries the new id
        // afterwards.
        if (info.getResourceId() == null)
            info.setResourceId(new ObjectId());
        // An id that already has a parent in ProjectManager is taken, and the call fails with code
        // 33.
        if (ProjectManager.getParentIdNoXcp(info.getResourceId()) != null)
            throw new ResioXcp(33, info.getResourceId().toString());
        // Whatever type was given, the new entry gets the folder MIME type.
        if (!ResourceInfoUtil.isFolder(info))
            info.setResourceMIMETypeRef(new nlk.base.MIMEType(ProjectManager.FOLDER_MIME));
        ProjectManager.Entry e = new ProjectManager.Entry();
        e._id = info.getResourceId();
        e._parentId = parentId;
        e._isFolder = true;
        e._info = info;
        e._aclInfo = aclInfo;
        e._fileName = ProjectManager.newFileName(parentId, info.getResourceName(), true);
        File dir = ProjectManager.getFile(e);
        // If the directory cannot be made, the call fails with 40 before the entry is stored, so
        // nothing is registered.
        if (!dir.mkdirs())
            throw new ResioXcp(40, dir.getPath());
        ProjectManager.putEntry(e);
        // Folder permissions are set only when ACL info was given; otherwise none are set here.
        if (aclInfo != null)
            CmapACLManager.setFolderPermissions(e._id, aclInfo);
        return infoOf(e);
    }

    public synchronized void renameFolder(ObjectId folderId, String name) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getFolderEntry(folderId);
        e._info.setResourceName(name);
        ResourceInfoUtil.touch(e._info);
        // The root has no parent, so only its stored name changes and its directory on disk keeps
        // its name.
        if (e._parentId != null)
            renameFile(e, name);
        ProjectManager.putEntry(e);
    }

    private void renameFile(ProjectManager.Entry e, String name) throws ResioXcp
    {
        // An entry with no file name has nothing on disk to rename.
        if (e._fileName == null)
            return;
        File old = ProjectManager.getFile(e);
        String fn = ProjectManager.newFileName(e._parentId, name, e._isFolder);
        String oldName = e._fileName;
        // The new name is set before renameTo because getFile(e) builds the target path from it.
        // If the rename fails, the old name is restored and 40 is thrown. If the old file does not
        // exist, only the new name is recorded.
        e._fileName = fn;
        if (old.exists() && !old.renameTo(ProjectManager.getFile(e))) {
            e._fileName = oldName;
            throw new ResioXcp(40, old.getPath());
        }
    }

    /** Deletes a folder with all it holds. */
    public synchronized void deleteFolder(ObjectId folderId) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getFolderEntry(folderId);
        // The root (no parent) cannot be deleted: code 43.
        if (e._parentId == null)
            throw new ResioXcp(43, "the root folder cannot be deleted");
        deleteTree(e);
    }

    private void deleteTree(ProjectManager.Entry e) throws ResioXcp
    {
        // Children are deleted first, depth-first, so each directory is empty when its own delete
        // runs. If a delete fails partway, the entries deleted up to that point stay deleted.
        if (e._isFolder) {
            for (Enumeration en = ProjectManager.getChildren(e._id).elements(); en.hasMoreElements(); )
                deleteTree((ProjectManager.Entry)en.nextElement());
        }
        if (e._fileName != null) {
            File f = ProjectManager.getFile(e);
            if (f.exists() && !f.delete())
                throw new ResioXcp(43, f.getPath());
        }
        // Each removed entry also loses its lock and its ProjectManager entry.
        _lockManager.removeLock(e._id);
        ProjectManager.removeEntry(e._id);
    }

    public ProjectACL getProjectACL(ObjectId folderId) throws ResioXcp
    {
        return (ProjectACL)ProjectManager.getFolderEntry(folderId)._acl;
    }

    public synchronized void setProjectACL(ObjectId folderId, ProjectACL acl, Vector users) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getFolderEntry(folderId);
        e._acl = acl;
        ProjectManager.putEntry(e);
        // The ACL is stored in the entry, applied to the ACL manager, and then announced to
        // listeners, in that order.
        CmapACLManager.setFolderPermissions(folderId, acl);
        notifyProjectAclModified(folderId);
    }

    public synchronized void setProjectAclInfo(ObjectId folderId, ProjectAclInfo aclInfo) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getFolderEntry(folderId);
        e._aclInfo = aclInfo;
        ProjectManager.putEntry(e);
        CmapACLManager.setFolderPermissions(folderId, aclInfo);
        notifyProjectAclModified(folderId);
    }

    private void notifyProjectAclModified(ObjectId folderId)
    {
        for (Enumeration e = listeners().elements(); e.hasMoreElements(); )
            ((CMapServerListener)e.nextElement()).projectAclModified(ProjectManager.getRootId(), folderId);
    }

    public ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        return (ProjectAclInfo)ProjectManager.getFolderEntry(folderId)._aclInfo;
    }

    /** The ACL info a new folder in this folder starts with: the nearest one set on the way to the root. */
    public ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        // Walks from the folder toward the root and returns the first ACL info found. With none on
        // the path, the result is null.
        for (ObjectId id = folderId; id != null; id = ProjectManager.getParentId(id)) {
            ProjectManager.Entry e = ProjectManager.getFolderEntry(id);
            if (e._aclInfo != null)
                return (ProjectAclInfo)e._aclInfo;
        }
        return null;
    }

    public EffectivePermissions getEffectivePermissions(ObjectId folderId, ProjectAclInfo aclInfo) throws ResioXcp
    {
        return CmapACLManager.getEffectivePermissions(folderId, aclInfo);
    }

    public EffectivePermissions getEffectivePermissionsForNewFolder(ObjectId parentId, ProjectAclInfo aclInfo)
        throws ResioXcp
    {
        // The parent is looked up first, so an id it rejects fails before permissions are
        // computed.
        ProjectManager.getFolderEntry(parentId);
        return CmapACLManager.getEffectivePermissions(parentId, aclInfo);
    }

    // ------------------------------------------------------------ resources

    public ResourceInfo getResourceInfo(ObjectId resId) throws ResioXcp
    {
        return infoOf(ProjectManager.getEntry(resId));
    }

    public ResourceInfo getResourceInfo(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        // The resource is found by its id alone, wherever it lives.
        return getResourceInfo(resId);
    }

    public synchronized void setResourceInfo(ObjectId folderId, ObjectId resId, ResourceInfo info) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getEntry(resId);
        // The caller's info is copied, so later changes to it do not reach the stored entry, and
        // the stored id is always resId.
        ResourceInfo ni = ResourceInfoUtil.copy(info);
        ni.setResourceId(resId);
        // Only a non-root folder whose name changes is renamed on disk. A resource keeps its file
        // name when its info name changes.
        if (e._isFolder && e._parentId != null && ni.getResourceName() != null
            && !ni.getResourceName().equals(e._info.getResourceName()))
            renameFile(e, ni.getResourceName());
        e._info = ni;
        ProjectManager.putEntry(e);
    }

    public synchronized void deleteResourceFromFolder(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getEntry(resId);
        // Folders go through deleteFolder, which refuses the root; any other resource is deleted
        // directly.
        if (e._isFolder)
            deleteFolder(resId);
        else
            deleteTree(e);
    }

    /** A resource of the folder with the same name and type as the given info (not the info's own). */
    public ObjectId findConflictingResourceId(ObjectId folderId, ResourceInfo info) throws ResioXcp
    {
        for (Enumeration en = ProjectManager.getChildren(folderId).elements(); en.hasMoreElements(); ) {
            ProjectManager.Entry e = (ProjectManager.Entry)en.nextElement();
            // The resource itself is never its own conflict.
            if (e._id.equals(info.getResourceId()))
                continue;
            String n = e._info.getResourceName();
            // A conflict needs an equal name and an equal MIME type, both compared
            // case-insensitively. A null type compares as "null".
            if (n != null && n.equalsIgnoreCase(info.getResourceName())
                && String.valueOf(e._info.getResourceMIMETypeRef()).equalsIgnoreCase(String.valueOf(info.getResourceMIMETypeRef())))
                return e._id;
        }
        return null;
    }

    public ResourceInfo copyResource(ObjectId resId, ObjectId dstFolderId, ResourceInfo dstInfo, ObjectId toReplace,
                                     boolean overwrite) throws ResioXcp
    {
        // Conflicts are looked up by the new info when one is given, otherwise by the source's own
        // info.
        ResourceInfo info = (dstInfo != null) ? dstInfo : getResourceInfo(resId);
        if (toReplace == null)
            toReplace = findConflictingResourceId(dstFolderId, info);
        return copyOrMoveResource(resId, dstFolderId, dstInfo, toReplace, overwrite, true);
    }

    public ResourceInfo moveResource(ObjectId resId, ObjectId dstFolderId, ObjectId toReplace, boolean overwrite)
        throws ResioXcp
    {
        if (toReplace == null)
            toReplace = findConflictingResourceId(dstFolderId, getResourceInfo(resId));
        return copyOrMoveResource(resId, dstFolderId, null, toReplace, overwrite, false);
    }

    /**
     * Copies or moves a resource (a folder with all it holds) into a folder. A copy gets a new id.
     * When toReplace names a resource of the destination and overwrite is set, that resource is
     * removed and its id passes to the copied / moved one; without overwrite the call fails (33).
     */
    public synchronized ResourceInfo copyOrMoveResource(ObjectId srcId, ObjectId dstFolderId, ResourceInfo dstInfo,
                                                        ObjectId toReplace, boolean overwrite, boolean isCopy)
        throws ResioXcp
    {
        ProjectManager.Entry src = ProjectManager.getEntry(srcId);
        // The destination must be a folder that ProjectManager accepts before anything changes.
        ProjectManager.getFolderEntry(dstFolderId);
        if (src._parentId == null)
            throw new ResioXcp(43, "the root folder cannot be copied or moved");
        if (src._isFolder) {
            // Walks up from the destination. If the source folder is met on the way, the
            // destination lies inside it: moving A into A/B fails with 43.
            for (ObjectId id = dstFolderId; id != null; id = ProjectManager.getParentId(id))
                if (id.equals(srcId))
                    throw new ResioXcp(43, "a folder cannot go into itself");
        }
        // Replacing the resource with itself counts as no replacement.
        if (toReplace != null && toReplace.equals(srcId))
            toReplace = null;
        if (toReplace != null) {
            if (!overwrite)
                throw new ResioXcp(33, toReplace.toString());
            // The replaced resource is deleted before the copy or move starts, so its name is
            // free. A later failure does not bring it back.
            deleteResourceFromFolder(dstFolderId, toReplace);
        }
        ResourceInfo info = ResourceInfoUtil.copy(dstInfo != null ? dstInfo : src._info);
        if (isCopy) {
            // A copy that replaces takes over the replaced id; otherwise it gets a new one.
            ObjectId newId = (toReplace != null) ? toReplace : new ObjectId();
            return infoOf(copyTree(src, dstFolderId, info, newId));
        }
        // The old file is resolved before the entry's parent and name change, since getFile builds
        // the path from them.
        File oldFile = (src._fileName != null) ? ProjectManager.getFile(src) : null;
        // Children are fetched only when the folder's id is about to change, because they must
        // then be pointed at the new id.
        Vector children = (src._isFolder && toReplace != null) ? ProjectManager.getChildren(srcId) : null;
        // The entry is removed under its old id before it is stored again with its new parent or
        // id.
        ProjectManager.removeEntry(srcId);
        ProjectManager.Entry e = src;
        e._parentId = dstFolderId;
        if (toReplace != null) {
            e._id = toReplace;
            info.setResourceId(toReplace);
            // The ACL follows the moved folder to the id it takes over.
            CmapACLManager.copyFolderPermissions(srcId, toReplace);
        }
        e._info = info;
        if (oldFile != null) {
            // The moved file gets a name in the destination folder. A failed rename throws 40
            // after the entry was removed, and the entry is not stored again.
            e._fileName = ProjectManager.newFileName(dstFolderId, info.getResourceName(), e._isFolder);
            if (oldFile.exists() && !oldFile.renameTo(ProjectManager.getFile(e)))
                throw new ResioXcp(40, oldFile.getPath());
        }
        ProjectManager.putEntry(e);
        if (children != null) {
            for (Enumeration en = children.elements(); en.hasMoreElements(); ) {
                ProjectManager.Entry c = (ProjectManager.Entry)en.nextElement();
                // Children are re-pointed at the new id; their files stay where they are.
                c._parentId = toReplace;
                ProjectManager.putEntry(c);
            }
        }
        return infoOf(e);
    }

    private ProjectManager.Entry copyTree(ProjectManager.Entry src, ObjectId dstFolderId, ResourceInfo info, ObjectId newId)
        throws ResioXcp
    {
        // The copy gets newId, and each descendant below it gets a fresh ObjectId, so no id in the
        // copied tree repeats one in the source.
        ProjectManager.Entry e = new ProjectManager.Entry();
        e._id = newId;
        info.setResourceId(newId);
        e._info = info;
        e._parentId = dstFolderId;
        e._isFolder = src._isFolder;
        // The ACL info and ACL are shared with the source entry, not copied.
        e._aclInfo = src._aclInfo;
        e._acl = src._acl;
        if (src._fileName != null) {
            e._fileName = ProjectManager.newFileName(dstFolderId, info.getResourceName(), e._isFolder);
            File to = ProjectManager.getFile(e);
            try {
                // A folder gets a new empty directory; the copy fills it one child at a time
                // through the recursion below.
                if (e._isFolder)
                    to.mkdirs();
                else
                    copyFile(ProjectManager.getFile(src), to);
            }
            catch (IOException x) {
                throw new ResioXcp(40, x);
            }
        }
        ProjectManager.putEntry(e);
        if (e._isFolder) {
            // Permissions are copied from the source folder's id to the new one before its
            // children are copied.
            CmapACLManager.copyFolderPermissions(src._id, newId);
            for (Enumeration en = ProjectManager.getChildren(src._id).elements(); en.hasMoreElements(); ) {
                ProjectManager.Entry c = (ProjectManager.Entry)en.nextElement();
                copyTree(c, newId, ResourceInfoUtil.copy(c._info), new ObjectId());
            }
        }
        return e;
    }

    private static void copyFile(File from, File to) throws IOException
    {
        // A source with no file on disk copies nothing, and no target file is created.
        if (!from.exists())
            return;
        InputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns 0 or -1.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
        finally {
            in.close();
            out.close();
        }
    }

    /** The infos from the resource up to the root (resource first, root last). */
    public Vector getResourceInfoPathToResource(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        Vector v = new Vector();
        // Starts with the resource itself: a map in folder F under the root gives map, F, root.
        for (ObjectId id = resId; id != null; id = ProjectManager.getParentId(id))
            v.addElement(getResourceInfo(id));
        return v;
    }

    /** The ids of the folders holding the resource, nearest first. */
    public Vector getFolderIdPathToResource(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        Vector v = new Vector();
        // Starts at the parent, so the resource itself is not included.
        for (ObjectId id = ProjectManager.getParentId(resId); id != null; id = ProjectManager.getParentId(id))
            v.addElement(id);
        return v;
    }

    /** The file paths from the resource up to the root folder (root folder last). */
    public Vector getFolderPathToResource(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        Vector v = new Vector();
        for (ObjectId id = resId; id != null; id = ProjectManager.getParentId(id))
            v.addElement(ProjectManager.getFile(ProjectManager.getEntry(id)).getPath());
        return v;
    }

    /** The names of the knowledge-model folders holding the resource, nearest first. */
    public Vector getKnowledgeModelPathToResource(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        Vector v = new Vector();
        for (ObjectId id = ProjectManager.getParentId(resId); id != null; id = ProjectManager.getParentId(id)) {
            ResourceInfo ri = getResourceInfo(id);
            // Only ancestors whose MIME minor type is exactly "x-nlk-knowledgemodel" are listed.
            if (ri.getResourceMIMETypeRef() != null
                && "x-nlk-knowledgemodel".equals(ri.getResourceMIMETypeRef().getMinorType()))
                v.addElement(ri.getResourceName());
        }
        return v;
    }

    /** The file that holds a resource. */
    public File getResourceFile(ObjectId resId) throws ResioXcp
    {
        ProjectManager.Entry e = ProjectManager.getEntry(resId);
        // An entry with no file name has no file: code 32.
        if (e._fileName == null)
            throw new ResioXcp(32, resId.toString());
        return ProjectManager.getFile(e);
    }

    // ------------------------------------------------------------ parts and writing

    /** name -> ZipEntry of a zip file; empty for a file that is not a zip. */
    public Hashtable getZipEntries(String path) throws IOException
    {
        Hashtable h = new Hashtable();
        ZipFile zf;
        try {
            // A file that is not a zip gives an empty table. Other I/O errors go on to the caller.
            zf = new ZipFile(path);
        }
        catch (ZipException e) {
            return h;
        }
        try {
            for (Enumeration e = zf.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                h.put(ze.getName(), ze);
            }
        }
        finally {
            zf.close();
        }
        return h;
    }

    /** part name -> MIME type (entry comment) of a resource; empty for a single-part resource. */
    public Hashtable getResourceParts(ObjectId resId) throws ResioXcp
    {
        Hashtable parts = new Hashtable();
        try {
            Hashtable entries = getZipEntries(getResourceFile(resId).getPath());
            for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                String c = ze.getComment();
                // A part with no entry comment gets the MIME type mapped from its name.
                parts.put(ze.getName(), c != null ? c : nlk.util.MIMETypeFileInfoMapper.mapPartNameToMIMEType(ze.getName()));
            }
        }
        catch (IOException e) {
            throw new ResioXcp(41, e);
        }
        return parts;
    }

    /**
     * Stores a resource written part by part (WriteManager): the parts given replace those of the
     * same name, the parts named in partsToDelete are dropped, the others are kept.
     */
    synchronized ResourceInfo storeParts(WriteInfo wi, Hashtable partsToDelete) throws ResioXcp
    {
        ObjectId id = wi.getResourceId();
        ProjectManager.Entry e;
        try {
            // An unknown id is not an error here: a new entry is made, so storing a resource for
            // the first time also creates it.
            e = ProjectManager.getEntry(id);
        }
        catch (ResioXcp x) {
            e = new ProjectManager.Entry();
            e._id = id;
        }
        // A folder cannot hold parts: code 33.
        if (e._isFolder)
            throw new ResioXcp(33, id.toString());
        // An existing resource stays in its own folder; the WriteInfo's folder is used only for a
        // new one.
        ObjectId folderId = (e._parentId != null) ? e._parentId : wi.getFolderId();
        e._parentId = folderId;
        ResourceInfo info = ResourceInfoUtil.copy(wi.getResourceInfo());
        info.setResourceId(id);
        // The stored info is a copy, carries the resource id and is touched.
        ResourceInfoUtil.touch(info);
        if (e._fileName == null)
            e._fileName = ProjectManager.newFileName(folderId, info.getResourceName(), false);
        File file = ProjectManager.getFile(e);
        Vector names = new Vector();
        Hashtable data = new Hashtable(), mimes = new Hashtable();
        try {
            // Parts already on disk are loaded first, so parts not named in the WriteInfo are
            // kept.
            if (file.exists())
                readParts(file, names, data, mimes, info);
            for (Enumeration en = wi.getPartNames().elements(); en.hasMoreElements(); ) {
                String p = (String)en.nextElement();
                byte[] b = wi.getPartData(p);
                // A part given with null data is removed rather than written.
                if (b == null) {
                    names.removeElement(p);
                    continue;
                }
                if (!names.contains(p))
                    names.addElement(p);
                data.put(p, b);
                mimes.put(p, wi.getPartMime(p));
            }
            // Only the keys of partsToDelete matter; their values are ignored.
            if (partsToDelete != null)
                for (Enumeration en = partsToDelete.keys(); en.hasMoreElements(); )
                    names.removeElement(en.nextElement());
            // The main part "cmap" is always written as the first entry.
            if (names.remove("cmap"))
                names.insertElementAt("cmap", 0);
            // The zip is written to a hidden temp file beside the target and renamed over it only
            // when it is complete. The old file is deleted first, since File.renameTo onto an
            // existing file fails on some platforms.
            File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(tmp));
            try {
                for (Enumeration en = names.elements(); en.hasMoreElements(); ) {
                    String p = (String)en.nextElement();
                    ZipEntry ze = new ZipEntry(p);
                    String m = (String)mimes.get(p);
                    ze.setComment(m != null ? m : nlk.util.MIMETypeFileInfoMapper.mapPartNameToMIMEType(p));
                    zout.putNextEntry(ze);
                    zout.write((byte[])data.get(p));
                    zout.closeEntry();
                }
            }
            finally {
                zout.close();
            }
            file.delete();
            if (!tmp.renameTo(file))
                throw new IOException("cannot rename " + tmp);
        }
        catch (IOException x) {
            throw new ResioXcp(40, x);
        }
        // The entry changes only after the file is in place, so a write that fails leaves the
        // stored info as it was.
        e._info = info;
        ProjectManager.putEntry(e);
        return infoOf(e);
    }

    private void readParts(File file, Vector names, Hashtable data, Hashtable mimes, ResourceInfo info)
        throws IOException
    {
        Hashtable entries = getZipEntries(file.getPath());
        // A file that is not a zip is taken as one part, "cmap". Its MIME type comes from the
        // resource info, so the first multi-part store turns a plain file into a zip.
        if (entries.isEmpty()) {
            names.addElement("cmap");
            data.put("cmap", readFile(file));
            if (info.getResourceMIMETypeRef() != null)
                mimes.put("cmap", info.getResourceMIMETypeRef().toString());
            return;
        }
        // Data is read with ZipInputStream, but comments come from the ZipFile entries, because
        // the streamed entries carry no comments.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                ZipEntry full = (ZipEntry)entries.get(ze.getName());
                names.addElement(ze.getName());
                data.put(ze.getName(), readAll(zin, -1));
                if (full != null && full.getComment() != null)
                    mimes.put(ze.getName(), full.getComment());
            }
        }
        finally {
            zin.close();
        }
    }

    static byte[] readAll(InputStream in, int max) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // A negative max reads to the end. Otherwise no more than max bytes are read: max 10000
        // reads 8192, then 1808, and stops. The loop also stops when read returns 0 or -1.
        while ((max < 0 || out.size() < max)
               && (n = in.read(buf, 0, max < 0 ? buf.length : Math.min(buf.length, max - out.size()))) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] readFile(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in, -1);
        }
        finally {
            in.close();
        }
    }

    // ------------------------------------------------------------ read tokens

    public ResourceReader getResourceReader(ObjectId folderId, ObjectId resId) throws ResioXcp
    {
        // The empty part name selects the main part.
        return getResourceReader(folderId, resId, "");
    }

    /** With unzip, the part is copied to a file of its own (read as a plain file, e.g. by the indexer). */
    public ResourceReader getResourceReader(ObjectId folderId, ObjectId resId, String partName, boolean unzip)
        throws ResioXcp
    {
        // The cast assumes the three-argument method returns a TokenResourceReader, which it
        // always does.
        TokenResourceReader rd = (TokenResourceReader)getResourceReader(folderId, resId, partName);
        if (!unzip)
            return rd;
        try {
            // The temp copy goes in the working directory and is recorded under the token id, so
            // releaseResourceToken deletes it.
            File f = File.createTempFile("part", ".tmp", _workDir);
            java.net.URLConnection c = rd.getURLToResource().openConnection();
            c.setUseCaches(false);
            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(readAll(in, -1));
            }
            finally {
                out.close();
                in.close();
            }
            _unzipped.put(rd.getTokenId(), f);
            // The reader returned points at the temp copy with a null part name, so it reads as a
            // plain file; it keeps the original token's id.
            return new TokenResourceReader(_serverId, rd.getTokenId(), rd.getResourceInfo(), f.length(), null, f);
        }
        catch (IOException e) {
            throw new ResioXcp(41, e);
        }
    }

    /** Opens a read token on a part of a resource ("" or "cmap" = main part, null = whole file). */
    public ResourceReader getResourceReader(ObjectId folderId, ObjectId resId, String partName) throws ResioXcp
    {
        ResourceInfo info = getResourceInfo(resId);
        File f = getResourceFile(resId);
        // The token remembers the part, the file path, the parent folder and the info; reads and
        // later commits use these.
        ResourceToken token = new ResourceToken(partName, f.getPath(), ProjectManager.getParentId(resId), resId,
                                                info, null);
        // Kept until released or reaped. The timer releases a token that is not used for a whole
        // period.
        synchronized (_tokens) {
            _tokens.put(token.getId(), token);
        }
        return new TokenResourceReader(_serverId, token.getId(), info, token.getResourceLength(),
                                       token.getPartName(), f);
    }

    public ResourceToken getResourceToken(ObjectId tokenId)
    {
        synchronized (_tokens) {
            return (ResourceToken)_tokens.get(tokenId);
        }
    }

    private ResourceToken token(ObjectId tokenId) throws ResioXcp
    {
        ResourceToken t = getResourceToken(tokenId);
        if (t == null)
            throw new ResioXcp(42, String.valueOf(tokenId));
        return t;
    }

    /** The next bytes of the token's part, at most max; an empty array at the end. */
    public byte[] readResourceBytes(ObjectId tokenId, int max) throws ResioXcp
    {
        ResourceToken t = token(tokenId);
        // Reads of one token are serialized on the token, so two callers never share a stream
        // read.
        synchronized (t) {
            InputStream in = t.getInputStream();
            if (in == null)
                throw new ResioXcp(40, t.toString());
            try {
                // A negative max means no limit.
                return readAll(in, max < 0 ? Integer.MAX_VALUE : max);
            }
            catch (IOException e) {
                throw new ResioXcp(40, e);
            }
        }
    }

    public byte[] readResourceBytes(ObjectId tokenId) throws ResioXcp
    {
        return readResourceBytes(tokenId, Integer.MAX_VALUE);
    }

    public long getResourceLength(ObjectId tokenId) throws ResioXcp
    {
        return token(tokenId).getResourceLength();
    }

    /**
     * Writes len bytes of data (from offset) through a token; the bytes written through one
     * token replace the token's part (or whole file) when the token is released.
     */
    public void writeResourceBytes(ObjectId tokenId, byte[] data, int offset, int len) throws ResioXcp
    {
        ResourceToken t = token(tokenId);
        synchronized (t) {
            try {
                // Each token has one temp buffer in the working directory, made on the first
                // write.
                File buf = (File)_writeBuffers.get(tokenId);
                if (buf == null) {
                    buf = File.createTempFile("wrt", ".tmp", _workDir);
                    _writeBuffers.put(tokenId, buf);
                }
                RandomAccessFile raf = new RandomAccessFile(buf, "rw");
                try {
                    // Every call appends at the end of the buffer, so the chunks must arrive in
                    // order.
                    raf.seek(raf.length());
                    raf.write(data, offset, len);
                }
                finally {
                    raf.close();
                }
            }
            catch (IOException e) {
                throw new ResioXcp(40, e);
            }
        }
    }

    public void releaseResourceToken(ObjectId tokenId) throws ResioXcp
    {
        ResourceToken t;
        synchronized (_tokens) {
            // The token leaves the table under the lock first, so a second release for the same id
            // finds nothing and returns.
            t = (ResourceToken)_tokens.remove(tokenId);
        }
        // The unzipped copy is deleted even when the token is already gone.
        File unzipped = (File)_unzipped.remove(tokenId);
        if (unzipped != null)
            unzipped.delete();
        if (t == null)
            return;
        // The token is released before its buffer is committed. The buffer is deleted whether or
        // not the commit succeeds.
        t.release();
        File buf = (File)_writeBuffers.remove(tokenId);
        if (buf != null) {
            try {
                commitWrite(t, buf);
            }
            finally {
                buf.delete();
            }
        }
    }

    private synchronized void commitWrite(ResourceToken t, File buf) throws ResioXcp
    {
        try {
            byte[] b = readFile(buf);
            // With no part name the whole file is overwritten with the bytes. With a part name,
            // only that part is replaced through storeParts, and the other parts are kept.
            if (t.getPartName() == null) {
                FileOutputStream out = new FileOutputStream(t.getPathname());
                out.write(b);
                out.close();
            }
            else {
                WriteInfo wi = new WriteInfo(t.getFolderId(), getResourceInfo(t.getResourceId()), t.getResourceId(), false);
                wi.putPart(t.getPartName(), t.getContentType(), b);
                storeParts(wi, null);
            }
        }
        catch (IOException e) {
            throw new ResioXcp(40, e);
        }
    }

    private void reapIdleTokens()
    {
        // Ids are collected under the lock and released outside it, because releaseResourceToken
        // takes the lock itself and may commit a write.
        Vector idle = new Vector();
        synchronized (_tokens) {
            for (Enumeration e = _tokens.elements(); e.hasMoreElements(); ) {
                ResourceToken t = (ResourceToken)e.nextElement();
                // A token counts as idle when getSetWasAccessed(false) reports no use since the
                // last pass.
                if (!t.getSetWasAccessed(false))
                    idle.addElement(t.getId());
            }
        }
        for (Enumeration e = idle.elements(); e.hasMoreElements(); ) {
            try {
                releaseResourceToken((ObjectId)e.nextElement());
            }
            catch (ResioXcp x) {
                // A failed release is printed so the remaining idle tokens are still released.
                x.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------ locks and messages

    public void unlockResource(LockToken token) throws ResioXcp
    {
        _lockManager.releaseLock(token);
    }

    public void transferResourceLock(LockToken token, ObjectId clientId) throws ResioXcp
    {
        // The held lock is found by server and resource, the pair LockToken.equals uses. If no
        // lock is held, the call fails with 42.
        LockToken held = _lockManager.getLock(token.getServerId(), token.getResourceId());
        if (held == null)
            throw new ResioXcp(42, token.getResourceId().toString());
        ObjectId old = held.getLockInfo().getClientId();
        _lockManager.transferLock(held, clientId);
        // The former holder, when there is one and it differs, gets the queued message
        // "lock.transferred:" followed by the resource id.
        if (old != null && !old.equals(clientId))
            postMessage(old, "lock.transferred:" + token.getResourceId());
    }

    public void postMessage(ObjectId clientId, Object message)
    {
        synchronized (_messages) {
            // Each client has its own queue, made on the first message.
            Vector v = (Vector)_messages.get(clientId);
            if (v == null)
                _messages.put(clientId, v = new Vector());
            v.addElement(message);
        }
    }

    /** The messages waiting for a client (taken out of the queue). */
    public Vector getMessages(ObjectId clientId)
    {
        if (clientId == null)
            return new Vector();
        synchronized (_messages) {
            // Removing the queue means each message is handed out only once.
            Vector v = (Vector)_messages.remove(clientId);
            return (v != null) ? v : new Vector();
        }
    }

    /**
     * The server the static getters answer for; each new PrivServer replaces it.
     */
    private static PrivServer _privServer;

    private CMapSettings _settings;
    private String _urlPrefix;
    private Server _owner;
    private File _workDir;
    private File _rootDir;
    private ObjectId _serverId;
    private ServiceHost _host;
    private ResourceLockManager _lockManager;
    private Timer _timer;
    private Vector _listeners = new Vector();
    private Hashtable _tokens = new Hashtable();
    /**
     * token id -> temp file that holds the bytes written through that token, until release.
     */
    private Hashtable _writeBuffers = new Hashtable();
    /** token id -> the copy of its part made for getResourceReader(..., unzip) */
    private Hashtable _unzipped = new Hashtable();
    /**
     * client id -> Vector of the messages waiting for it.
     */
    private Hashtable _messages = new Hashtable();
}
