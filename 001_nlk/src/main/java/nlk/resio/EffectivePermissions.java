package nlk.resio;

import java.util.Hashtable;

/**
 * The permissions in force on a folder: permission name -> Vector of the principals
 * (account names, "guest", "*" = everyone) that hold it.
 */
public class EffectivePermissions extends Hashtable
{
    private static final long serialVersionUID = 1L;
}
