package nlk.event.synCollab;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Posted when a collaboration session on the map with resource id getMapId() starts in this
 * client; getSessionMasterId() is the client id of the session master.
 */
public class CollaborationStartedEvt extends ModuleEvt
{
    public CollaborationStartedEvt()
    {
    }

    public CollaborationStartedEvt(Module mod, ObjectId mapId, ObjectId sessionMasterId)
    {
        super(mod);
        _mapId = mapId;
        _sessionMasterId = sessionMasterId;
    }

    public ObjectId getMapId()
    {
        return _mapId;
    }

    public ObjectId getSessionMasterId()
    {
        return _sessionMasterId;
    }

    private ObjectId _mapId;
    private ObjectId _sessionMasterId;
}
