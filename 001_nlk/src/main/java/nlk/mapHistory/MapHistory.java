package nlk.mapHistory;

import core.event.ModuleEvt;
import core.util.SysUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.ExtDate;
import nlk.base.ExtPoint;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodeAddedToBigNodeEvt;
import nlk.event.cmap.CMapNodeRemovedFromBigNodeEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapVectorEvtInterface;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityModifiedAction;

/**
 * A class to contain a series of Actions and the time (and user) the
 * actions took place. (The Actions are produced from an initiating ModuleEvt.
 * The export string built from each ModuleEvt is kept for use in building the export file.)
 * 
 */

public class MapHistory extends Resource {
	
	public MapHistory  () {
		super(MapHistory.TRANSIENT_VARIABLE_COUNT);
		initialize();
	}
	public MapHistory(ObjectId id) {
		super(id, MapHistory.TRANSIENT_VARIABLE_COUNT);
		initialize();
	}
	public void appendAction(Action action, ModuleEvt evt){
		// need the start CMap Step to stick with the intro event
		Action prevAction = null;
		if(_vActions.size() > 0) {
			prevAction = (Action)_vActions.lastElement();
		}
		
		// a history read from storage numbers the actions it holds before this one is added
		if (_actionStepNumbers == null){
			_actionStepNumbers 	= recalculateActionStepNumbers();
		}
		
		_vActions.addElement(action);
		String stepString = getExportStringForActionEvent(action, evt);
		_vActionExportStrings.addElement(stepString);
		
		// whenever the action is part of an Event (multiple Actions per one Event)
		// use the same bottom index as the previous Action
		Integer indexMax = null;
		// The step rule relies on prevAction being read before the new action was added above. An
		// action sharing the previous action's event id reuses the current highest step, and any
		// other action opens a new step. For example, event ids A, A, B give steps 0, 0, 1.
		if(prevAction!=null && prevAction.getEventId()!=null && prevAction.getEventId().equals(action.getEventId())) {
			indexMax =  new Integer(getMaxStepNumber());
			_actionStepNumbers.add( indexMax );
		} else {
			// getStepCount is one above the last stored step number, so this is the next new step.
			// On an empty list it is 0.
			indexMax =  new Integer(getStepCount());
			_actionStepNumbers.add( indexMax );
		}	
		
		System.out.println("MapHistory::appendAction = " + stepString);
	}
	
	public ExtVector getExportStrings() {
		return _vActionExportStrings;
	}
	
	private String styleToString(StyleSheet styles, GraphicalEntity ge) {
		StringBuffer buff = new StringBuffer();
			
		if(styles.getName()!=null) {
			buff.append("style:");
			buff.append(styles.getName());
		}
	
		if(styles.getType()!=null && styles.getType().length()>0) {
			buff.append(" type:");
			buff.append(styles.getType());
		}

		// if no style (but probably some style attributes), export a description
		// of the style
		if(buff.length()==0){
			Enumeration keys = styles.getAllKeys();
			String key = null;
			String styleElement = "";
			Object obj = null;
			int styleCount = 0;
			int maxDisplayStyleCount = 7;
			// The counter advances for every key visited, not only for exported ones. Seven keys
			// leave styleCount at 7 and eight leave it at 8, so any style with seven or more keys
			// is exported as "style: Default".
			while(keys.hasMoreElements() && styleCount++ < maxDisplayStyleCount){
				key = (String)keys.nextElement();
				
				// only export the attributes that belong to the entity's kind
				if( 
					// connections	
					(
							(ge instanceof GraphicalConnection) 
							&& (key.indexOf("connection") != -1) 
					) || 
					// concepts
					(
							(ge instanceof GraphicalConcept) 
							&& (key.indexOf("concept") != -1) 
					) ||
					// linking phrases 
					(
							(ge instanceof GraphicalLinkingPhrase) 
							&& (key.indexOf("linking") != -1) 
					) ||
					// conceptmaps
					(
							(ge instanceof GraphicalConceptMap) 
							&& (key.indexOf("conceptmap") != -1) 
					) 
				){

					obj = styles.get(key);
					// Long bitmap values, over 10 characters, are replaced so image data does not
					// flood the CSV cell.
					if(key.endsWith("bitmap") && obj.toString().length()>10){
						obj = "[image]";
					}
					styleElement = styleElement + key + "=" + obj.toString() + " " ;
				}
			}
			if(styleCount >= maxDisplayStyleCount){
				buff.append("style: Default");
			} else {
				buff.append(styleElement);
			}
		}
		return buff.toString();
	}
	
	public static String getExportHeaderRow(){
		StringBuffer buff = new StringBuffer();
		buff.append("time,user,event id,action type,entity type,entity id,entity desc"); // need header row
		buff.append(getExportRowDelimiter());
		return buff.toString();
	}
	
	public static String _lineEnd = null;
public static String getExportRowDelimiter(){
		
		// The delimiter is decided on the first call and cached in a static for every later
		// export.
		if(_lineEnd != null) {
			return _lineEnd;
		}
		
		// line end depends on the operating system
		_lineEnd = System.getProperty("line.separator");
		// For any other OS value, the platform line.separator read above is kept.
		if(SysUtils.currentOS() == SysUtils.OS_MAC){
			_lineEnd = "\r";
		} else if(SysUtils.currentOS() == SysUtils.OS_WINDOWS){
			_lineEnd = "\r\n";
		} 
		return _lineEnd;
	}
	
	/**
	 * Builds CSV rows matching getExportHeaderRow: time, user, event id, action type, entity type,
	 * entity id, entity desc. Events with several entities produce one row per entity, each ending
	 * with the row delimiter.
	 */
	private String getExportStringForActionEvent(Action action, ModuleEvt evt){
		StringBuffer buffEvent = new StringBuffer();
		
		buffEvent.append(new Date(action.getTime()).toString());
		buffEvent.append(",");  // add as CSV formatted
		buffEvent.append(action.getClientUserName());
		buffEvent.append(",");
		// Falls back to the action id when the action has no event id.
		buffEvent.append((action.getEventId()!=null) ? action.getEventId().toString() : action.getActionId());
		buffEvent.append(",");	
		String actionPart = buffEvent.toString();
		
		String delim = getExportRowDelimiter();
		StringBuffer buff = new StringBuffer();
		
		// An empty string is still stored by the caller, so the export list stays index-aligned
		// with the action list.
		if(evt==null){
			return "";
		
		} else 	if(evt instanceof CMapEntityAddedEvt) {
			Enumeration eAddEnt = getEntities((CMapEntityAddedEvt)evt).elements();
			actionPart = actionPart + "Add,";
			while(eAddEnt.hasMoreElements()){
				buff.append(actionPart);
				buff.append(getEntityExportDetail((GraphicalEntity)eAddEnt.nextElement()));
				buff.append(delim);
			}
		
		} else 	if(evt instanceof CMapEntityDeletedEvt) {
			Enumeration eDelEnt = getEntities((CMapEntityDeletedEvt)evt).elements();
			actionPart = actionPart + "Delete,";
			while(eDelEnt.hasMoreElements()){
				buff.append(actionPart);
				buff.append(getEntityExportDetail((GraphicalEntity)eDelEnt.nextElement()));
				buff.append(delim);
			}
			
		} else 	if(evt instanceof CMapVectorOfEntitiesLocationModifiedEvt) {
			// Entities and points are parallel vectors; the point at index i belongs to the entity
			// at index i.
			Vector entities = ((CMapVectorOfEntitiesLocationModifiedEvt)evt)._vEntities;
			Vector points = ((CMapVectorOfEntitiesLocationModifiedEvt)evt)._vExtPointValues;
			actionPart = actionPart + "Move,";
			for(int i = 0; i < entities.size(); i++) {
				GraphicalEntity ge = (GraphicalEntity)entities.elementAt(i);
				if(ge instanceof GraphicalNode){
					buff.append(actionPart);
					buff.append(getEntityExportDetail(ge));
				
					// add location info
					ExtPoint exPt = (ExtPoint)points.elementAt(i);
					buff.append(" x:" + exPt.x);
					buff.append(" y:" + exPt.y);
					buff.append(delim);
				} else {
					// for connections and linking phrases (which are made up of 2 connections)
					// we do not show location change events (these just result from
					// graphical connections/linking phrases moving in relation to their nodes
				}
			}
			
		} else 	if(evt instanceof CMapEntityLocationModifiedEvt) {
			actionPart = actionPart + "Move,";
			buff.append(actionPart);
			buff.append(getEntityExportDetail(((CMapEntityLocationModifiedEvt)evt)._ge));

			// add location info
			buff.append(" x:");
			buff.append(Integer.toString(((CMapEntityLocationModifiedEvt)evt)._x));
			buff.append(" y:");
			buff.append(Integer.toString(((CMapEntityLocationModifiedEvt)evt)._y));
			buff.append(delim);
		
		} else 	if(evt instanceof CMapEntityTextModifiedEvt) {
			actionPart = actionPart + "Modify Text,";
			buff.append(actionPart);
			buff.append(getEntityExportDetail(((CMapEntityTextModifiedEvt)evt)._ge));
			buff.append(delim);	
		
		} else 	if(evt instanceof CMapEntityStylesAddedEvt) {
			actionPart = actionPart + "Style,";
			buff.append(actionPart);
			GraphicalEntity ge = ((CMapEntityStylesAddedEvt)evt)._ge;
			buff.append(getEntityExportDetail(ge));
			buff.append( " ");
			buff.append(styleToString(((CMapEntityStylesAddedEvt)evt)._styles, ge));
			buff.append(delim);			
		
		} else 	if(evt instanceof CMapEntityStylesModifiedEvt) {
			actionPart = actionPart + "Style,";
			buff.append(actionPart);
			GraphicalEntity ge = ((CMapEntityStylesModifiedEvt)evt)._ge;
			buff.append(getEntityExportDetail(ge));
			buff.append( " ");
			buff.append(styleToString(((CMapEntityStylesModifiedEvt)evt)._styles, ge));
			buff.append(delim);
			
		} else 	if(evt instanceof CMapNodeAddedToBigNodeEvt) {
			Enumeration eAddEnt = getEntities((CMapNodeAddedToBigNodeEvt)evt).elements();
			actionPart = actionPart + "Nested Add,";
			while(eAddEnt.hasMoreElements()){
				buff.append(actionPart);
				GraphicalEntity ge = (GraphicalEntity)eAddEnt.nextElement();
				buff.append(getEntityExportDetail(ge));
				buff.append( " into:");
				buff.append(((CMapNodeAddedToBigNodeEvt)evt)._geBigNode.getId());
				buff.append(delim);
			}
			
		} else 	if(evt instanceof CMapNodeRemovedFromBigNodeEvt) {
			Enumeration eDelEnt = getEntities((CMapNodeRemovedFromBigNodeEvt)evt).elements();
			actionPart = actionPart + "Nested Remove,";
			while(eDelEnt.hasMoreElements()){
				buff.append(actionPart);
				buff.append(getEntityExportDetail((GraphicalEntity)eDelEnt.nextElement()));
				// The big node may be absent, in which case the row has no "from:" part.
				if(((CMapNodeRemovedFromBigNodeEvt)evt)._geBigNode != null){
					buff.append( " from:");
					buff.append(((CMapNodeRemovedFromBigNodeEvt)evt)._geBigNode.getId());
				} 
				buff.append(delim);
			}
			
		} else 	if(evt instanceof CMapBigNodeExpandedStateChangedEvt) {
			actionPart = actionPart + "Nested Expand,";
			buff.append(actionPart);
			
			GraphicalEntity ge = ((CMapBigNodeExpandedStateChangedEvt)evt)._ge; 
			buff.append(getEntityExportDetail(ge));
			if(ge instanceof GraphicalConcept){
				buff.append(" ");
				buff.append(((GraphicalConcept)ge).isExpanded());
			}
			buff.append(delim);
			

		} else 	if(evt instanceof CMapEntityCtrlPtModifiedEvt) {
			GraphicalEntity ge = ((CMapEntityCtrlPtModifiedEvt)evt)._ge;
			StringBuffer specificDetails = null;
			// control point 4 on a node is a resize
			if( (ge instanceof GraphicalNode) 
					&& (((CMapEntityCtrlPtModifiedEvt)evt)._ctrlPt == 4) ) {
				actionPart = actionPart + "Resize,";
				specificDetails = new StringBuffer(" x: " 
								+ ((CMapEntityCtrlPtModifiedEvt)evt)._x + " y: " 
								+ ((CMapEntityCtrlPtModifiedEvt)evt)._y);
			} else {
				actionPart = actionPart + "Modify Connection Point,";
				specificDetails = new StringBuffer(" control point: " 
						+ ((CMapEntityCtrlPtModifiedEvt)evt)._ctrlPt + " x: " 
						+ ((CMapEntityCtrlPtModifiedEvt)evt)._x + " y: " 
						+ ((CMapEntityCtrlPtModifiedEvt)evt)._y);				
			}
			
			buff.append(actionPart);
			buff.append(getEntityExportDetail(ge));
			buff.append(specificDetails);
			buff.append(delim);	
		
		} else 	if(evt instanceof CMapNodesMergedEvt) {
			actionPart = actionPart + "Merge,";
			buff.append(actionPart);
			buff.append(getEntityExportDetail(((CMapNodesMergedEvt)evt)._ge));
			
			Enumeration eGEs = ((CMapNodesMergedEvt)evt)._vNodesMerged.elements();
			Object obj = null;
			buff.append(" merged nodes:");
			while(eGEs.hasMoreElements()){
				obj = eGEs.nextElement();
				// Null entries are skipped. Entries that are not graphical entities are written
				// with their toString value.
				if(obj != null){
					if(obj instanceof GraphicalEntity){
						buff.append(" ");
						buff.append(((GraphicalEntity)obj).getId());
					} else {
						buff.append(" ");
						buff.append(obj.toString());
					}
				}
			}
			buff.append(delim);	
			
		} else 	if(evt instanceof CMapReplaceVisibleMapEvt) {
			
			buff.append(actionPart);
			buff.append("Start,");
			buff.append("Recording,");
			buff.append(((CMapReplaceVisibleMapEvt)evt)._cmap.getId());
			buff.append(",");
			buff.append(delim);	
			
		} else 	if(evt instanceof CMapModifiedLayoutEvt) {
			
			buff.append(actionPart);
			buff.append("Autolayout,");
			buff.append("Cmap,");
			// For a concept map, the referenced map's id is exported rather than the graphical
			// entity's id.
			if(((CMapModifiedLayoutEvt)evt)._ge instanceof GraphicalConceptMap){
				buff.append(((GraphicalConceptMap)((CMapModifiedLayoutEvt)evt)._ge).getConceptMapRef().getId());
			} else {
				buff.append(((CMapModifiedLayoutEvt)evt)._ge.getId());
			}
			buff.append(",");
			buff.append(delim);	
			
		} else 	if(evt instanceof CMapBidirectionalValueChangedEvt) {
			actionPart = actionPart + "Modify Bidirectional,";
			buff.append(actionPart);
			GraphicalConnection gc = (GraphicalConnection)((CMapBidirectionalValueChangedEvt)evt)._ge;
			buff.append(getEntityExportDetail(gc));
			buff.append(" ");
			buff.append(gc.getConnectionRef().isBidirectional());
			buff.append(delim);	
		
		} else 	if(evt instanceof CMapReversedConnectionDirectionEvt) {
			actionPart = actionPart + "Modify Direction,";
			buff.append(actionPart);
			buff.append(getEntityExportDetail(
					((GraphicalConnection)((CMapReversedConnectionDirectionEvt)evt)._ge) ));
			buff.append(delim);	
		
		} else {
			// Unknown events yield an empty string, not an exception.
			System.out.println("MapHistory::getExportStringForActionEvt:: event class not recognized " + evt);
		}
		
		return buff.toString();
	}
	
	/**
	 * Always returns a vector: multi-entity events give their own list, and others are wrapped as
	 * a one-element list.
	 */
	public static Vector getEntities(CMapEntityEvt cmapEvt) {
		Vector vEntity = null;
		if( cmapEvt instanceof CMapVectorEvtInterface ) {
			vEntity = ((CMapVectorEvtInterface)cmapEvt).getEntities(); 
		} else {
			vEntity = new Vector();
			vEntity.add(cmapEvt._ge);
		}
		return vEntity;
	}
	
	/**
	 * Keeps a label inside one CSV cell and quotes it. For example, "a,\n b" becomes "'a. b'".
	 */
	private String cleanExportDelimiters(String s){
		// replace all whitespace with single space
		s = s.replaceAll("\\s+"," ");
		// trim the string
		s = s.trim();
		// replace comma with a period so we do not mess up csv format
		s = s.replace(',', '.');
		return "'" + s + "'";
	}
	private String getEntityExportDetail(GraphicalEntity ge){
		StringBuffer buff = new StringBuffer();
		
		if (ge instanceof GraphicalConcept){
			buff.append("Concept,");
			buff.append(ge.getId());
			buff.append(",");
			buff.append(cleanExportDelimiters(((GraphicalConcept)ge).getNodeLabel()));

		} else if (ge instanceof GraphicalLinkingPhrase){
			buff.append("Linking Phrase,");
			buff.append(ge.getId());
			buff.append(",");
			buff.append(cleanExportDelimiters(((GraphicalLinkingPhrase)ge).getNodeLabel()));	
			
		} else if (ge instanceof GraphicalConnection){
			buff.append("Connection,");
			buff.append(ge.getId());
			buff.append(",from:");
			buff.append(((GraphicalConnection)ge).getFirstGraphicalNodeRef().getId());
			buff.append(" to:");
			buff.append(((GraphicalConnection)ge).getSecondGraphicalNodeRef().getId());

		} else if (ge instanceof GraphicalResourceGroup) {
			buff.append("Resource Group,");
			buff.append(ge.getId());
			buff.append(",");
			buff.append(((GraphicalResourceGroup)ge).getIconName());
			buff.append(" on node:");
			buff.append(((GraphicalResourceGroup)ge).getGraphicalNodeRef().getId());
			
		} else if (ge instanceof GraphicalResourceLink) {
			buff.append("Resource Link,");
			buff.append(ge.getId());
			buff.append(",");
			buff.append(cleanExportDelimiters(((GraphicalResourceLink)ge).getResourceLinkRef().getResourceName()));
			buff.append(" on node:");
			buff.append(((GraphicalResourceLink)ge).getGraphicalResourceGroupRef().getGraphicalNodeRef().getId());
		} else if (ge instanceof AnnotateGraphicalEntity) {
			buff.append("Annotation,");
			buff.append(ge.getId());
			buff.append(",");
			buff.append(cleanExportDelimiters(
				((AnnotateEntity)((AnnotateGraphicalEntity)ge).getEntityRef()).getAnnotationText()));
			
		} else if (ge instanceof GraphicalConceptMap){
			buff.append("Cmap,");
			buff.append(ge.getId());
			buff.append(",");

		} else {
			System.out.println("MapHistory::::entity type not recognized in getEntityExportDetail() " + ge);
		}

		return buff.toString();
	}
	
	/**
	 * @param i
	 * @return null when the given index is invalid or the action is null.
	 */
	public Action getActionAtIndex(int i){
		if(_vActions == null || i<0 || i>=_vActions.size()){
			return null;
		} else {
			
			// This has a side effect: the stored action's event id is changed, not just the
			// returned value.
			Action action = (Action)_vActions.elementAt(i);
			
			// entity modified actions with ids 104 and 103 get their eventId set to null,
			// so that each of these actions gets its own step number.
			if(action == null) {
				return null;
			} else if ((action instanceof EntityModifiedAction) && 
					(action.getActionId().equalsIgnoreCase("104")
							|| action.getActionId().equalsIgnoreCase("103"))) {
				action.setEventId(null);
			}
			return action;
		}
	}	
	
	/**
	 * @return the last action (null if no actions)
	 */
	public Action getLastAction(){
		if(_vActions.size() > 0){
			return (Action)_vActions.lastElement();
		}
		return null;
	}
	
	/**
	 * Clear the actions, export strings and step numbers and reset the last saved recording date
	 */
	public void clear(){
		if(_vActions == null){ return;}
		_vActions.removeAllElements();
		_vActionExportStrings.removeAllElements();
		_vActions.clearModified();
		_vActionExportStrings.clearModified();
		_actionStepNumbers = new Vector();
		_lastSavedRecordingDate = null;
	}
	
	/**
	 * Replaces the last recorded action and its export string with the given action,
	 * keeping the undo actions of the replaced action.
	 */

	public synchronized void changeLastAction (Action newAct, ModuleEvt evt){
		Action lastAction = (Action)_vActions.lastElement();
		
		// place the original undoActions on the new action
		if(lastAction.getUndoActions() != null){
			// Undo actions are carried over only when the replaced action had some. Otherwise the
			// new action keeps its own.
			newAct.setUndoActions(lastAction.getUndoActions());
		}
		
		_vActions.removeElement(_vActions.lastElement());
		_vActions.addElement(newAct);
		_vActionExportStrings.removeElement(_vActionExportStrings.lastElement());
		String stepString = getExportStringForActionEvent(newAct, evt);
		_vActionExportStrings.addElement(stepString);
	}	

	
	/**
	 * Rebinds the fields to the stored entries. The keys must match those used in initialize and
	 * updateHashtable.
	 */
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp{

		super.updateTransients();
		
			this._vActions 							= (ExtVector)get("_mapHistory");
			this._vActionExportStrings 				= (ExtVector)get("_mapHistoryExport");
			this._lastSavedRecordingDate 			= (ExtDate)get("_lastSavedRecordingDate");
	}

	public void updateHashtable(){
		super.updateHashtable();
		// With unrecorded changes, the existing date is kept, or ExtDate(0) when none is set.
		if(_hasUnrecordedChanges){
			put("_lastSavedRecordingDate",(_lastSavedRecordingDate == null) ? new ExtDate(0) : _lastSavedRecordingDate);
		} else {
			// 10 seconds after the current time
			long resourceDate = System.currentTimeMillis() + 10000;
			put("_lastSavedRecordingDate",new ExtDate(resourceDate));
		}
	}
	public int getActionCount(){
		return (_vActions==null) ? 0 : _vActions.size();
	}
		
	/** 
	 * The number of steps in the whole map history. Note that this number is one higher than 
	 * the highest step number. So while this value can be used to loop through all the 
	 * steps, the last step number is getStepcount - 1.
	 * @see getMaxStepNumber
	 */
	public int getStepCount(){
		// Builds the step list lazily on first use.
		int n;
		if(_actionStepNumbers == null){
			_actionStepNumbers = recalculateActionStepNumbers();
		}
		if(_actionStepNumbers.size() > 0){
			// Step numbers never decrease, so the last entry holds the highest step. A last step
			// of 4 gives a count of 5.
			n = ((Integer)_actionStepNumbers.lastElement()).intValue();
			++n; // one based step number count
		} else {
			n  = 0;
		}
		return n;
	}
	
	/**
	 * Get the highest value for the MapHistory step number. This value will be one
	 * less than the number returned from getStepCount (or 0 when there are no steps),
	 * since the step number starts at 0.
	 */
	public int getMaxStepNumber(){
		int max = getStepCount();
		// With steps 0..4 the count is 5 and this returns 4. With no steps, both are 0.
		if(max > 0) max--; // if steps exist, use this instead of the length 
		return max;
	}
	/**
	 * Creates and registers each vector only when it is not already set, so existing data is not
	 * replaced.
	 */
	protected void initialize() {
		if(_vActions 	== null) {
			_vActions = new ExtVector();
			put("_mapHistory",_vActions);
		}
		if(_vActionExportStrings == null){
			_vActionExportStrings = new ExtVector();
			put("_mapHistoryExport",_vActionExportStrings);
		}

	}	
	
	/**
	 * Generate the actionStepNumbers Vector using the Action list
	 */
	private Vector recalculateActionStepNumbers(){
		Vector v = new Vector();
		ObjectId prevEventId = null; 
		int stepCount = 0;
		for(int i=0; i < getActionCount(); i++){
			// getActionAtIndex may clear the event id of some modified actions, which forces them
			// onto a step of their own here.
			Action anAction = getActionAtIndex(i);
			ObjectId anId = anAction.getEventId();
			if((anId == null) || !anId.equals(prevEventId)){
				// for each new ModuleEvt, increment the action step count 
				stepCount++;
			}
			v.add(i,new Integer(stepCount-1));
			prevEventId = anId;
		}
		
		return v;
	}
	public int getStepNumberForActionIndex(int index){
		// With an empty step list this returns 0 for any index. Otherwise the index must be a
		// valid action index.
		if(_actionStepNumbers.size() == 0){
			return 0;
		} else {
			return ((Integer)_actionStepNumbers.elementAt(index)).intValue();	
		}
	}
	
	/**
	 * Returns -1 when no action has this step. Because step numbers never decrease, the last
	 * matching index is the step's final action.
	 */
	public int getLastActionIndexForStep(int step){
		Integer val = new Integer(step);
		return _actionStepNumbers.lastIndexOf(val);
	}
	
	public ExtDate getLastSavedRecordingDate () { return _lastSavedRecordingDate; }

	////////////////////////////////////
	// member variables
	private transient Vector 			_actionStepNumbers 		= null;
	/**
	 * Controls which date updateHashtable stores as the last saved recording date.
	 */
	public transient boolean			_hasUnrecordedChanges 	= true;
	private transient ExtVector			_vActions;
	private transient ExtVector			_vActionExportStrings;

	private transient ExtDate			_lastSavedRecordingDate = null;
		
	private static final int 			TRANSIENT_VARIABLE_COUNT= 3;
	private static final long serialVersionUID = -1559541282501107571L;

}
