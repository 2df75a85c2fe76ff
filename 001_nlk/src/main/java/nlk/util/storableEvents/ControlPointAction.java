package nlk.util.storableEvents;

import nlk.base.GraphicalEntity;

/**
 * A control point of an entity moved, added or removed; conType is the connection point of
 * the node for connection control points, -1 otherwise.
 */
public class ControlPointAction extends Action
{
    public ControlPointAction(String actionId, String clientUserName, int ctrlPt, int conType,
                              int x, int y, GraphicalEntity ge)
    {
        super(actionId, clientUserName);
        _ctrlPt = ctrlPt;
        _conType = conType;
        _x = x;
        _y = y;
        _ge = ge;
    }

    public int getCtrlPt()
    {
        return _ctrlPt;
    }

    public int getConType()
    {
        return _conType;
    }

    public int getX()
    {
        return _x;
    }

    public int getY()
    {
        return _y;
    }

    public Object getGraphicalEntity()
    {
        return _ge;
    }

    protected int _ctrlPt;
    protected int _conType;
    protected int _x;
    protected int _y;
    protected GraphicalEntity _ge;

    private static final long serialVersionUID = 1L;
}
