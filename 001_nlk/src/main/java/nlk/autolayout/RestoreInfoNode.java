/*
 * Pairs a graphical node with the x,y position it had in a saved layout; the values are fixed at
 * construction and only read back.
 */
package nlk.autolayout;

import nlk.base.GraphicalNode;

/**
 * The location of a node in a layout.
 */
public class RestoreInfoNode
{
    public RestoreInfoNode(GraphicalNode gnode, int x, int y)
    {
        _gnode = gnode;
        _x = x;
        _y = y;
    }

    public GraphicalNode getGNode()
    {
        return _gnode;
    }

    public int getX()
    {
        return _x;
    }

    public int getY()
    {
        return _y;
    }

    private GraphicalNode _gnode;
    private int _x;
    private int _y;
}
