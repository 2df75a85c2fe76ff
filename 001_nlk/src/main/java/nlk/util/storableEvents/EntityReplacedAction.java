/*
 * Records that the entity with id _oldEntityId was replaced by the entity with id _newEntityId.
 * Both ids are set once by the constructor and only read afterwards.
 */
package nlk.util.storableEvents;

import nlk.base.ObjectId;

/**
 * An entity replaced by another one.
 */
public class EntityReplacedAction extends Action
{
    public EntityReplacedAction(String actionId, String clientUserName, ObjectId oldEntityId, ObjectId newEntityId)
    {
        super(actionId, clientUserName);
        _oldEntityId = oldEntityId;
        _newEntityId = newEntityId;
    }

    public ObjectId getOldEntityId() { return _oldEntityId; }
    public ObjectId getNewEntityId() { return _newEntityId; }

    protected ObjectId _oldEntityId;
    protected ObjectId _newEntityId;

    private static final long serialVersionUID = 1L;
}
