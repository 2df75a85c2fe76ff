package nlk.util.storableEvents;

import java.util.Vector;

/**
 * Carries copies of the added entities with their references turned into ids.
 */
public class EntityAddedAction extends Action
{
    public EntityAddedAction(String actionId, String clientUserName, Vector vEntities, boolean bTransient)
    {
        super(actionId, clientUserName);
        _vEntities = vEntities;
        _bTransient = bTransient;
    }

    public boolean getTransientValue()
    {
        return _bTransient;
    }

    protected boolean _bTransient;

    private static final long serialVersionUID = 1L;
}
