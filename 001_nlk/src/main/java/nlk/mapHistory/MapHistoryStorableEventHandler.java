/*
 * Works in two directions around one piece of shared state. Each handle*Evt method picks a string
 * action id from the event's concrete type, builds an Action from the entities or ids in the
 * event, and passes it to record(), which tags it with an event id and appends it to a per-map
 * list kept by map identity. The first action seen for a map seeds that list from the history the
 * module holds for it, and handleStartRecording replaces the list with one starting at the new
 * snapshot. Each handle*Action method resolves the stored ids against the CMapComponent it is
 * given, drops ids that no longer resolve, returns null when nothing usable remains, and otherwise
 * finishes the new event through stamp().
 */
package nlk.mapHistory;

import core.base.Core;
import core.event.ModuleEvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.base.PartWriterData;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtRemovedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapVectorEvtInterface;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.ReplaceCMapAction;
import nlk.util.storableEvents.StorableEventHandler;

/**
 * Turns the map events recorded by MapHistoryMod into Actions, and Actions back into the map
 * events that replay them. Every action gets the id of the event it comes from (events posted
 * while handling one event share it) and, as undo actions, the actions recorded before it on
 * the same map starting from the map's snapshot: posting those brings the map back to its state
 * before the action. Replayed events carry MapHistoryMod as their originating module.
 */
public class MapHistoryStorableEventHandler implements StorableEventHandler
{
    /**
     * The module is required and checked at once; core is stored without a check.
     */
    public MapHistoryStorableEventHandler(MapHistoryMod mod, Core core)
    {
        if (mod == null)
            throw new NullPointerException("mod");
        _parentModule = mod;
        _core = core;
        // When the user.name property is absent the name becomes an empty string, so actions never
        // carry a null user name.
        String user = System.getProperty("user.name");
        _clientUserName = (user == null) ? "" : user;
    }

    /*-------------------------------------------------------------------------*/
    /*  map events -> actions                                                   */
    /*-------------------------------------------------------------------------*/

    /**
     * The snapshot that starts a recording ("800"); the actions recorded after it are undone by
     * replaying from it.
     */
    public ReplaceCMapAction handleStartRecording(ConceptMap cmap)
    {
        // Any failure, for example while building the snapshot, is printed and gives null instead
        // of a snapshot.
        try {
            ReplaceCMapAction rcm = new ReplaceCMapAction("800", _clientUserName, cmap);
            rcm.setEventId(new ObjectId());
            // The actions recorded on this map before this snapshot become its undo list; a
            // shallow clone keeps later changes to the old list out of it.
            Vector prev = (Vector) _recorded.get(cmap);
            rcm.setUndoActions(prev == null ? null : (Vector) prev.clone());
            // The map's list restarts with the snapshot alone, so later actions get undo lists
            // that begin at it: after A and B, the snapshot's undo list is [A, B], the list
            // becomes [S], and the next action C gets undo [S].
            Vector v = new Vector();
            v.add(rcm);
            _recorded.put(cmap, v);
            return rcm;
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /**
     * A single-entity event is wrapped in a one-element vector so both kinds pass through the
     * component's CloneAndConvertToIDs the same way, and the event's transient flag is kept with
     * the result.
     */
    public EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt evt)
    {
        Vector v = (evt instanceof CMapVectorEvtInterface) ? ((CMapVectorEvtInterface) evt).getEntities() : one(evt._ge);
        return (EntityAddedAction) record(new EntityAddedAction("001", _clientUserName,
                evt._cmapComp.CloneAndConvertToIDs(v), evt._bTransient), evt);
    }

    /**
     * Only the ids of the deleted entities are stored; on replay they are looked up again in the
     * target map.
     */
    public EntityDeletedAction handleCMapEntityDeletedEvt(CMapEntityDeletedEvt evt)
    {
        Vector v = (evt instanceof CMapVectorEvtInterface) ? ((CMapVectorEvtInterface) evt).getEntities() : one(evt._ge);
        return (EntityDeletedAction) record(new EntityDeletedAction("002", _clientUserName, ids(v)), evt);
    }

    public EntitySelectedAction handleCMapEntitySelectedEvt(CMapEntitySelectedEvt evt)
    {
        Vector v = (evt instanceof CMapVectorEvtInterface) ? ((CMapVectorEvtInterface) evt).getEntities() : one(evt._ge);
        return (EntitySelectedAction) record(new EntitySelectedAction("601", _clientUserName, ids(v)), evt);
    }

    /**
     * The style case is delegated first. The vector-location case is tested before the
     * single-location one, so an event matching both is stored as "103". Any other kind leaves a
     * null action, which record passes back as null.
     */
    public EntityModifiedAction handleCMapEntityModifiedEvt(CMapEntityModifiedEvt evt)
    {
        EntityModifiedAction a = null;
        if (evt instanceof CMapEntityStylesModifiedEvt)
            return handleCMapEntityStylesModifiedEvt(evt);
        else if (evt instanceof CMapEntityTextModifiedEvt)
            a = new EntityModifiedAction("101", _clientUserName, evt._ge.getId(), ((CMapEntityTextModifiedEvt) evt)._text);
        else if (evt instanceof CMapVectorOfEntitiesLocationModifiedEvt) {
            CMapVectorOfEntitiesLocationModifiedEvt ve = (CMapVectorOfEntitiesLocationModifiedEvt) evt;
            // A new vector is built from the point values so the action does not share the event's
            // vector object.
            a = new EntityModifiedAction("103", _clientUserName, ids(ve._vEntities), new Vector(ve._vExtPointValues));
        } else if (evt instanceof CMapEntityLocationModifiedEvt) {
            CMapEntityLocationModifiedEvt le = (CMapEntityLocationModifiedEvt) evt;
            a = new EntityModifiedAction("104", _clientUserName, evt._ge.getId(), le._x, le._y);
        }
        return (EntityModifiedAction) record(a, evt);
    }

    /**
     * Styles added ("607"), removed ("606") or modified ("102") on an entity.
     */
    public EntityModifiedAction handleCMapEntityStylesModifiedEvt(CMapEntityModifiedEvt evt)
    {
        // Called directly, this returns null for any event that is not a style event.
        if (!(evt instanceof CMapEntityStylesModifiedEvt))
            return null;
        CMapEntityStylesModifiedEvt se = (CMapEntityStylesModifiedEvt) evt;
        // Added is tested before removed; any other style-modified event is stored as "102".
        String id = (evt instanceof CMapEntityStylesAddedEvt) ? "607"
                : (evt instanceof CMapEntityStylesRemovedEvt) ? "606" : "102";
        return (EntityModifiedAction) record(new EntityModifiedAction(id, _clientUserName, evt._ge.getId(),
                se._bModifyDefault, se._styles), evt);
    }

    public EntityReplacedAction handleCMapEntityReplacedEvt(CMapEntityReplacedEvt evt)
    {
        return (EntityReplacedAction) record(new EntityReplacedAction("501", _clientUserName,
                evt._ge.getId(), evt._geNew.getId()), evt);
    }

    /**
     * conType stays -1 unless the event moves a control point of a connection; kinds other than
     * moved, removed or added give null.
     */
    public ControlPointAction handleCMapEntityCtrlPtModifiedEvt(CMapEntityCtrlPtModifiedEvt evt)
    {
        String id = null;
        int conType = -1;
        if (evt instanceof CMapEntityCtrlPtLocationModifiedEvt) {
            id = "301";
            if (evt instanceof CMapConnectionCtrlPtLocationModifiedEvt)
                conType = ((CMapConnectionCtrlPtLocationModifiedEvt) evt)._NodeConnectionPt;
        } else if (evt instanceof CMapEntityCtrlPtRemovedEvt)
            id = "302";
        else if (evt instanceof CMapEntityCtrlPtAddedEvt)
            id = "303";
        if (id == null)
            return null;
        // The entity object itself is stored; replay uses only its id to find the entity in the
        // target map.
        return (ControlPointAction) record(new ControlPointAction(id, _clientUserName, evt._ctrlPt, conType,
                evt._x, evt._y, evt._ge), evt);
    }

    /**
     * The expanded state is read from the node when the event is recorded, so _ge must be a
     * GraphicalNode or the cast fails.
     */
    public BigNodeAction handleCMapBigNodeExpandedStateChangedEvt(CMapBigNodeExpandedStateChangedEvt evt)
    {
        return (BigNodeAction) record(new BigNodeAction("401", _clientUserName, evt._ge.getId(),
                ((GraphicalNode) evt._ge).isExpanded()), evt);
    }

    /**
     * Only "added" and "removed" events are recorded; for any other children event no action is
     * made.
     */
    public BigNodeAction handleCMapBigNodeChildrenModifiedEvt(CMapBigNodeChildrenModifiedEvt evt)
    {
        String id;
        Vector nodes;
        if (evt instanceof CMapVectorOfNodesAddedToBigNodeEvt) {
            id = "402";
            nodes = ((CMapVectorOfNodesAddedToBigNodeEvt) evt)._vNodes;
        } else if (evt instanceof CMapVectorOfNodesRemovedFromBigNodeEvt) {
            id = "403";
            nodes = ((CMapVectorOfNodesRemovedFromBigNodeEvt) evt)._vNodes;
        } else
            return null;
        // A missing big node is stored as a null id; on replay a "402" action then gives no event.
        ObjectId bigNodeId = (evt._geBigNode == null) ? null : evt._geBigNode.getId();
        return (BigNodeAction) record(new BigNodeAction(id, _clientUserName, bigNodeId, ids(nodes)), evt);
    }

    /**
     * Without a requesting event both layouts are null, which canvasInfo stores as -1 sizes and
     * nodeInfo and edgeInfo as empty lists.
     */
    public EntityLayoutAction handleCMapModifiedLayoutEvt(CMapModifiedLayoutEvt evt)
    {
        CMapModifyLayoutEvt req = evt._modifyLayoutRequestingEvt;
        RestoreInfoCMapLayout prv = (req == null) ? null : req._prvLayout;
        RestoreInfoCMapLayout nw = (req == null) ? null : req._newLayout;
        return (EntityLayoutAction) record(new EntityLayoutAction("201", _clientUserName,
                canvasInfo(prv), canvasInfo(nw), nodeInfo(prv), nodeInfo(nw), edgeInfo(prv), edgeInfo(nw)), evt);
    }

    /**
     * For "701" the new value comes from the set-event that caused the change when there is one,
     * otherwise from the connection's current flag.
     */
    public ConnectionDirectionModifiedAction handleCMapConnectionDirectionModifiedEvt(CMapConnectionDirectionModifiedEvt evt)
    {
        ConnectionDirectionModifiedAction a;
        if (evt instanceof CMapReversedConnectionDirectionEvt)
            a = new ConnectionDirectionModifiedAction("702", _clientUserName, evt._ge.getId());
        else if (evt instanceof CMapBidirectionalValueChangedEvt) {
            a = new ConnectionDirectionModifiedAction("701", _clientUserName, evt._ge.getId());
            if (evt.getOriginatingEvt() instanceof CMapSetBidirectionalValueEvt)
                a._biDirectionalValue = ((CMapSetBidirectionalValueEvt) evt.getOriginatingEvt())._bidirectional;
            else
                a._biDirectionalValue = ((GraphicalConnection) evt._ge).getConnectionRef().isBidirectional();
        } else
            return null;
        return (ConnectionDirectionModifiedAction) record(a, evt);
    }

    /**
     * The map reference is stored along with the merged ids so replay can show that map; any
     * failure is printed and gives null.
     */
    public EntityMergedAction handleCMapNodesMergedEvt(CMapNodesMergedEvt evt)
    {
        try {
            return (EntityMergedAction) record(new EntityMergedAction("502", _clientUserName, evt._ge.getId(),
                    ids(evt._vNodesMerged), evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef()), evt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /*-------------------------------------------------------------------------*/
    /*  actions -> map events                                                   */
    /*-------------------------------------------------------------------------*/

    /**
     * The event that shows a new copy of the snapshot kept by the action.
     */
    public ModuleEvt handleReplaceCMapAction(Action action, CMapComponent cmapComp)
    {
        // Only snapshot and merge actions carry a map; any other action gives null.
        try {
            ConceptMap cmap;
            if (action instanceof ReplaceCMapAction)
                cmap = ((ReplaceCMapAction) action).getConceptMap();
            else if (action instanceof EntityMergedAction)
                cmap = ((EntityMergedAction) action).getConceptMap();
            else
                return null;
            // The event's originating module is this handler's module.
            CMapReplaceVisibleMapEvt evt = new CMapReplaceVisibleMapEvt(_parentModule);
            evt._cmap = cmap;
            return stamp(evt, action, cmapComp);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    public ModuleEvt handleEntityMergedAction(EntityMergedAction action, CMapComponent cmapComp)
    {
        return handleReplaceCMapAction(action, cmapComp);
    }

    public ModuleEvt handleEntityAddedAction(EntityAddedAction action, CMapComponent cmapComp)
    {
        try {
            // the stored copies stay as they are: a new copy goes into the map at every replay
            Vector v = (Vector) ReplaceCMapAction.fromBytes(ReplaceCMapAction.toBytes(action.getVectorOfEntities()));
            // Only the fresh copy is converted from ids to references in the target component.
            cmapComp.ConvertIDsToRefs(v);
            CMapAddVectorOfEntitiesEvt evt = new CMapAddVectorOfEntitiesEvt(_parentModule);
            evt._bTransient = action.getTransientValue();
            evt._vEntities = v;
            return stamp(evt, action, cmapComp);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /**
     * resolve drops ids that are not found in the map; when none are left there is nothing to
     * delete and no event is made.
     */
    public ModuleEvt handleEntityDeletedAction(EntityDeletedAction action, CMapComponent cmapComp)
    {
        Vector v = resolve(action.getVectorOfEntities(), cmapComp);
        if (v.isEmpty())
            return null;
        CMapDeleteVectorOfEntitiesEvt evt = new CMapDeleteVectorOfEntitiesEvt(_parentModule);
        evt._vEntities = v;
        return stamp(evt, action, cmapComp);
    }

    public ModuleEvt handleEntitySelectedAction(EntitySelectedAction action, CMapComponent cmapComp)
    {
        Vector v = resolve(action.getVectorOfEntities(), cmapComp);
        if (v.isEmpty())
            return null;
        CMapSelectVectorOfEntitiesEvt evt = new CMapSelectVectorOfEntitiesEvt(_parentModule);
        evt._vEntities = v;
        return stamp(evt, action, cmapComp);
    }

    /**
     * "103" is handled first because it carries a list of ids and no single entity id.
     */
    public ModuleEvt handleEntityModifiedAction(EntityModifiedAction action, CMapComponent cmapComp)
    {
        String id = action.getActionId();
        if (id.equals("103")) {
            Vector ents = new Vector();
            Vector pts = new Vector();
            Vector ids = action.getVectorOfEntities();
            // Entities and their points stay paired by index: with ids [a, b, c] and b missing,
            // ents is [a, c] and pts is [p0, p2]. The points vector must be at least as long as
            // the ids vector.
            for (int i = 0; i < ids.size(); i++) {
                GraphicalEntity ge = cmapComp.getGraphicalEntity((ObjectId) ids.elementAt(i));
                if (ge != null) {
                    ents.add(ge);
                    pts.add(action.getVExtPointValues().elementAt(i));
                }
            }
            if (ents.isEmpty())
                return null;
            CMapModifyVectorOfEntitiesLocationEvt evt = new CMapModifyVectorOfEntitiesLocationEvt(_parentModule);
            evt._vEntities = ents;
            evt._vExtPointValues = pts;
            return stamp(evt, action, cmapComp);
        }
        // The remaining kinds all target one entity, which must still exist in the map.
        GraphicalEntity ge = cmapComp.getGraphicalEntity(action.getEntityId());
        if (ge == null)
            return null;
        if (id.equals("101")) {
            CMapModifyEntityTextEvt evt = new CMapModifyEntityTextEvt(_parentModule);
            evt._ge = ge;
            evt._text = action.getText();
            return stamp(evt, action, cmapComp);
        } else if (id.equals("104")) {
            CMapModifyEntityLocationEvt evt = new CMapModifyEntityLocationEvt(_parentModule);
            evt._ge = ge;
            evt._x = action.getPoint().x;
            evt._y = action.getPoint().y;
            return stamp(evt, action, cmapComp);
        } else if (id.equals("606")) {
            CMapRemoveStylesEvt evt = new CMapRemoveStylesEvt(_parentModule);
            evt._ge = ge;
            evt._bModifyDefault = action.getModifyDefault();
            evt._styles = action.getStyle();
            return stamp(evt, action, cmapComp);
        } else if (id.equals("607") || id.equals("102")) {
            CMapAddStylesEvt evt = new CMapAddStylesEvt(_parentModule);
            evt._ge = ge;
            evt._bModifyDefault = action.getModifyDefault();
            evt._styles = action.getStyle();
            return stamp(evt, action, cmapComp);
        }
        // An action id not matched above gives no event.
        return null;
    }

    public ModuleEvt handleControlPointAction(ControlPointAction action, CMapComponent cmapComp)
    {
        // The stored entity is used only for its id; the event targets the entity with that id in
        // the current map.
        GraphicalEntity stored = (GraphicalEntity) action.getGraphicalEntity();
        GraphicalEntity ge = (stored == null) ? null : cmapComp.getGraphicalEntity(stored.getId());
        if (ge == null)
            return null;
        CMapModifyEntityCtrlPtEvt evt;
        if (action.getActionId().equals("301"))
            evt = new CMapModifyEntityCtrlPtLocationEvt(_parentModule);
        else if (action.getActionId().equals("303"))
            evt = new CMapAddEntityCtrlPtEvt(_parentModule);
        else if (action.getActionId().equals("302"))
            evt = new CMapRemoveEntityCtrlPtEvt(_parentModule);
        else
            return null;
        evt._ge = ge;
        evt._x = action.getX();
        evt._y = action.getY();
        evt._ctrlPt = action.getCtrlPt();
        return stamp(evt, action, cmapComp);
    }

    /**
     * "401" needs only the big node; "402" and "403" need at least one member node that still
     * resolves.
     */
    public ModuleEvt handleBigNodeAction(BigNodeAction action, CMapComponent cmapComp)
    {
        GraphicalEntity bigNode = cmapComp.getGraphicalEntity(action.getNodeId());
        if (action.getActionId().equals("401")) {
            if (bigNode == null)
                return null;
            CMapExpandShrinkBigNode evt = new CMapExpandShrinkBigNode(_parentModule);
            evt._ge = bigNode;
            evt._bExpand = action.isNodeExpanded();
            return stamp(evt, action, cmapComp);
        }
        Vector nodes = resolve(action.getVectorOfEntities(), cmapComp);
        if (nodes.isEmpty())
            return null;
        if (action.getActionId().equals("402")) {
            // A null or non-node big node fails this instanceof test, so the add is skipped.
            if (!(bigNode instanceof GraphicalNode))
                return null;
            CMapAddVectorOfNodesToBigNodeEvt evt = new CMapAddVectorOfNodesToBigNodeEvt(_parentModule);
            evt._geBigNode = (GraphicalNode) bigNode;
            evt._vNodes = nodes;
            return stamp(evt, action, cmapComp);
        } else if (action.getActionId().equals("403")) {
            // Removal names only the nodes, so the stored big node id is not needed here.
            CMapRemoveVectorOfNodesFromBigNodeEvt evt = new CMapRemoveVectorOfNodesFromBigNodeEvt(_parentModule);
            evt._vNodes = nodes;
            return stamp(evt, action, cmapComp);
        }
        return null;
    }

    public ModuleEvt handleEntityReplacedAction(EntityReplacedAction action, CMapComponent cmapComp)
    {
        GraphicalEntity ge = cmapComp.getGraphicalEntity(action.getOldEntityId());
        GraphicalEntity geNew = cmapComp.getGraphicalEntity(action.getNewEntityId());
        if (ge == null || geNew == null)
            return null;
        CMapReplaceEntityEvt evt = new CMapReplaceEntityEvt(_parentModule);
        evt._ge = ge;
        evt._geNew = geNew;
        return stamp(evt, action, cmapComp);
    }

    /**
     * "701" replays the stored bidirectional value; "702" only reverses the direction and carries
     * no value.
     */
    public ModuleEvt handleConnectionDirectionModifiedAction(ConnectionDirectionModifiedAction action,
                                                             CMapComponent cmapComp)
    {
        GraphicalEntity ge = cmapComp.getGraphicalEntity(action.getEntityId());
        if (ge == null)
            return null;
        CMapModifyConnectionDirectionEvt evt;
        if (action.getActionId().equals("701")) {
            CMapSetBidirectionalValueEvt b = new CMapSetBidirectionalValueEvt(_parentModule);
            b._bidirectional = action._biDirectionalValue;
            evt = b;
        } else if (action.getActionId().equals("702"))
            evt = new CMapReverseConnectionDirectionEvt(_parentModule);
        else
            return null;
        evt._ge = ge;
        return stamp(evt, action, cmapComp);
    }

    public ModuleEvt handleEntityLayoutAction(EntityLayoutAction action, CMapComponent cmapComp)
    {
        // Both layouts are rebuilt against the current component, so entities that no longer exist
        // are left out of each.
        ConceptMap cmap = cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
        RestoreInfoCMapLayout prv = layout(action.getPrevCanvasInfo(), action.getPrevNodes(), action.getPrevEdges(), cmapComp, cmap);
        RestoreInfoCMapLayout nw = layout(action.getNewCanvasInfo(), action.getNewNodes(), action.getNewEdges(), cmapComp, cmap);
        // The constructor takes the new layout before the previous one, the reverse of the order
        // they were read in.
        CMapModifyLayoutEvt evt = new CMapModifyLayoutEvt(_parentModule, cmapComp, nw, prv);
        return stamp(evt, action, cmapComp);
    }

    /*-------------------------------------------------------------------------*/
    /*  helpers                                                                 */
    /*-------------------------------------------------------------------------*/

    /**
     * Gives the action the id of the event it comes from and, as undo actions, the actions
     * recorded before it on the same map (from the map's snapshot on), then notes it.
     */
    private Action record(Action action, CMapEvt evt)
    {
        // A null action, from an unmatched event kind, is passed through unchanged and nothing is
        // noted.
        if (action == null)
            return null;
        // Keying on the originating event gives every event posted while handling it the same id
        // as that event's own action.
        ModuleEvt key = (evt.getOriginatingEvt() != null) ? evt.getOriginatingEvt() : evt;
        // The lock is needed because WeakHashMap is not synchronized; its weak keys let an entry
        // go once the event is no longer referenced.
        synchronized (_eventIds) {
            ObjectId eid = (ObjectId) _eventIds.get(key);
            if (eid == null) {
                eid = new ObjectId();
                _eventIds.put(key, eid);
            }
            action.setEventId(eid);
        }
        // The list is found by map identity, so two equal but distinct maps keep separate lists.
        ConceptMap cmap = evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
        Vector done = (Vector) _recorded.get(cmap);
        // The first action on a map with no list yet starts from the history the module holds for
        // that map.
        if (done == null) {
            done = recordedSoFar(cmap);
            _recorded.put(cmap, done);
        }
        // The clone is taken before the add, so an action's undo list never holds itself: with the
        // list [S, A], B gets undo [S, A] and the list becomes [S, A, B].
        action.setUndoActions((Vector) done.clone());
        done.add(action);
        return action;
    }

    /**
     * The actions of the map's history held by the module (a history read with the map), or an
     * empty list.
     */
    private Vector recordedSoFar(ConceptMap cmap)
    {
        // Any failure is printed and leaves the list empty, so recording continues without earlier
        // actions.
        Vector v = new Vector();
        try {
            // Only the first part returned is examined, and only when its data is a MapHistory.
            Vector parts = _parentModule.getData(cmap, new Hashtable());
            if (parts != null && parts.size() > 0) {
                Object data = ((PartWriterData) parts.elementAt(0)).getData();
                if (data instanceof MapHistory) {
                    MapHistory mh = (MapHistory) data;
                    for (int i = 0; i < mh.getActionCount(); i++)
                        v.add(mh.getActionAtIndex(i));
                }
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return v;
    }

    /**
     * The user name comes from the action, so an action read from a stored history keeps the name
     * it was recorded with.
     */
    private ModuleEvt stamp(CMapEvt evt, Action action, CMapComponent cmapComp)
    {
        evt._cmapComp = cmapComp;
        evt._name = action.getClientUserName();
        evt._actionId = CMapEvt.ignoreActionId;
        return evt;
    }

    private static Vector one(Object o)
    {
        Vector v = new Vector(1);
        v.add(o);
        return v;
    }

    /** The ids of the entities (or ids) in v. */
    private static Vector ids(Vector v)
    {
        Vector r = new Vector();
        if (v == null)
            return r;
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof GraphicalEntity)
                r.add(((GraphicalEntity) o).getId());
            else if (o instanceof ObjectId)
                r.add(o);
        }
        return r;
    }

    /** The entities of the map for the ids (or entities) in v; unknown ones are left out. */
    private static Vector resolve(Vector v, CMapComponent cmapComp)
    {
        Vector r = new Vector();
        for (Enumeration e = ids(v).elements(); e.hasMoreElements(); ) {
            GraphicalEntity ge = cmapComp.getGraphicalEntity((ObjectId) e.nextElement());
            if (ge != null)
                r.add(ge);
        }
        return r;
    }

    /**
     * Stores height then width as strings, with -1 for a missing layout: height 600 and width 800
     * give ["600", "800"].
     */
    private static Vector canvasInfo(RestoreInfoCMapLayout l)
    {
        Vector v = new Vector(2);
        v.add(String.valueOf(l == null ? -1 : l.getCanvasHeight()));
        v.add(String.valueOf(l == null ? -1 : l.getCanvasWidth()));
        return v;
    }

    /**
     * Each entry is [node id, x, y], all as strings.
     */
    private static Vector nodeInfo(RestoreInfoCMapLayout l)
    {
        Vector v = new Vector();
        if (l == null)
            return v;
        for (Enumeration e = l.getRestoreInfosNodes(); e.hasMoreElements(); ) {
            RestoreInfoNode n = (RestoreInfoNode) e.nextElement();
            Vector info = new Vector(3);
            info.add(n.getGNode().getId().toString());
            info.add(String.valueOf(n.getX()));
            info.add(String.valueOf(n.getY()));
            v.add(info);
        }
        return v;
    }

    /**
     * Each entry is [connection id, points, saved coordinates, style], with a null style stored as
     * "0".
     */
    private static Vector edgeInfo(RestoreInfoCMapLayout l)
    {
        Vector v = new Vector();
        if (l == null)
            return v;
        for (Enumeration e = l.getRestoreInfosEdges(); e.hasMoreElements(); ) {
            RestoreInfoEdge ed = (RestoreInfoEdge) e.nextElement();
            Vector info = new Vector(4);
            info.add(ed.getGraphicalConnection().getId().toString());
            info.add(list(ed.getPoints()));
            info.add(list(ed.getSavedCoordinates()));
            info.add(String.valueOf(ed.getStyle() == null ? 0 : ed.getStyle().intValue()));
            v.add(info);
        }
        return v;
    }

    /**
     * Drains the enumeration, which cannot be read again afterwards.
     */
    private static Vector list(Enumeration e)
    {
        Vector v = new Vector();
        while (e.hasMoreElements())
            v.add(e.nextElement());
        return v;
    }

    /** Rebuilds a layout from the vectors of nodeInfo / edgeInfo / canvasInfo (graphical ids). */
    private static RestoreInfoCMapLayout layout(Vector canvas, Vector nodes, Vector edges, CMapComponent cmapComp,
                                                ConceptMap cmap)
    {
        // Index 1 holds the width and index 0 the height, matching canvasInfo; a width of -1 marks
        // a layout that was not recorded.
        int width = Integer.parseInt((String) canvas.get(1));
        int height = Integer.parseInt((String) canvas.get(0));
        if (width == -1)
            return null;
        Vector rn = new Vector();
        for (Enumeration e = nodes.elements(); e.hasMoreElements(); ) {
            Vector info = (Vector) e.nextElement();
            // Ids stored through toString are rebuilt with new ObjectId(String), so the two must
            // round-trip; ids that no longer name a node are skipped.
            GraphicalEntity ge = cmapComp.getGraphicalEntity(new ObjectId((String) info.get(0)));
            if (ge instanceof GraphicalNode)
                rn.add(new RestoreInfoNode((GraphicalNode) ge, Integer.parseInt((String) info.get(1)),
                        Integer.parseInt((String) info.get(2))));
        }
        Vector re = new Vector();
        for (Enumeration e = edges.elements(); e.hasMoreElements(); ) {
            Vector info = (Vector) e.nextElement();
            // Ids that no longer name a connection are skipped, and the style string is read back
            // as an Integer.
            GraphicalEntity ge = cmapComp.getGraphicalEntity(new ObjectId((String) info.get(0)));
            if (ge instanceof GraphicalConnection)
                re.add(new RestoreInfoEdge((GraphicalConnection) ge, (Vector) info.get(1), (Vector) info.get(2),
                        Integer.valueOf((String) info.get(3))));
        }
        return new RestoreInfoCMapLayout(cmapComp.getGraphicalConceptMapRef(), rn, re, width, height);
    }

    private final MapHistoryMod _parentModule;
    private final Core _core;
    private final String _clientUserName;
    /** map -> the actions recorded on it since its snapshot, kept by identity. */
    private final Map _recorded = java.util.Collections.synchronizedMap(new IdentityHashMap());
    /** event -> the id given to the actions made from it. */
    private final Map _eventIds = new WeakHashMap();
}
