package nlk.util.storableEvents;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * A map change kept in a form that can be stored or sent: the action id says what was done,
 * the fields carry ids and values, never live map objects. Actions made from one event share
 * its event id; the undo actions, when set, bring the map back to its state before this one.
 */
public abstract class Action implements Serializable
{
    protected Action(String actionId, String clientUserName)
    {
        _actionId = actionId;
        _clientUserName = clientUserName;
        _time = System.currentTimeMillis();
    }

    public String getActionId()
    {
        return _actionId;
    }

    public ObjectId getEventId()
    {
        return _eventId;
    }

    public void setEventId(ObjectId eventId)
    {
        _eventId = eventId;
    }

    public long getTime()
    {
        return _time;
    }

    public String getClientUserName()
    {
        return _clientUserName;
    }

    public Vector getUndoActions()
    {
        return _undoActions;
    }

    public void setUndoActions(Vector undoActions)
    {
        _undoActions = undoActions;
    }

    /** The entities (ids or copies) the action concerns; empty when it names one entity only. */
    public Vector getVectorOfEntities()
    {
        return (_vEntities == null) ? new Vector(0) : _vEntities;
    }

    public void addField(String name, Object value)
    {
        if (_fields == null)
            _fields = new Hashtable(3);
        _fields.put(name, value);
    }

    public Object getField(String name)
    {
        return (_fields == null) ? null : _fields.get(name);
    }

    public String toString()
    {
        return getClass().getName() + "[" + _actionId + "," + _clientUserName + "," + _eventId + "," + _vEntities + "]";
    }

    protected String _actionId;
    protected String _clientUserName;
    protected long _time;
    protected ObjectId _eventId;
    protected Vector _undoActions;
    protected Vector _vEntities;
    protected Hashtable _fields;

    private static final long serialVersionUID = 1L;
}
