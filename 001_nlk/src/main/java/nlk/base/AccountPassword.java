package nlk.base;

import java.io.Serializable;

/**
 * An account and password the user entered; _isPersisted: to be kept in the profile.
 */
public class AccountPassword implements Serializable
{
    public AccountPassword(String account, String password, boolean isPersisted)
    {
        _account = account;
        _password = password;
        _isPersisted = isPersisted;
    }

    public String _account;
    public String _password;
    public boolean _isPersisted;

    private static final long serialVersionUID = 1L;
}
