package nlk.base;

import java.util.Hashtable;

/**
 * The access settings of a project folder as named values (e.g. inherit flag, permission lists).
 */
public class ProjectAclInfo extends Hashtable
{
    public ProjectAclInfo()
    {
        super(11);
    }

    private static final long serialVersionUID = 1L;
}
