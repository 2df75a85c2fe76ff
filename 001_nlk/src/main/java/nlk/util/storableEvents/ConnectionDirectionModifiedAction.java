/*
 * Records a change of a connection's direction for the entity _entityId. The constructor sets only
 * the id, so _biDirectionalValue stays false until the caller assigns the public field directly.
 */
package nlk.util.storableEvents;

import nlk.base.ObjectId;

/**
 * A connection reversed ("702") or set bidirectional or not ("701", _biDirectionalValue).
 */
public class ConnectionDirectionModifiedAction extends Action
{
    public ConnectionDirectionModifiedAction(String actionId, String clientUserName, ObjectId entityId)
    {
        super(actionId, clientUserName);
        _entityId = entityId;
    }

    public ObjectId getEntityId()
    {
        return _entityId;
    }

    public boolean _biDirectionalValue;
    protected ObjectId _entityId;

    private static final long serialVersionUID = 1L;
}
