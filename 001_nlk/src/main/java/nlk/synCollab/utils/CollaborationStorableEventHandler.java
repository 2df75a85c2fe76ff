/*
 * Converts local concept-map events into storable collaboration actions and converts received
 * actions back into concept-map events. Each handleCMap... method stamps its action with a
 * numeric-string action id and the client user name, and stores entities as ObjectIds or vectors
 * of strings instead of live references. Each handle...Action method resolves those ids against
 * the given CMapComponent and builds a new event, or returns null when nothing it needs is found.
 * Entity moves carry state across calls: location events bump a counter and record a serialized
 * size, and a vector move is cached until a drop event finishes it and resets the counters.
 * Layouts are flattened by position into string vectors that getReconstructedRestoreInfoNode and
 * getReconstructedRestoreInfoEdge read back in the same order.
 */
package nlk.synCollab.utils;

import core.base.Core;
import core.base.Module;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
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
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtRemovedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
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
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.synCollab.client.CollaborationMod;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntityDrawingAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.StorableEventHandler;

/**
 * Implements the StorableEventHandler interface.
 * Provides functions to create actions.
 * Provides functions to convert actions back to events and 
 * handle StorableEvents.
 */
public class CollaborationStorableEventHandler implements StorableEventHandler 
{
//===================================================
// Data Members
//===================================================
  private Module _parentModule;
  /**
   * Stamped on every action created here as its client user name; the reverse handlers copy an
   * action's own user name into the rebuilt event's _name instead.
   */
  private String _clientUserName;
  /**
   * Used only where an event is posted directly instead of being returned: the drawing update and
   * the expand event sent ahead of adding nodes to a big node.
   */
  private Core   _core;


//===================================================
// Constructors
//===================================================
  /**
   * Constructor.
   */
  public CollaborationStorableEventHandler(Core core, CollaborationMod mod, String clientUserName){

    // All three arguments are required; each null check throws a NullPointerException naming the
    // argument, so no handler ever has to test these fields.
    if (core == null)
      throw new NullPointerException("core");

    if (mod == null)
      throw new NullPointerException("mod");

    if (clientUserName == null)
      throw new NullPointerException("userName");


    _core = core;
    _parentModule = mod;
    _clientUserName = clientUserName;
  }

  /*-----------------------------------------------------------------------------*/
  /*                              Local Storable Events Handlers                 */
  /*-----------------------------------------------------------------------------*/

  public BigNodeAction handleCMapBigNodeChildrenModifiedEvt(CMapBigNodeChildrenModifiedEvt evt)
  {
    // Collects the ids of the child nodes, not the node objects, so the action holds only
    // ObjectIds; both loops keep the event's node order.
    Vector vIds = new Vector();
    // Stays empty when the event is neither the added nor the removed subtype, giving an action
    // whose id matches no branch in handleBigNodeAction.
    String actionId = "";

    if( evt instanceof CMapVectorOfNodesAddedToBigNodeEvt ){
      actionId="402";
      for(Enumeration e=((CMapVectorOfNodesAddedToBigNodeEvt)evt)._vNodes.elements(); e.hasMoreElements();)
        vIds.addElement(((GraphicalEntity)e.nextElement()).getId());
    }
    else if (evt instanceof CMapVectorOfNodesRemovedFromBigNodeEvt){
      actionId="403";
      for(Enumeration e=((CMapVectorOfNodesRemovedFromBigNodeEvt)evt)._vNodes.elements(); e.hasMoreElements();){
        vIds.addElement(((GraphicalEntity)e.nextElement()).getId());
      }
    }

    // A missing big node is passed on as a null id rather than dereferenced; the removal path in
    // handleBigNodeAction never reads this id back.
    if (evt._geBigNode != null)
      return new BigNodeAction(actionId, _clientUserName, evt._geBigNode.getId(), vIds);
    else
      return new BigNodeAction(actionId, _clientUserName, null, vIds);
  }


  public BigNodeAction handleCMapBigNodeExpandedStateChangedEvt(CMapBigNodeExpandedStateChangedEvt evt)
  {
    final String actionId = "401";
    // Sends the node's current isExpanded() value, so the receiver copies the resulting state
    // instead of toggling it.
    return new BigNodeAction(actionId, _clientUserName, evt._ge.getId(), ((GraphicalNode)evt._ge).isExpanded());
  }
  

  public ControlPointAction handleCMapEntityCtrlPtModifiedEvt(CMapEntityCtrlPtModifiedEvt evt)
  {
    String actionId = null;
    // Stays -1 unless the event is a connection control-point move; only that subtype carries a
    // node connection point.
    int conType = -1;

    // Location-modified is tested first and becomes 301, removal 302 and addition 303;
    // handleControlPointAction maps the same three ids back to modify-location, remove and add
    // events.
    if( evt instanceof CMapEntityCtrlPtLocationModifiedEvt  ){
      actionId = "301";
      
      if (evt instanceof CMapConnectionCtrlPtLocationModifiedEvt)
        conType = ((CMapConnectionCtrlPtLocationModifiedEvt)evt)._NodeConnectionPt;
      
      return new ControlPointAction(actionId, _clientUserName, evt._ctrlPt, conType, evt._x, evt._y, evt._ge);
    }
    else if(evt instanceof CMapEntityCtrlPtRemovedEvt  ){
      actionId = "302";
      return new ControlPointAction(actionId, _clientUserName, evt._ctrlPt, conType, evt._x, evt._y, evt._ge);
    }
    else if(evt instanceof CMapEntityCtrlPtAddedEvt  ){
      actionId = "303";
      return new ControlPointAction(actionId, _clientUserName, evt._ctrlPt, conType, evt._x, evt._y, evt._ge);
    }

    // Any other control-point event subtype produces no action.
    return null;
  }


  public EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt evt)
  {
  	final String actionId = "001";
  	
  	Vector vEntities = null;
  	Vector vConvertedEntities;
  	
  	// A vector event supplies its own entity list; a single-entity event is wrapped in a
  	// one-element vector so both kinds produce the same action shape under id 001.
  	if (evt instanceof CMapVectorOfEntitiesAddedEvt)
  	  vEntities = ((CMapVectorOfEntitiesAddedEvt)evt)._vEntities;
  	else{
  	  vEntities = new Vector(1);
  	  vEntities.add(evt._ge);
  	}
  	
  	// The component clones the entities and swaps their references for ids;
  	// handleEntityAddedAction later reverses this with ConvertIDsToRefs on the receiving
  	// component.
  	vConvertedEntities = evt._cmapComp.CloneAndConvertToIDs(vEntities);
  	
  	return new EntityAddedAction(actionId, _clientUserName, vConvertedEntities, evt._bTransient);
  }


  public EntityDeletedAction handleCMapEntityDeletedEvt(CMapEntityDeletedEvt evt)
  {
  	final String actionId = "002";
  	// Holds ObjectIds for a single deletion; for a vector event the event's own vector is handed
  	// on as it is rather than copied.
  	Vector vEntityIds = new Vector(); // vector of ObjectId
  	
  	if (evt instanceof CMapVectorOfEntitiesDeletedEvt)
  		vEntityIds = ((CMapVectorOfEntitiesDeletedEvt)evt)._vEntities;
  	else{
      vEntityIds.add(evt._ge.getId());
  	}
  	
  	return new EntityDeletedAction(actionId, _clientUserName, vEntityIds);
  }


  public EntitySelectedAction handleCMapEntitySelectedEvt(CMapEntitySelectedEvt evt)
  {
  	final String actionId = "601";
  	// Single selection stores the entity id; for a vector event its vector is passed through, and
  	// removeNonExistingEntitiesFromVector on the receiving side accepts either GraphicalEntity or
  	// ObjectId elements.
  	Vector vEntityIds = new Vector();
  	
  	if (evt instanceof CMapVectorOfEntitiesSelectedEvt)
  	  vEntityIds = ((CMapVectorOfEntitiesSelectedEvt)evt)._vEntities;
  	else
      vEntityIds.add(evt._ge.getId());
      
  	
  	return new EntitySelectedAction(actionId, _clientUserName, vEntityIds);
  }
  
  
  public EntityDeselectedAction handleCMapEntityDeselectedEvt(CMapEntityDeselectedEvt evt)
  {
  	final String actionId = "602";
  	// Same shape as selection under id 602: the event's own vector for multi-entity deselection, a
  	// single id otherwise.
  	Vector vEntityIds = new Vector();
  	
  	if (evt instanceof CMapVectorOfEntitiesDeselectedEvt)
  	  vEntityIds = ((CMapVectorOfEntitiesDeselectedEvt)evt)._vEntities;
  	else
      vEntityIds.add(evt._ge.getId());
  	
  	
  	return new EntityDeselectedAction(actionId, _clientUserName, vEntityIds);
  }
  
  
  public EntityDrawingAction handleDrawingEvt(DrawingUpdateEvent evt){
	// Drawing updates carry only the image under id 605, with no entity id.
	final String actionId = "605";
	return new EntityDrawingAction(actionId, _clientUserName, evt._image);
  }

  public EntityLayoutAction handleCMapModifiedLayoutEvt(CMapModifiedLayoutEvt evt)
  {
  	// Both the previous and the new layout are flattened into three parallel parts each (canvas
  	// size, node info, edge info); a null layout becomes canvas values of -1 and empty node and
  	// edge vectors, which handleEntityLayoutAction reads as no layout.
  	final String actionId = "201";
  	
  	return new EntityLayoutAction(actionId, _clientUserName, 
                                  getCanvasInformation(evt._modifyLayoutRequestingEvt._prvLayout), 
                                  getCanvasInformation(evt._modifyLayoutRequestingEvt._newLayout),
                                  getRestoreInfoNodeInformation(evt._modifyLayoutRequestingEvt._prvLayout),
                                  getRestoreInfoNodeInformation(evt._modifyLayoutRequestingEvt._newLayout),
                                  getRestoreInfoEdgeInformation(evt._modifyLayoutRequestingEvt._prvLayout),
                                  getRestoreInfoEdgeInformation(evt._modifyLayoutRequestingEvt._newLayout)
                                 );
  }

  
  public EntityModifiedAction handleCMapEntityModifiedEvt(CMapEntityModifiedEvt evt)
  {
  	String actionId = null;
  	EntityModifiedAction eMAction = null;
  	  	
  	// Text, style and location changes are distinguished by subtype; the text and style branches
  	// flag their action with finalAction true, while location changes get their counters and flags
  	// from handleEntityLocationModifiedEvt.
  	if(evt instanceof CMapEntityTextModifiedEvt){
  	  	eMAction = new EntityModifiedAction("101", _clientUserName, evt._ge.getId(), ((CMapEntityTextModifiedEvt)evt)._text);
  	  	eMAction.addField("finalAction", new Boolean(true));
  	}
    else if(evt instanceof CMapEntityStylesAddedEvt){
    	// Style additions use 607 and removals 606; handleEntityModifiedAction rebuilds 607 and
    	// 102 both as add-styles events and 606 as a remove-styles event.
    	final String addActionId = "607";
    	eMAction = new EntityModifiedAction(addActionId, _clientUserName, evt._ge.getId(), 
    										((CMapEntityStylesAddedEvt)evt)._bModifyDefault, 
    									    ((CMapEntityStylesAddedEvt)evt)._styles);
    	eMAction.addField("finalAction", new Boolean(true));
    }
    else if(evt instanceof CMapEntityStylesRemovedEvt){
    	final String removeActionId = "606";
    	eMAction = new EntityModifiedAction(removeActionId, _clientUserName, evt._ge.getId(), 
    										((CMapEntityStylesRemovedEvt)evt)._bModifyDefault, 
    									    ((CMapEntityStylesRemovedEvt)evt)._styles);
    	eMAction.addField("finalAction", new Boolean(true));
    }
    else if(evt instanceof CMapEntityStylesModifiedEvt){
    	actionId = "102";
    	eMAction = new EntityModifiedAction(actionId, _clientUserName, evt._ge.getId(), 
    										((CMapEntityStylesModifiedEvt)evt)._bModifyDefault, 
    									    ((CMapEntityStylesModifiedEvt)evt)._styles);
    	eMAction.addField("finalAction", new Boolean(true));
    }
    else if( (evt instanceof CMapVectorOfEntitiesLocationModifiedEvt) 
           ||(evt instanceof CMapEntityLocationModifiedEvt) ){
      	// Any other subtype leaves eMAction null, so the method returns null for it.
      	eMAction = handleEntityLocationModifiedEvt(evt);
    } 	
    
  	return  eMAction;
  }

  
  public EntityReplacedAction handleCMapEntityReplacedEvt(CMapEntityReplacedEvt evt)
  {
  	final String actionId = "501";
  	// Carries only the ids of the old and new entity; the receiver looks both up in its own
  	// component.
  	return new EntityReplacedAction(actionId, _clientUserName, evt._ge.getId(), evt._geNew.getId());
  }

   
  public EntityModifiedAction handleCMapEntityStylesModifiedEvt(CMapEntityModifiedEvt evt)
  {
    return null;
  }  	


  public ConnectionDirectionModifiedAction handleCMapConnectionDirectionModifiedEvt(CMapConnectionDirectionModifiedEvt evt)
  {
  	final String actionId = "702";
  	final String bidirActionId = "701";
  	CMapBidirectionalValueChangedEvt bidirEvt = null;
  	
  	// A reversal is sent as 702 with just the connection id; a bidirectional change is sent as 701
  	// and also needs the flag.
  	if (evt instanceof CMapReversedConnectionDirectionEvt)
  	  return new ConnectionDirectionModifiedAction(actionId, _clientUserName, evt._ge.getId());
  	else if (evt instanceof CMapBidirectionalValueChangedEvt) {
  	  bidirEvt = (CMapBidirectionalValueChangedEvt)evt;
  	  ConnectionDirectionModifiedAction eACAction = 
  	  	new ConnectionDirectionModifiedAction(bidirActionId, _clientUserName, bidirEvt._ge.getId());
  	  // The flag is read from the originating set-bidirectional request, so this cast requires
  	  // that getOriginatingEvt() returns a CMapSetBidirectionalValueEvt.
  	  eACAction._biDirectionalValue = ((CMapSetBidirectionalValueEvt)bidirEvt.getOriginatingEvt())._bidirectional;
  	  return eACAction;
	}
  	else
      return null;  	
  }


// Methods for creating core events from storable ones.

    public CMapEvt handleEntityAddedAction(EntityAddedAction action, CMapComponent cmapComp){

        try {
            
            // Turns the ids left by CloneAndConvertToIDs back into references in this component,
            // working on the action's own vector, which is then reused as the event's entity list.
            cmapComp.ConvertIDsToRefs(action.getVectorOfEntities());

            CMapAddVectorOfEntitiesEvt cmapAddEvt = new CMapAddVectorOfEntitiesEvt(_parentModule);
            cmapAddEvt._cmapComp = cmapComp;
            cmapAddEvt._bTransient = action.getTransientValue();
            cmapAddEvt._vEntities = action.getVectorOfEntities();
            cmapAddEvt._name = action.getClientUserName();
            // Every event rebuilt from an action in this class gets CMapEvt.ignoreActionId instead
            // of one of the numeric ids used when creating actions.
            cmapAddEvt._actionId = CMapEvt.ignoreActionId;

            return cmapAddEvt;
            
        }catch (IncompatibleVersionXcp xIncompVer){
            // Each version or missing-field exception, and any other exception, is only logged;
            // the method then falls through and returns null, so the caller receives no event.
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: IncompatibleVersionXcp on handleEntityAddedAction");
        }catch (EssentialFieldMissingXcp xEssentialFldAbsent){
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: EssentialFieldMissingXcp on handleEntityAddedAction");
        }catch (VersionMismatchXcp xVerMismatch){
            System.out.println("CollaborationStorableEventHandler::handleEntityAddedAction: VersionMismatchXcp on handleEntityAddedAction");
        }catch (Exception e){
	    e.printStackTrace();
        }

        return null;
    }



    public CMapEvt handleEntitySelectedAction(EntitySelectedAction action, CMapComponent cmapComp){

        CMapSelectVectorOfEntitiesEvt cmapSelEvt = null;
        Vector vEntitiesToBeSelected;

        // Keeps only entities that still exist in this component, in the sent order; if none
        // remain the method returns null rather than an empty selection event.
        vEntitiesToBeSelected = removeNonExistingEntitiesFromVector(action.getVectorOfEntities(), cmapComp);

        if (vEntitiesToBeSelected.size() > 0){
            cmapSelEvt = new CMapSelectVectorOfEntitiesEvt(_parentModule);
            cmapSelEvt._vEntities = vEntitiesToBeSelected;
            cmapSelEvt._name = action.getClientUserName();
            cmapSelEvt._cmapComp = cmapComp;
            cmapSelEvt._actionId = CMapEvt.ignoreActionId;
        }        

        return cmapSelEvt;

    }



    public CMapEvt handleEntityDeselectedAction(EntityDeselectedAction action, CMapComponent cmapComp){
        
        CMapDeselectVectorOfEntitiesEvt cmapDeselEvt = null;
        Vector vEntitiesToBeDeselected;

        // Filtering works as for selection, so deselecting entities that were already deleted here
        // produces no event.
        vEntitiesToBeDeselected = removeNonExistingEntitiesFromVector(action.getVectorOfEntities(), cmapComp);

        if (vEntitiesToBeDeselected.size() > 0){
            cmapDeselEvt = new CMapDeselectVectorOfEntitiesEvt(_parentModule);
            cmapDeselEvt._vEntities = vEntitiesToBeDeselected;
            cmapDeselEvt._name = action.getClientUserName();
            cmapDeselEvt._cmapComp = cmapComp;
            cmapDeselEvt._actionId = CMapEvt.ignoreActionId;
        }        


        return cmapDeselEvt;

    }



    public CMapEvt handleEntityDeletedAction(EntityDeletedAction action, CMapComponent cmapComp){

        CMapDeleteVectorOfEntitiesEvt cmapDelEvt = null;
        Vector vEntitiesToBeDeleted;

        // Ids already missing here are dropped; if all are gone, for example because a concurrent
        // delete arrived first, the result is null.
        vEntitiesToBeDeleted = removeNonExistingEntitiesFromVector(action.getVectorOfEntities(), cmapComp);

        if (vEntitiesToBeDeleted.size() > 0){
            cmapDelEvt = new CMapDeleteVectorOfEntitiesEvt(_parentModule);
            cmapDelEvt._vEntities = vEntitiesToBeDeleted;
            cmapDelEvt._cmapComp = cmapComp;
            cmapDelEvt._name = action.getClientUserName();
            cmapDelEvt._actionId = CMapEvt.ignoreActionId;
        }

        return cmapDelEvt;

    }



    public CMapEvt handleControlPointAction(ControlPointAction action, CMapComponent cmapComp){

        CMapModifyEntityCtrlPtEvt cmapModEntityCtrl = null;
        GraphicalEntity ge = null;

	// The action's entity is used only for its id; the local entity with that id is what the
	// rebuilt event refers to.
	ge = cmapComp.getGraphicalEntity(((GraphicalEntity)action.getGraphicalEntity()).getId());
    
	if(ge!=null){
	    if(action.getActionId().equals("301"))		
		cmapModEntityCtrl = new CMapModifyEntityCtrlPtLocationEvt(_parentModule);
	    else if (action.getActionId().equals("303"))
		cmapModEntityCtrl = new CMapAddEntityCtrlPtEvt(_parentModule);
	    else if (action.getActionId().equals("302"))	    
		cmapModEntityCtrl = new CMapRemoveEntityCtrlPtEvt(_parentModule);

	}    
	// Returns null when the entity is not found here or the action id is not 301, 302 or 303.
	if (cmapModEntityCtrl == null)
	    return null;
			
        cmapModEntityCtrl._cmapComp = cmapComp;
        cmapModEntityCtrl._x = action.getX();
        cmapModEntityCtrl._y = action.getY();
        cmapModEntityCtrl._ctrlPt = action.getCtrlPt();
        cmapModEntityCtrl._ge = ge;
        cmapModEntityCtrl._name = action.getClientUserName();
        cmapModEntityCtrl._actionId = CMapEvt.ignoreActionId;

        return cmapModEntityCtrl;
    }



    public CMapEvt handleEntityModifiedAction(EntityModifiedAction action, CMapComponent cmapComp){

        CMapEvt evtCMap = null;
        String editActionId = action.getActionId();

        // 103 and 604 carry a vector of entities with matching points and take the multi-entity
        // branch; every other id names one entity.
        if (!editActionId.equals("103") && (!editActionId.equals("604"))){

            GraphicalEntity geWorkingEntity = cmapComp.getGraphicalEntity(action.getEntityId());
            if (geWorkingEntity != null){
              
              // 104 and 603 are single-entity moves, sent for each drag step and for the drop, and
              // both are replayed as a location change to the action's point.
              if (!editActionId.equals("104") && (!editActionId.equals("603"))){
  
                // Among single-entity non-move ids only 101, 606, 607 and 102 build an event; any
                // other id leaves evtCMap null, so the method returns null.
                if (editActionId.equals("101")){
                    CMapModifyEntityTextEvt cmapModEntTEvt = new CMapModifyEntityTextEvt(_parentModule);
                    cmapModEntTEvt._text = action.getText();
                    cmapModEntTEvt._ge = geWorkingEntity;
                    cmapModEntTEvt._cmapComp = cmapComp;
                    evtCMap = cmapModEntTEvt;
                }
    
                else if (editActionId.equals("606")){
                    CMapRemoveStylesEvt cmapModEntRemoveStylesEvt = new CMapRemoveStylesEvt(_parentModule);
                    cmapModEntRemoveStylesEvt._bModifyDefault = action.getModifyDefault();
                    cmapModEntRemoveStylesEvt._cmapComp = cmapComp;
                    cmapModEntRemoveStylesEvt._ge = geWorkingEntity;
                    cmapModEntRemoveStylesEvt._styles = action.getStyle();
                    evtCMap = cmapModEntRemoveStylesEvt;
                }
                else if (editActionId.equals("607") || editActionId.equals("102")){
                    CMapAddStylesEvt cmapModEntAddStylesEvt = new CMapAddStylesEvt(_parentModule);
                    cmapModEntAddStylesEvt._bModifyDefault = action.getModifyDefault();
                    cmapModEntAddStylesEvt._cmapComp = cmapComp;
                    cmapModEntAddStylesEvt._ge = geWorkingEntity;
                    cmapModEntAddStylesEvt._styles = action.getStyle();
                    evtCMap = cmapModEntAddStylesEvt;
                }

              }else{
                CMapModifyEntityLocationEvt cmapModEntLocationEvt = new CMapModifyEntityLocationEvt(_parentModule);
                cmapModEntLocationEvt._x = action.getPoint().x;
                cmapModEntLocationEvt._y = action.getPoint().y;
                cmapModEntLocationEvt._cmapComp = cmapComp;
                cmapModEntLocationEvt._ge = geWorkingEntity;
                evtCMap = cmapModEntLocationEvt;
              }
            }
        }else{
            Vector vEntitiesToBeModified = new Vector();

            // Missing entities are removed from the action's entity vector and its point vector at
            // the same index, so vEntitiesToBeModified and the remaining points stay aligned.
            // Example: ids [a, b, c] with b missing give entities [a, c] and points [pa, pc].
            for (int i= 0; i<action.getVectorOfEntities().size(); i++){
                ObjectId refId = (ObjectId)action.getVectorOfEntities().elementAt(i);
                if (cmapComp.getGraphicalEntity(refId) == null) {
                    action.getVectorOfEntities().removeElementAt(i);
                    action.getVExtPointValues().removeElementAt(i);
                    // Step back after removal so the next id is not skipped. The action's vector,
                    // its points and vEntitiesToBeModified stay in the same order.
                    i--;
                }
                else vEntitiesToBeModified.add(cmapComp.getGraphicalEntity(refId));
            }

            // If every entity is missing no event is built and the method returns null.
            if (action.getVectorOfEntities().size() > 0){

                evtCMap = new CMapModifyVectorOfEntitiesLocationEvt(_parentModule);
                ((CMapModifyVectorOfEntitiesLocationEvt)evtCMap)._vEntities = vEntitiesToBeModified;
                ((CMapModifyVectorOfEntitiesLocationEvt)evtCMap)._vExtPointValues = action.getVExtPointValues();
                evtCMap._cmapComp = cmapComp;
            }
        }

        // The user name and ignore marker are set once here for whichever branch built an event.
        if (evtCMap == null)
            return null;
        evtCMap._name = action.getClientUserName();
        evtCMap._actionId = CMapEvt.ignoreActionId;

        return evtCMap;
    }



    public CMapEvt handleEntityLayoutAction(EntityLayoutAction action, CMapComponent cmapComp){

        Vector prevCanvas = action.getPrevCanvasInfo();
        // Canvas vectors hold height at index 0 and width at index 1, as getCanvasInformation
        // writes them; a layout of height 600 and width 800 arrives as ["600", "800"].
        int previousCMapWidth = Integer.parseInt((String)prevCanvas.get(1));
        int previousCMapHeight = Integer.parseInt((String)prevCanvas.get(0));

        Vector newCanvas = action.getNewCanvasInfo();
        int newCMapWidth = Integer.parseInt((String)newCanvas.get(1));
        int newCMapHeight = Integer.parseInt((String)newCanvas.get(0));

        ConceptMap cmapRef = cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
        
        RestoreInfoCMapLayout prevLayout = null;
	// A width of -1 marks a layout that was null when the action was created; that side is then
	// passed on as null. Only the width is checked.
	if (previousCMapWidth != -1) {
            // Node and edge entries are resolved against this client's concept map, so nodes or
            // connections missing here come back as null references inside the restore info.
            Vector prevNodes = getReconstructedRestoreInfoNode(action.getPrevNodes().elements(), cmapRef);
            Vector prevEdges = getReconstructedRestoreInfoEdge(action.getPrevEdges().elements(), cmapRef);
            prevLayout = new RestoreInfoCMapLayout(cmapComp.getGraphicalConceptMapRef(), prevNodes, prevEdges, 
	                                           previousCMapWidth, previousCMapHeight);
        }

        RestoreInfoCMapLayout newLayout = null;
	if (newCMapWidth != -1){
            Vector newNodes = getReconstructedRestoreInfoNode(action.getNewNodes().elements(), cmapRef);
            Vector newEdges = getReconstructedRestoreInfoEdge(action.getNewEdges().elements(), cmapRef);
            newLayout = new RestoreInfoCMapLayout(cmapComp.getGraphicalConceptMapRef(), newNodes, newEdges, newCMapWidth, newCMapHeight);
	}

        // The constructor takes the new layout before the previous one, the reverse of the order
        // the action stores them in.
        CMapModifyLayoutEvt cmapModEvt = new CMapModifyLayoutEvt(_parentModule, cmapComp, newLayout, prevLayout);
        cmapModEvt._name = action.getClientUserName();
        cmapModEvt._actionId = CMapEvt.ignoreActionId;

        return cmapModEvt;
    }

    /**
     * Unlike the other reverse handlers this posts its event through the core itself and returns
     * nothing; any exception from building or posting is logged and swallowed.
     */
    public void handleEntityDrawingAction(EntityDrawingAction action, CMapComponent cmapComp){

	try{
	  	DrawingUpdateEvent drawingEvt = new DrawingUpdateEvent(_parentModule, action.getImage(), cmapComp);
	  	_core.postModuleEvt(drawingEvt);
		}catch(Exception exception){
			System.out.println("CollaborationClient :: Exception while posting CMapDrawingEvt");
			exception.printStackTrace();
		}
    }


    public CMapEvt handleBigNodeAction(BigNodeAction action, CMapComponent cmapComp){

        CMapEvt bigNodeEvt = null;

        // 401 replays the sender's expanded state directly; the node is not checked here, so an
        // unknown id leaves _ge null.
        if (action.getActionId().equals("401")){
            CMapExpandShrinkBigNode cmapExpandBigNodeEvt = new CMapExpandShrinkBigNode(_parentModule);
            cmapExpandBigNodeEvt._bExpand = action.isNodeExpanded();
            cmapExpandBigNodeEvt._ge = cmapComp.getGraphicalEntity(action.getNodeId());
            bigNodeEvt = cmapExpandBigNodeEvt;

        
        }else if (action.getActionId().equals("402")){
            CMapAddVectorOfNodesToBigNodeEvt cmapAddNodesBigNodeEvt = new CMapAddVectorOfNodesToBigNodeEvt(_parentModule);
            GraphicalEntity bigNode;

            ObjectId refBigNodeId = action.getNodeId();
            bigNode = cmapComp.getGraphicalEntity(refBigNodeId);
            cmapAddNodesBigNodeEvt._geBigNode = (GraphicalNode)bigNode;
            // Each entry is converted with toString() into a new ObjectId, so entries may be
            // ObjectIds or strings; ids missing here add null entries to vNodes.
            Enumeration e = action.getVectorOfEntities().elements();
            Vector vNodes = new Vector();
         
            for(;e.hasMoreElements();){
                vNodes.addElement(cmapComp.getGraphicalEntity(new ObjectId (e.nextElement().toString())));
            }

            // Before the add event is returned, an expand event for the same big node is posted
            // directly through the core; any failure to post is silently ignored.
            CMapExpandShrinkBigNode cmapExpandBigNodeEvt = new CMapExpandShrinkBigNode(_parentModule);
            cmapExpandBigNodeEvt._bExpand = true;
            cmapExpandBigNodeEvt._ge = cmapComp.getGraphicalEntity(refBigNodeId);
            cmapExpandBigNodeEvt._cmapComp = cmapComp;

            try{
                _core.postModuleEvt(cmapExpandBigNodeEvt);
            }catch(Exception e2){}

            cmapAddNodesBigNodeEvt._vNodes = vNodes;
            bigNodeEvt = cmapAddNodesBigNodeEvt;


        }else if (action.getActionId().equals("403")){
        
            CMapRemoveVectorOfNodesFromBigNodeEvt cmapRemoveNodesBigNodeEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(_parentModule);
            // Removal sends no big-node id, so the event's big node is set to null and only the
            // child nodes are resolved.
            cmapRemoveNodesBigNodeEvt._geBigNode = null;
            Enumeration e = action.getVectorOfEntities().elements();
            Vector vNodes = new Vector();
          
            for(;e.hasMoreElements();){
                vNodes.addElement(cmapComp.getGraphicalEntity(new ObjectId (e.nextElement().toString())));
            }

            cmapRemoveNodesBigNodeEvt._vNodes = vNodes;
            bigNodeEvt = cmapRemoveNodesBigNodeEvt;
    
        }
        // Any action id other than 401, 402 or 403 yields null.
        if (bigNodeEvt == null)
            return null;

        bigNodeEvt._cmapComp = cmapComp;
    
        bigNodeEvt._name = action.getClientUserName();
        bigNodeEvt._actionId = CMapEvt.ignoreActionId;
    
        return bigNodeEvt;

    }


    public CMapEvt handleEntityReplacedAction(EntityReplacedAction action, CMapComponent cmapComp){

        // Both old and new entities are looked up here without a null check, so either may be null
        // when it is missing locally.
        CMapReplaceEntityEvt cmapReplEvt = new CMapReplaceEntityEvt(_parentModule);
        cmapReplEvt._cmapComp = cmapComp;
        cmapReplEvt._ge = cmapComp.getGraphicalEntity(action.getOldEntityId());
        cmapReplEvt._geNew  = cmapComp.getGraphicalEntity(action.getNewEntityId());

        cmapReplEvt._name = action.getClientUserName();
        cmapReplEvt._actionId = CMapEvt.ignoreActionId;

        return cmapReplEvt;
    }


    public CMapEvt handleConnectionDirectionModifiedAction(ConnectionDirectionModifiedAction action, CMapComponent cmapComp){

        CMapEvt evtCMap = null;
        CMapModifyConnectionDirectionEvt cmapModifyConnDirEvt;

        // 701 becomes a set-bidirectional event carrying the sent flag, 702 a reverse-direction
        // event; any other id returns null. Neither rebuilt event gets a user name.
        if (action.getActionId().equals("701")){
            cmapModifyConnDirEvt = new CMapSetBidirectionalValueEvt(_parentModule);
            ((CMapSetBidirectionalValueEvt)cmapModifyConnDirEvt)._bidirectional = action._biDirectionalValue;
        }else if (action.getActionId().equals("702")){
        	cmapModifyConnDirEvt = new CMapReverseConnectionDirectionEvt(_parentModule);
        }else
            return evtCMap;

        cmapModifyConnDirEvt._cmapComp = cmapComp;
        cmapModifyConnDirEvt._ge = cmapComp.getGraphicalEntity(action.getEntityId());
        cmapModifyConnDirEvt._actionId = CMapEvt.ignoreActionId;

        return cmapModifyConnDirEvt;
    }


 //=====================================================================================================
 //  Create Actions !
 //
 //=====================================================================================================
 
  //when it's the last moveEvtAction 
  public EntityModifiedAction handleCMapDroppedVectorOfEntitiesEvt(CMapDroppedVectorOfEntitiesEvt evt){
  	
  	EntityModifiedAction eVEAction = null;
  	
  	// A drop with no entities yields null and leaves any cached vector move in place.
  	if ((evt._vEntities != null) && (evt._vEntities.size() != 0)) {
      // Takes the cached move from the last vector location event, marks it final, resets the
      // counters and clears the cache; null if no vector move was cached.
      eVEAction = getFinalEntityLocationModifiedAction();
      
      boolean isEqual;
      
      if (eVEAction != null) {
        ObjectId cachedId = null;
        // Keeps only cached ids that are among the dropped entities, removing the matching point
        // at the same index and stepping back so the next id is not skipped. Example: cached [a,
        // b, c] dropped with [a, c] keeps a and c with their points.
        for (int i=0; i<eVEAction.getVectorOfEntities().size(); i++) {
          isEqual = false;
		  cachedId = (ObjectId)eVEAction.getVectorOfEntities().elementAt(i); 
		  for (int j=0; j<evt._vEntities.size(); j++) {
		  	if (cachedId.equals(((GraphicalEntity)evt._vEntities.elementAt(j)).getId())) {
		  	  isEqual = true;
		  	  break;
		  	}
		  }
		  if (!isEqual) {
		    eVEAction.getVectorOfEntities().removeElementAt(i);
		    eVEAction.getVExtPointValues().removeElementAt(i);
		    i--;
		  }
        }
      }
    } 
  		  	
    return eVEAction;
  }
  
  
  //when it's the last moveEvtAction 
  public EntityModifiedAction handleCMapDroppedEntityEvt(CMapDroppedEntityEvt evt){
  	// A drop lacking its entity or mouse event produces no action and leaves the counters
  	// untouched.
  	if ((evt == null) || (evt._ge == null) || (evt._mevt == null))
  	  return null;
  	  
    // The final single-entity move uses id 603 with the mouse position, and reports the size and
    // count accumulated by the preceding 104 steps before both are reset to zero.
    EntityModifiedAction eMAction = new EntityModifiedAction("603", _clientUserName, evt._ge.getId(), evt._mevt.getX(), evt._mevt.getY());
    eMAction.addField("locationEvtSize", String.valueOf(_locationModifiedSize));
    eMAction.addField("locationEvtCounter", String.valueOf(_locationModifiedCounter));
    _locationModifiedCounter = 0;
    _locationModifiedSize = 0;
    
    return eMAction;
  } 
  
  
  private EntityModifiedAction handleEntityLocationModifiedEvt(CMapEntityModifiedEvt evt){
  	EntityModifiedAction eMAction = null;
  	
  	if (evt instanceof CMapVectorOfEntitiesLocationModifiedEvt) {
  	  CMapVectorOfEntitiesLocationModifiedEvt eVEEvt = (CMapVectorOfEntitiesLocationModifiedEvt)evt;
  	  // Builds a parallel id vector in the event's entity order; the point vector is shared with
  	  // the event, not copied.
  	  Vector vEntities = new Vector(eVEEvt._vEntities.size());
  	  Vector vExtPointValues = eVEEvt._vExtPointValues;
  	  
  	  for (Enumeration e=((CMapVectorOfEntitiesLocationModifiedEvt)evt)._vEntities.elements(); e.hasMoreElements();)
  	    vEntities.add(((GraphicalEntity)e.nextElement()).getId());
  	    
  	  eMAction = new EntityModifiedAction("103", _clientUserName, vEntities, vExtPointValues);
  	  // Cached so handleCMapDroppedVectorOfEntitiesEvt can later return this same action, with the
  	  // dropped-entity filter applied, as the final move.
  	  _cachedEntityModifiedAction = eMAction;
  	}  	 
    else if (evt instanceof CMapEntityLocationModifiedEvt) {
      CMapEntityLocationModifiedEvt eEevt = (CMapEntityLocationModifiedEvt)evt;
      // A single-entity step is sent as 104 with the entity's new coordinates and is not cached.
      eMAction = new EntityModifiedAction("104", _clientUserName, evt._ge.getId(), eEevt._x, eEevt._y);
    } 
    
    // The size is measured before the three fields below are added, and each call replaces the
    // stored size rather than adding to it; the counter grows by one per step until a drop resets
    // it.
    _locationModifiedSize = estimateObjectSize(eMAction);
    _locationModifiedCounter++;
    
  	eMAction.addField("locationEvtSize", String.valueOf(_locationModifiedSize));
  	eMAction.addField("locationEvtCounter", String.valueOf(_locationModifiedCounter));
  	// Marks each intermediate step as droppable; only actions returned by the drop handlers are
  	// flagged final.
  	eMAction.addField("droppableAction", new Boolean(true));  
  	
  	return eMAction;
  }
  
  

  /**
   * Fixed order: index 0 holds height and 1 holds width, both as strings; a null layout is written
   * as -1 for both, and only the width is tested on the receiving side.
   */
  private Vector getCanvasInformation(RestoreInfoCMapLayout rsLayout){
  	Vector vInfo = new Vector();
  	if (rsLayout != null) {
  	  vInfo.add(0, String.valueOf(rsLayout.getCanvasHeight()));
  	  vInfo.add(1, String.valueOf(rsLayout.getCanvasWidth()));
  	}
  	else{
  	  vInfo.add(0, String.valueOf(-1));
  	  vInfo.add(1, String.valueOf(-1));
  	} 
  	
  	return vInfo;
  }


  /**
   * Each edge becomes a four-entry vector: connection id string, copied point list, copied
   * saved-coordinate list, and style as a decimal string. getReconstructedRestoreInfoEdge reads
   * the same indices back.
   */
  private Vector getRestoreInfoEdgeInformation(RestoreInfoCMapLayout layout){
  	Vector vInfos = new Vector();
  	
  	//getting the RestoreInfoEdges; getting the information needed from each RestorInfoCMapEdge
  	if (layout != null){
  	  Enumeration en = layout.getRestoreInfosEdges();
  	  RestoreInfoEdge rsiEdge;
  	  Enumeration eSavedCoordinates;
	  Enumeration ePoints;
  	  Vector vEdgeInfo;
  	  while (en.hasMoreElements()){
  	  	rsiEdge = (RestoreInfoEdge)en.nextElement();
  	  	vEdgeInfo = new Vector();  
  	  	vEdgeInfo.add(0, rsiEdge.getGraphicalConnection().getConnectionRef().getId().toString());
  	  	//points
  	  	Vector vPoints = new Vector();
  	  	ePoints = rsiEdge.getPoints();
  	  	while (ePoints.hasMoreElements())
  	  	  vPoints.addElement(ePoints.nextElement());
  	  	vEdgeInfo.add(1, vPoints);
  	  	//saved coordinates
  	  	Vector vSavedCoordinates = new Vector();
  	  	eSavedCoordinates = rsiEdge.getSavedCoordinates();
	  	while (eSavedCoordinates.hasMoreElements())
  	  	  vSavedCoordinates.addElement(eSavedCoordinates.nextElement());
  	  	vEdgeInfo.add(2, vSavedCoordinates);
  	  	vEdgeInfo.add(3, String.valueOf(rsiEdge.getStyle().intValue()));
	    vInfos.add(vEdgeInfo);
  	  }
  	}
    return vInfos;
  }



  /**
   * Each node becomes a four-entry vector: node id string, the node class's simple name, x and y
   * as strings; the class name later decides whether the id is looked up as a concept or a linking
   * phrase.
   */
  private Vector getRestoreInfoNodeInformation(RestoreInfoCMapLayout layout){
  	Vector vInfos = new Vector();

  	//getting the RestoreInfoCMapNode's; getting the information needed from each RestoreInfoCMapNode's
  	if (layout != null){
  	  Enumeration en = layout.getRestoreInfosNodes();
  	  RestoreInfoNode rsiNode;
    
  	  while (en.hasMoreElements()){
  	  	rsiNode = (RestoreInfoNode)en.nextElement();
  	  	Node rsiNodeRef = rsiNode.getGNode().getNodeRef();
  	  	Vector vNodeInfo = new Vector();
  	  	vNodeInfo.add(0, rsiNodeRef.getId().toString());
  	  	vNodeInfo.add(1, getClassNameWithoutPackage(rsiNodeRef.getClass()));
  	  	vNodeInfo.add(2, String.valueOf(rsiNode.getX()));
  	  	vNodeInfo.add(3, String.valueOf(rsiNode.getY()));
    
  	  	vInfos.add(vNodeInfo);
  	  }
    }
    return vInfos;
  }


  /*returns the class name without the package information*/
  private String getClassNameWithoutPackage(Class anyClass){
    // getSimpleName drops the package, so a class a.b.Concept gives "Concept", the only value
    // getGraphicalNodeFromId treats as a concept.
    return anyClass.getSimpleName();
  }
  
  
  
  /**Estimates the serialized size of an object.*/
  private int estimateObjectSize(Object obj){
  	// Returns 0 when serialization throws, for example when the action holds an object that is not
  	// Serializable.
  	int iSize = 0;
  	
  	try{
  	  ByteArrayOutputStream bStream = new ByteArrayOutputStream();
  	  ObjectOutputStream objOut = new ObjectOutputStream(bStream);
  	  objOut.writeObject(obj);
  	  // The size is the number of bytes in the in-memory buffer after writeObject, including the
  	  // stream header.
  	  iSize = bStream.size();
  	  bStream.close();
  	  objOut.close();
  	}catch(Exception exception){
  	  System.out.println("CollaborationStorableEventHandler::estimateObjectSize: Exception while calculating object size.");
  	  exception.printStackTrace();
  	}
  	
  	return iSize;
  }
  
  
  
  /*
     Removes all non existing entities from the vector (that is are not present in the CMap).
     The references will be substituted by the real existing references, then the function will return 
     the new vector which should contain at least one element, otherwise should be discarded by 
     the action for further operations. 
  */
  private Vector removeNonExistingEntitiesFromVector(Vector vEntities, CMapComponent cmap){
  	
  	// Elements may be GraphicalEntity or ObjectId; either way the id is resolved in this component
  	// and only the local entity found is kept, so the result never contains the sender's objects.
  	Enumeration e = vEntities.elements();
  	GraphicalEntity ge;
  	Vector vResult = new Vector();
  	Object obj = null;
  	ObjectId id;
  	
  	while (e.hasMoreElements()){
  	  obj = null;
  	  id = null;
      obj = e.nextElement();
      if (obj instanceof GraphicalEntity)
        id = ((GraphicalEntity)obj).getId();
      else if (obj instanceof ObjectId)
        id = (ObjectId)obj;
      ge = cmap.getGraphicalEntity(id);
      if (ge != null)
      	vResult.add(ge);
  	}
  	
  	return vResult;
  }
  
  
  
  /**
   * Reads the four-entry edge vectors in order; a connection not found here is kept as a null
   * reference instead of being skipped.
   */
  private Vector getReconstructedRestoreInfoEdge(Enumeration en, ConceptMap cmapRef){

    Vector newEdges = new Vector();

      while ((en.hasMoreElements())){
          Vector edgeInfo = (Vector)en.nextElement();

          GraphicalConnection theConnectionRef = getGraphicalConnectionFromId(new ObjectId((String)edgeInfo.get(0)), cmapRef);
          Vector points = (Vector)edgeInfo.get(1);
          Vector savedCoordinates = (Vector)edgeInfo.get(2);
          // The style is parsed from the decimal string written by getRestoreInfoEdgeInformation;
          // a non-numeric value would throw NumberFormatException.
          Integer style = new Integer((String)edgeInfo.get(3));
          RestoreInfoEdge reInfo = new RestoreInfoEdge(theConnectionRef, points, savedCoordinates, style);

          newEdges.add(reInfo);
      }
      return newEdges;
  }

  private Vector getReconstructedRestoreInfoNode(Enumeration en, ConceptMap cmapRef){

      Vector newNodes = new Vector();

      while ((en.hasMoreElements())){
          Vector nodeInfo = (Vector)en.nextElement();

          // Index 1 holds the simple class name, which chooses the concept or linking-phrase
          // lookup; a node not found gives a null reference in its RestoreInfoNode.
          GraphicalNode theNodeRef = (GraphicalNode)getGraphicalNodeFromId(new ObjectId((String)nodeInfo.get(0)), cmapRef, (String)nodeInfo.get(1));

          int nodeX = (new Integer((String)nodeInfo.get(2))).intValue();
          int nodeY = (new Integer((String)nodeInfo.get(3))).intValue();

          RestoreInfoNode reInfo = new RestoreInfoNode(theNodeRef, nodeX, nodeY);

          newNodes.add(reInfo);
      }
      return newNodes;
  }

  private GraphicalConnection getGraphicalConnectionFromId(ObjectId id, ConceptMap cmapRef){
      GraphicalConnection result = null;

      try{

          // Uses the first graphical representation of the connection; ItemNotFoundXcp is
          // swallowed and yields null.
          result = (GraphicalConnection)cmapRef.getConnectionRef(id).getGraphicalRepRefs().nextElement();

      }catch(ItemNotFoundXcp e){
      }

      return result;
  }

  private GraphicalEntity getGraphicalNodeFromId(ObjectId id, ConceptMap cmapRef, String nodeType){
      GraphicalEntity result = null;

      // Only the exact name "Concept" uses the concept lookup; any other class name is looked up
      // as a linking phrase, and a missing item yields null.
      if (nodeType.equals("Concept")){
          try{
              result = (GraphicalEntity)cmapRef.getConceptRef(id).getGraphicalRepRefs().nextElement();
          }catch(ItemNotFoundXcp e){}
      }else{
          try{
              result = (GraphicalEntity)cmapRef.getLinkingPhraseRef(id).getGraphicalRepRefs().nextElement();
          }catch(ItemNotFoundXcp e){}
      }

      return result;
  }
  
  
  /**
   * Hands the cached vector move over once: the counters and cache are cleared here, so a second
   * drop without a new move returns null.
   */
  private EntityModifiedAction getFinalEntityLocationModifiedAction(){
  	EntityModifiedAction eMAction = _cachedEntityModifiedAction;
  	
  	if (eMAction != null){
  	  _locationModifiedCounter = 0;
      _locationModifiedSize = 0;
      _cachedEntityModifiedAction = null;
      eMAction.addField("finalAction", new Boolean(true));
    }
    
    return eMAction;
  }


  /**
   * Number of location steps since the last drop; reported in each step's action and reset by
   * either drop handler.
   */
  protected int _locationModifiedCounter = 0;
  /**
   * Serialized byte size of the most recent location action, overwritten by every step and reset
   * with the counter.
   */
  protected int _locationModifiedSize = 0;
  /**
   * The latest vector move, replaced on each vector location step and cleared only when a vector
   * drop takes it.
   */
  private EntityModifiedAction _cachedEntityModifiedAction;

}
