/*
 * Shows a presentation as a two-level Swing tree: slide rows sit under a hidden root, and each
 * slide row holds rows for the map entities whose ids that slide stores. setSelectedPresentation
 * builds the rows from a Presentation and must run before the editing methods. Those methods
 * change the Presentation or Slide data at once and queue the matching tree-model change with
 * SwingUtilities.invokeLater, through InsertNodeRunnable and RemoveNodeRunnable. Rows can be
 * reordered or moved by dragging within this tree; the dragged nodes travel in the _vDnDContents
 * field, not in the transferred data. addSlide, insertIntoSlides, updateSlides, removeNodes and
 * drop report their changes through postPresModified.
 */
package nlk.presentation;

import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

public class PresentationTree extends JTree
    implements DropTargetListener, DragSourceListener, DragGestureListener
{
   
   public PresentationTree( PresentationMod module, CoreWnd parentWnd )
   {
      super();

      setUI( new SimpleTreeUI() );
      
      // With this set, a selection change or other interruption of an edit commits the typed slide
      // name through stopCellEditing, so LayoutTreeCellEditorListener.editingStopped runs instead
      // of the edit being dropped.
      setInvokesStopCellEditing( true );
      
      _module = module;
      _cwnd = parentWnd;
      // _cmc stays null unless the parent window implements CMapComponentWndInterface;
      // setSelectedPresentation and the slide-editing methods dereference it, so they need such a
      // window.
      _cmc = null;
      if( _cwnd != null && _cwnd instanceof CMapComponentWndInterface )
         _cmc = ((CMapComponentWndInterface)_cwnd).getCMapComponentInFocus();
      
      // create our root tree node
      _rootNode = new PresTreeNode( this,
         _module._i18n.getString( "EmptyPresentation" ) );
      
      // add it to the tree
      _treeModel = new DefaultTreeModel( _rootNode );
      setModel( _treeModel );
      
      // Show handles on the top-level nodes
      setShowsRootHandles( true );

      // Don't expand paths just because they are selected
      setExpandsSelectedPaths( false );
   
      // Scroll to show the children when a node is expanded
      setScrollsOnExpand( true );
      
      // Hide the tree's connectors to the nodes.
      putClientProperty("JTree.lineStyle", "None");

      // Add a mouse listener so we can catch right-click events
      addMouseListener( new treeMouseListener(this) );
   
      // The same renderer instance is handed to the editor, which uses it to place the text field
      // beside the row's icon.
      LayoutTreeCellRenderer renderer = new LayoutTreeCellRenderer( this );
      renderer.setIcon( _slideIcon );
      setCellRenderer( renderer );
      
      // _thisTree already equals this here, because field initializers run before the constructor
      // body.
      setCellEditor( new LayoutTreeCellEditor( this, _thisTree, renderer ) );
      setEditable( true );
      
      // setup the drag and drop capabilites for this tree
      setTransferHandler(null);
      // Swing's own transfer support is switched off so drags go only through the AWT DropTarget
      // and gesture recognizer set up below, with this tree listening at both ends.
      setDragEnabled(false);
      // headless (tests) there is no drag and drop
      if( GraphicsEnvironment.isHeadless() ) return;
      setDropTarget( new DropTarget(this, this) );
      
      // ACTION_COPY_OR_MOVE lets a gesture start with or without the copy modifier; drop treats
      // both actions as a move.
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
         this, DnDConstants.ACTION_COPY_OR_MOVE, this );
   }

   /**
    * Rebuilds every row from layout: one node per Slide, and under it one node per entity id that
    * _cmc can resolve. Ids with no matching entity are left out of the tree but stay in the Slide.
    * Afterwards the model is reloaded, the selection cleared and the root expanded, and layout
    * becomes the target of later edits.
    */
   public void setSelectedPresentation( Presentation layout )
   {
      _rootNode.removeAllChildren();
      Enumeration enum1 = layout.elements();
      
      Slide slide = null;
      PresTreeNode slideNode = null;
      Enumeration enum2 = null;
      GraphicalEntity graphicalEntity = null;
      PresTreeNode graphicalEntityNode = null;
   
      while( enum1.hasMoreElements() )
      {
         slide = (Slide)enum1.nextElement();
         slideNode = new PresTreeNode( this, slide );
         _rootNode.add( slideNode );

         enum2 = slide.elements();
         while( enum2.hasMoreElements() )
         {
            graphicalEntity = _cmc.getGraphicalEntity ( (ObjectId)
               enum2.nextElement() );
            if( graphicalEntity == null )
               continue;
            graphicalEntityNode =
               new PresTreeNode( this, graphicalEntity );
            slideNode.add( graphicalEntityNode );
         }
      }
      
      // The root row, whose text is the empty-presentation message, is shown only when there are
      // no slides.
      if( _rootNode.isLeaf() )
         setRootVisible( true );
      else
         setRootVisible( false );
      
      _treeModel.reload( _rootNode );
      _thisTree.setSelectionRow( -1 );
      _thisTree.expandPath( new TreePath( _rootNode.getPath() ) );
      _currentPres = layout;
   }
   
   public Slide addSlidePlus()
   {
      return addSlide(true);
   }
   
   public Slide addSlide()
   {
      return addSlide(false);
   }
   
   /**
    * Creates a slide with the default name and inserts it right after the highest-indexed selected
    * slide, or appends it when no slide is selected. When copySelectedSlide is true and a slide is
    * selected, the new slide first gets that slide's entities, then every valid map-selected
    * entity not already among them. Returns the new Slide; its tree row appears later on the event
    * thread.
    */
   public Slide addSlide( boolean copySelectedSlide )
   {
      // Make the new slide
      Slide newSlide = new Slide();
      
      // set the slide's name
      newSlide.setName( _module._i18n.getString( "Default_Slide_Name" ) );

      // Make the new slide node
      PresTreeNode newSlideNode = new PresTreeNode( this, newSlide );

      // insert after the last selected slide (index y), or at the end.
      PresTreeNode selectedSlide = null;
      int y;
      y = -1;
      // Children are visited in index order, so y ends as the largest selected index; with slides
      // 0 to 3 and rows 1 and 2 selected, y is 2 and selectedSlide is row 2. Entity rows never
      // match because only root children are checked.
      Enumeration enum1 = _rootNode.children();
      while( enum1.hasMoreElements() )
      {
         PresTreeNode slideNode = (PresTreeNode) enum1.nextElement();
         if( this.isPathSelected( new TreePath( slideNode.getPath() ) ) )
         if( _rootNode.getIndex(slideNode) > y )
         {
            y = _rootNode.getIndex(slideNode);
            selectedSlide = slideNode;
         }
      }
      
      // copy the children of the selected slide into the new slide node
      PresTreeNode copyNode = null;
      // Holds the entities copied from the selected slide and those added from the map selection
      // below, so an entity the new slide already holds is not added again.
      Vector copiedGraphicalEntities = new Vector(11);
      
      if( copySelectedSlide && selectedSlide != null )
      {
         copyNode = selectedSlide;
         Enumeration enum2 = copyNode.children();
         while( enum2.hasMoreElements() )
         {   
            // New tree nodes wrap the same GraphicalEntity objects, while the Slide stores only
            // their ids.
            DefaultMutableTreeNode childNode = 
               (DefaultMutableTreeNode)enum2.nextElement();
            GraphicalEntity childGraphicalEntity = 
               (GraphicalEntity)childNode.getUserObject();
            PresTreeNode childPTN = 
               new PresTreeNode( this, childGraphicalEntity );
            newSlideNode.add( childPTN );
            newSlide.add( childGraphicalEntity.getId() );
            copiedGraphicalEntities.add( childGraphicalEntity );
         }      
      }

      // add the selected graphical entities to the new slide
      for( Enumeration entityEnum =
         _cmc.getSelectedGraphicalEntitys() ; 
         entityEnum.hasMoreElements(); )
      {
         GraphicalEntity selEntity = (GraphicalEntity)entityEnum.nextElement();
         // Vector.contains compares with equals, so an entity already copied from the selected
         // slide is skipped here.
         if( isValidSlideElement(selEntity) )
         if( !copiedGraphicalEntities.contains(selEntity) )
         {
            copiedGraphicalEntities.add( selEntity );
            newSlideNode.add( new PresTreeNode( this, selEntity ) );
            newSlide.add( selEntity.getId() );
         }
      }
      
      // place the new slide into the layout root
      try
      {
         // With y = 2 and four slides, the new slide goes to position 3 in both the Presentation
         // and the tree; y = -1 appends, using the child count taken when the runnable is created.
         if( (y != -1) && (y < _currentPres.size()) )
         {
            _currentPres.insertAt( newSlide, y + 1 );
            SwingUtilities.invokeLater( 
               new InsertNodeRunnable( newSlideNode, _rootNode, y + 1, true ) );
         }
         else
         {
            _currentPres.add( newSlide );
            SwingUtilities.invokeLater( 
               new InsertNodeRunnable( newSlideNode, _rootNode, 
               _rootNode.getChildCount(), true ) );   
         }
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }

      // A slide now exists, so the empty-presentation root row is hidden.
      _thisTree.setRootVisible( false );

      _module.postPresModified( _cmc );
      return newSlide;
   }

   /**
    * Adds each valid map-selected entity to every selected slide that does not yet hold it, and
    * queues a row for it at the end of that slide. Returns null when nothing is selected or no
    * selected row is a slide. Otherwise it returns a table from slide id to the Vector of entity
    * ids added. For example, with slides A and B selected and a concept already on A, the table is
    * {B: [concept id]}.
    */
   public Hashtable insertIntoSlides()
   {  
      Hashtable idTable = null;
      Vector selectedNodes = null;
      
      TreePath[] selections = getSelectionPaths();
      if( selections == null || selections.length < 1 )
         return null;
      
      selectedNodes = new Vector( selections.length );
      DefaultMutableTreeNode node = null;
      for( int x = 0; x < selections.length; x++ )
      {
         // Selected entity rows are ignored; only slide rows take part.
         node = (DefaultMutableTreeNode)selections[x].getLastPathComponent();
         if( node.getUserObject() instanceof Slide )
            selectedNodes.add( node );
      } 
      
      if( selectedNodes.isEmpty() )
         return null;
      
      // add the selected graphical entities to the selected slides
      Enumeration entityEnum = _cmc.getSelectedGraphicalEntitys();
      GraphicalEntity selEntity = null;
      Slide slide = null; 
      Enumeration slideEnum = null;
      Vector graphicalEntityIdVector = null;
      idTable = new Hashtable( selectedNodes.size() );
      while( entityEnum.hasMoreElements() )
      {
         selEntity = (GraphicalEntity)entityEnum.nextElement();
         if( !isValidSlideElement(selEntity) )
            continue;

         slideEnum = selectedNodes.elements();
         while( slideEnum.hasMoreElements() )
         {
            node = (DefaultMutableTreeNode)slideEnum.nextElement();
            slide = (Slide)node.getUserObject();
            if( slide.contains( selEntity.getId() ) )
               continue;
            
            graphicalEntityIdVector = 
               (Vector)idTable.get(slide.getId());
            // A slide's Vector is made on its first addition, so a slide that gains nothing gets
            // no entry.
            if(graphicalEntityIdVector == null)
            {
               graphicalEntityIdVector = new Vector(5);
               idTable.put(slide.getId(),graphicalEntityIdVector);
            }
            graphicalEntityIdVector.add( selEntity.getId() );
            slide.add( selEntity.getId() );

            PresTreeNode newPTN = new PresTreeNode( this, selEntity );
            SwingUtilities.invokeLater( new InsertNodeRunnable(
               newPTN, node, node.getChildCount(), false ) );
         }
      }
      
      _module.postPresModified( _cmc );
      return idTable;
   }
  
   /**
    * Replaces the contents of every selected slide with the valid entities now selected in the
    * map. Returns null when no rows are selected or none is a slide. Otherwise it returns a table
    * from slide id to the Vector of entity ids that slide held before, in the old child order.
    */
   public Hashtable updateSlides()
   {  
      TreePath[] selPaths = null;
      Vector selectedNodes = null;
      Hashtable slideTable = null;
      Vector toRemove = null;
      
      selPaths = getSelectionPaths();
      if(selPaths == null || selPaths.length < 1)
         return null;
      
      selectedNodes = new Vector( selPaths.length );
      toRemove = new Vector(11);
      slideTable = new Hashtable(selectedNodes.size());
      _cmc.getSelectedGraphicalEntitys();
      Vector formerEntityIds;
      
      DefaultMutableTreeNode node = null;
      // Each selected slide is emptied and its old child nodes are collected for removal before
      // anything is added.
      for( int y = 0; y < selPaths.length; y++ )
      {
         node = (DefaultMutableTreeNode)selPaths[y].getLastPathComponent();
         if( node.getUserObject() instanceof Slide )
         {
            selectedNodes.add( node );
            formerEntityIds = new Vector(node.getChildCount());
            DefaultMutableTreeNode childNode = null;

            for(Enumeration childEnum = node.children();
                childEnum.hasMoreElements();)
            {
               childNode = (DefaultMutableTreeNode)childEnum.nextElement();
               toRemove.add(childNode);
               formerEntityIds.add(
                  ((GraphicalEntity)childNode.getUserObject()).getId());
            }

            ((Slide)node.getUserObject()).removeAll();
            slideTable.put(((Slide)node.getUserObject()).getId(),formerEntityIds);
         }
      }
      
      if( selectedNodes.isEmpty() )
         return null;
      
      Enumeration entityEnum = _cmc.getSelectedGraphicalEntitys();
      GraphicalEntity selEntity = null;
      Slide slide = null; 
      Enumeration slideEnum = null;

      while( entityEnum.hasMoreElements() )
      {
         selEntity = (GraphicalEntity)entityEnum.nextElement();
         if( !isValidSlideElement(selEntity) )
            continue;

         slideEnum = selectedNodes.elements();
         while( slideEnum.hasMoreElements() )
         {
            node = (DefaultMutableTreeNode)slideEnum.nextElement();
            slide = (Slide)node.getUserObject();
            // The slide was emptied above, so each id is added here without a contains check.
            slide.add( selEntity.getId() );
            PresTreeNode newPTN = new PresTreeNode( this, selEntity );
            // Index -1 makes InsertNodeRunnable append the row at the end of the slide.
            SwingUtilities.invokeLater( new InsertNodeRunnable(
               newPTN, node, -1, false ) );
         }
      }
       
      // These removals are posted after the insertions, and invokeLater runs tasks in posting
      // order, so the old rows leave after the new rows have been appended behind them.
      slideEnum = toRemove.elements();
      while(slideEnum.hasMoreElements())
      {
         node = (DefaultMutableTreeNode) slideEnum.nextElement();
         SwingUtilities.invokeLater( new RemoveNodeRunnable( node ) ); 
      }
      
      _module.postPresModified( _cmc );
      return slideTable;
   }
   
   /**
    * Deletes the selected rows in two passes, slides first, then entity rows, and returns what was
    * removed. The Vector holds each removed Slide, followed by an ObjectId pair {slide id, entity
    * id} for each entity taken off a slide. It is empty when nothing is selected.
    */
   public Vector removeNodes()
   {
      TreePath[] selPaths = null;
      Vector undoInfo = null;
      DefaultMutableTreeNode node = null;
      DefaultMutableTreeNode parent = null;
      Object undoObject;
      
      selPaths = getSelectionPaths();
  
      if(selPaths == null || selPaths.length <= 0 )
         return new Vector(0);
      else
         undoInfo = new Vector(selPaths.length);

      undoObject = null;
      
      for(int x = 0; x < selPaths.length; x++)
      {
         node = (DefaultMutableTreeNode)selPaths[x].getLastPathComponent();
         if( node.getUserObject() instanceof Slide )
         {
            // The Slide leaves the Presentation at once; its tree node is detached later on the
            // event thread.
            _currentPres.remove( node.getUserObject() );
            SwingUtilities.invokeLater( new RemoveNodeRunnable( node ) );
            // remember what has been removed
            undoInfo.add( node.getUserObject() );
         }
      } 
      
      for(int x = 0; x < selPaths.length; x++)
      {
         node =  (DefaultMutableTreeNode)selPaths[x].getLastPathComponent();
   
         if( node.getUserObject() instanceof GraphicalEntity )
         {
            parent = (DefaultMutableTreeNode)node.getParent();
            // Only entity rows whose parent is still under the root are removed; a detached row
            // has a null parent, for which isNodeDescendant returns false.
            if( _rootNode.isNodeDescendant( parent ) )
            {
               SwingUtilities.invokeLater( new RemoveNodeRunnable( node ) );
               if( parent.getUserObject() instanceof Slide )
               {
                  GraphicalEntity entity = 
                     (GraphicalEntity)node.getUserObject();
                  ObjectId slideId =
                     ( (Slide)parent.getUserObject() ).getId();
                  ObjectId entityId = 
                     entity.getId();
                  // The pair records which slide lost which entity id.
                  undoObject  = new ObjectId[] {slideId, entityId};
                  ( (Slide)parent.getUserObject() ).remove(
                     entity.getId());
                  // remember what has been removed
                  undoInfo.add( undoObject );
               }
            }
         }
      }
   
      _module.postPresModified( _cmc );
      return undoInfo;
   }
   
   /**
    * Accepts Slides, GraphicalNodes, GraphicalConnections and AnnotateGraphicalEntities and
    * rejects every other object, including null. The add and update methods use it to filter the
    * map selection.
    */
   public boolean isValidSlideElement(Object o)
   {
      if(o instanceof Slide)
         return true;
      else if(o instanceof GraphicalNode)
         return true;
      else if(o instanceof GraphicalConnection)
         return true; 
      else if(o instanceof AnnotateGraphicalEntity)
         return true;
      else
         return false;
   }

   /**
    * Starts renaming the selected slide. When an entity row is selected, the selection first moves
    * to its parent slide, because only slide rows get an editor component.
    */
   public void startEditingNode()
   {
      TreePath lPath = getSelectionPath();
      PresTreeNode parent = null;
      if(!(lPath.getLastPathComponent() instanceof PresTreeNode))
         return ;
      PresTreeNode node = (PresTreeNode)lPath.getLastPathComponent();
   
      if(node.getUserObject() instanceof GraphicalEntity)
      {
         parent = (PresTreeNode)node.getParent();
         setSelectionPath( new TreePath( parent.getPath() ) );
      }

      startEditingAtPath( getSelectionPath() );
   }
   
   /**  
    * Starts dragging the selected siblings of the node under the drag
    * origin, ordered by their position in the parent.
    */
   public void dragGestureRecognized(DragGestureEvent e)
   {
      final Point pt = e.getDragOrigin();
      TreePath startPath = _thisTree.getPathForLocation( pt.x, pt.y );
      
      TreePath[] selectionPaths = _thisTree.getSelectionPaths(); 
      // No drag starts unless a row is under the pointer and something is selected.
      if(startPath == null || selectionPaths == null)
         return;

      DefaultMutableTreeNode node = null;
      try
      {
         node = 
            (DefaultMutableTreeNode) startPath.getLastPathComponent();
      }
      catch ( Exception ex )
      { return; }
      if(node == null)
         return;
                  
      // Only selected rows sharing this parent are dragged, so one drag moves either slides or
      // entities of one slide, never a mix.
      DefaultMutableTreeNode parent =  
         (DefaultMutableTreeNode) startPath.getParentPath().getLastPathComponent();
             
      Vector childVector = new Vector(selectionPaths.length);
      Vector relativeVector = new Vector(selectionPaths.length);
      // _vDnDContents holds [source parent, childVector] for the rest of the drag; drop reads both
      // and dragDropEnd clears it.
      _vDnDContents = new Vector(5);
      _vDnDContents.add(parent);
      _vDnDContents.add(childVector);
      
      Integer posInParent;
      posInParent = null;
      node = null;
      for(int xx = 0; xx < selectionPaths.length; xx++)
      {
         if(startPath.getParentPath().equals(selectionPaths[xx].getParentPath()))
         {  
            node = (DefaultMutableTreeNode)
            selectionPaths[xx].getLastPathComponent();
            posInParent = new Integer(parent.getIndex(node));
            boolean bInserted = false;
            // Insertion sort on position in the parent: relativeVector keeps the indices and
            // childVector the nodes in the same order. For selected indices 3, 1, 2 both vectors
            // end ordered as 1, 2, 3.
            for(int x = 0 ; x < childVector.size(); x++)
            {
               if(( (Integer)(relativeVector.elementAt(x)) ).intValue()
                  > posInParent.intValue())
               {
                  relativeVector.insertElementAt(posInParent, x);
                  childVector.insertElementAt(node, x);
                  bInserted = true;
                  break;
               }
            }
            if(!bInserted)
            {
               relativeVector.add(posInParent);
               childVector.add(node);
            }
         }
      }
     
      // With no sibling selected, _vDnDContents is cleared and no drag begins, so dragOver and
      // drop reject everything.
      if( childVector.isEmpty() )
         _vDnDContents = null; 
      else 
      {
         // The Transferable only offers the flavor that drop checks for; the nodes themselves stay
         // in _vDnDContents.
         PresTransferable trans = new PresTransferable();
   
         try 
         {
            e.startDrag( null, trans, this );
         }
         catch ( Exception ex )
         { ex.printStackTrace(); }
      }
   }

   /**
    * Clears the drag contents whatever the outcome, so later drops arriving without a new gesture
    * are rejected.
    */
   public void dragDropEnd(DragSourceDropEvent e)
   {
      _vDnDContents = null;
   }
   
   public void dragOver(DragSourceDragEvent e) 
   {
   }
   
   /**
    * Resets to the default cursor when drag contents exist and either the event source is not this
    * tree or the user action is neither copy nor move; otherwise it shows the move-drop cursor.
    */
   public void dragEnter(DragSourceDragEvent e) 
   { 
      DragSourceContext context = e.getDragSourceContext();

      if( _vDnDContents != null && 
          ( e.getSource() != this || 
            ( e.getUserAction() != DnDConstants.ACTION_COPY && 
              e.getUserAction() != DnDConstants.ACTION_MOVE ) ) )
      {
         context.setCursor( null );
      }
      else
         context.setCursor( DragSource.DefaultMoveDrop );
   }
   
   /**
    * Leaving a drop site restores the default cursor.
    */
   public void dragExit(DragSourceEvent e) 
   {
      e.getDragSourceContext().setCursor( null );
   }

   public void dropActionChanged(DragSourceDragEvent e) 
   {
   }
   
   public void  dragEnter(DropTargetDragEvent e) 
   {
   }
   
   public void  dragExit(DropTargetEvent e) 
   {
   }
   
   /**
    * Accepts the drag only while contents from this tree's gesture are held.
    */
   public void dragOver( final DropTargetDragEvent e )
   {
      if( _vDnDContents == null )
         e.rejectDrag();
      else
         e.acceptDrag( DnDConstants.ACTION_COPY_OR_MOVE );
   }
   
   public void dropActionChanged( DropTargetDragEvent e )
   {
   }
   
   /**
    * Moves the dragged rows onto a target slide row, in the data model and in the tree. Only local
    * transfers offering PRES_TRANS_FLAVOR are taken, and only while _vDnDContents is set.
    */
   public void drop(final DropTargetDropEvent e)
   {
      if( !e.isLocalTransfer() || _vDnDContents == null )
      {
         e.rejectDrop();
         return;
      }
      
      Transferable tr = e.getTransferable();
      if( tr == null || !tr.isDataFlavorSupported( PRES_TRANS_FLAVOR ) )
      {
         e.rejectDrop();
         return;
      }

      final Point pt = e.getLocation();

      // A point on an entity row is raised to its slide row, so the target is a slide row or the
      // root; a point below all rows targets the last slide.
      TreePath finalPath = _thisTree.getPathForLocation( pt.x, pt.y );

      if( finalPath != null && finalPath.getParentPath() != null &&
         finalPath.getParentPath().getLastPathComponent() != _rootNode )
         finalPath = finalPath.getParentPath();

      if( finalPath == null )
      {
         // use the last child of the root
         if( _rootNode.getChildCount() == 0 )
         {
            e.rejectDrop();
            return;
         }
         finalPath = 
            new TreePath( ( (DefaultMutableTreeNode)
            _rootNode.getLastChild() ).getPath() );
      }

      DefaultMutableTreeNode finalNode =
         (DefaultMutableTreeNode)finalPath.getLastPathComponent();
      if( finalNode == _rootNode )
      {
         e.rejectDrop();
         return;
      }
      // Make sure that we can insert in this node
      Object sourceParent = null;
      Object draggedNodes = null;
      sourceParent = _vDnDContents.elementAt(0);
      draggedNodes = _vDnDContents.elementAt(1);
      // Dropping onto the source parent or onto a dragged node is refused, so entities can't go
      // back into their own slide and a slide can't land on itself.
      if( ( finalNode == sourceParent ) ||
         ( (Vector)draggedNodes ).contains( finalNode ) )
      {
         e.rejectDrop();
         return;
      }

      DefaultMutableTreeNode passing = null;  
      Enumeration enum1 = null;
      int passIndex;
      final Vector selected = (Vector) draggedNodes;

      enum1 = selected.elements();
      StorableList sourceList = null;
      Serializable toErase;

      while( enum1.hasMoreElements() )
      {
         passing = (DefaultMutableTreeNode)enum1.nextElement();
         // The source list is the Presentation for slides and the parent Slide for entity rows;
         // entities are removed by id, slides by object.
         sourceList = ( passing.getParent() == _rootNode ) ?
            _currentPres : 
            (StorableList)( (DefaultMutableTreeNode)
               passing.getParent() ).getUserObject();
         // erase from the original parent
         toErase = (Serializable) passing.getUserObject();
         if( toErase instanceof GraphicalEntity ) 
         {
            sourceList.remove( ( (GraphicalEntity)toErase ).getId() );
         }
         else
            sourceList.remove(toErase);
         // Removals are queued before the insertions below, so on the event thread each node
         // leaves its old parent before it is inserted again.
         SwingUtilities.invokeLater( 
            new RemoveNodeRunnable(passing) );
      }

      // now try to place into this parent
      enum1 = selected.elements();
      passIndex = 0;
      if(_vDnDContents.elementAt(0) == _rootNode)
      {
         Slide movingSlide = null;
         // Slides go in one after another starting at the target slide's index; dragging two
         // slides onto the slide at index 2 puts them at 2 and 3 in the Presentation. An index
         // past the end appends.
         passIndex = _rootNode.getIndex(finalNode);
         
         while( enum1.hasMoreElements() )
         {
            passing = (DefaultMutableTreeNode)enum1.nextElement();
            movingSlide = ((Slide)passing.getUserObject());
            if( passIndex > _currentPres.size() )
               _currentPres.add( movingSlide );
            else
               _currentPres.insertAt( movingSlide, passIndex );
               
            // Each moved slide keeps the expanded state it had before the move.
            SwingUtilities.invokeLater( 
               new InsertNodeRunnable(passing, _rootNode, passIndex, 
               _thisTree.isExpanded( new TreePath( passing.getPath() ) ) ) );
            passIndex++;
         }
      }
      else
      {
         Slide target = (Slide)finalNode.getUserObject();
         GraphicalEntity entity = null;
         while(enum1.hasMoreElements())
         {
            passing = (DefaultMutableTreeNode)
               enum1.nextElement();
            entity = (GraphicalEntity)passing.getUserObject();
            // An entity the target slide already holds is not added again.
            if(!target.contains(entity.getId()))
            {
               target.add(entity.getId());
               SwingUtilities.invokeLater( new InsertNodeRunnable(
                  passing, finalNode,
                  finalNode.getChildCount(), false ));
            }
         }
      }

      e.dropComplete(true);
      _module.postPresModified( _cmc );
   }
  
   /**
    * Adds a node through the tree model on the event thread, then selects the affected slide row.
    */
   public class InsertNodeRunnable implements Runnable
   {
      public InsertNodeRunnable( DefaultMutableTreeNode node, 
         MutableTreeNode parent, int index, boolean shouldExpand )
      {
         _node = node;
         _parent = parent;
         _index = index;
         _bExpand = shouldExpand;
      }

      public void run() 
      { 
         // An index below zero or past the end means append; for example, -1 with three children
         // inserts at 3.
         if( _index > _parent.getChildCount() || _index < 0 )
            _index = _parent.getChildCount();
         
         _treeModel.insertNodeInto( _node, _parent, _index );

         // When the parent has just received its first child, the whole model is reloaded so the
         // parent is redrawn with it.
         if( _parent.getChildCount() <= 1 )
            _treeModel.reload();
   
         if( _bExpand )
            expandPath( new TreePath( _node.getPath() ) );
   
         // For an entity row the selection goes to its slide row instead.
         if( _node.getUserObject() instanceof GraphicalEntity )
            _node = (PresTreeNode)_node.getParent();
            
         TreePath path = new TreePath( _node.getPath() );
         setSelectionPath( path );
      }

      private DefaultMutableTreeNode _node;
      private MutableTreeNode _parent;
      private int _index;
      private boolean _bExpand = false;
   }
   
   /**
    * Detaches a node through the tree model on the event thread, so the model fires its removal
    * event.
    */
   public class RemoveNodeRunnable implements Runnable
   {
      public RemoveNodeRunnable( MutableTreeNode node )
      {
         _node = node;
      }

      public void run()
      {
         _treeModel.removeNodeFromParent( _node );
      }

      private MutableTreeNode _node;
   }

   /**
    * Writes the edited text into the Slide that LayoutTreeCellEditor registered through setNode
    * when editing began.
    */
   protected class LayoutTreeCellEditorListener implements CellEditorListener
   {
      public void editingStopped( ChangeEvent e )
      {
         if( _EditSlideNode == null )
            return ;

         // The event source is the DefaultCellEditor behind the tree editor, whose value is the
         // typed name.
         String value = 
            (String)( (DefaultCellEditor)e.getSource() ).getCellEditorValue();
            
         Enumeration enum1 = _rootNode.children();
         PresTreeNode slideNode = null;
         while( enum1.hasMoreElements() )
         {
            slideNode = (PresTreeNode) enum1.nextElement();
            if( slideNode == _EditSlideNode )
               break;
         }
         
         // The name is stored on the Slide and nodeChanged repaints the row. Both fields are then
         // cleared, so a later stop without setNode does nothing.
         _slide.setName( value );
         _EditSlideNode.setUserObject( _slide );
         _treeModel.nodeChanged( _EditSlideNode );
         _EditSlideNode = null;
         _slide = null;
      }
   
      /**
       * A cancelled edit leaves the slide name unchanged.
       */
      public void editingCanceled( ChangeEvent e )
      {
         _EditSlideNode = null;
      }
   
      /**
       * Called by the editor for each slide edit; the node's user object must be a Slide.
       */
      public void setNode( PresTreeNode node )
      {
         _EditSlideNode = node;
         _slide = (Slide)_EditSlideNode.getUserObject();
      }
   
      protected PresTreeNode _EditSlideNode;
      protected Slide _slide;
   }
   
   /**
    * Draws every row as a fixed 230 by 20 label using the node's toString text, with an icon
    * chosen by the kind of object the row holds.
    */
   static protected class LayoutTreeCellRenderer 
      extends DefaultTreeCellRenderer
   {
      public LayoutTreeCellRenderer( PresentationTree tree )
      {
         super();
         presentationTree = tree;
      }

      public Component getTreeCellRendererComponent(
         JTree tree, Object value, boolean sel, boolean expanded, 
         boolean leaf, int row, boolean hasFocus )
      {
         DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)value;
         Object userObject = null;
         
         userObject = treeNode.getUserObject();
         super.getTreeCellRendererComponent( tree, 
            treeNode.toString(), sel, expanded, leaf, row,
            hasFocus );

         Dimension dim = new Dimension( 230, 20);
         setSize( dim );
         setPreferredSize( dim );
         setMinimumSize( dim );
         // Selection colours are a white background and black text, so a selected row differs only
         // by the bold font set below.
         setBorderSelectionColor( Color.WHITE );
         setBackgroundSelectionColor( Color.WHITE );
         setTextSelectionColor( Color.BLACK );
         
         if( sel )
            setFont( getFont().deriveFont( Font.BOLD ) );
         else
            setFont( getFont().deriveFont( Font.PLAIN ) );

         // The root row and rows of unlisted types get no icon and plain text.
         if( userObject != null && !treeNode.equals(presentationTree._rootNode) )
         {
            if( userObject instanceof Slide )
            {
               setIcon( _slideIcon );
            }
			else if( userObject instanceof GraphicalConcept )
			{
               setIcon( _conceptIcon );
            }
			else if( userObject instanceof GraphicalLinkingPhrase )
			{
               setIcon( _linkingPhraseIcon );
            }
			else if( userObject instanceof GraphicalConnection )
			{
               setIcon( _connectionIcon );
            }  
			else if( userObject instanceof AnnotateGraphicalEntity )
			{
				setIcon( _annotationIcon );
			}
            else
            {
               setIcon( null );
               setFont( getFont().deriveFont(Font.PLAIN) );
            }
         }
         else
         {
             setIcon( null );
             setFont( getFont().deriveFont( Font.PLAIN ) );
         }

         return this;
      }

      private final PresentationTree presentationTree;
   };
      
   /**
    * Lets only slide rows be edited, starting the text field with the slide name; other rows get a
    * null component.
    */
   static protected class LayoutTreeCellEditor extends DefaultTreeCellEditor
   {
      public LayoutTreeCellEditor( PresentationTree tree, JTree jtree,
         DefaultTreeCellRenderer renderer )
      {
         super( jtree, renderer );
         presentationTree = tree;
         editingIcon = _slideIcon;
         _listener = tree.new LayoutTreeCellEditorListener();
         addCellEditorListener( _listener );
      }

      public Component getTreeCellEditorComponent( JTree tree, Object value,
         boolean sel, boolean expanded, boolean leaf, int row )
      {
         Component comp = null;
         
         if( ( (DefaultMutableTreeNode)value ).getUserObject() instanceof Slide )
         {
            comp = super.getTreeCellEditorComponent(tree,
               ( (Slide)( (DefaultMutableTreeNode)value ).getUserObject() ).getName(),
               sel, expanded, leaf, row);
            editingIcon = _slideIcon;
            _listener.setNode( (PresTreeNode)value );
         }
         else
            comp = null;
         return comp;
      }

      /**
       * For mouse events a slide must lie under the pointer before DefaultTreeCellEditor's own
       * click rules are asked; other events go straight to those rules.
       */
      public boolean isCellEditable( EventObject event )
      {
         if( event instanceof MouseEvent )
         {
            final MouseEvent mouseEvent = (MouseEvent)event;
            TreePath path = presentationTree._thisTree.getPathForLocation( 
               mouseEvent.getX(), mouseEvent.getY() );
            if( path == null )
               return false;
            DefaultMutableTreeNode finalNode = 
               (DefaultMutableTreeNode)path.getLastPathComponent();

            return (finalNode.getUserObject() instanceof Slide) &&
               super.isCellEditable( event );
         }
         else
            return super.isCellEditable( event );
      }

      protected LayoutTreeCellEditorListener _listener;
      private final PresentationTree presentationTree;
   }
   
   /**
    * A plain press on empty space clears the selection unless the multi-select modifier is held; a
    * right-click opens the PresentationPopup menu at the pointer.
    */
   private static class treeMouseListener extends MouseAdapter
   {
   	   
      private treeMouseListener( PresentationTree tree ) { presentationTree = tree; };
      
      public void mousePressed( MouseEvent e )
      {
         // Nothing is handled while the tree is not editable.
         if(!presentationTree._thisTree.isEditable() )
            return ;
             
         int x = e.getX(); int y = e.getY();
         TreePath tPath = presentationTree.getPathForLocation( x, y );

         if( !SysUtils.isRightClick(e) )
         {
            if(tPath == null && !SysUtils.isMultiSelect(e))
               presentationTree.setSelectionRow( -1 );
            return;
         }

         // A right-click on a row outside the selection selects just that row; inside the
         // selection, the multiple selection is kept for the popup.
         if( !presentationTree.isPathSelected( tPath ) )
            presentationTree.setSelectionPath( tPath );
            
         // show popup
         presentationTree._module._core.createPopup( presentationTree._cwnd, null, "PresentationPopup", 
            e.getComponent(), e.getX(), e.getY() );
      }
	  private final PresentationTree presentationTree;
   }
   
   /**
    * Holds a Slide or graphical entity as its user object; toString gives the text the renderer
    * shows and the editor's fallback.
    */
   public static class PresTreeNode extends DefaultMutableTreeNode
   {
      public PresTreeNode( PresentationTree tree , Object obj  )
      {
         super( obj );
		 presentationTree = tree;
      }

      public String toString()
      {
         if( userObject instanceof GraphicalNode )
            return ( (GraphicalNode)userObject ).getNodeLabel();
         else if( userObject instanceof GraphicalConnection )
         {
            GraphicalConnection con = (GraphicalConnection)userObject;
            // A connection reads as its two node labels joined by an arrow, as in "A -> B".
            return con.getFirstGraphicalNodeRef().getNodeLabel() + " -> " +
               con.getSecondGraphicalNodeRef().getNodeLabel();
         }
		 else if( userObject instanceof AnnotateGraphicalEntity )
		 {
			AnnotateGraphicalEntity node = (AnnotateGraphicalEntity)userObject;
			AnnotateEntity entity = (AnnotateEntity)node.getEntityRef();
			return entity.getAnnotationText();
		 }
         else if( userObject instanceof Slide )
            return ((Slide)userObject).getName();
		 else
            return userObject.toString();
      }
	  private final PresentationTree presentationTree;
   }
     
   // drag and drop
   public class PresTransferable implements Transferable
   {
      /**
       * Offers only PRES_TRANS_FLAVOR, which drop checks for before reading _vDnDContents.
       */
      public DataFlavor[] getTransferDataFlavors() { return _flavors; }

      public boolean isDataFlavorSupported( DataFlavor flavor )
      {
         for( int x = 0; x < _flavors.length; x++ )
            if( _flavors[x].equals( flavor ) )
               return true;
         return false;
      }

      public Object getTransferData( DataFlavor flavor )
         throws UnsupportedFlavorException, IOException
      {
         if( !isDataFlavorSupported( flavor ) )
            throw new UnsupportedFlavorException( flavor );
            
         return new String( "Hello" );
      }

      protected DataFlavor[] _flavors = { PRES_TRANS_FLAVOR };
   }
   
   /**
    * The flavor's representation class is Vector.
    */
   public static final DataFlavor PRES_TRANS_FLAVOR = 
      new DataFlavor( Vector.class, "PRES_TRANS_FLAVOR" );

   /**
    * Map component whose selection and entity lookup feed the slide-editing methods.
    */
   protected CMapComponent _cmc  = null;
   protected PresentationTree _thisTree = this;
   protected DefaultTreeModel _treeModel;
   protected PresTreeNode _rootNode;
   protected DropTarget TreeTarget;
   /**
    * Null when no drag from this tree is in progress; otherwise element 0 is the source parent
    * node and element 1 a Vector of dragged sibling nodes in index order.
    */
   protected Vector _vDnDContents = null;
   protected boolean bDragging;
   protected PresentationMod _module;
   protected CoreWnd _cwnd;
   /**
    * Presentation last given to setSelectedPresentation; addSlide, removeNodes and drop change it
    * directly.
    */
   protected Presentation _currentPres;
   
   
   /**
    * Icons are loaded once for the class and shared by the renderer and editor.
    */
   final static protected ImageIcon _slideIcon = PresentationBuilderPanel.loadImageIcon( "slide.gif" );
   final static protected ImageIcon _conceptIcon = PresentationBuilderPanel.loadImageIcon( "concept.gif" );
   final static protected ImageIcon _linkingPhraseIcon = PresentationBuilderPanel.loadImageIcon( "linking.gif" );
   final static protected ImageIcon _connectionIcon = PresentationBuilderPanel.loadImageIcon( "connection.gif" );
   final static protected ImageIcon _annotationIcon = PresentationBuilderPanel.loadImageIcon( "annotation.jpg" );
}
