/*
 * Records an entity change in one of four forms, each filled by its own constructor: new text, a
 * style sheet with the modifyDefault flag, several entity ids in _vEntities with their point
 * values, or one new location. Fields of the other forms keep their defaults, so their getters
 * return null or false, and a reader must know which form it holds.
 */
package nlk.util.storableEvents;

import java.awt.Point;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.StyleSheet;

/**
 * A change of one entity (text, styles, location) or the move of several entities
 * (ids with their new points).
 */
public class EntityModifiedAction extends Action
{
    public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, String text)
    {
        super(actionId, clientUserName);
        _entityId = entityId;
        _text = text;
    }

    public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId,
                                boolean modifyDefault, StyleSheet style)
    {
        super(actionId, clientUserName);
        _entityId = entityId;
        _modifyDefault = modifyDefault;
        _style = style;
    }

    /**
     * This form leaves _entityId null; the ids come from getVectorOfEntities().
     */
    public EntityModifiedAction(String actionId, String clientUserName, Vector vEntityIds, Vector vExtPointValues)
    {
        super(actionId, clientUserName);
        _vEntities = vEntityIds;
        _vExtPointValues = vExtPointValues;
    }

    /**
     * The location form builds its Point here; x 40 and y 15, for example, make getPoint() return
     * (40,15).
     */
    public EntityModifiedAction(String actionId, String clientUserName, ObjectId entityId, int x, int y)
    {
        super(actionId, clientUserName);
        _entityId = entityId;
        _point = new Point(x, y);
    }

    public ObjectId getEntityId()
    {
        return _entityId;
    }

    public String getText()
    {
        return _text;
    }

    public boolean getModifyDefault()
    {
        return _modifyDefault;
    }

    public StyleSheet getStyle()
    {
        return _style;
    }

    public Point getPoint()
    {
        return _point;
    }

    public Vector getVExtPointValues()
    {
        return _vExtPointValues;
    }

    protected ObjectId _entityId;
    protected String _text;
    protected boolean _modifyDefault;
    protected StyleSheet _style;
    protected Point _point;
    protected Vector _vExtPointValues;

    private static final long serialVersionUID = 1L;
}
