/*
 * Checks accounts against an LDAP directory and searches it for people and groups over JNDI. Every
 * public lookup first calls authenticate. authenticate finds the account's entry on an anonymous
 * connection, then binds again as that DN with the password. The searches run on the bound
 * context, which the three lookups close in finally. Naming errors become DirectoryXcp, and
 * rejected binds become AccessDeniedXcp.
 */
package nlk.base;

import edu.cyverix.utils.AppSettings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.ldap.LDAPGroup;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.resio.PrivServer;

/**
 * Accounts and principals of the server's LDAP directory (JNDI). Settings of the server (or
 * system properties): ldap.host (localhost), ldap.port (389), ldap.mode ("ssl" = ldaps, "tls" =
 * StartTLS, anything else plain), ldap.base (default: the directory's first naming context).
 * An account is the uid of a person entry; it is checked by binding with its DN and password.
 */
public class Authentication
{
    /**
     * isGroup must recognise the same three class names, or groups found here come back as plain
     * principals.
     */
    private static final String GROUP_CLASSES = "(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=posixGroup))";
    private static final String PERSON_CLASS = "(objectClass=person)";

    /**
     * The principal named name (its cn or uid), looked up with the account id/pwd.
     */
    public static java.security.Principal getPrincipal(String name, String id, String pwd)
        throws AccessDeniedXcp, DirectoryXcp, PrincipalNotFoundXcp
    {
        DirContext ctx = authenticate(id, pwd);
        try {
            // Matches a person or group whose cn or uid equals the name exactly; escape stops *,
            // parentheses or backslashes in the name from changing the filter. Only the first hit
            // is returned, so when entries share a name the directory's result order decides.
            String f = "(&(|" + PERSON_CLASS + GROUP_CLASSES + ")(|(cn=" + escape(name) + ")(uid=" + escape(name) + ")))";
            Vector found = search(ctx, f);
            if (found.isEmpty())
                throw new PrincipalNotFoundXcp(name);
            return (java.security.Principal) found.get(0);
        } finally {
            close(ctx);
        }
    }

    /**
     * The individuals and/or groups (filter "userType": all, individual, group) whose cn, uid,
     * mail, sn or given name contains the filter's "queryParams", searched with the account.
     */
    public static Enumeration getPrincipals(SearchFilter filter, String id, String pwd)
        throws AccessDeniedXcp, DirectoryXcp
    {
        String type = filter == null ? null : filter.get("userType");
        String query = filter == null ? null : filter.get("queryParams");
        // A missing or unknown userType means both persons and groups.
        String classes = "individual".equals(type) ? PERSON_CLASS : "group".equals(type) ? GROUP_CLASSES : "(|" + PERSON_CLASS + GROUP_CLASSES + ")";
        String f = classes;
        // A blank query leaves only the class filter, so every matching entry is listed; otherwise
        // a query " ann " becomes *ann*, matched as a substring in five attributes.
        if (query != null && query.trim().length() > 0) {
            String q = "*" + escape(query.trim()) + "*";
            f = "(&" + classes + "(|(cn=" + q + ")(uid=" + q + ")(mail=" + q + ")(sn=" + q + ")(givenName=" + q + ")))";
        }
        DirContext ctx = authenticate(id, pwd);
        try {
            // The Vector is filled before the context closes in finally, so the returned
            // enumeration stays usable.
            return search(ctx, f).elements();
        } finally {
            close(ctx);
        }
    }

    /**
     * The directory's principal of the account, or null when no directory is set (ldap.host) or
     * it does not accept the account (for the server's access control).
     */
    public static java.security.Principal authenticateAccount(String id, String pwd)
    {
        // Without ldap.host every account gets null, the same answer as for a refused one.
        if (setting("ldap.host", null) == null)
            return null;
        DirContext ctx = null;
        try {
            ctx = authenticate(id, pwd);
            // The bind has already checked the password; this search only turns the uid into a
            // principal.
            Vector found = search(ctx, "(&" + PERSON_CLASS + "(uid=" + escape(id) + "))");
            return found.isEmpty() ? null : (java.security.Principal) found.get(0);
        } catch (AccessDeniedXcp e) {
            return null;
        } catch (DirectoryXcp e) {
            System.out.println("Authentication: " + e.getMessage());
            return null;
        } finally {
            close(ctx);
        }
    }

    /**
     * A context bound as the account's entry; refuses unknown accounts and wrong passwords.
     */
    public static DirContext authenticate(String id, String pwd) throws AccessDeniedXcp, DirectoryXcp
    {
        // An empty password is refused because, under the LDAP standard, a simple bind with a name
        // and no password is an unauthenticated bind, not a password check.
        if (id == null || id.length() == 0 || pwd == null || pwd.length() == 0)
            throw new AccessDeniedXcp("account and password are required");
        String dn;
        // The DN lookup is anonymous, so the directory must let anonymous clients search person
        // entries by uid.
        DirContext anon = connect(null, null);
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[0]);
            NamingEnumeration en = anon.search(base(anon), "(&" + PERSON_CLASS + "(uid=" + escape(id) + "))", sc);
            if (!en.hasMore())
                throw new AccessDeniedXcp("unknown account " + id);
            // When several entries share the uid, the first one returned is used.
            dn = ((SearchResult) en.next()).getNameInNamespace();
        } catch (NamingException e) {
            throw new DirectoryXcp(e.toString(), e);
        } finally {
            close(anon);
        }
        // The second connect binds as the found DN; a wrong password surfaces there as
        // AccessDeniedXcp.
        return connect(dn, pwd);
    }

    private static Vector search(DirContext ctx, String filter) throws DirectoryXcp
    {
        Vector result = new Vector();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // cn supplies the display name, and objectClass tells groups from people.
            sc.setReturningAttributes(new String[] {"cn", "objectClass"});
            NamingEnumeration en = ctx.search(base(ctx), filter, sc);
            while (en.hasMore()) {
                SearchResult r = (SearchResult) en.next();
                Attributes attrs = r.getAttributes();
                Attribute cn = attrs.get("cn");
                String name = cn == null ? null : cn.get().toString();
                if (isGroup(attrs.get("objectClass")))
                    result.add(new LDAPGroup(r.getNameInNamespace(), name));
                else
                    result.add(new LDAPPrincipal(r.getNameInNamespace(), name));
            }
        } catch (NamingException e) {
            throw new DirectoryXcp(e.toString(), e);
        }
        return result;
    }

    private static boolean isGroup(Attribute objectClass) throws NamingException
    {
        // A missing objectClass attribute means "not a group", and names are compared without
        // case.
        for (int i = 0; objectClass != null && i < objectClass.size(); i++) {
            String c = objectClass.get(i).toString();
            if (c.equalsIgnoreCase("groupOfNames") || c.equalsIgnoreCase("groupOfUniqueNames") || c.equalsIgnoreCase("posixGroup"))
                return true;
        }
        return false;
    }

    private static DirContext connect(String dn, String pwd) throws AccessDeniedXcp, DirectoryXcp
    {
        String mode = setting("ldap.mode", "plain");
        boolean ssl = mode.equalsIgnoreCase("ssl");
        boolean tls = mode.equalsIgnoreCase("tls");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + setting("ldap.host", "localhost") + ":" + setting("ldap.port", ssl ? "636" : "389"));
        // Timeouts are in milliseconds, so an unreachable or silent directory fails as
        // DirectoryXcp after 5 s or 15 s.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "15000");
        try {
            // For plain and ssl the credentials sit in the environment, so the bind happens when
            // the context is created; with a null dn the context is anonymous.
            if (!tls) {
                if (dn != null) {
                    env.put(Context.SECURITY_AUTHENTICATION, "simple");
                    env.put(Context.SECURITY_PRINCIPAL, dn);
                    env.put(Context.SECURITY_CREDENTIALS, pwd);
                }
                return new InitialDirContext(env);
            }
            // With tls the connection starts unbound, TLS is negotiated, and only then are the
            // credentials added and bound by reconnect, so the password is sent only after
            // negotiation.
            LdapContext ctx = new InitialLdapContext(env, null);
            StartTlsResponse response = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
            response.negotiate();
            if (dn != null) {
                ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, pwd);
                ctx.reconnect(null);
            }
            return ctx;
        } catch (AuthenticationException e) {
            throw new AccessDeniedXcp("wrong password for " + dn, e);
        } catch (Exception e) {
            throw new DirectoryXcp(e.toString(), e);
        }
    }

    private static String base(DirContext ctx) throws NamingException
    {
        // An explicit ldap.base wins; otherwise the first namingContexts value of the root entry
        // is used.
        String base = setting("ldap.base", null);
        if (base != null)
            return base;
        Attribute nc = ctx.getAttributes("", new String[] {"namingContexts"}).get("namingContexts");
        if (nc == null)
            throw new NamingException("no ldap.base and no naming context in the directory");
        return nc.get(0).toString();
    }

    private static String setting(String key, String def)
    {
        Object value = null;
        // Any failure to get the server settings, even an Error, falls through to the system
        // property.
        try {
            AppSettings settings = PrivServer.getAppSettings();
            if (settings != null)
                value = settings.get(key);
        } catch (Throwable t) {
            // no server settings in this program
        }
        if (value == null)
            value = System.getProperty(key);
        // Values of any type are turned into strings, and def is used only when neither source has
        // the key.
        return value == null ? def : value.toString();
    }

    /** RFC 4515 escaping of a value in a search filter. */
    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void close(DirContext ctx)
    {
        // A null context is accepted so that finally blocks can pass one that was never opened,
        // and close failures are ignored.
        try {
            if (ctx != null)
                ctx.close();
        } catch (NamingException e) {
        }
    }
}
