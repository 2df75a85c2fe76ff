package nlk.acl.directory;

import java.security.Principal;

/**
 * A principal that stands for a group of principals (the directory's groups).
 */
public interface Group extends Principal
{
}
