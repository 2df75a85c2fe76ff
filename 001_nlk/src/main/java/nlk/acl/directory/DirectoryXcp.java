package nlk.acl.directory;

/**
 * The directory could not be reached or failed to answer.
 */
public class DirectoryXcp extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryXcp()
    {
    }

    public DirectoryXcp(String msg)
    {
        super(msg);
    }

    public DirectoryXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
