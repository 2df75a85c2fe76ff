package nlk.util.storableEvents;

import java.util.Vector;

/**
 * Carries the entities (by id) concerned by the action.
 */
public class EntityDeselectedAction extends Action
{
    public EntityDeselectedAction(String actionId, String clientUserName, Vector vEntities)
    {
        super(actionId, clientUserName);
        _vEntities = vEntities;
    }

    private static final long serialVersionUID = 1L;
}
