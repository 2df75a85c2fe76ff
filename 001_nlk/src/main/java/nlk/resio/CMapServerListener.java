/*
 * Callbacks for objects registered through PrivServer.addListener. PrivServer calls them directly
 * on the thread that made the change, looping over a copy of its listener list. Each call passes
 * PrivServer's own server id, the folder and resource ids involved, and the attributes given to
 * the change.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.indexer.RuleJustification;

/**
 * Told by the PrivServer about changes of its resources (added, modified, moved, deleted...).
 */
public interface CMapServerListener
{
    public void handleCondition(ObjectId serverId, String message, RuleJustification rj);

    /**
     * PrivServer passes the root folder id as projectId and the folder whose ACL changed as
     * folderId.
     */
    public void projectAclModified(ObjectId projectId, ObjectId folderId);

    public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    public void resourceReplaced(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    public void resourceMoved(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId,
                              Hashtable attributes);

    public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes);

    /**
     * The variant PrivServer calls when the caller states whether the deleted resource was a
     * folder.
     */
    public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean isFolder,
                                Hashtable attributes);

    /**
     * Receives the resource table that reindexing built.
     */
    public void reindexingComplete(ResourceTable cache);

    public void rootDirectoryChanged();

    public void clientCollaborationChanged(boolean on, ObjectId resourceId, Hashtable attributes);

    public void clientCollaborationChatSent(ObjectId resourceId, Hashtable attributes);
}
