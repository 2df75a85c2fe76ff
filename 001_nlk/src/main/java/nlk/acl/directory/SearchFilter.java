package nlk.acl.directory;

import java.util.HashMap;

/**
 * What to search the directory for: "userType" (all, individual, group) and "queryParams"
 * (text a name must contain). A value may be null (no constraint).
 */
public class SearchFilter extends HashMap<String, String>
{
    private static final long serialVersionUID = 1L;
}
