/*
 * Wraps a Swing frame in a window that the Core object tracks. The window holds named view areas,
 * up to four edge toolbars and a menu bar built from _menuBarObjects, and it reports its lifecycle
 * to Core as posted events. The constructor builds the frame and content pane, and init then marks
 * the window created, posts WndCreatedEvt and one ViewCreatedEvt per view, and places the
 * toolbars. openWindow applies one-shot sizing rules and shows the frame, after which WndListener
 * turns AWT window events into Core events. destroy posts the closing events, disposes the frame
 * and nulls the fields, so later calls must not rely on _frame.
 */
package core.base;

import core.event.MenuItemEvt;
import core.event.ViewActivatedEvt;
import core.event.ViewCreatedEvt;
import core.event.ViewDeactivatedEvt;
import core.event.ViewDestroyedEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosingEvt;
import core.event.WndCreatedEvt;
import core.event.WndDeactivatedEvt;
import core.event.WndDeiconifiedEvt;
import core.event.WndIconifiedEvt;
import core.event.WndOpenedEvt;
import core.event.WndTitleChangedEvt;
import core.exception.InvalidMenuItemParamXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidMenuParamXcp;
import core.exception.InvalidMenuXcp;
import core.exception.InvalidViewAreaXcp;
import core.exception.InvalidViewTypeXcp;
import core.util.ScreenInfo;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * _core and _menuBarObjects are not declared here; they come from the superclass chain.
 */
public class CoreWnd extends CoreMenuContainer
{
   //*************************************************************
   // PUBLICS
   //*************************************************************

   //***
   //*** User-deployable static methods
   //***

   /**
    * Hook for subclasses to register their view types with the Core object.
    */
   public static void registerViewTypes(Core core)
   {
   }

   public static String getStaticWndType()
   {
	   return("CoreWnd");
   }
   public String getContainerType()
   {
	   return(getStaticWndType());
   }
   
   /**
    * Override to control whether the given menu item may be enabled.
    */
   public boolean okToEnableMenuItem(String menuPath)
   {
	   // The base rule ignores the path and lets every menu item be enabled.
	   return(true);
   }
   /**
    * Forwards a menu selection to Core with this window as the source. Without a Core the event is
    * dropped, and any exception from posting is printed to stdout and goes no further.
    */
   public void postMenuItemEvt(String menuPath, MenuItemEvt evt)
   {
      if(_core == null) return;
		try
		{
		   _core.postWndMenuItemEvt(this, menuPath, evt);
		}
		catch(Exception e)
		{
			System.out.println("***** XCP posting Menu Item Evt: ");
			System.out.println("*****      " + e);
		}
   }

   //***
   //*** User-callable methods
   //***

   /**
    *  Applies the sizing options requested for opening, then shows the
    *  window and brings it to front.
    */
   public void openWindow()
   {
      // The steps run in a fixed order: pack, then fit to the preferred size, then clamp to the
      // visible area, so that the clamp sees the final size before the window is shown.
      if(_bPackWhenOpened) pack();
      if(_bFitContentsOnOpen)
      {
         // setSize is called only when the preferred size differs from the current size. The flag
         // is cleared afterwards, so fitting happens on one open only unless
         // fitContentsOnOpen(true) is called again.
         Dimension prefSize = getFrame().getPreferredSize();
         Dimension curSize = getFrame().getSize();
         if(prefSize.width != curSize.width || prefSize.height != curSize.height)
            setSize(prefSize);
         _bFitContentsOnOpen = false;
      }
      if(_bRestrictSizeToVisibleArea)
      {
         Dimension size = _frame.getSize();
         Point loc = _frame.getLocation();
         // The screen is found from the window's top-left corner. Its usable bounds are used only
         // when no rectangle was supplied, because the one-argument
         // restrictSizeToVisibleAreaOnOpen leaves _rVisibleArea null.
         ScreenInfo screen = SysUtils.getScreenContaining(loc);
         if(_rVisibleArea == null) _rVisibleArea = screen.rUsableBnds;

         // move the window to the area's origin if it runs past the far edge
         boolean bMoved = false;
         // A window that runs past the right or bottom edge is moved to the area's left or top
         // edge, not pulled back flush with the far edge. Example: with an area at x=0 and width
         // 1000, a window at x=700 and width 500 ends at 1200, which is past 1000, so it moves to
         // x=0.
         if(loc.x + size.width > _rVisibleArea.x + _rVisibleArea.width)
         {
            loc.x = _rVisibleArea.x;
            bMoved = true;
         }
         if(loc.y + size.height > _rVisibleArea.y + _rVisibleArea.height)
         {
            loc.y = _rVisibleArea.y;
            bMoved = true;
         }
         if(bMoved) setLocation(loc);

         // shrink the window if it still doesn't fit
         boolean bResized = false;
         // This check uses the possibly moved location. Example: a window 1200 wide, already moved
         // to x=0 in a 1000-wide area, loses 0+1200-1000 = 200 and ends 1000 wide.
         if(loc.x + size.width > _rVisibleArea.x + _rVisibleArea.width)
         {
            size.width -= loc.x + size.width - (_rVisibleArea.x + _rVisibleArea.width);
            bResized = true;
         }
         if(loc.y + size.height > _rVisibleArea.y + _rVisibleArea.height)
         {
            size.height -= loc.y + size.height - (_rVisibleArea.y + _rVisibleArea.height);
            bResized = true;
         }
         if(bResized) setSize(size);
         // Clamping is one-shot, like fitting: a later open skips it unless it is requested again.
         _bRestrictSizeToVisibleArea = false;
      }
      // toFront also makes the frame visible and restores it from the minimized state, so the
      // window ends up shown and raised.
      setVisible(true);
      toFront();
   }

   /** 
    *  Marks the window as created, posts the creation events, sets up
    *  the toolbars and optionally shows the window.
    */
   public void init(boolean showFrame)
   {
	   // The flag must be set before updateMenuContainer, which does nothing while it is false.
	   // After init, addToolBarItem places new toolbars at once instead of waiting for
	   // resetToolbars. Clearing _bWndClosed lets init run again on a window that was destroyed.
	   _bWindowCreated = true;
      _bWndClosed = false;
	   updateMenuContainer();
	   if(_core != null)
	   {
	      // The window creation event is posted before the view creation events. With no Core,
	      // both are skipped.
	      _core.postWndEvt(_thisCoreWnd, new WndCreatedEvt(_thisCoreWnd));
	      postViewCreatedEvts();
	   }
	   // Toolbars created by addToolBarItem before init exist only in _toolbars, and this places
	   // them in the content pane.
	   resetToolbars();
	   setVisible(showFrame);
	   if(showFrame) toFront();
   }

   protected void resetToolbars()
   {
      // Index i follows the NORTH=0, SOUTH=1, EAST=2, WEST=3 constants, so each _toolbars slot
      // lands on the matching BorderLayout side. Any error from the prior remove is ignored, so
      // adding a toolbar that is not yet in the pane still works.
      String[] positions = { BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST };
      for(int i = 0; i < _toolbars.length; i++)
      {
         if(_toolbars[i] == null) continue;
         try { _contentPane.remove(_toolbars[i]); } catch(Exception f) {}
         _contentPane.add(_toolbars[i], positions[i]);
      }
   }
   
   public void invalidate()
   {
	   // Like the other try-wrapped frame calls, this does nothing once destroy has set _frame to
	   // null, because the resulting exception is caught and dropped.
	   try
	   {
		   _frame.invalidate();
	   }
	   catch(Exception e) {}
   }

   public void pack()
   {
	   try
	   {
		   _frame.pack();
	   }
	   catch(Exception e) {}
   }
   
   /**
    * Shows or hides the window
    */
   public void setVisible(boolean bVisible)
   {
	   try
	   {
	      _frame.setVisible(bVisible);
	   }
	   catch(Exception e) {}
   }

   /** 
    *  This attribute tell the Frame to pack() itself upon opening 
    */
   public void packWhenOpened(boolean bPack)
   {
      // Read and applied by openWindow, where pack runs before the fit and clamp steps.
      _bPackWhenOpened = bPack;
   }

   /** 
    *  This attribute tell the Frame to size itself to its preferred size
    *  upon opening 
    */
   public void fitContentsOnOpen(boolean bFit)
   {
      // openWindow clears this flag after using it.
      _bFitContentsOnOpen = bFit;
   }

   /** 
    *  This attribute restricts the frame's size on screen so it can't be
    *  bigger than the usable area of a screen. 
    */
   public void restrictSizeToVisibleAreaOnOpen(boolean bRestrict)
   {
      _bRestrictSizeToVisibleArea = bRestrict;
      // A null area makes openWindow use the usable bounds of the screen that holds the window's
      // top-left corner.
      _rVisibleArea = null;
   }

   /** 
    *  This attribute restricts the frame's size on screen so it can't be
    *  bigger than a given Rectangle.  
    */
   public void restrictSizeToVisibleAreaOnOpen(boolean bRestrict, java.awt.Rectangle rVisibleArea)
   {
      _bRestrictSizeToVisibleArea = bRestrict;
      // The given rectangle is kept and used as given by the next openWindow, whose edge checks
      // run against it.
      _rVisibleArea = rVisibleArea;
   }

   //*******************
   //  DEALING WITH WINDOW
   //*******************
   /**
    * Causes Window to front, unminimize, make visible, etc.
    */
   public void toFront()
   {
	   try
	   {
		   // Visibility comes first, then the window is restored from the minimized state if
		   // needed, then it is raised, so a hidden or minimized window both appears and comes
		   // forward.
		   if(!_frame.isVisible()) setVisible(true);
         if(_frame.getState() == Frame.ICONIFIED) _frame.setState(Frame.NORMAL);
		   _frame.toFront();
	   }
	   catch(Exception e) {}
   }

   /**
    * Causes Window to go to back, leaving open and still visible.
    */
   public void toBack()
   {
	   try
	   {
		   _frame.toBack();
	   }
	   catch(Exception e) {}
   }
   
   public void setGlassPane(Component c)
   {
	   try
	   {
		   _frame.setGlassPane(c);
	   }
	   catch(Exception e) {}
   }
   
   /**
    * Returns true if window is showing on screen.
    */
   public boolean isShowing()
   {
	   try
	   {
		   return(_frame.isShowing());
	   }
	   catch(Exception e)
	   {
		   return(false);
	   }
   }
   
   public boolean isClosed()
   {
	   // This becomes true in destroy and false again in init.
	   return(_bWndClosed);
   }
   
   public boolean isActive()
   {
	   // This is true from construction until destroy nulls _frame, whether or not the window is
	   // visible or focused.
	   return(_frame != null);
   }
   //***
   //*** Attributes
   //***
   public void setLocation(int x, int y)
   {
	   try
	   {
		   _frame.setLocation(x, y);
	   }
	   catch(Exception e) {}
   }
   public void setLocation(Point point)
   {
	   try
	   {
		   _frame.setLocation(point);
	   }
	   catch(Exception e) {}
   }
   public Point getLocation()
   {
	   // This getter has no try, so it needs a live frame: after destroy, _frame is null and the
	   // call throws. The same holds for getTitle, getCursor, getSize, getBounds and getGlassPane.
	   return(_frame.getLocation());
   }
   public void setResizable(boolean bResizable)
   {
	   try
	   {
		   _frame.setResizable(bResizable);
	   }
	   catch(Exception e) {}
   }
   public void setSize(int width, int height)
   {
	   try
	   {
		   _frame.setSize(width, height);
	   }
	   catch(Exception e) {}
   }
   public void setSize(Dimension size)
   {
	   try
	   {
		   _frame.setSize(size);
	   }
	   catch(Exception e) {}
   }
   public void setTitle(String sTitle)
   {
	   // A null title is ignored. An unchanged title returns early, so no WndTitleChangedEvt is
	   // posted.
	   if(sTitle == null) return;
      
      String sOldTitle = _frame.getTitle();
      if(sOldTitle.equals(sTitle)) return;
	   try
	   {
         _frame.setTitle(sTitle);
         // _bHasBeenOpened is set only at the end of windowOpened, so titles set before the first
         // open post no event. The event carries the old title; the new one can be read from the
         // window.
         if(_bHasBeenOpened && !_bWndClosed) _core.postWndEvt(this, new WndTitleChangedEvt(this, sOldTitle));
	   }
	   catch(Exception e) {}
   }
   public String getTitle()
   {
      return(_frame.getTitle());
   }
   public static void setDefaultFrameIcon(Image icon)
   {
      // This only affects windows constructed later, since the constructor reads _iDefaultIcon
      // once.
      _iDefaultIcon = icon;
   }
   public void setIcon(Image icon)
   {
	   try
	   {
		   _frame.setIconImage(icon);
	   }
	   catch(Exception e) {}
   }
   public void setCursor(Cursor cursor)
   {
	   try
	   {
		   _frame.setCursor(cursor);
	   }
	   catch(Exception e) {}
   }
   public java.awt.Cursor getCursor()
   {
      return(_frame.getCursor());
   }
   public void setBackground(Color c)
   {
	   try
	   {
		   _frame.setBackground(c);
	   }
	   catch(Exception e) {}
   }
   public void setForeground(Color c)
   {
	   try
	   {
		   _frame.setForeground(c);
	   }
	   catch(Exception e) {}
   }
   public java.awt.Dimension getSize()
   {
      return(_frame.getSize());
   }
   public java.awt.Rectangle getBounds()
   {
      return(_frame.getBounds());
   }
   public java.awt.Component getGlassPane()
   {
	  return(_frame.getGlassPane());
   }
   
   public Insets getInsets()
   {
	  Insets insets = _frame.getInsets();
	  // Adds 5 on each side, the same width as the empty border the constructor puts around the
	  // content pane. The menu bar height and each edge toolbar box's current size are then
	  // stacked on top. Example: a frame top inset of 30, a 20-high menu bar and a 25-high north
	  // box give a top of 30+5+20+25 = 80.
	  insets.top += 5; insets.bottom += 5; insets.left += 5; insets.right += 5;
	  JMenuBar menuBar = _frame.getJMenuBar();
	  Dimension size = new Dimension(0,0);
	  if(menuBar != null)
	  {
		  size = menuBar.getSize();
		  insets.top += size.height;
	  }
	  // Index j follows the NORTH..WEST constants. A box that has not been laid out yet may report
	  // size 0.
	  for(int j = 0; j < _myToolbarContainers.length; j++)
	  {
         if(_myToolbarContainers[j] == null) continue;
         size = _myToolbarContainers[j].getSize();
         switch(j)
		   {
		   	case NORTH:
		   		insets.top += size.height;
		   		break;
		   	case SOUTH:
		   		insets.bottom += size.height;
		   		break;
		   	case EAST:
		   		insets.right += size.width;
		   		break;
		   	case WEST:
		   		insets.left += size.width;
		   		break;
		   }
	  }
	  return(insets);
   }
   public Dimension getPreferredMenuBarSize()
   {
	  // Requires a menu bar on the frame, which the constructor sets and destroy removes. The size
	  // is copied into a new Dimension.
	  return(new Dimension(_frame.getJMenuBar().getPreferredSize()));
   }
   
   public JComponent getContentPane()
   {
      return(_contentPane);
   }
   public void repaintContentPane()
   {
	   _contentPane.repaint();
   }
   
   public void setActiveView(String viewArea, CoreView newView) throws InvalidViewAreaXcp, InvalidViewTypeXcp
   {
      // make sure viewArea is legal
      CoreViewArea myViewArea = (CoreViewArea) _viewAreas.get(viewArea);
      // An unknown area name throws before anything changes.
      if(myViewArea == null)
         throw new InvalidViewAreaXcp();
      
      // remember the viewArea's current active view
      CoreView lastView = myViewArea.getActiveView();
      // The previous view and its type are captured before the switch, so the deactivation event
      // describes the old view. CoreViewArea.setActiveView may throw InvalidViewTypeXcp, and if it
      // does, no events are posted.
      String lastViewStr = myViewArea.getActiveViewType();
      
      // set new active view, making sure it's legal
      myViewArea.setActiveView(newView);

      // Without a Core the view still changes, but no events are posted.
      if(_core == null) return;
      
      // indicate out of the last viewArea's active view
      if(lastView != null)
         _core.postViewEvt(_thisCoreWnd, lastView, new ViewDeactivatedEvt(lastViewStr, lastView, _thisCoreWnd));

      // indicate using this newly-chosen viewArea's active view
      String newViewType = myViewArea.getActiveViewType();         
      // The type is read after the switch. Both events are posted even when newView is the view
      // that was already active.
      _core.postViewEvt(_thisCoreWnd, newView, new ViewActivatedEvt(newViewType, newView, _thisCoreWnd));

   }

   public CoreView getViewInFocus()
   {
   	// The focus area is the most recently added area unless setFocusToViewArea changed it. Before
   	// any area exists, _focusArea is "" and no area matches, so the result is null.
   	CoreViewArea myViewArea = (CoreViewArea) _viewAreas.get(_focusArea);
   	if(myViewArea == null) return(null);
      
      return(myViewArea.getActiveView());
   }
   
   public Vector getActiveViews()
   {
      // There is one entry per view area, in Hashtable order, which is not insertion order. An
      // area with no active view adds a null element.
      Vector activeViews = new Vector();
      Enumeration theViewAreas = _viewAreas.elements();
      while(theViewAreas.hasMoreElements())
      {
         CoreViewArea myViewArea = (CoreViewArea) theViewAreas.nextElement();
         activeViews.addElement(myViewArea.getActiveView());
      }
      return(activeViews);
   }
   
   /**
    * Invoke this function if you wish to add a tool bar item whose comp
    * does not belong to any group.
    */
   public void addToolBarItem(Component comp, int where, int alignment)
   {
	   // The empty group is ignored by removeToolBarItems, so items added this way can only be
	   // removed one at a time with removeToolBarItem.
	   addToolBarItem(comp, where, alignment, "");
   }
   
   public void addToolBarItem(Component comp, int where, int alignment, String group)
   {
	   // The orientation defaults to NORTH.
	   addToolBarItem(comp, where, alignment, NORTH, group);
   }
   /**
    * Puts given component item in toolbar. 
    * 
    * where - The smaller this is, the farther up, down, left, or west
    * 		   (respective of orientation) it is.
    * alignment - must be LEFT_ or RIGHT_ALIGNMENT, depending on whether 
    * 		      it should hug the north, south, west or east side.
    * orientation - must be NORTH, SOUTH, EAST, WEST.
    * 
    * group - provides a way to group components, so that they can be
    * 		  removed as a group, using removeToolBarItems().
    */

   public void addToolBarItem(Component comp, int where, int alignment, int orientation, 
		   					  String group)
   {
	   // A null component is ignored. The orientation is used as an index into the four-slot
	   // arrays, so it must be one of NORTH, SOUTH, EAST or WEST.
	   if(comp == null) return;
	   int k;
	   boolean bInserted = false;
	   ToolbarCompInfo ti = new ToolbarCompInfo();
	   ti.comp = comp;
	   ti.order = where;
	   ti.alignment = alignment;
	   ti.orientation = orientation;
       ti.group = group;

	   // Insert the toolbar item, in order, into the list of toolbar items
	   for(k = 0; k < _vToolBarComps.size(); k++)
	   {
		   bInserted = false;
		   ToolbarCompInfo ti2 = (ToolbarCompInfo) _vToolBarComps.elementAt(k);
		   // A new item goes in front of the first entry it beats. Left/top items beat left/top
		   // entries with a larger order, and any right/bottom entry. Right/bottom items beat only
		   // right/bottom entries with a smaller order. The whole list therefore holds left items
		   // in ascending order followed by right items in descending order. Example: [L1, L3, R5,
		   // R2] plus R4 gives [L1, L3, R5, R4, R2]. Items with equal order go after existing
		   // ones, and if nothing is beaten, k equals the size and the item is appended.
		   switch(ti2.alignment)
		   {
		   	case LEFT_TOP_ALIGNMENT:  
		   		if(ti.alignment == LEFT_TOP_ALIGNMENT)
		   		   if(ti.order < ti2.order) bInserted = true;
		   		break;
		   	case RIGHT_BOTTOM_ALIGNMENT:  
		   		if(ti.alignment == LEFT_TOP_ALIGNMENT || ti.order > ti2.order)
		   		   bInserted = true;
		   		break;
		   	default:
		   		break;
		   }
		   if(bInserted) break;
	   }
	   _vToolBarComps.insertElementAt(ti, k);
	   
	   // Create a new toolbar container if necessary
	   if(_myToolbarContainers[ti.orientation] == null)
	   {
		   switch(ti.orientation)
		   {
		   	case NORTH:
		   		_myToolbarContainers[ti.orientation] = new Box(BoxLayout.X_AXIS);
		   		_myToolbarContainers[ti.orientation].setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		   		break;
		   	case SOUTH:
		   		_myToolbarContainers[ti.orientation] = new Box(BoxLayout.X_AXIS);
		   		_myToolbarContainers[ti.orientation].setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		   		break;
		   	case EAST:
		   		_myToolbarContainers[ti.orientation] = new Box(BoxLayout.Y_AXIS);
		   		_myToolbarContainers[ti.orientation].setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		   		break;
		   	case WEST:
		   		_myToolbarContainers[ti.orientation] = new Box(BoxLayout.Y_AXIS);
		   		_myToolbarContainers[ti.orientation].setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		   		break;
		   }
		   // The box is wrapped in a fixed JToolBar with a BorderLayout. After init it is placed
		   // at once; before init, init's resetToolbars places it.
		   _toolbars[ti.orientation] = new JToolBar();
		   _toolbars[ti.orientation].setFloatable(false);
		   _toolbars[ti.orientation].setLayout(new BorderLayout());
		   _toolbars[ti.orientation].add(_myToolbarContainers[ti.orientation]);
		   if(_bWindowCreated) resetToolbars();
	   }
	   
	   // Set vertical vs horizontal direction for separator
	   if (ti.comp instanceof JToolBar.Separator)
	   {
		   // A separator's orientation is the direction of its line, so a separator in a
		   // horizontal row is set VERTICAL on normal runtimes. Runtimes whose version starts with
		   // "1.4.1" get the opposite setting.
		   if(SysUtils.currentJavaVersion().startsWith("1.4.1"))  // JDK4.1 bug treats Separator opposite
		   {
              switch(ti.orientation)
              {
                 case NORTH:
                 case SOUTH:
                    ((JToolBar.Separator) ti.comp).setOrientation(SwingConstants.HORIZONTAL);
                    break;
                 case EAST:	
                 case WEST:	
                    ((JToolBar.Separator) ti.comp).setOrientation(SwingConstants.VERTICAL);
                    break;
              }
		   }
		   else  // normal JDK behavior
		   {
			      switch(ti.orientation)
			      {
			         case NORTH:   // opposite of LayoutManager, since this applies to separator
			         case SOUTH:
			            ((JToolBar.Separator) ti.comp).setOrientation(SwingConstants.VERTICAL);
			            break;
			         case EAST:	
			         case WEST:	
			            ((JToolBar.Separator) ti.comp).setOrientation(SwingConstants.HORIZONTAL);
			            break;
			      }
		   }
	   }

	   // re-insert all toolbar items into this toolbar
	   Box myCont = _myToolbarContainers[ti.orientation];
	   // The side's box is rebuilt from the whole list, filtered by orientation. Because every
	   // left item precedes every right item in the list, exactly one glue is added, just before
	   // the first right item. Example: north items L1, L3, R5, R2 become L1 L3 glue R5 R2, which
	   // puts R2 at the far edge.
	   myCont.removeAll();
	   boolean bGlueAdded = false;
	   for(k = 0; k < _vToolBarComps.size(); k++)
	   {
		   ToolbarCompInfo ti2 = (ToolbarCompInfo) _vToolBarComps.elementAt(k);
		   if(ti2.orientation != ti.orientation) continue;
		   if(ti2.alignment == LEFT_TOP_ALIGNMENT)
		   {
			   myCont.add(ti2.comp);
		   }
		   else
		   {
			   if(bGlueAdded == false) 
			   {
				   bGlueAdded = true;
				   myCont.add(Box.createGlue());
			   }
			   myCont.add(ti2.comp);
		   }
	   }
	   // With no right items the glue goes last, which keeps the left items packed at the start.
	   if(bGlueAdded == false) 
	   {
		   bGlueAdded = true;
		   myCont.add(Box.createGlue());
	   }
	   myCont.revalidate();
   }

   public void removeToolBarItem(Component comp)
   {
	   ToolbarCompInfo toolbarInfo = null;

	   // find the toolbar item in the list of toolbar items
	   for(int k = 0; k < _vToolBarComps.size(); k++)
	   {
		   toolbarInfo = (ToolbarCompInfo) _vToolBarComps.elementAt(k);
		   // Entries are matched by component identity, and only the first match is removed. An
		   // unknown component is ignored. The box is not rebuilt, so an existing glue stays in
		   // place.
		   if(toolbarInfo.comp == comp)
		   {
			   if(_myToolbarContainers[toolbarInfo.orientation] == null) return;
			   try
			   {
				   Box myToolbarCont = _myToolbarContainers[toolbarInfo.orientation];
				   myToolbarCont.remove(comp);
				   myToolbarCont.revalidate();
				   _vToolBarComps.remove(toolbarInfo);
				   return;
			   }
			   catch(Exception e) {}
		   }
	   }
   }
   
   public void removeToolBarItems(String group)
   {
      // The empty group is never removed as a group, so items added without a group survive this
      // call.
      if(group.equals("")) return;
      ToolbarCompInfo toolbarInfo = null;
      
      // find the group's toolbar items in the list of toolbar items
      for(int k = _vToolBarComps.size() - 1; k >= 0; k--)
      {
         toolbarInfo = (ToolbarCompInfo) _vToolBarComps.elementAt(k);
         if(toolbarInfo.group.equals(group))
         {
            if(_myToolbarContainers[toolbarInfo.orientation] == null) return;
            try
            {
               Box myToolbarCont = _myToolbarContainers[toolbarInfo.orientation];
               myToolbarCont.remove(toolbarInfo.comp);
               myToolbarCont.revalidate();
               _vToolBarComps.remove(toolbarInfo);
            }
            catch(Exception e) {}
         }
      }
   }

   public Enumeration getToolBarItems()
   {
	   // The elements are ToolbarCompInfo records, not the components themselves, and they come in
	   // the list's sorted order.
	   return(_vToolBarComps.elements());
   }
   /*
    * METHODS VISIBLE ONLY WITHIN CORE OR CORE'S SUBCLASSES
    */
   
   protected JFrame getFrame()
   {
      return(_frame);
   }
   
   public JFrame getDialogParentFrame()
   {
      // This returns the same frame as getFrame, but publicly, for use as a dialog owner.
      return(_frame); 
   }

   protected void setDefaultCloseOperation(int closeOper)
   {
      // This value is consulted only by WndListener.windowClosing, because the frame itself is
      // fixed to DO_NOTHING_ON_CLOSE. Values other than DISPOSE_ON_CLOSE and HIDE_ON_CLOSE make
      // the close button do nothing.
      _iDefaultCloseOperation = closeOper;
   }

   protected int getDefaultCloseOperation()
   {
      return(_iDefaultCloseOperation);
   }

   protected void addWindowListener(WindowListener listener)
   {
      try
      {
         _frame.addWindowListener(listener);
      }
      catch(Exception e) {}
   }

   protected void removeWindowListener(WindowListener listener)
   {
      try
      {
         _frame.removeWindowListener(listener);
      }
      catch(Exception e) {}
   }

   protected void postViewCreatedEvts()
   {
      // One ViewCreatedEvt is posted for every view of every type in every area, with the event
      // tagged by the type name it was listed under.
      if(_core == null) return;
      Enumeration theViewAreas = _viewAreas.elements();
      while(theViewAreas.hasMoreElements())
      {
         CoreViewArea myViewArea = (CoreViewArea) theViewAreas.nextElement();
         Enumeration types = myViewArea.getViewTypes();
         while(types.hasMoreElements())
         {
            String type = (String) types.nextElement();
            Enumeration typeEnum = myViewArea.getViews(type);
            while(typeEnum.hasMoreElements())
            {
               CoreView theView = (CoreView) typeEnum.nextElement();
               _core.postViewEvt(_thisCoreWnd, theView, new ViewCreatedEvt(type, theView, this));
            }
         }
      }
   }
   
   protected void addViewArea(String sViewArea) throws InvalidViewAreaXcp
	{
		// A name that already exists throws. The new area becomes the focus area, so by default
		// the last area added holds focus.
		CoreViewArea oldViewArea = (CoreViewArea) _viewAreas.get(sViewArea);

		// make sure view area doesn't already exist
		if(oldViewArea != null)
			throw new InvalidViewAreaXcp();

		// register the new viewArea
		CoreViewArea newViewArea = new CoreViewArea();
		_viewAreas.put(sViewArea, newViewArea);

		// Set the new view area as the focus area
		_focusArea = sViewArea;
	}

	protected void addViewType(String sViewArea, String sViewType) throws InvalidViewAreaXcp
	{
		CoreViewArea myViewArea = (CoreViewArea) _viewAreas.get(sViewArea);
		if(myViewArea == null)
			throw new InvalidViewAreaXcp();
		// Each call creates a new view, even for a type already present, and points it back to
		// this window. _viewTypes keeps each type name only once across all areas.
		CoreView newView = myViewArea.addView(sViewType);
		newView.setParentWnd(this);
		if(!_viewTypes.contains(sViewType))
			_viewTypes.addElement(sViewType);
	}

   protected void setFocusToViewArea(String sViewArea) throws InvalidViewAreaXcp
   {
      CoreViewArea myViewArea;
      
		// make sure viewArea is legal
		myViewArea = (CoreViewArea) _viewAreas.get(sViewArea);
		if(myViewArea == null)
         throw new InvalidViewAreaXcp();
      
      // adjust focus to new area
      _focusArea = sViewArea;
   }

   protected Container getViewAreaContainer(String sViewArea) throws InvalidViewAreaXcp
   {
		CoreViewArea myViewArea = (CoreViewArea) _viewAreas.get(sViewArea);

		// make sure viewArea is legal
		if(myViewArea == null)
         throw new InvalidViewAreaXcp();

      return(myViewArea.getContainer());
   }

   protected Enumeration getViewsFromViewArea(String sViewArea, String sViewType)
                                          throws InvalidViewAreaXcp
   {
		CoreViewArea myViewArea = (CoreViewArea) _viewAreas.get(sViewArea);

		// make sure viewArea is legal
		if(myViewArea == null)
         throw new InvalidViewAreaXcp();

      return(myViewArea.getViews(sViewType));
   }

	/** 
    *  (Re)creates the menu container (JMenuBar) for this window, based on
    *  the state of the _menuBarObjects object.
    */
   protected void createMenuBar()
   {
      // The bar is cleared and refilled in the model's order. Top-level entries may be menus or
      // plain items. validate then lays out the frame again for the new bar.
      _menuBar.removeAll();
      Enumeration menuEnum = _menuBarObjects.getMenusOrdered();
      while(menuEnum.hasMoreElements())
      {
         Object obj = menuEnum.nextElement();
         if(obj instanceof CoreMenu)
         {
            CoreMenu theMenu = (CoreMenu) obj;
            _menuBar.add(theMenu.getMenuContainer());
         }
         else if(obj instanceof CoreMenuItem)
         {
            CoreMenuItem theItem = (CoreMenuItem) obj;
            _menuBar.add(theItem.getMenuComponent());
         }
      }
      _frame.validate();
   }
   

	protected void updateMenuContainer()
	{
		// This does nothing before init or after destroy. The early return also keeps it from
		// touching _menuBarObjects, which destroy sets to null.
		if(!_bWindowCreated || isClosed()) return;
      // If the menu structure has changed, re-create it
      if(_menuBarObjects.menuHasChanged())
         createMenuBar();
 }


   protected void addMenu(String path, MenuParams params)
      throws InvalidMenuXcp, InvalidMenuParamXcp
   {
      // The model entry is created first. Its Swing container is then placed under the parent: the
      // menu bar for a path with no '/', otherwise the menu named by everything before the last
      // '/', so "A/B/C" goes into "A/B".
      CoreMenu menu = _menuBarObjects.addMenu(path, params);
      Container menuContainer = menu.getMenuContainer();
      
      // Add it to to show up in the right place: a nested menu ("A/B") in its parent menu
      CoreMenu parent = (path.indexOf('/') < 0) ? _menuBarObjects : (CoreMenu) _menuBarObjects.getActualMenuObject(path.substring(0, path.lastIndexOf('/')));
      Container parentCont = (parent == _menuBarObjects) ? _menuBar : parent.getMenuContainer();
      // A JMenu keeps its items in its popup, so getMenuComponentCount is used for a menu and
      // getComponentCount for the bar.
      int nCompCnt = (parentCont instanceof JMenu) ? ((JMenu) parentCont).getMenuComponentCount() : parentCont.getComponentCount();
      int pos = parent._orderedMenus.indexOf(menu);
      // The model index is used only when it lies within the components already shown. Otherwise
      // the container is appended. Example: with order [new, X] and X shown, pos 0 < 1 and it goes
      // first. With [X, new, Y] and only X shown, pos 1 is not < 1 and it is appended, which gives
      // the same result.
      if((pos >= 0) && (pos < nCompCnt))
    	  parentCont.add(menuContainer, pos);
      else parentCont.add(menuContainer);
   }

   protected void addMenuItem(String path, MenuItemParams params)
            throws InvalidMenuItemXcp, InvalidMenuItemParamXcp
   {
     //*********************************************
     // ADD THE BACK-END DATA STRUCTURE FOR THE NEW MENU ITEM
     //*********************************************
	  CoreMenuItem menuItem = _menuBarObjects.addMenuItem(path, params);
      // The path must contain '/' with a parent menu before it, such as "File/Open". The Swing
      // component is then placed by the same position rule as addMenu.
      Component menuComponent = menuItem.getMenuComponent();
      
      //*********************************************
      // ADD DISPLAYED MENU ITEM
      //*********************************************

      // Get the name of parent menu
      String parentPath = path.substring(0, path.lastIndexOf('/'));
      
      // Reach into the menu object and find its JMenu/JMenuItem
      CoreMenu parentMenu = (CoreMenu) _menuBarObjects.getActualMenuObject(parentPath);
      if(parentMenu == null)
         throw new InvalidMenuItemXcp("Can't find parent menu for added menu item " + path);
      
      // Add the menu item's Swing component it to to show up in the right place
      try
      {
	      int pos = parentMenu._orderedMenus.indexOf(menuItem);
	      int nCompCnt = ((JMenu) parentMenu.getMenuContainer()).getMenuComponentCount();
	      if((pos >= 0) && (pos < nCompCnt))
	    	  parentMenu.getMenuContainer().add(menuComponent, pos);
	      else parentMenu.getMenuContainer().add(menuComponent);
      }
      catch(Exception e)
      {
    	  // Any failure here, including a parent container that is not a JMenu, is printed and
    	  // rethrown as InvalidMenuItemXcp.
    	  e.printStackTrace();
    	  throw new InvalidMenuItemXcp("Error adding menu item to parent menu " + path); 
      }
   }

   protected void removeMenu(String path)  throws InvalidMenuXcp
   {
      // Reach into the menu object and find its JMenu
      CoreMenu menu = (CoreMenu) _menuBarObjects.getActualMenuObject(path);
      // The container is looked up before the model entry is removed, while the path is still
      // registered. It is then removed from the menu bar itself.
      JMenu menuContainer = (JMenu) menu.getMenuContainer();
      
      // Remove the menu container's Swing component from screen
      _menuBarObjects.removeMenu(path);
      _menuBar.remove(menuContainer);
   }

   protected void removeMenuItem(String path)  throws InvalidMenuItemXcp
   {
      // The path may name an item or a submenu; either way its Swing component is taken.
      Object menuObj = _menuBarObjects.getActualMenuObject(path);
      Component menuComponent = null;
      if(menuObj instanceof CoreMenuItem)
    	  menuComponent = ((CoreMenuItem) menuObj).getMenuComponent();
      else if(menuObj instanceof CoreMenu)
    	  menuComponent = ((CoreMenu) menuObj).getMenuContainer();
      
      //*********************************************
      // REMOVE DISPLAYED MENU ITEM
      //*********************************************

      // Get the name of parent menu
      String parentPath = path.substring(0, path.lastIndexOf('/'));
      
      // Reach into the menu object and find its JMenu/JMenuItem
      CoreMenu parentMenu = (CoreMenu) _menuBarObjects.getActualMenuObject(parentPath);
      if(parentMenu == null)
         throw new InvalidMenuItemXcp("Can't find parent menu for removed menu item " + path);
      
      // Remove the Swing component from the menu it's in
      try
      {
         parentMenu.getMenuContainer().remove(menuComponent);
      }
      catch(Exception e)
      {
    	  e.printStackTrace();
         throw new InvalidMenuItemXcp("Error removing menu item from parent menu "  + path); 
      }

      //*********************************************
      // REMOVE THE BACK-END DATA STRUCTURE FOR THIS MENU ITEM
      //*********************************************
	  _menuBarObjects.removeMenuItem(path);
   }

   /** 
    *  Posts the closing events for this window and its views, then
    *  disconnects and releases the window's structures.
    */
   protected void destroy()
   {
	  // The flag makes destroy run only once, and it also silences WndListener, which checks it.
	  if (_bWndClosed) return;
	  _bWndClosed = true;
	  
	  // indicate deactivating and destroying all of this window's views
      if(_core != null)
      {
         // Indicate deactivating all active views
         Enumeration activeViewsEnum = _viewAreas.elements();
         // Listeners see the events in this order: every active view deactivated, then every view
         // destroyed, then the window closing. All of them are posted before _viewAreas is
         // cleared, because these loops read it.
         while(activeViewsEnum.hasMoreElements())
         {
            CoreViewArea vArea = (CoreViewArea) activeViewsEnum.nextElement();
            CoreView theView = vArea.getActiveView();
            if(theView != null)
            {
               String viewType = theView.getViewType();
               _core.postViewEvt(_thisCoreWnd, theView,
                                  new ViewDeactivatedEvt(viewType, theView, _thisCoreWnd));
            }
         }
         // Indicate destruction of all views
         Enumeration theViewAreas = _viewAreas.elements();
         while(theViewAreas.hasMoreElements())
         {
            CoreViewArea myViewArea = (CoreViewArea) theViewAreas.nextElement();
            Enumeration types = myViewArea.getViewTypes();
            while(types.hasMoreElements())
            {
               String type = (String) types.nextElement();
               Enumeration typeEnum = myViewArea.getViews(type);
               while(typeEnum.hasMoreElements())
               {
                  CoreView theView = (CoreView) typeEnum.nextElement();
                  if(theView == null) continue;
                  _core.postViewEvt(_thisCoreWnd, theView,
                                    new ViewDestroyedEvt(type, theView, _thisCoreWnd));
               }
            }
         }
         _core.postWndEvt(_thisCoreWnd, new WndClosingEvt(_thisCoreWnd));
      }
      
	  // de-allocate all of the view objects
	  _viewAreas.clear();
	  _viewTypes.removeAllElements();
      // Component references are dropped before the list is emptied. The toolbars are then taken
      // out of the content pane.
      for(int i = 0; i < _vToolBarComps.size(); i++)
         ((ToolbarCompInfo) _vToolBarComps.elementAt(i)).comp = null;
      _vToolBarComps.removeAllElements();
	  for(int j = 0; j < _toolbars.length; j++)
	  {
         if(_toolbars[j] == null) continue;
         try {_contentPane.remove(_toolbars[j]);} catch(Exception f) {}
	  }	   	  

      // dis-connect all links
      try
      {
         // The frame is hidden first, then its listeners, menu bar, menu model and back-link are
         // removed, and then it is disposed. Any exception is printed, and the nulling below still
         // runs.
         if(_frame.isVisible())
            _frame.setVisible(false);
         _frame.removeWindowListener(_wndListener);
         _frame.removeComponentListener(_compListener);
         _frame.setJMenuBar(null);
         _menuBarObjects.removeAll();
         _frame.setParentCoreWnd(null);
         _frame.dispose();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      // null out all the window's member objects
      _frame = null;
      _wndListener = null;
      _compListener = null;
      _thisCoreWnd = null;
      _vToolBarComps = null;
	  _toolbars = null;
      _myToolbarContainers = null;
      _menuBarObjects = null;
      _menuBar = null;
      _focusArea = null;
      _contentPane = null;
   }
   
   /*
    * DATA MEMBERS VISIBLE ONLY WITHIN CORE OR CORE'S SUBCLASSES
    */
   
   // Listener objects
   protected ComponentListener _compListener = null;
   protected WindowListener    _wndListener = null;
   // Window Pane
   protected JMenuBar _menuBar = new JMenuBar();
   
   protected Vector _viewTypes = new Vector();

   /**
    * This self-reference is passed as the source of every posted event. destroy nulls it.
    */
   protected CoreWnd _thisCoreWnd = null;

   /**
    * Every handler returns early after destroy or when there is no Core. Otherwise it posts the
    * matching window event.
    */
   class WndListener  extends WindowAdapter
   {
      public void windowActivated(WindowEvent e) 
      { 
         if(_bWndClosed || _core == null) return;
         _core.postWndEvt(_thisCoreWnd, new WndActivatedEvt(_thisCoreWnd));
      }

      public void windowClosing(WindowEvent e) 
      { 
         if(_bWndClosed || _core == null) return;
		   // The frame does nothing on close by itself, so this switch decides. DISPOSE_ON_CLOSE
		   // asks Core to destroy the window, and any error is printed. HIDE_ON_CLOSE only hides
		   // it. Any other value leaves the window as it is.
		   switch(_iDefaultCloseOperation)
		   {
			   case WindowConstants.DISPOSE_ON_CLOSE:
               try { _core.destroyWnd(_thisCoreWnd); }
               catch(Exception ex) { ex.printStackTrace(); };
			      break;
			   case WindowConstants.HIDE_ON_CLOSE:
                setVisible(false);
			      break;
		   }
      }

      public void windowDeactivated(WindowEvent e) 
      { 
         if(_bWndClosed || _core == null) return;
         _core.postWndEvt(_thisCoreWnd, new WndDeactivatedEvt(_thisCoreWnd));
      }

      public void windowDeiconified(WindowEvent e) 
      { 
         if(_bWndClosed || _core == null) return;
         _core.postWndEvt(_thisCoreWnd, new WndDeiconifiedEvt(_thisCoreWnd));
      }

      public void windowIconified(WindowEvent e) 
      { 
         if(_bWndClosed || _core == null) return;
         _core.postWndEvt(_thisCoreWnd, new WndIconifiedEvt(_thisCoreWnd));
      }

      public void windowOpened(WindowEvent e) 
      {
         if(_bWndClosed || _core == null) return;
		 // AWT sends windowOpened the first time the window is shown. The handler posts the open
		 // event, then one ViewActivatedEvt per active view, and only then sets _bHasBeenOpened,
		 // which lets setTitle start posting title events.
		 _core.postWndEvt(_thisCoreWnd, new WndOpenedEvt(_thisCoreWnd));
		  
         Enumeration activeViewsEnum = _viewAreas.elements();
         while(activeViewsEnum.hasMoreElements())
         {
            CoreViewArea vArea = (CoreViewArea) activeViewsEnum.nextElement();
            CoreView theView = vArea.getActiveView();
            if(theView != null)
            {
               String viewType = theView.getViewType();
               _core.postViewEvt(_thisCoreWnd, theView,
                                  new ViewActivatedEvt(viewType, theView, _thisCoreWnd));
            }
         }
         _bHasBeenOpened = true;
      }
   }
	
   /**
    * Maps each view area name to its CoreViewArea. It is package-visible and cleared by destroy.
    */
   Hashtable _viewAreas = new Hashtable(7);
   /**
    * This stays "" until the first addViewArea, so getViewInFocus returns null before then.
    */
   private String _focusArea = "";
   private CoreFrame _frame = new CoreFrame();
   /**
    * Set by init and checked by updateMenuContainer and addToolBarItem. It is never reset here.
    */
   private boolean _bWindowCreated = false;
   protected boolean _bWndClosed = false;
   protected boolean _bHasBeenOpened = false;
   protected JComponent _contentPane;
   /**
    * DISPOSE_ON_CLOSE by default, so closing the window hands it to Core.destroyWnd.
    */
   protected int _iDefaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE;
   protected static Image _iDefaultIcon = null;
   protected boolean _bPackWhenOpened = false;
   protected boolean _bFitContentsOnOpen = false;
   protected boolean _bRestrictSizeToVisibleArea = false;
   protected Rectangle _rVisibleArea = null;
   /**
    * Both arrays are indexed by the NORTH..WEST constants. A slot stays null until an item is
    * added on that side.
    */
   protected JToolBar[] _toolbars = new JToolBar[4];
   protected Box[] _myToolbarContainers = new Box[4];
   /**
    * Holds every toolbar entry for all four sides in one list: left/top items first in ascending
    * order, then right/bottom items in descending order.
    */
   protected Vector _vToolBarComps = new Vector(5);
   /**
    * LEFT_ALIGNMENT and LEFT_TOP_ALIGNMENT share a value, as do the two right forms, so either
    * name works.
    */
   public static final int LEFT_ALIGNMENT = -1;
   public static final int RIGHT_ALIGNMENT = 1;
   public static final int LEFT_TOP_ALIGNMENT = -1;
   public static final int RIGHT_BOTTOM_ALIGNMENT = 1;
   /**
    * These values double as array indices and match the order of the positions array in
    * resetToolbars.
    */
   public static final int NORTH = 0;
   public static final int SOUTH = 1;
   public static final int EAST = 2;
   public static final int WEST = 3;
   
   /**
    * One record per toolbar component: its placement on the side, its sort order and its removal
    * group.
    */
   public class ToolbarCompInfo 
   {
	   public String group = "";
	   public Component comp = null;
	   public int order = 0;
	   public int alignment = LEFT_TOP_ALIGNMENT;
	   public int orientation = NORTH;
   }
   
   public CoreWnd(Core core)
   {
      super(core);
      
      // Set up the CoreFrame object         
      _frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      _frame.setSize(300, 300);
      _frame.setParentCoreWnd(this);
      
      // Set up the JPanel container for this frame
      _contentPane = new JPanel(new BorderLayout());
	  _frame.getContentPane().setLayout(new BorderLayout());
      _contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	  _frame.getContentPane().add(_contentPane, BorderLayout.CENTER);
      
      _frame.setJMenuBar(_menuBar);
	  if(_iDefaultIcon != null) 
		  _frame.setIconImage(_iDefaultIcon);
      
      // Add wnd and window listeners
      _thisCoreWnd = this;
      // _thisCoreWnd is set before the listeners are attached, because they pass it to Core.
      // destroy removes both listeners using these fields.
      _frame.addWindowListener(_wndListener = new WndListener());
      _frame.addComponentListener(_compListener = new CoreWndComponentListener(this));
   }
   
  
}
