/*
 * Adds a "Show Navigation Tool" item to the Window menu of concept-map windows and keeps at most
 * one small floating navigation window for each map window. A tool opens when the user picks the
 * item, or on its own when a newly opened map's canvas is large compared with the usable screen.
 * Three hashtables link each map window, its tool and the component that was in focus when the
 * tool was made, and closing either window removes all three links. Data changes on a tracked
 * component go to its tool as a one-element vector, and bursts of location events are thinned out.
 * initialize must run before any handler, because it stores the core and creates the tables.
 */
package nlk.navtool;

import core.base.Core;
import core.base.CoreCnt;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapVectorEvtInterface;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.i18nWrapper;

public class CMapNavToolMod extends CoreCnt implements Module 
{
  // core ptr in case needed
  private Core        _core;	
  private CMapNavToolMod _thisModule;
	
  private String      _moduleName;
  private String      _moduleInfo;
  private String      _version;
  private String      _description;
  private String      _authorEmailAddress;



/**
 * Keeps the tool window together with the component that was in focus when it was made, so that
 * closing can later clear that component's entry from the component table.
 */
private class pair{
	NavToolWnd ntw;
	CMapComponent cmc;		
	public pair(NavToolWnd ntw,CMapComponent cmc)	{
		this.ntw=ntw; this.cmc=cmc;
	}		
}

  // Hashtable for tracking which NavToolWnd belongs to which CMap windows
  private Hashtable _CMapWindowsHT;
  
  // Hashtable for tracking which CMap belongs to which navToolWnd
  private Hashtable _NavTWindowsHT;

  // Hashtable for tracking which CMapWnd a CMapComponent belongs to
  private Hashtable _CMComponentHT;

  /**
   * Volatile, so a handler that wakes from its sleep sees a newer location event stored by an
   * overlapping call.
   */
  private volatile CMapDSChangedEvt _lastLocChangeEvt=null;
  
  
  protected static i18nWrapper _i18n = new i18nWrapper( "nlk.navtool.encodings.CMapNavToolMod" ); 

  /**
   * Looks the key up through the wrapper's bundle; the menu texts below are computed once, when
   * the class loads.
   */
  protected static String intl(String key) { return _i18n.getstr(key); } 

  // Localizable strings
  public static final String WINDOW_MITEM_TXT      = intl("Window");
  public static final String SHOW_NAVTOOL_TXT      = intl("Show_Navigation_Tool");

  public CMapNavToolMod() {
	  _thisModule=this;
    _moduleInfo  = "Navigation Tool Module";
    _moduleName  = "NavTool: ";
    _version     = "$Revision: 1.12 $";
    _description = "Floating window with navigation tool for CMaps";
		_authorEmailAddress = "navtool-dev@lists.example";
  }

  /**
   * The null check makes a missing core fail here rather than later, at the first menu or event
   * call.
   */
  public void initialize(Core core) throws Exception {
	if (core == null)
	  throw new NullPointerException("core");
  _core = core;
  _CMapWindowsHT = new Hashtable();
	_NavTWindowsHT = new Hashtable();
	_CMComponentHT = new Hashtable();
  }



  public String getName() {
    return _moduleName;
  }

  public String getVersion() {
    return _version;
  }

  public String getDescription() {
    return _description;
  }

  public void registerDSTypes() throws Exception {}



  public void registerPopupTypes() throws Exception {}


  public void addMenus() throws Exception {
	  MenuParams mpWindow;
	  // Other modules may already have created the Window menu on CMapWnd, so that failure is
	  // caught and the item below is added either way.
	  try {
		mpWindow = new MenuParams(WINDOW_MITEM_TXT, 2000,KeyEvent.VK_T);// window menu for modules to add menu items to
		_core.addWndMenu(this,  "CMapWnd","Window",  mpWindow);		
	  }catch (Exception e) {
		  msg("'Window' menu already added to CMapWnd's");
	  }
		MenuItemParams params = new MenuItemParams(SHOW_NAVTOOL_TXT,3000,KeyEvent.VK_N);	
		_core.addWndMenuItem(this,"CMapWnd","Window/"+SHOW_NAVTOOL_TXT,params);	 
		
  }



  public void addEvtHandlers() throws Exception {
    	
	  int priority= 17; 
	  // All window events share priority 17, while the data-change handler uses 18.
	  _core.registerForWndMenuItemEvt(this,"CMapWnd","Window/"+SHOW_NAVTOOL_TXT,
	    new MenuItemChosenEvt(),this,"MenuItemChosenEvtHandler",priority); 
	  _core.registerForWndEvt(this,"CMapWnd",new WndOpenedEvt(),this,
	    "WndOpenedEvtHandler",priority);
	  _core.registerForWndEvt(this,"CMapWnd",new WndActivatedEvt(),this, 
	    "WndActivatedEvtHandler",priority);
		_core.registerForWndEvt(this,"CMapWnd",new WndClosedEvt() ,this,
		 "WndClosedEvtHandler",priority);
		_core.registerForModuleEvt(this,new CMapDSChangedEvt(),this,"CMapDSChangedEvtHandler",18);
  }
 
  public void addDSInstances()         throws Exception {}
  public void getFromCore()            throws Exception {}
  public void initCompleted()                           {}
  public boolean okToTerminate()                        { return true; }
  public void preliminaryCleanup()     throws Exception {}
  public void finalCleanup()                            {}

  public String getAuthorAddress() { return _authorEmailAddress; }

  public void MenuItemChosenEvtHandler(MenuItemChosenEvt evt)
  {
	System.out.println("Nav Tool Menu Item selected");
	// The tool attaches to the window that holds the component in focus; if that window already
	// has a tool, the tool is brought to the front instead of opening a second one.
	if (evt.menuContainer instanceof CMapComponentWndInterface){    
		
    	CMapWnd containingCoreWnd = (CMapWnd)((CMapComponentWndInterface)evt.menuContainer).getCMapComponentInFocus().getContainingCoreWnd();
		pair pairEntry = (pair)_CMapWindowsHT.get(containingCoreWnd);
		if (pairEntry != null) {
	    	pairEntry.ntw.toFront();
	      	return;
		}
		newNavToolWnd(containingCoreWnd);
	}
  }  
      
  
  

  
  
  public void WndOpenedEvtHandler(WndOpenedEvt evt) {
	// open a nav tool automatically when the map does not fit on the screen
	try{	
		CMapWnd wnd = (CMapWnd)evt._coreWnd;
		GraphicalConceptMap gcm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef();
		// A SAVED_ONCE value of 0 returns at once, so no tool opens for that map; a missing value
		// does not stop it.
		Integer saved = (Integer)gcm.getConceptMapRef().getResourceInfoRef().getTrans("SAVED_ONCE");
		if (saved!=null && saved.intValue()==0) 	return;
		ScreenInfo si = SysUtils.getScreenContaining(wnd.getLocation());
		// A tool opens only if the screen is too small in at least one direction. Example: a
		// 1280x800 usable area and a 1400x1200 canvas give 1190 and 1020; the width passes but 800
		// is not above 1020, so the tool opens.
		if(	si.rUsableBnds.width>(gcm.getCanvasWidth()*.85)&& 
			si.rUsableBnds.height>(gcm.getCanvasHeight()*.85)) return;
		
		newNavToolWnd(wnd);
	}catch (Exception e) {}
}	

private void newNavToolWnd(CMapWnd wnd){
	
	// Only the component in focus now is entered in the component table, so data changes from
	// other components of the same window are not forwarded.
	NavToolWnd ntw = new NavToolWnd(_thisModule,wnd);
	ntw.setSize(140,140);
	CMapComponent cmapComponentInFocus = wnd.getCMapComponentInFocus();
	_CMapWindowsHT.put(wnd,new pair(ntw,cmapComponentInFocus));
    _NavTWindowsHT.put(ntw,wnd);
	_CMComponentHT.put(cmapComponentInFocus,wnd);
	
	SysUtils.centerDialog(ntw);
	ntw.setVisible(true);	
}

  public void WndActivatedEvtHandler(WndActivatedEvt evt) {
		pair pairEntry = (pair)_CMapWindowsHT.get(evt._coreWnd);
	  if (pairEntry != null)
			if(pairEntry.ntw!=null) {
				// nothing to do on activation
     		}
  }  

  /**
   * Hides and disposes the tool and removes it from all three tables. A window that never had a tool is
   * ignored.
   */
  public void WndClosedEvtHandler(WndClosedEvt evt) {  
    CMapWnd wnd = (CMapWnd)evt._coreWnd;                                                                              
    pair pairEntry = (pair) _CMapWindowsHT.get(wnd);
    if (pairEntry == null)
	  return;
    pairEntry.ntw.setVisible(false);
    pairEntry.ntw.dispose();
    _NavTWindowsHT.remove(pairEntry.ntw);
    _CMComponentHT.remove(pairEntry.cmc);
    _CMapWindowsHT.remove(wnd);
  }
  	
  public void NavToolWndClosedEvtHandler(NavToolWnd wnd) {
    // remove ntw pointers
    CMapWnd cmapWnd = (CMapWnd)_NavTWindowsHT.get(wnd);
    _NavTWindowsHT.remove(wnd); 
    pair pairEntry = (cmapWnd == null) ? null : (pair)_CMapWindowsHT.remove(cmapWnd);
	if (pairEntry != null) _CMComponentHT.remove(pairEntry.cmc);
	  // set visible is false and dispose of the ntw!
    wnd.setVisible(false);
    wnd.dispose();
  }
 public void CMapDSChangedEvtHandler(CMapDSChangedEvt evt) {
	    CMapComponent component =evt._cmapComp;
 		CMapWnd wnd = (CMapWnd)_CMComponentHT.get(component);
	    if(wnd==null) return;	 
		  //reduce the frequency of position events
		  if (evt instanceof CMapEntityLocationModifiedEvt) {
		    _lastLocChangeEvt = evt;
        try {
          Thread.sleep (250);
        } catch (InterruptedException ex) {}
		    if (evt != _lastLocChangeEvt) return;
		  }
    try{ 
      pair pairEntry = (pair) _CMapWindowsHT.get(wnd);
      if (pairEntry == null) return;
      if (pairEntry.ntw == null) return;
      Vector maps=new Vector(1);
		  // Vector-type events pass the component's whole graphical map, while other events pass
		  // the single element they carry.
		  if(evt instanceof CMapVectorEvtInterface){ 
		     maps.add(component.getGraphicalConceptMapRef());
		  } else
		     maps.add(evt._ge);
          if(maps != null)	{
         	  pairEntry.ntw.updateMap(maps);   
          	  pairEntry.ntw.repaint();
          }
	} catch (Exception e){ e.printStackTrace();}
} 

protected static void msg(String msg)
  {
  }

}
