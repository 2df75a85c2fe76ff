package nlk.acl.directory;

/**
 * The directory refused the account (unknown user or wrong password).
 */
public class AccessDeniedXcp extends Exception
{
    private static final long serialVersionUID = 1L;

    public AccessDeniedXcp()
    {
    }

    public AccessDeniedXcp(String msg)
    {
        super(msg);
    }

    public AccessDeniedXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
