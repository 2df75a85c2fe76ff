package nlk.acl;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.resio.Config;
import nlk.resio.EffectivePermissions;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * Access control of the resource server. A folder's permissions (read, annotate,
 * add_modify_delete_resources, add_folder, modify_delete_folder, admin) each list the principals
 * holding them: account names, "guest", or "*" for everyone. A folder without a list of its own
 * uses its parent's; the root's default is everything for everyone, or, when root.folder.account
 * is set, read and annotate for everyone and the rest for that account (the server's
 * administrator, who always passes). Accounts are the server's own (accounts.properties in the
 * working area, account=password; guest/guest always), the administrator's, and later those of
 * the directory (authenticateInDirectory).
 */
public class CmapACLManager
{
    public static final String READ = "read";
    public static final String ANNOTATE = "annotate";
    public static final String AMD = "add_modify_delete_resources";
    public static final String ADD_FOLDER = "add_folder";
    public static final String MODIFY_DELETE_FOLDER = "modify_delete_folder";
    public static final String ADMIN = "admin";
    public static final String EVERYONE = "*";
    public static final String[] PERMISSIONS = { READ, ANNOTATE, AMD, ADD_FOLDER, MODIFY_DELETE_FOLDER, ADMIN };

    /** A principal accepted by this server. */
    public static class CmapPrincipal implements Principal, Serializable
    {
        private static final long serialVersionUID = 1L;

        public CmapPrincipal(String name) { _name = name; }

        public String getName() { return _name; }

        public boolean equals(Object o) { return (o instanceof CmapPrincipal) && _name.equals(((CmapPrincipal)o)._name); }

        public int hashCode() { return _name.hashCode(); }

        public String toString() { return _name; }

        private String _name;
    }

    /** Called by the PrivServer: reads the accounts and the folder permissions. */
    public static synchronized void init(AppSettings settings, String workDir)
    {
        _accountsFile = new File(workDir, "accounts.properties");
        Object root = settings.get(Config.ROOT_FOLDER_KEY);
        _permsFile = new File(new File(root != null ? root.toString() : Config.ROOT_FOLDER_DEFAULT).getAbsoluteFile(), ".cmapacl");
        Object a = settings.get(Config.ROOT_FOLDER_ACCOUNT);
        Object p = settings.get(Config.ROOT_FOLDER_PASSWORD);
        _adminAccount = (a != null && a.toString().trim().length() > 0) ? a.toString().trim() : null;
        _adminPassword = (p != null) ? p.toString() : "";
        _accounts = new Properties();
        _perms = new Hashtable();
        try {
            if (_accountsFile.exists()) {
                FileInputStream in = new FileInputStream(_accountsFile);
                try { _accounts.load(in); } finally { in.close(); }
            }
            if (_permsFile.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(_permsFile));
                try { _perms = (Hashtable)in.readObject(); } finally { in.close(); }
            }
        }
        catch (Exception e) {
            System.out.println("CmapACLManager::init: " + e);
        }
    }

    /** Adds (or changes) an account of this server. */
    public static synchronized void addAccount(String account, String password)
    {
        _accounts.setProperty(account, password);
        try {
            FileOutputStream out = new FileOutputStream(_accountsFile);
            try { _accounts.store(out, "accounts of this server: account=password"); } finally { out.close(); }
        }
        catch (IOException e) {
            System.out.println("CmapACLManager::addAccount: " + e);
        }
    }

    /** Sets who holds a permission on a folder (null clears the folder's own list for it). */
    public static synchronized void setFolderPermission(ObjectId folderId, String perm, Vector principals)
    {
        Hashtable t = (Hashtable)_perms.get(folderId);
        if (t == null) {
            if (principals == null)
                return;
            t = new Hashtable();
            _perms.put(folderId, t);
        }
        if (principals == null)
            t.remove(perm);
        else
            t.put(perm, new Vector(principals));
        if (t.isEmpty())
            _perms.remove(folderId);
        save();
    }

    /**
     * Takes the permissions from an ACL object sent by a client when it is a Map of
     * permission -> principals (a Collection, or a String separated by commas). Other objects
     * leave the permissions as they are.
     */
    public static synchronized void setFolderPermissions(ObjectId folderId, Object acl)
    {
        if (!(acl instanceof Map))
            return;
        Hashtable t = new Hashtable();
        for (Iterator it = ((Map)acl).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry)it.next();
            Vector names = new Vector();
            Object v = me.getValue();
            if (v instanceof Collection)
                for (Iterator valueIt = ((Collection)v).iterator(); valueIt.hasNext(); )
                    names.addElement(String.valueOf(valueIt.next()));
            else if (v != null)
                for (StringTokenizer st = new StringTokenizer(v.toString(), ", "); st.hasMoreTokens(); )
                    names.addElement(st.nextToken());
            t.put(String.valueOf(me.getKey()), names);
        }
        _perms.put(folderId, t);
        save();
    }

    public static synchronized void copyFolderPermissions(ObjectId fromId, ObjectId toId)
    {
        Hashtable t = (Hashtable)_perms.get(fromId);
        if (t != null) {
            Hashtable c = new Hashtable();
            for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
                Object k = e.nextElement();
                c.put(k, new Vector((Vector)t.get(k)));
            }
            _perms.put(toId, c);
            save();
        }
    }

    /** Who holds each permission on the folder; acl (if a Map) stands for the folder's own list. */
    public static synchronized EffectivePermissions getEffectivePermissions(ObjectId folderId, Object acl)
        throws ResioXcp
    {
        EffectivePermissions ep = new EffectivePermissions();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            Vector v = holders(folderId, PERMISSIONS[i]);
            if (acl instanceof Map && ((Map)acl).get(PERMISSIONS[i]) != null) {
                Object o = ((Map)acl).get(PERMISSIONS[i]);
                v = (o instanceof Collection) ? new Vector((Collection)o) : new Vector();
                if (!(o instanceof Collection))
                    for (StringTokenizer st = new StringTokenizer(o.toString(), ", "); st.hasMoreTokens(); )
                        v.addElement(st.nextToken());
            }
            ep.put(PERMISSIONS[i], new Vector(v));
        }
        return ep;
    }

    /**
     * The principal of the first login (user/password, then each [account, password] of the
     * accounts list) that holds the permission on the folder; ResioXcp 55 when there is none.
     */
    public static Principal checkAccessServerOnly(String user, String pwd, Vector accounts, String perm,
                                                  ObjectId folderId) throws ResioXcp
    {
        Principal p = check(logins(user, pwd, accounts), perm, folderId);
        if (p == null)
            throw denied(perm, folderId);
        return p;
    }

    public static Principal checkAdministratorServerOnly(String user, String pwd, Vector accounts, ObjectId folderId)
        throws ResioXcp
    {
        return checkAccessServerOnly(user, pwd, accounts, ADMIN, folderId);
    }

    /** The principal of the first [account, password] that holds the permission, or null. */
    public static Principal checkPermission(Vector accounts, String perm, ObjectId folderId)
    {
        try {
            return check(logins(null, null, accounts), perm, folderId);
        }
        catch (ResioXcp e) {
            return null;
        }
    }

    private static Vector logins(String user, String pwd, Vector accounts)
    {
        Vector v = new Vector();
        if (user != null) {
            Vector l = new Vector();
            l.addElement(user);
            l.addElement(pwd);
            v.addElement(l);
        }
        if (accounts != null)
            v.addAll(accounts);
        return v;
    }

    private static synchronized Principal check(Vector logins, String perm, ObjectId folderId) throws ResioXcp
    {
        Vector holders = holders(folderId, perm);
        Vector admins = holders(folderId, ADMIN);
        for (Enumeration e = logins.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (!(o instanceof Vector) || ((Vector)o).size() < 2)
                continue;
            Vector l = (Vector)o;
            Principal p = authenticate((String)l.elementAt(0), (String)l.elementAt(1));
            if (p == null)
                continue;
            String name = p.getName();
            if (name.equals(_adminAccount) || holds(admins, name) || holds(holders, name))
                return p;
        }
        return null;
    }

    private static boolean holds(Vector holders, String name)
    {
        return holders.contains(EVERYONE) || holders.contains(name);
    }

    /** The principals holding a permission on a folder: its own list, else its nearest ancestor's. */
    private static Vector holders(ObjectId folderId, String perm) throws ResioXcp
    {
        ObjectId id = (folderId != null) ? folderId : ProjectManager.getRootId();
        while (id != null) {
            Hashtable t = (Hashtable)_perms.get(id);
            if (t != null && t.get(perm) != null)
                return (Vector)t.get(perm);
            id = ProjectManager.getParentId(id);
        }
        Vector v = new Vector();
        if (_adminAccount == null || perm.equals(READ) || perm.equals(ANNOTATE))
            v.addElement(EVERYONE);
        else
            v.addElement(_adminAccount);
        return v;
    }

    /** The principal of an account of this server (or the directory), or null. */
    private static Principal authenticate(String account, String password)
    {
        if (account == null || password == null)
            return null;
        if (account.equals("guest") && password.equals("guest"))
            return new CmapPrincipal("guest");
        if (account.equals(_adminAccount) && password.equals(_adminPassword))
            return new CmapPrincipal(account);
        String pw = _accounts.getProperty(account);
        if (pw != null && pw.equals(password))
            return new CmapPrincipal(account);
        return authenticateInDirectory(account, password);
    }

    /**
     * The call point for the principals of the directory (nlk.base.Authentication; none without
     * ldap.host).
     */
    protected static Principal authenticateInDirectory(String account, String password)
    {
        return nlk.base.Authentication.authenticateAccount(account, password);
    }

    private static ResioXcp denied(String perm, ObjectId folderId)
    {
        ResioXcp x = new ResioXcp(55, perm + " on " + folderId);
        PrivServer ps = PrivServer.getPrivServer();
        x._serverId = (ps != null) ? ps.getServerId() : null;
        x._folderId = folderId;
        x._requiredPerm = perm;
        return x;
    }

    private static void save()
    {
        if (_permsFile == null)
            return;
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_permsFile));
            try { out.writeObject(_perms); } finally { out.close(); }
        }
        catch (IOException e) {
            System.out.println("CmapACLManager::save: " + e);
        }
    }

    private static File _accountsFile;
    private static File _permsFile;
    private static String _adminAccount;
    private static String _adminPassword;
    private static Properties _accounts = new Properties();
    private static Hashtable _perms = new Hashtable();
}
