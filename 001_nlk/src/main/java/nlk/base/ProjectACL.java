package nlk.base;

import java.util.Hashtable;

/**
 * The access control list of a project folder: permission name -> Vector of principals.
 */
public class ProjectACL extends Hashtable
{
    public ProjectACL()
    {
        super(11);
    }

    private static final long serialVersionUID = 1L;
}
