package nlk.resio;

import java.util.Hashtable;

/**
 * Snapshot of the resources of a server: resource id -> ResourceInfo (folders included).
 */
public class ResourceTable extends Hashtable
{
    private static final long serialVersionUID = 1L;
}
