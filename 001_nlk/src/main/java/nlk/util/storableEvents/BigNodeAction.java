package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ObjectId;

/**
 * Nodes (by id) put into or taken out of a big node, or a big node expanded or shrunk.
 */
public class BigNodeAction extends Action
{
    public BigNodeAction(String actionId, String clientUserName, ObjectId nodeId, Vector vNodeIds)
    {
        super(actionId, clientUserName);
        _nodeId = nodeId;
        _vEntities = vNodeIds;
    }

    public BigNodeAction(String actionId, String clientUserName, ObjectId nodeId, boolean expanded)
    {
        super(actionId, clientUserName);
        _nodeId = nodeId;
        _expanded = expanded;
    }

    public ObjectId getNodeId()
    {
        return _nodeId;
    }

    public boolean isNodeExpanded()
    {
        return _expanded;
    }

    protected ObjectId _nodeId;
    protected boolean _expanded;

    private static final long serialVersionUID = 1L;
}
