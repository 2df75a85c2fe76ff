package nlk.util.storableEvents;

import java.io.IOException;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;

/**
 * Nodes (by id) merged into the node _nodeId. No map command merges nodes, so the map as it
 * is after the merge is kept and put back to replay it.
 */
public class EntityMergedAction extends Action
{
    public EntityMergedAction(String actionId, String clientUserName, ObjectId nodeId, Vector vMergedIds,
                              ConceptMap cmapAfterMerge) throws IOException
    {
        super(actionId, clientUserName);
        _cmapBytes = ReplaceCMapAction.toBytes(cmapAfterMerge);
        _nodeId = nodeId;
        _vEntities = vMergedIds;
    }

    public ObjectId getNodeId()
    {
        return _nodeId;
    }

    public ConceptMap getConceptMap() throws IOException, ClassNotFoundException
    {
        return (ConceptMap) ReplaceCMapAction.fromBytes(_cmapBytes);
    }

    protected ObjectId _nodeId;
    protected byte[] _cmapBytes;

    private static final long serialVersionUID = 1L;
}
