/*
 * Keeps a list-view side panel in step with the concept map shown in each map window, and turns
 * selections made in that panel back into selections on the map. The core calls initialize first,
 * which stores the core and loads the localized strings, and then addEvtHandlers, which subscribes
 * the handler methods below. When a side panel is created, a ListViewPanel is built, stored in the
 * window-to-panel table and subscribed to this module. When that panel's own button is added,
 * update fills it from the map. Each later map event is filtered by processEvent and passed to the
 * panel of its owning window. Panel events come back through eventDispatched, which finds the
 * window by searching the table and posts deselect, select and center events to the core.
 */
package nlk.listView;

import core.base.Core;
import core.base.Module;
import core.util.I18N;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapPropositionAddedEvt;
import nlk.event.cmap.CMapPropositionDeletedEvt;
import nlk.event.cmap.CMapPropositionEvt;
import nlk.event.cmap.CMapPropositionTextModifiedEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelDestroyedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.listView.ListViewPanelEvt;
import nlk.event.listView.ListViewPanelListener;
import nlk.event.listView.NodeListSelectionChangedEvt;
import nlk.event.listView.OutlineSelectionChangedEvt;
import nlk.event.listView.PropositionListSelectionChangedEvt;
import nlk.event.listView.TextPropositionCreatedEvt;
import nlk.listView.gui.ListViewPanel;
import nlk.util.CMapComponent;

/**
 * One instance serves every window: it is a core Module with lifecycle callbacks, and also the
 * listener that each ListViewPanel it creates reports to.
 */
public class ListViewMod implements Module, ListViewPanelListener
{
	/**
	 * Side button name, used both when adding the button and to recognize this module's own
	 * button-added event among those of other modules.
	 */
	public static final String LIST_VIEW_PANEL_TYPE = "ListViewPanel";
	/**
	 * Slot passed to addSidePanelButton for the list view button.
	 */
	public static final int    LIST_VIEW_PANEL_BUTTON_POS = 5;
	
	
	private Core                 _core = null;
	/**
	 * Static, so all instances share one string source; it is created once, by initI18N.
	 */
	private static I18N          _i18n;
	/**
	 * Stays null unless the history module class can be loaded; while null, processEvent accepts
	 * every event.
	 */
	private String               _recorderModClassName = null;
	/**
	 * Entries are added when a side panel is created and dropped when it is destroyed; Hashtable
	 * rejects null keys and values, so a window or panel put here must be non-null.
	 */
	private Hashtable			 _viewPanelsHT;  //key = cmapWnd,  value = ListViewPanel
	
	public ListViewMod() 
	{
	  _viewPanelsHT = new Hashtable();	
	  
	  // The class is only probed, not instantiated; its name is later compared with the class name
	  // of each event's originating module.
	  String className = "nlk.mapHistory.MapHistoryMod";
	  try
	  {
	    // Class.forName returns a class or throws; when the class cannot be loaded, the catch
	    // prints the trace and the name stays null.
	    if (Class.forName(className)!= null) 
	    	_recorderModClassName = className;
	  }
	  catch ( Exception ex)
	  {
	  	ex.printStackTrace();
	  }
	}	
	/**
	 *  Adds ds instances - of interest to this module
	 */
	public void addDSInstances() throws Exception
	{}

	/**
	 *  Adds menus to the tools bar
	 */
	public void addMenus() throws Exception
	{}

	/**
	 *  Last chance for the module to do anything before the app terminates
	 */
	public void finalCleanup()
	{}

	/**
	 *  Gives module access to "core" dataspace instances
	 */
	public void getFromCore() throws Exception
	{}

	public void initCompleted()
	{
	}

	/**
	 * Must run before addEvtHandlers and any handler, since they all use _core, and before a side
	 * panel is created, since the button tip is read from _i18n.
	 */
	public void initialize(Core core) throws Exception
	{
	  _core = core;
	  initI18N();
	}

	public boolean okToTerminate()
	{
	  // This module never holds up termination.
	  return true;
	}

	public void preliminaryCleanup() throws Exception
	{}

	public void registerDSTypes() throws Exception
	{}

	public void registerPopupTypes() throws Exception
	{}

	public String getAuthorAddress()
	{
	  return "maintainer@listview.example";
	}

	public String getDescription()
	{
	  return "ListViewMod";
	}
	
	public String getName()
	{
		return "ListViewMod";
	}
	
	

	public String getVersion()
	{
	  return "$Revision: 1.25 $";
	}

	public void addEvtHandlers() throws Exception
	{
		// The module acts as both the registering client and the object whose named method is
		// invoked.
		Module client = this;
		// Every subscription below uses this same priority.
		int priority = 6;
		// Each handler is named by a string, and each string matches a public method of this
		// class; renaming a method without its string breaks the link.
		_core.registerForModuleEvt(client, new CMapSidePanelEvt(), client, "handleCMapSidePanelEvt",priority);
		
		// These are base event types; the handlers tell the concept and linking phrase cases apart
		// with instanceof on subclasses.
		_core.registerForModuleEvt(client, new CMapEntityTextModifiedEvt(), client,"handleEntityTextModifiedEvt", priority);
		_core.registerForModuleEvt(client, new CMapEntityAddedEvt(),        client,"handleEntityAddedEvt", priority);
		_core.registerForModuleEvt(client, new CMapEntityDeletedEvt(),      client,"handleEntityDeletedEvt", priority);
		
		// vector of nodes/ connections added/ deleted
		_core.registerForModuleEvt(client, new CMapVectorOfEntitiesAddedEvt(), client,"handleVectorOfEntitiesAddedEvt", priority);
		_core.registerForModuleEvt(client, new CMapVectorOfEntitiesDeletedEvt(), client,"handleVectorOfEntitiesDeletedEvt", priority);
		
		//register to proposition events		
		_core.registerForModuleEvt(client, new CMapPropositionEvt(), client, "handleCMapPropositionEvt", priority);
	}
	/* **************************************************************************************************************** */
	/*                                           CMAP SIDE PANEL EVENT                                                      */
	/* **************************************************************************************************************** */
	public synchronized void handleCMapSidePanelEvt(CMapSidePanelEvt evt)
	{
	  // The owner window is the key under which this window's panel is stored.
	  CMapWnd ownerCMapWnd    = evt.getOwnerCMapWnd();
	  CMapSidePanel cmapSidePanel = evt.getCMapSidePanel();
	  if (evt instanceof CMapSidePanelCreatedEvt)
	  {
		// Any exception is printed and swallowed; if it is thrown before the panel is stored, the
		// window has no panel and later map events for it return early.
		try
	    {
		 // create listViewPanel	
 		 ListViewPanel viewPanel = new ListViewPanel();
 		 // create tip ImageIcon
		 ImageIcon icon = null;
		 // getResource resolves the relative path against this class's package, so the image is
		 // read from nlk/listView/gui/images/sidePanelButton.gif.
		 URL url = ListViewMod.class.getResource("gui/images/sidePanelButton.gif");
		 // If the image is missing, an empty icon is used so the button is still added; the same
		 // icon serves all three button states.
		 if (url != null)
			 icon = new ImageIcon(url);
		 else
			 icon = new ImageIcon();
		 
		 // add the side panel
		 cmapSidePanel.addSidePanelButton(
				 			icon, 
						    icon,   
							icon,  
							_i18n.getString("ListViewPanel_Tip"),
							LIST_VIEW_PANEL_TYPE,
							viewPanel,
							this,
							LIST_VIEW_PANEL_BUTTON_POS);
		 // remember the panel of this window
		 _viewPanelsHT.put(ownerCMapWnd, viewPanel);
		 // Registered after the put, so any event the panel dispatches can find its window through
		 // lookupContainingWindow.
		 viewPanel.addListViewPanelListener(this);
	    }
	    catch ( Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	  }
	  else
	  if (evt instanceof CMapSidePanelDestroyedEvt) // remove list view panel
	  {
		// Only the table entry is dropped; from then on every handler's lookup for this window
		// yields null and returns.
		remove(ownerCMapWnd);
	  }
	  else
      if (evt instanceof CMapSidePanelButtonAddedEvt) // fill list view panel
	  {
		// The panel is filled only when its own button-added event arrives, not at creation nor
		// for other modules' buttons. If no panel is registered for the window, update returns.
		if (LIST_VIEW_PANEL_TYPE.equals(((CMapSidePanelButtonAddedEvt)evt).getAddedCMapSidePanelButton().getSideButtonName()))
			update(ownerCMapWnd);
	  }
	}
	/* **************************************************************************************************************** */
	/*                                           CMAP ENTITY ADDED                                                      */
	/* **************************************************************************************************************** */
	public void handleEntityAddedEvt(CMapEntityAddedEvt evt)
	{
		// ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		// Events whose component is not inside a map window are ignored; the same guard and panel
		// lookup open each map handler below.
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		// No panel means the side panel was not created for this window, or was already removed.
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	
		if ( viewPanel == null) return;
	
		// Only concepts and linking phrases are mirrored here; other added entities fall through,
		// and propositions arrive through handleCMapPropositionEvt.
		if ( evt instanceof CMapConceptAddedEvt ) {
			viewPanel.addConcept(((GraphicalConcept)evt._ge).getConceptRef());
		
		} else if ( evt instanceof CMapLinkingPhraseAddedEvt ) {
			viewPanel.addLinkingPhrase(((GraphicalLinkingPhrase)evt._ge).getLinkingPhraseRef());
		}
  	}
  	/* **************************************************************************************************************** */
	/*                                           CMAP ENTITY DELETED                                                      */
	/* **************************************************************************************************************** */
	public void handleEntityDeletedEvt(CMapEntityDeletedEvt evt)
	{
		// ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	
		if ( viewPanel == null) return;
		// Deletion branches on the type of the graphical entity itself rather than on the event
		// subclass.
		GraphicalEntity ge = evt._ge;
		if (ge instanceof GraphicalConcept)
			viewPanel.removeConcept(((GraphicalConcept)ge).getConceptRef());
		else if (ge instanceof GraphicalLinkingPhrase)
			viewPanel.removeLinkingPhrase(((GraphicalLinkingPhrase)ge).getLinkingPhraseRef());
  	}
	/* **************************************************************************************************************** */
	/*                                           CMAP ENTITY TEXT MODIFIED                                              */
	/* **************************************************************************************************************** */
	public void handleEntityTextModifiedEvt(CMapEntityTextModifiedEvt evt)
	{
		// ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	
		if ( viewPanel == null) return;
		
		// Stays empty when no text event is found among the undo events.
		String text = "";
		
		// The first CMapModifyEntityTextEvt wins; for undo events [other, text "dog", text "cat"]
		// the panel receives "dog".
		for( int i = 0 ; i < evt._undoEvents.size() ; i++ )
		{
			Object anEvt = evt._undoEvents.get(i);
			if ( anEvt instanceof CMapModifyEntityTextEvt )
			{
				text = ((CMapModifyEntityTextEvt)anEvt)._text;
				break;
			}
		}
		
		// The event subclass, not the entity, decides whether the concept or the linking phrase
		// text is changed.
		if ( evt instanceof CMapConceptTextModifiedEvt) {
			viewPanel.modifyConceptText(((GraphicalConcept)evt._ge).getConceptRef(),text);
		
		} else if ( evt instanceof CMapLinkingPhraseTextModifiedEvt) {
			viewPanel.modifyLinkingPhraseText(((GraphicalLinkingPhrase)evt._ge).getLinkingPhraseRef(),text);
		}
  	}
  	/* **************************************************************************************************************** */
	/*                                           CMAP VECTOR OF ENTITIES DELETED                                        */
	/* **************************************************************************************************************** */
	public void handleVectorOfEntitiesDeletedEvt(CMapVectorOfEntitiesDeletedEvt evt)
	{
		// ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	
		if ( viewPanel == null) return;
		// Each element is cast to GraphicalEntity; elements that are neither concepts nor linking
		// phrases, such as connections, are skipped.
		Enumeration e = evt.getEntities().elements();
		while ( e.hasMoreElements() )
		{
			GraphicalEntity ge = (GraphicalEntity)e.nextElement();
			if (ge instanceof GraphicalConcept)
			{
				viewPanel.removeConcept(((GraphicalConcept)ge).getConceptRef());
			}
			else if (ge instanceof GraphicalLinkingPhrase)
				viewPanel.removeLinkingPhrase(((GraphicalLinkingPhrase)ge).getLinkingPhraseRef());
	    }
	}
    /* **************************************************************************************************************** */
	/*                                           CMAP VECTOR OF ENTITIES CREATED                                        */
	/* **************************************************************************************************************** */
	public void handleVectorOfEntitiesAddedEvt(CMapVectorOfEntitiesAddedEvt evt)
	{
		// ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	
		if ( viewPanel == null) return;
		// Same filter as the deletion loop above, adding instead of removing.
		Enumeration e = evt.getEntities().elements();
		while ( e.hasMoreElements() )
		{
			GraphicalEntity ge = (GraphicalEntity)e.nextElement();
			if (ge instanceof GraphicalConcept)
			{
				viewPanel.addConcept(((GraphicalConcept)ge).getConceptRef());
			}
			else if (ge instanceof GraphicalLinkingPhrase)
				viewPanel.addLinkingPhrase(((GraphicalLinkingPhrase)ge).getLinkingPhraseRef());
	    }
	}
	/* **************************************************************************************************************** */
	/*                                           CMapPropositionEvt                                                             */
	/* **************************************************************************************************************** */
	public void handleCMapPropositionEvt(CMapPropositionEvt evt)
	{
	    // ignore recorder module events
		if ( !processEvent(evt))
			return;
	  
		CMapWnd ownerCMapWnd = (CMapWnd)evt._cmapComp.getContainingCoreWnd();
		if ( ownerCMapWnd == null) return;
		
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(ownerCMapWnd));	 
		if ( viewPanel == null) return;
		// One handler serves three proposition subclasses; any other proposition event is accepted
		// but changes nothing.
		Proposition prop = evt._prop;
	
		if (evt instanceof CMapPropositionAddedEvt)
		{
		  // The id is written to standard output before the panel is updated.
		  System.out.println("ListViewMod :: CMapPropositionAddedEvt received. ID = ["+prop.getId().toString()+"]");
		  viewPanel.addProposition(prop);
		}
		else
	      if (evt instanceof CMapPropositionDeletedEvt)
		  {
		    System.out.println("ListViewMod :: CMapPropositionDeletedEvt received. ID = ["+prop.getId().toString()+"]");
		    viewPanel.removeProposition(prop);
		  }
		  else
		    if (evt instanceof CMapPropositionTextModifiedEvt)
			{
		      System.out.println("ListViewMod :: CMapPropositionTextModifiedEvt received.");
		      // The panel refreshes the proposition from the object itself; the event carries no
		      // new text.
		      viewPanel.updateProposition(prop);
			}
		
	}
	/* **************************************************************************************************************** */
	/*                                           LIST VIEW PANEL EVENT                                                      */
	/* **************************************************************************************************************** */
	/**
	 * Called when any LIST_VIEW_PANEL event is dispatched from any ListViewPanel 
	 */
	public void eventDispatched(ListViewPanelEvt evt)
	{
		// The source is the panel that raised the event, and its window is found by scanning the
		// table.
		CMapWnd cmapWnd = lookupContainingWindow((ListViewPanel)evt.getSource());
		// Selection and centering act on whichever map component of that window has focus.
		CMapComponent cmapComp = cmapWnd.getCMapComponentInFocus();
	    
		// node selection changed
		if ( evt instanceof NodeListSelectionChangedEvt ) {
			Vector v = ((NodeListSelectionChangedEvt)evt).getList();
			// Deselect is posted first and select second, so the map ends up with only the list's
			// items selected.
			deselectAllNodes(cmapComp);
			selectVectorOfEntities(v,cmapComp);
			// Centering happens only for a single selected node; with several nodes the view does
			// not move.
			if ( v.size() == 1) {
				Node node = (Node)v.get(0);
				GraphicalNode gNode = (GraphicalNode)node.getGraphicalRepRefs().nextElement();
				// The node's first graphical representation supplies the point; for a node at
				// (1200, 300) and a viewable area 800 wide starting at 0, the point lies outside,
				// so a center event is posted.
				if ( !cmapComp.getViewableArea().contains(gNode.getX(),gNode.getY()) )
					centerOnPosition(cmapComp,gNode.getX(),gNode.getY());
			}
		} else if ( evt instanceof PropositionListSelectionChangedEvt ) {
			Vector v = ((PropositionListSelectionChangedEvt)evt).getList();	
			deselectAllNodes(cmapComp);
			selectVectorOfPropositions(v,cmapComp);
			// The view follows the first node of the first selected proposition.
			if ( !v.isEmpty() ) {
			    Node[] nodes = ((Proposition)v.get(0)).getNodes();
				GraphicalNode gNode = (GraphicalNode)nodes[0].getGraphicalRepRefs().nextElement();
				if ( !cmapComp.getViewableArea().contains(gNode.getX(),gNode.getY()) )
					centerOnPosition(cmapComp,gNode.getX(),gNode.getY());
			}
		} else if ( evt instanceof TextPropositionCreatedEvt ) {
		    TextPropositionCreatedEvt textEvt = (TextPropositionCreatedEvt)evt;
		    System.out.println("ListViewMod :: new Prop ["+textEvt._originConceptText+" -> "+
                                      textEvt._linkingPhraseText+" -> "+
                                      textEvt._targetConceptText+"]");
	        // The helper gets the focused component and the core, and receives the three texts
	        // typed in the panel.
	        InsertPropositionHelper helper = new InsertPropositionHelper(cmapComp,_core);
	        helper.insertProposition(textEvt._originConceptText,
					   			   	 textEvt._linkingPhraseText,
					   				 textEvt._targetConceptText);
		} else if ( evt instanceof OutlineSelectionChangedEvt ) {
			// The outline selection is a list of nodes, and a connection is also selected when
			// both of its ends are in that list.
			Vector list = ((OutlineSelectionChangedEvt)evt).getList();
			deselectAllNodes(cmapComp);
			// get the list of connections to select
			Vector connections = new Vector();
			for ( int i = 0 ; i < list.size() ; i++ ) {
				Node orig = (Node)list.get(i);
				Enumeration e = orig.getOutgoingConnectionRefs();
				while ( e.hasMoreElements() ) {
					Connection connection = (Connection)e.nextElement();
					// Example: with list [A, B] and A linked to B and to C, only the A to B
					// connection is collected, once, because of the contains check.
					if ( list.contains(connection.getSecondNodeRef()) ) {
						if ( !connections.contains(connection) )
							connections.add(connection);
					}
				}
			}
			// Nodes and connections are posted as two separate select events.
			selectVectorOfEntities(list,cmapComp);
			selectVectorOfEntities(connections,cmapComp);
			// The view centers on the first listed node if it is off screen.
			if ( !list.isEmpty() ) {
				Node node = (Node)list.get(0);
				GraphicalNode gNode = (GraphicalNode)node.getGraphicalRepRefs().nextElement();
				if ( !cmapComp.getViewableArea().contains(gNode.getX(),gNode.getY()) )
					centerOnPosition(cmapComp,gNode.getX(),gNode.getY());
			}
		}
	}	
	/*
	 *  Select a list of entities
	 */
	public void selectVectorOfEntities(Vector entities, CMapComponent cmapComp) {
		// send a message to select these entities
		// using their graphical reps
		if ( entities == null || entities.isEmpty() )
		    return;
		// Each entity must have at least one graphical representation, since only the first is
		// taken and nextElement is called unguarded.
		Vector graphicalEntities = new Vector(entities.size());
		Enumeration e = entities.elements();
		while ( e.hasMoreElements() ) {
			Entity entity = (Entity)e.nextElement();
			graphicalEntities.add(entity.getGraphicalRepRefs().nextElement());
		}
		// The event's fields are set directly; a failure to post is printed and the selection is
		// simply not made.
		CMapSelectVectorOfEntitiesEvt selEvt = new CMapSelectVectorOfEntitiesEvt(this);
		selEvt._cmapComp = cmapComp;
		selEvt._vEntities = graphicalEntities;
		try
		{
			_core.postModuleEvt(selEvt);
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	/*
	 *  Deselects all nodes
	 */
	public void deselectAllNodes(CMapComponent cmapComp) {
		// The deselect event covers the whole component, not only the nodes.
		CMapDeselectAllEntitiesEvt deselEvt = new CMapDeselectAllEntitiesEvt(this);
		deselEvt._cmapComp = cmapComp;
		try
		{
			_core.postModuleEvt(deselEvt);
		}
		catch ( Exception ex ) {
		    ex.printStackTrace();
		}
	}
	/**
	 *  Selects the connections and nodes of the given propositions.
	 *
	 */
	public void selectVectorOfPropositions(Vector propositions, CMapComponent cmapComp) {
	    // The factor of five only sets the initial capacity; the vector grows as needed.
	    Vector itemsForSelection = new Vector(propositions.size()*5); 
	    for ( int i = 0 ; i < propositions.size() ; i++ ) {
			Proposition prop = (Proposition)propositions.elementAt(i);
		    // Connections are added before nodes, and a node shared by two propositions is added
		    // twice, since duplicates are not removed here.
		    Enumeration connections = prop.getConnectionRefs();
	        while ( connections.hasMoreElements() ) {
			itemsForSelection.add(connections.nextElement());
	        }
			Node[] nodes = prop.getNodes();
			for ( int j = 0 ; j < nodes.length ; j++ ) {
			    itemsForSelection.add(nodes[j]);
			}
	    }
		// Select items
		selectVectorOfEntities(itemsForSelection,cmapComp);
	}
	/*
	 *  Center on X Y
	 */
	public void centerOnPosition(CMapComponent cmapComp, int x, int y) {
		// Posting failures are printed and the view stays where it is.
		CMapCenterViewPortEvt cmapCenter = new CMapCenterViewPortEvt(this,cmapComp,x,y);
		try
		{
			_core.postModuleEvt(cmapCenter);
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	/*
	 *  Finds the CMapWnd that contains the panel.
	 */
	public CMapWnd lookupContainingWindow(ListViewPanel panel) {
	    // Linear reverse search over the table: it stops at the first value equal to the panel and
	    // returns null if the panel is not stored.
	    CMapWnd ret = null;
	    Enumeration keys = _viewPanelsHT.keys();
	    while ( ret == null && keys.hasMoreElements() ) {
	        Object key = keys.nextElement();
	        if ( _viewPanelsHT.get(key).equals(panel) ) {
	            ret = (CMapWnd)key;
	        }
	    }
	    return ret;
	}
	
	/**
	  * Updates panel when sidePanel must be added 
	  */
	protected void update(CMapWnd cmapWnd)
	{
		// Called only for this module's own button-added event; a window without a panel is
		// ignored.
		ListViewPanel viewPanel = (ListViewPanel)(_viewPanelsHT.get(cmapWnd));	
		if ( viewPanel == null) return;
		
		// Reads the map behind the focused component, so the panel shows only that map.
		ConceptMap conceptMap = cmapWnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
		// Concepts and linking phrases are added before propositions, so each proposition arrives
		// after the items it connects.
		Enumeration e = conceptMap.getConceptRefs();
		while ( e.hasMoreElements())
			viewPanel.addConcept((Concept)e.nextElement());
			
		e = conceptMap.getLinkingPhraseRefs();
		while ( e.hasMoreElements())
			viewPanel.addLinkingPhrase((LinkingPhrase)e.nextElement());
			
		e = conceptMap.getPropositionRefs();
		while ( e.hasMoreElements())
			viewPanel.addProposition((Proposition)e.nextElement());
	}
	/**
	  * Forgets the panel of the given window
	  */
	protected void remove(CMapWnd cmapWnd)
	{
	  // The window must be non-null, as Hashtable throws on a null key.
	  if  (_viewPanelsHT.containsKey(cmapWnd) )
		 _viewPanelsHT.remove(cmapWnd);
	}
	/**
	 *  Returns true if the evt is NOT from the recorder module.
	 *
	 */
	protected boolean processEvent(CMapEvt evt) {
		// Example: an event posted by the history module has that class's name, so this returns
		// false and the calling handler returns at once.
		Module mod = evt.getOriginatingModule();
		// With no originating module, or no history class found, the event is processed.
		if ( mod != null && this._recorderModClassName != null ) {
			return ( !this._recorderModClassName.equals(mod.getClass().getName()));
		}
	  return true;
	}
	/**
	  * initializes the _i18n instance
	  */
	protected synchronized static void initI18N()
	{
		// Lazy, one-time creation; the method is static and synchronized, so concurrent first
		// calls build only one instance.
		if (_i18n == null)
			_i18n = new I18N("nlk.listView.encodings.ListViewMod");
	}
}
