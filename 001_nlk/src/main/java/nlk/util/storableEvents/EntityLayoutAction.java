package nlk.util.storableEvents;

import java.util.Vector;

/**
 * A new layout of the map: canvas size, node locations and connection shapes before and
 * after, in the string vectors the handlers build.
 */
public class EntityLayoutAction extends Action
{
    public EntityLayoutAction(String actionId, String clientUserName, Vector prevCanvas, Vector newCanvas,
                              Vector prevNodes, Vector newNodes, Vector prevEdges, Vector newEdges)
    {
        super(actionId, clientUserName);
        _prevCanvas = prevCanvas;
        _newCanvas = newCanvas;
        _prevNodes = prevNodes;
        _newNodes = newNodes;
        _prevEdges = prevEdges;
        _newEdges = newEdges;
    }

    public Vector getPrevCanvasInfo() { return _prevCanvas; }
    public Vector getNewCanvasInfo() { return _newCanvas; }
    public Vector getPrevNodes() { return _prevNodes; }
    public Vector getNewNodes() { return _newNodes; }
    public Vector getPrevEdges() { return _prevEdges; }
    public Vector getNewEdges() { return _newEdges; }

    protected Vector _prevCanvas, _newCanvas, _prevNodes, _newNodes, _prevEdges, _newEdges;

    private static final long serialVersionUID = 1L;
}
