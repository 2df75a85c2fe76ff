/*
 * Holds the server, project and resource ids that locate a resource; none of them can change after
 * construction. toString joins the three with slashes and prints "null" for any missing id.
 */
package nlk.base;

import java.io.Serializable;

/**
 * Where a resource lives: server, folder (project) and resource id.
 */
public class ResourceReference implements Serializable
{
    public ResourceReference(ObjectId serverId, ObjectId projectId, ObjectId resourceId)
    {
        _serverId = serverId;
        _projectId = projectId;
        _resourceId = resourceId;
    }

    public ObjectId getServerId()
    {
        return _serverId;
    }

    public ObjectId getProjectId()
    {
        return _projectId;
    }

    public ObjectId getResourceId()
    {
        return _resourceId;
    }

    public String toString()
    {
        return _serverId + "/" + _projectId + "/" + _resourceId;
    }

    /**
     * Set only by the constructor, which checks none of them for null.
     */
    private final ObjectId _serverId;
    private final ObjectId _projectId;
    private final ObjectId _resourceId;

    private static final long serialVersionUID = 1L;
}
