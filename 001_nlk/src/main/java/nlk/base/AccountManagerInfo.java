package nlk.base;

import java.io.Serializable;

/**
 * Who asks for the account passwords of a folder to be mailed: the e-mail address given.
 */
public class AccountManagerInfo implements Serializable
{
    public AccountManagerInfo(String email)
    {
        _email = email;
    }

    public String getEmail()
    {
        return _email;
    }

    public String toString()
    {
        return _email;
    }

    private final String _email;

    private static final long serialVersionUID = 1L;
}
