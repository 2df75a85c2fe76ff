package nlk.acl.directory;

/**
 * No principal of the directory has the name asked for.
 */
public class PrincipalNotFoundXcp extends Exception
{
    private static final long serialVersionUID = 1L;

    public PrincipalNotFoundXcp()
    {
    }

    public PrincipalNotFoundXcp(String msg)
    {
        super(msg);
    }

    public PrincipalNotFoundXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
