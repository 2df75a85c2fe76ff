/*
 * Static helpers for creating, stamping, copying and classifying ResourceInfo objects for the
 * server classes.
 */
package nlk.resio;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * The few ResourceInfo operations the server makes.
 */
class ResourceInfoUtil
{
    static ResourceInfo newInfo(ObjectId id, String name, String mime)
    {
        return new ResourceInfo(id, name, new MIMEType(mime));
    }

    /** Records the folder (and this server) the info was found in. */
    static void cacheIds(ResourceInfo info, ObjectId folderId)
    {
        info.cacheProjectId(folderId);
        PrivServer ps = PrivServer.getPrivServer();
        // Without a running PrivServer only the folder id is recorded.
        if (ps != null)
            info.cacheServerId(ps.getServerId());
    }

    static ResourceInfo copy(ResourceInfo info)
    {
        try {
            return (ResourceInfo)info.clone();
        }
        catch (CloneNotSupportedException e) {
            // A failed clone is turned into an error rather than a checked exception.
            throw new InternalError(e.toString());
        }
    }

    static void touch(ResourceInfo info)
    {
        info.setTimeResourceModifiedRef(new ExtDate(System.currentTimeMillis()));
    }

    static boolean isFolder(ResourceInfo info)
    {
        // True only for MIME types whose major type matches ProjectManager.FOLDER_MIME's; a null
        // info or type gives false.
        return info != null && info.getResourceMIMETypeRef() != null
            && "x-nlk-project".equals(info.getResourceMIMETypeRef().getMajorType());
    }
}
