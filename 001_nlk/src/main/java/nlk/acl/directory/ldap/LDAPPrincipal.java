/*
 * Wraps a directory entry as a Principal identified by its DN, with an optional display name;
 * equals and hashCode ignore the DN's case, so the same entry found twice compares equal.
 */
package nlk.acl.directory.ldap;

import java.io.Serializable;
import java.security.Principal;

/**
 * An entry of the LDAP directory: its name is the entry's DN, its user-friendly name the cn.
 */
public class LDAPPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private String _dn;
    private String _userFriendlyName;

    public LDAPPrincipal(String dn, String userFriendlyName)
    {
        _dn = dn;
        _userFriendlyName = userFriendlyName;
    }

    public String getName()
    {
        return _dn;
    }

    public String getUserFriendlyName()
    {
        // Falls back to the DN when the entry had no cn, so the display text is never null unless
        // the DN is.
        return _userFriendlyName != null ? _userFriendlyName : _dn;
    }

    public boolean equals(Object o)
    {
        return o instanceof LDAPPrincipal && ((LDAPPrincipal) o)._dn.equalsIgnoreCase(_dn);
    }

    public int hashCode()
    {
        // Lowercasing keeps hashCode consistent with equalsIgnoreCase in equals.
        return _dn.toLowerCase().hashCode();
    }

    public String toString()
    {
        return getUserFriendlyName();
    }
}
