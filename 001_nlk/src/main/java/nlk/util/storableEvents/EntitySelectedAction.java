package nlk.util.storableEvents;

import java.util.Vector;

/**
 * Carries the entities (by id) concerned by the action.
 */
public class EntitySelectedAction extends Action
{
    public EntitySelectedAction(String actionId, String clientUserName, Vector vEntities)
    {
        super(actionId, clientUserName);
        _vEntities = vEntities;
    }

    private static final long serialVersionUID = 1L;
}
