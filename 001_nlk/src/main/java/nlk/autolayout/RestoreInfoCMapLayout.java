package nlk.autolayout;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.GraphicalConceptMap;

/**
 * A layout of a map that can be put back: the canvas size, the location of each node
 * (RestoreInfoNode) and the shape of each connection (RestoreInfoEdge).
 */
public class RestoreInfoCMapLayout
{
    public RestoreInfoCMapLayout(GraphicalConceptMap gcmap, Vector nodes, Vector edges, int width, int height)
    {
        _nodes = (nodes == null) ? new Vector() : nodes;
        _edges = (edges == null) ? new Vector() : edges;
        _width = width;
        _height = height;
    }

    public int getCanvasWidth()
    {
        return _width;
    }

    public int getCanvasHeight()
    {
        return _height;
    }

    public Enumeration getRestoreInfosNodes()
    {
        return _nodes.elements();
    }

    public Enumeration getRestoreInfosEdges()
    {
        return _edges.elements();
    }

    private Vector _nodes;
    private Vector _edges;
    private int _width;
    private int _height;
}
