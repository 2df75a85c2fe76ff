package nlk.acl.directory.ldap;

import nlk.acl.directory.Group;

/**
 * A group entry of the LDAP directory.
 */
public class LDAPGroup extends LDAPPrincipal implements Group
{
    private static final long serialVersionUID = 1L;

    public LDAPGroup(String dn, String userFriendlyName)
    {
        super(dn, userFriendlyName);
    }
}
