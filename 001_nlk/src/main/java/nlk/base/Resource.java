/*
 * Adds one stored value to Entity: a ResourceInfo, kept directly in the entity's table under
 * RESOURCE_INFO_KEY rather than in a transient field.
 */
package nlk.base;

/**
 * A storable resource (a concept map, a map history ...): an entity with a ResourceInfo.
 */
public class Resource extends Entity
{
    protected Resource(int iADHtCapacity)
    {
        super(TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
    }

    protected Resource(ObjectId oid, int iADHtCapacity)
    {
        super(oid, TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
    }

    public ResourceInfo getResourceInfoRef()
    {
        return (ResourceInfo) get(RESOURCE_INFO_KEY);
    }

    public void setResourceInfoRef(ResourceInfo ri)
    {
        // Null removes the key, so getResourceInfoRef then returns null. Either way the resource
        // is marked modified.
        if (ri == null)
            remove(RESOURCE_INFO_KEY);
        else
            put(RESOURCE_INFO_KEY, ri);
        setModified();
    }

    protected static final String RESOURCE_INFO_KEY = "_resource_info";
    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private static final long serialVersionUID = 1L;
}
