package nlk.event.synCollab;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Posted when the session master of the collaboration on the map with resource id
 * getCmapResId() changes.
 */
public class CollaborationSessionMasterChangedEvt extends ModuleEvt
{
    public CollaborationSessionMasterChangedEvt()
    {
    }

    public CollaborationSessionMasterChangedEvt(Module mod, ObjectId cmapResId, ObjectId sessionMasterId)
    {
        super(mod);
        _cmapResId = cmapResId;
        _sessionMasterId = sessionMasterId;
    }

    public ObjectId getCmapResId()
    {
        return _cmapResId;
    }

    public ObjectId getSessionMasterId()
    {
        return _sessionMasterId;
    }

    private ObjectId _cmapResId;
    private ObjectId _sessionMasterId;
}
