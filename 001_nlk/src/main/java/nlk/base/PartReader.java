package nlk.base;

import java.util.Hashtable;

/**
 * A module that reads its own part of a resource when the resource is read: parts maps part names
 * to the ResourceReader of each part.
 */
public interface PartReader
{
    void readData(Object rsrc, Hashtable parts);
}
