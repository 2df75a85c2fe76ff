package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A module that writes its own parts with a resource: returns the PartWriterData to write (null:
 * nothing). parts may hold the triggering event under "module.event".
 */
public interface PartWriter
{
    Vector getData(Object rsrc, Hashtable parts);
}
