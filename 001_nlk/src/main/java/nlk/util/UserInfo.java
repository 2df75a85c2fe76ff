/*
 * Holds the user's details, set once by the constructor and read through getters, with no setters.
 * toString gives the name followed by the e-mail in angle brackets.
 */
package nlk.util;

import java.io.Serializable;

/**
 * The user of the client: name, e-mail, organization and the account used with servers.
 */
public class UserInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public UserInfo(String name, String email, String organization, String account, String password)
    {
        _name = name;
        _email = email;
        _organization = organization;
        _account = account;
        _password = password;
    }

    public String getName() { return _name; }

    public String getEmail() { return _email; }

    public String getOrganization() { return _organization; }

    public String getAccount() { return _account; }

    public String getPassword() { return _password; }

    /**
     * An unset value prints as null; a name of Ann with no e-mail gives Ann <null>.
     */
    public String toString() { return _name + " <" + _email + ">"; }

    private String _name;
    private String _email;
    private String _organization;
    private String _account;
    private String _password;
}
