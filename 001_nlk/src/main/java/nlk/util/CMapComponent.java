/*
 * Draws a concept map and turns both module commands and the user's mouse and key input into
 * changes of that map, announcing each change as a notification event. Commands from modules
 * arrive through handleCMapCommandEvt, which drops those aimed at another canvas or refused by the
 * edit mode. The Mouse and Keys handlers build the same command events, name USER_ACTIONS as
 * originator and hand them to userAction. Both routes meet in perform: doCommand changes the model
 * under _lock and collects notifications, then perform repaints and posts them outside the lock.
 * The selection in _dc, the label being edited (_gnEdit) and the drag fields are shared by the
 * handlers and the command code. The constructor registers for every class in COMMANDS and dispose
 * unregisters them.
 */
package nlk.util;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.Proposition;
import nlk.event.cmap.*;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * The concept-map canvas. It draws the map's view (GraphicalConceptMap), lets the user select
 * (click, shift-click), move (drag), create (double-click on the background), delete (Delete key)
 * and edit labels in place (double-click or typing on a selected node), and carries out the
 * CMap command events that modules post for it (evt._cmapComp == this). Every change, whether
 * asked by a command or made by the user, is posted as the matching notification event
 * (CMap...AddedEvt, ...DeletedEvt, ...ModifiedEvt, selected/deselected, propositions).
 * Commands and user actions go through the same code (perform); the model is changed under
 * _lock, which painting takes too, and the notifications are posted afterwards.
 */
public class CMapComponent extends JPanel
{
    /** The module named as originator of the notifications of the user's own actions. */
    public static final Module USER_ACTIONS = new UserActions();

    /**
     * Used to register for commands and to post notifications; null when none was given or after
     * dispose, and post then does nothing.
     */
    protected Core _core;
    /**
     * The holding window; it is only handed back by getContainingCoreWnd.
     */
    protected CoreWnd _wnd;
    /**
     * The model shown; only setMap replaces it, together with _gcm.
     */
    protected ConceptMap _cmap;
    /**
     * The graphical view of _cmap that is drawn, hit-tested and changed by the commands.
     */
    protected GraphicalConceptMap _gcm;
    /**
     * Holds the Graphics while painting and the selections, kept per user name with null meaning
     * the local user; setMap replaces it, which drops every selection it held.
     */
    protected DrawingContext _dc = new DrawingContext();
    /**
     * Every change to the model, the view or the selections happens while this is held, and
     * painting and hit testing hold it too, so a half-done change is never drawn.
     */
    protected final Object _lock = new Object();

    /**
     * Any value other than EDIT_MODE_DEFAULT restricts module commands to _vEditModules
     * (isAllowed), stops the user's edits (userMayEdit) and hides the resize point.
     */
    protected int _editMode = CMapSetMapEditModeEvt.EDIT_MODE_DEFAULT;
    /**
     * Names of the modules allowed to change the map in the restricted mode; while null, none are.
     */
    protected Vector _vEditModules = null;

    // in-place label editing
    protected GraphicalNode _gnEdit = null;
    /**
     * The label when editing began; endEdit returns it so that a change can be detected and the
     * undo command can restore it.
     */
    protected String _sEditOrigText = null;

    // mouse
    protected Point _ptLast = null;
    /**
     * Set by a press on a node while editing is allowed; drags move the selected nodes only while
     * it is set.
     */
    protected boolean _bDragging = false;
    /**
     * Set once a drag has really moved nodes; a release posts a drop notification only then, and
     * clears the flag.
     */
    protected boolean _bMoved = false;
    /**
     * Set by a press inside the label being edited; drags then extend the text selection instead
     * of moving nodes.
     */
    protected boolean _bTextDrag = false;
    /**
     * The caret position at that press, which stays as the fixed end of the text selection while
     * dragging.
     */
    protected int _iTextAnchor = -1;
    /**
     * The lone selected node whose resize point was pressed; while set, drags resize it and do
     * nothing else.
     */
    protected GraphicalNode _gnResize = null;

    /**
     * The command events this canvas handles. A fresh instance of each, made with
     * Class.newInstance and so needing an accessible no-argument constructor, is what the
     * constructor registers and dispose unregisters; a class added here also needs a branch in
     * doCommand, or it is received and ignored.
     */
    protected static final Class[] COMMANDS = { CMapAddVectorOfEntitiesEvt.class, CMapDeleteVectorOfEntitiesEvt.class,
            CMapModifyEntityTextEvt.class, CMapAddStylesEvt.class, CMapRemoveStylesEvt.class,
            CMapModifyEntityLocationEvt.class, CMapModifyVectorOfEntitiesLocationEvt.class,
            CMapModifyEntityCtrlPtEvt.class, CMapModifyLayoutEvt.class, CMapExpandShrinkBigNode.class,
            CMapAddVectorOfNodesToBigNodeEvt.class, CMapRemoveVectorOfNodesFromBigNodeEvt.class,
            CMapReplaceEntityEvt.class, CMapModifyConnectionDirectionEvt.class, CMapSelectEntityEvt.class,
            CMapSelectVectorOfEntitiesEvt.class, CMapDeselectVectorOfEntitiesEvt.class,
            CMapDeselectAllEntitiesEvt.class, CMapCenterViewPortEvt.class, CMapReplaceVisibleMapEvt.class,
            CMapSetMapEditModeEvt.class, CMapStopTextEditNodeEvt.class };
    /**
     * The handler is named as a string, so it has to keep matching the name of the
     * handleCMapCommandEvt method.
     */
    protected static final String HANDLER = "handleCMapCommandEvt";

    /**
     * A canvas for the given map (a new, empty one when null), registered with core for the
     * command events; wnd is the window holding it (may be null).
     */
    public CMapComponent(Core core, CoreWnd wnd, ConceptMap cmap)
    {
        // A null layout manager: nothing lays out child components, the canvas draws everything
        // itself.
        super(null);
        _core = core;
        _wnd = wnd;
        _dc.imgObserver = this;
        setBackground(Color.white);
        setOpaque(true);
        // Needed for the key listener to get keys; mousePressed asks for the focus on every press.
        setFocusable(true);
        // A null map gives a new empty one; setMap finds or makes its graphical view.
        setMap((cmap == null) ? new ConceptMap() : cmap);
        // The same adapter is added for clicks and for motion; its methods share the press and
        // drag fields of the outer class.
        Mouse m = new Mouse();
        addMouseListener(m);
        addMouseMotionListener(m);
        addKeyListener(new Keys());
        // Without a core the canvas still draws and reacts to the user, but takes no commands and
        // posts nothing.
        if (_core != null)
            for (int i = 0; i < COMMANDS.length; i++)
            {
                try
                {
                    // A class that cannot be instantiated or registered is only printed; the loop
                    // goes on with the others.
                    _core.registerForModuleEvt(null, (ModuleEvt) COMMANDS[i].newInstance(), this, HANDLER, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    }

    /** Unregisters from core; the canvas takes no more commands. */
    public void dispose()
    {
        // Without a core (none given, or already disposed) there is nothing to undo.
        if (_core == null)
            return;
        for (int i = 0; i < COMMANDS.length; i++)
        {
            try
            {
                // Errors are dropped so every class is still tried.
                _core.unregisterForModuleEvt((ModuleEvt) COMMANDS[i].newInstance(), this, HANDLER);
            }
            catch (Exception e)
            {
            }
        }
        // From here on post does nothing and a second dispose returns at once.
        _core = null;
    }

    /**
     * Shows cm: its first GraphicalConceptMap entity is used as the view, or a new one is made
     * when it has none. Also forgets the node being edited and makes a new drawing context, so no
     * selection survives a change of map.
     */
    protected void setMap(ConceptMap cm)
    {
        synchronized (_lock)
        {
            GraphicalConceptMap gcm = null;
            Enumeration e = cm.getEntities(GraphicalConceptMap.class);
            if (e.hasMoreElements())
                gcm = (GraphicalConceptMap) e.nextElement();
            else
                gcm = new GraphicalConceptMap(cm);
            _cmap = cm;
            _gcm = gcm;
            _gnEdit = null;
            _dc = new DrawingContext(null, this);
        }
    }

    //=====================================================================
    // API used by the modules
    //=====================================================================

    public GraphicalConceptMap getGraphicalConceptMapRef()
    {
        // Returns the live view, read without the lock.
        return _gcm;
    }

    /** The graphical entity of the shown map with that id, null when absent. */
    public GraphicalEntity getGraphicalEntity(ObjectId id)
    {
        // A null id finds nothing, the map's own id gives the view itself, any other id is looked
        // up in the view.
        if (id == null)
            return null;
        if (id.equals(_gcm.getId()))
            return _gcm;
        return _gcm.getGraphicalEntity(id);
    }

    /** The user's (default) selection. */
    public Enumeration getSelectedGraphicalEntitys()
    {
        synchronized (_lock)
        {
            // The null name stands for the local user's selection, as in the other selection calls
            // here.
            return _dc.getSelected(null).elements();
        }
    }

    /** The part of the map the user sees (map coordinates). */
    public Rectangle getViewableArea()
    {
        // The visible rectangle of the component, which draws the map with no offset of its own.
        return getVisibleRect();
    }

    public CoreWnd getContainingCoreWnd()
    {
        return _wnd;
    }

    public void redrawEntity(GraphicalEntity ge)
    {
        // A null entity, or one with no repaint bounds, repaints the whole canvas; otherwise only
        // its bounds.
        Rectangle2D r = (ge == null) ? null : ge.getRepaintBounds(_dc);
        if (r == null)
            repaint();
        else
            repaint(r.getBounds());
    }

    /**
     * Joins entities received from elsewhere (e.g. from CloneAndConvertToIDs on another client):
     * their references by id are resolved against this map and the vector itself. They are not
     * added to the map (CMapAddVectorOfEntitiesEvt does that).
     */
    public void ConvertIDsToRefs(Vector vEntities) throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
            VersionMismatchXcp
    {
        // Delegates to the model; version or missing-field errors reach the caller.
        _cmap.ConvertIDsToRefs(vEntities);
    }

    /**
     * Copies of the graphical entities with, ahead of each, a copy of the entity it represents;
     * the copies refer to other entities by id only, so they can be sent and joined elsewhere with
     * ConvertIDsToRefs.
     */
    public Vector CloneAndConvertToIDs(Vector vEntities)
    {
        // Room for two entries per input, as each graphical entity can bring its model entity
        // along.
        Vector v = new Vector(vEntities.size() * 2);
        // Entities already copied; contains compares with equals, so an entity met twice is copied
        // once.
        Vector vSeen = new Vector(vEntities.size() * 2);
        synchronized (_lock)
        {
            for (int i = 0; i < vEntities.size(); i++)
            {
                Object o = vEntities.elementAt(i);
                // Anything that is not an Entity is skipped.
                if ( !(o instanceof Entity))
                    continue;
                // The model entity goes in first, so in the result it comes just ahead of its
                // graphical form. Example: input [gc], with gc showing concept c, gives [copy of
                // c, copy of gc]; input [c, gc] gives the same two copies, since c is then already
                // seen.
                if (o instanceof GraphicalEntity)
                    cloneInto(((GraphicalEntity) o).getEntityRef(), v, vSeen);
                cloneInto((Entity) o, v, vSeen);
            }
        }
        return v;
    }

    private void cloneInto(Entity e, Vector v, Vector vSeen)
    {
        // Null, the shown map itself and repeats add nothing, so the map is never copied.
        if ((e == null) || (e == _cmap) || vSeen.contains(e))
            return;
        vSeen.addElement(e);
        // The entity's hashtable is refreshed just before cloning, so the copy is made from the
        // refreshed state.
        e.updateHashtable();
        v.addElement(e.clone());
    }

    /** The name of the shown map ("Untitled" when it has none). */
    public String getMapName()
    {
        // No resource info, a null name and an empty name all give "Untitled".
        String s = null;
        if (_cmap.getResourceInfoRef() != null)
            s = _cmap.getResourceInfoRef().getResourceName();
        return ((s == null) || (s.length() == 0)) ? "Untitled" : s;
    }

    //=====================================================================
    // Commands
    //=====================================================================

    /** Core calls this with every command event; those for other canvases are ignored. */
    public void handleCMapCommandEvt(CMapEvt evt)
    {
        // Core hands every registered canvas every command of these types; _cmapComp picks the one
        // it is for.
        if (evt._cmapComp != this)
            return;
        // A refused command is dropped without any notification.
        if ( !isAllowed(evt))
            return;
        perform(evt);
    }

    /**
     * In the restricted edit mode only the listed modules change the map; selecting, centring and
     * the mode itself stay open to all.
     */
    protected boolean isAllowed(CMapEvt evt)
    {
        // The default mode lets everything through; otherwise only mode changes, selection,
        // deselection, centring and ending text editing are always let through.
        if ((_editMode == CMapSetMapEditModeEvt.EDIT_MODE_DEFAULT) || (evt instanceof CMapSetMapEditModeEvt)
                || (evt instanceof CMapSelectEntityEvt) || (evt instanceof CMapSelectVectorOfEntitiesEvt)
                || (evt instanceof CMapDeselectVectorOfEntitiesEvt) || (evt instanceof CMapDeselectAllEntitiesEvt)
                || (evt instanceof CMapCenterViewPortEvt) || (evt instanceof CMapStopTextEditNodeEvt))
            return true;
        // The originator must be a module other than USER_ACTIONS whose name is in the list; a
        // null list refuses all. Example: with the list ["A"], a move from module A passes, one
        // from module B is dropped. The user's own actions call perform directly and never come
        // here, so the USER_ACTIONS test only affects such events when they arrive through core,
        // for example the undo command built in textModified.
        Module m = evt.getOriginatingModule();
        return (m != null) && (m != USER_ACTIONS) && (_vEditModules != null) && _vEditModules.contains(m.getName());
    }

    /**
     * Carries out a command (changes the model under the lock), repaints and posts the
     * notifications (with the command's user name and action id). Returns the notifications.
     */
    protected Vector perform(CMapEvt cmd)
    {
        // Notifications collected by doCommand, in the order they are made.
        Vector vOut = new Vector(3);
        synchronized (_lock)
        {
            // Only the model change is done under the lock; the posting below happens after it is
            // released.
            doCommand(cmd, vOut);
        }
        // The preferred size follows the map's canvas size, which a command may change, so the
        // layout is redone as well as the painting.
        revalidate();
        repaint();
        Module mod = cmd.getOriginatingModule();
        for (int i = 0; i < vOut.size(); i++)
        {
            CMapEvt n = (CMapEvt) vOut.elementAt(i);
            // Each notification names this canvas and carries the command's user name and action
            // id, so listeners can pair it with the request.
            n._cmapComp = this;
            n._name = cmd._name;
            n._actionId = cmd._actionId;
            // An originator already set by doCommand stays (endEditInto sets USER_ACTIONS);
            // otherwise the command's module, or USER_ACTIONS when it had none.
            if (n.getOriginatingModule() == null)
                n.setOriginatingModule((mod == null) ? USER_ACTIONS : mod);
            // Every command not originated by USER_ACTIONS, including one with no originator, is
            // attached as the cause.
            if (cmd.getOriginatingModule() != USER_ACTIONS)
                n.setOriginatingEvt(cmd);
            // Posted one by one in the order doCommand produced them.
            post(n);
        }
        return vOut;
    }

    protected void post(ModuleEvt evt)
    {
        // Without a core, notifications are dropped.
        if (_core == null)
            return;
        try
        {
            // A failure is printed rather than thrown, so perform still posts the rest.
            _core.postModuleEvt(evt);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs with _lock held and only appends notifications to vOut; a command type without a branch
     * here changes nothing and produces none.
     */
    protected void doCommand(CMapEvt cmd, Vector vOut)
    {
        if (cmd instanceof CMapAddVectorOfEntitiesEvt)
            doAdd((CMapAddVectorOfEntitiesEvt) cmd, vOut);
        else if (cmd instanceof CMapDeleteVectorOfEntitiesEvt)
            doDelete(((CMapDeleteVectorOfEntitiesEvt) cmd)._vEntities, vOut);
        else if (cmd instanceof CMapModifyEntityTextEvt)
        {
            CMapModifyEntityTextEvt c = (CMapModifyEntityTextEvt) cmd;
            // Only nodes have labels; any other target is ignored without a notification.
            if (c._ge instanceof GraphicalNode)
            {
                GraphicalNode gn = (GraphicalNode) c._ge;
                // If that node is being edited, editing ends first, with no notification of its
                // own; sOld is read afterwards, so it is the label as typed so far, and the undo
                // command restores that.
                if (gn == _gnEdit)
                    endEdit();
                String sOld = gn.getNodeLabel();
                gn.getNodeRef().setLabel(c._text);
                // The node's computed data is dropped so the new label is measured again.
                invalidate(gn);
                textModified(gn, sOld, vOut);
            }
        }
        else if ((cmd instanceof CMapAddStylesEvt) || (cmd instanceof CMapRemoveStylesEvt))
            doStyles(cmd, vOut);
        else if (cmd instanceof CMapModifyEntityLocationEvt)
        {
            CMapModifyEntityLocationEvt c = (CMapModifyEntityLocationEvt) cmd;
            // moveTo refuses non-nodes and negative coordinates, and then nothing is posted.
            if (moveTo(c._ge, c._x, c._y))
            {
                CMapEntityLocationModifiedEvt n = new CMapEntityLocationModifiedEvt();
                n._ge = c._ge;
                n._x = c._x;
                n._y = c._y;
                vOut.addElement(n);
            }
        }
        else if (cmd instanceof CMapModifyVectorOfEntitiesLocationEvt)
        {
            CMapModifyVectorOfEntitiesLocationEvt c = (CMapModifyVectorOfEntitiesLocationEvt) cmd;
            CMapVectorOfEntitiesLocationModifiedEvt n = new CMapVectorOfEntitiesLocationModifiedEvt();
            // Entities and points are paired by index; entries beyond the shorter vector are
            // ignored.
            for (int i = 0; (i < c._vEntities.size()) && (i < c._vExtPointValues.size()); i++)
            {
                // Entities may be given as graphical entities, model entities or ids; each value
                // is read as a Point.
                GraphicalEntity ge = resolve(c._vEntities.elementAt(i));
                Point p = (Point) c._vExtPointValues.elementAt(i);
                if (moveTo(ge, p.x, p.y))
                {
                    n._vEntities.addElement(ge);
                    n._vExtPointValues.addElement(new ExtPoint(p.x, p.y));
                }
            }
            // Only the entities actually moved are reported; when none moved there is no
            // notification.
            if ( !n._vEntities.isEmpty())
                vOut.addElement(n);
        }
        else if (cmd instanceof CMapModifyEntityCtrlPtEvt)
            doCtrlPt((CMapModifyEntityCtrlPtEvt) cmd, vOut);
        else if (cmd instanceof CMapModifyLayoutEvt)
            doLayout((CMapModifyLayoutEvt) cmd, vOut);
        else if (cmd instanceof CMapExpandShrinkBigNode)
        {
            CMapExpandShrinkBigNode c = (CMapExpandShrinkBigNode) cmd;
            // Non-nodes are ignored.
            if (c._ge instanceof GraphicalNode)
            {
                ((GraphicalNode) c._ge).setExpandedStatus(c._bExpand);
                ((GraphicalNode) c._ge).setModified();
                // All entities are recomputed, not only the big node, since expanding or shrinking
                // it changes what is drawn around it.
                invalidateAll();
                CMapBigNodeExpandedStateChangedEvt n = new CMapBigNodeExpandedStateChangedEvt();
                n._ge = c._ge;
                vOut.addElement(n);
            }
        }
        else if (cmd instanceof CMapAddVectorOfNodesToBigNodeEvt)
        {
            CMapAddVectorOfNodesToBigNodeEvt c = (CMapAddVectorOfNodesToBigNodeEvt) cmd;
            // A null big node is ignored here, since for doBigNodeChildren null means taking the
            // nodes out of their big node.
            if (c._geBigNode != null)
                doBigNodeChildren(c._geBigNode, c._vNodes, vOut);
        }
        else if (cmd instanceof CMapRemoveVectorOfNodesFromBigNodeEvt)
            doBigNodeChildren(null, ((CMapRemoveVectorOfNodesFromBigNodeEvt) cmd)._vNodes, vOut);
        else if (cmd instanceof CMapReplaceEntityEvt)
            doReplace((CMapReplaceEntityEvt) cmd, vOut);
        else if (cmd instanceof CMapModifyConnectionDirectionEvt)
            doDirection((CMapModifyConnectionDirectionEvt) cmd, vOut);
        else if (cmd instanceof CMapSelectEntityEvt)
        {
            // Ids and model entities are turned into this view's entities; an unknown one is
            // skipped without a notification.
            GraphicalEntity ge = resolve(((CMapSelectEntityEvt) cmd)._ge);
            if (ge != null)
            {
                // The entity goes into the selection named in the command, the local user's when
                // that name is null.
                _dc.select(cmd._name, ge);
                // A concept gets the concept-specific notification, anything else the general one.
                CMapEntitySelectedEvt n = (ge instanceof GraphicalConcept) ? new CMapConceptSelectedEvt()
                        : new CMapEntitySelectedEvt();
                n._ge = ge;
                vOut.addElement(n);
            }
        }
        else if (cmd instanceof CMapSelectVectorOfEntitiesEvt)
            doSelect(((CMapSelectVectorOfEntitiesEvt) cmd)._vEntities, cmd._name, true, vOut);
        else if (cmd instanceof CMapDeselectVectorOfEntitiesEvt)
            doSelect(((CMapDeselectVectorOfEntitiesEvt) cmd)._vEntities, cmd._name, false, vOut);
        else if (cmd instanceof CMapDeselectAllEntitiesEvt)
        {
            // the selection of the named user (null: the local user's)
            String name = (cmd._name == null) ? DrawingContext.DEFAULT_SELECTION : cmd._name;
            // The selection is read before it is cleared; its entries make up the deselection
            // notification, which is skipped when it is empty.
            Vector v = _dc.getSelected(name);
            _dc.deselectAll(name);
            selectionNotification(v, false, vOut);
        }
        else if (cmd instanceof CMapCenterViewPortEvt)
        {
            final CMapCenterViewPortEvt c = (CMapCenterViewPortEvt) cmd;
            // The scroll is deferred to the Swing event thread, after the current event, so it
            // runs outside the lock and after perform has revalidated. No notification comes from
            // this command.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Rectangle r = getVisibleRect();
                    // The view keeps its size and is centred on x,y, held at the top left edge.
                    // Example: a 400x300 view centred on (500,100) asks for (300,0,400,300), since
                    // 100-150 is held at 0.
                    scrollRectToVisible(new Rectangle(Math.max(0, c._x - r.width / 2), Math.max(0, c._y - r.height / 2),
                            r.width, r.height));
                }
            });
        }
        else if (cmd instanceof CMapReplaceVisibleMapEvt)
        {
            ConceptMap cm = ((CMapReplaceVisibleMapEvt) cmd)._cmap;
            // A null map, or the one already shown, changes nothing.
            if ((cm != null) && (cm != _cmap))
            {
                setMap(cm);
                // The notification names the new view.
                CMapDSChangedEvt n = new CMapDSChangedEvt();
                n._ge = _gcm;
                vOut.addElement(n);
            }
        }
        else if (cmd instanceof CMapSetMapEditModeEvt)
        {
            CMapSetMapEditModeEvt c = (CMapSetMapEditModeEvt) cmd;
            // The module list is taken as given; in a restricted mode it is the only way through
            // isAllowed for map changes.
            _editMode = c._editMode;
            _vEditModules = c._moduleList;
            // Entering a restricted mode ends text editing, which posts the label change, if there
            // is one, as the user's.
            if ((_editMode != CMapSetMapEditModeEvt.EDIT_MODE_DEFAULT) && (_gnEdit != null))
                endEditInto(vOut);
        }
        else if (cmd instanceof CMapStopTextEditNodeEvt)
            endEditInto(vOut);
    }

    /** An entity of this view from a graphical entity, a model entity or an id. */
    protected GraphicalEntity resolve(Object o)
    {
        // Ids and model entities are looked up by id; an entity of any other kind, or none, gives
        // null.
        if (o instanceof ObjectId)
            return getGraphicalEntity((ObjectId) o);
        if (o instanceof GraphicalEntity)
        {
            GraphicalEntity ge = (GraphicalEntity) o;
            // A graphical entity already held by this view is used as it is; any other, such as a
            // copy from elsewhere, stands for the local entity with the same id.
            return ((ge == _gcm) || (ge.getGraphicalContainerRef() == _gcm && _cmap.containsEntity(ge))) ? ge
                    : getGraphicalEntity(ge.getId());
        }
        if (o instanceof Entity)
            return getGraphicalEntity(((Entity) o).getId());
        return null;
    }

    /**
     * Adds the model and graphical entities of the command, in four passes: 0 model nodes, 1 model
     * connections, 2 graphical nodes, 3 graphical connections. Example: [gcon, c1, con, gc1] is
     * added as c1, con, gc1, gcon, so ends exist before what joins them. Maps and propositions in
     * the vector are skipped.
     */
    protected void doAdd(CMapAddVectorOfEntitiesEvt c, Vector vOut)
    {
        // model entities first (nodes before connections), then their graphical forms (nodes first)
        Vector v = new Vector(c._vEntities);
        Vector vProps = new Vector(2), vAdded = new Vector();
        for (int pass = 0; pass < 4; pass++)
            for (int i = 0; i < v.size(); i++)
            {
                Object o = v.elementAt(i);
                if ( !(o instanceof Entity) || (o instanceof GraphicalConceptMap) || (o instanceof ConceptMap)
                        || (o instanceof Proposition))
                    continue;
                boolean bGraphical = o instanceof GraphicalEntity;
                boolean bLink = (o instanceof Connection) || (o instanceof GraphicalConnection);
                // A pass takes graphical entities only when pass >= 2 and connections only when
                // the pass is odd, so pass 3 takes graphical connections.
                if ((bGraphical != (pass >= 2)) || (bLink != ((pass % 2) == 1)))
                    continue;
                // Model entities are always handed to the map; graphical ones only when the map
                // does not hold them yet.
                if ( !bGraphical)
                    vProps.addAll(_cmap.addEntity((Entity) o));
                else if ( !_cmap.containsEntity((Entity) o))
                {
                    vProps.addAll(_gcm.addGraphicalEntity((GraphicalEntity) o));
                    // Only the graphical entities added are reported; propositions the additions
                    // produced are announced separately below.
                    vAdded.addElement(o);
                }
            }
        CMapVectorOfEntitiesAddedEvt n = new CMapVectorOfEntitiesAddedEvt();
        // The transient flag is carried over unchanged.
        n._bTransient = c._bTransient;
        n._vEntities = vAdded;
        if ( !n._vEntities.isEmpty())
            vOut.addElement(n);
        propositionNotifications(vProps, new CMapPropositionAddedEvt(), vOut);
    }

    protected void doDelete(Vector vEntities, Vector vOut)
    {
        // Removes each entity, collecting all that removeGraphicalEntity reports as removed with
        // it; the map itself, unresolved entries and entries already removed along with an earlier
        // one are skipped.
        Vector vRemoved = new Vector();
        for (int i = 0; i < vEntities.size(); i++)
        {
            GraphicalEntity ge = resolve(vEntities.elementAt(i));
            if ((ge == null) || (ge == _gcm) || vRemoved.contains(ge))
                continue;
            vRemoved.addAll(_gcm.removeGraphicalEntity(ge));
        }
        CMapVectorOfEntitiesDeletedEvt n = new CMapVectorOfEntitiesDeletedEvt();
        Vector vProps = new Vector();
        for (int i = 0; i < vRemoved.size(); i++)
        {
            Object o = vRemoved.elementAt(i);
            if (o instanceof GraphicalEntity)
            {
                n._vEntities.addElement(o);
                // A removed entity leaves the selection, and if it was being edited, editing stops
                // without a text notification.
                _dc.deselect((GraphicalEntity) o);
                if (o == _gnEdit)
                    _gnEdit = null;
            }
            else if (o instanceof Proposition)
                vProps.addElement(o);
        }
        // Only the graphical entities removed are reported, in one notification, and only when
        // there are any; each proposition removed gets its own deletion notification.
        if ( !n._vEntities.isEmpty())
            vOut.addElement(n);
        propositionNotifications(vProps, new CMapPropositionDeletedEvt(), vOut);
    }

    /**
     * proto only chooses the notification type: added or deleted as given, anything else a text
     * change. Each proposition gets a fresh event; other entries are skipped.
     */
    protected void propositionNotifications(Vector vProps, CMapPropositionEvt proto, Vector vOut)
    {
        for (int i = 0; i < vProps.size(); i++)
        {
            if ( !(vProps.elementAt(i) instanceof Proposition))
                continue;
            CMapPropositionEvt n;
            if (proto instanceof CMapPropositionAddedEvt)
                n = new CMapPropositionAddedEvt();
            else if (proto instanceof CMapPropositionDeletedEvt)
                n = new CMapPropositionDeletedEvt();
            else
                n = new CMapPropositionTextModifiedEvt();
            n._prop = (Proposition) vProps.elementAt(i);
            vOut.addElement(n);
        }
    }

    /** The label of gn was changed from sOld: text (and proposition text) notifications. */
    protected void textModified(GraphicalNode gn, String sOld, Vector vOut)
    {
        // The most specific notification type is chosen: concept, linking phrase, or the general
        // one.
        CMapEntityTextModifiedEvt n;
        if (gn instanceof GraphicalConcept)
            n = new CMapConceptTextModifiedEvt();
        else if (gn instanceof GraphicalLinkingPhrase)
            n = new CMapLinkingPhraseTextModifiedEvt();
        else
            n = new CMapEntityTextModifiedEvt();
        n._ge = gn;
        n._text = gn.getNodeLabel();
        // The undo command restores sOld on this canvas; it names USER_ACTIONS, so in a restricted
        // mode isAllowed refuses it when it comes back through core.
        CMapModifyEntityTextEvt undo = new CMapModifyEntityTextEvt(USER_ACTIONS);
        undo._cmapComp = this;
        undo._ge = gn;
        undo._text = sOld;
        n._undoEvents.addElement(undo);
        vOut.addElement(n);
        // Every proposition of the node's model node is also reported as changed text.
        propositionNotifications(_cmap.getPropositionsOf(gn.getNodeRef()), new CMapPropositionTextModifiedEvt(), vOut);
    }

    protected void doStyles(CMapEvt cmd, Vector vOut)
    {
        // The add and remove commands carry the same fields, so one method reads them from
        // whichever came.
        boolean bRemove = cmd instanceof CMapRemoveStylesEvt;
        GraphicalEntity ge = bRemove ? ((CMapRemoveStylesEvt) cmd)._ge : ((CMapAddStylesEvt) cmd)._ge;
        nlk.base.StyleSheet ss = bRemove ? ((CMapRemoveStylesEvt) cmd)._styles : ((CMapAddStylesEvt) cmd)._styles;
        boolean bDefault = bRemove ? ((CMapRemoveStylesEvt) cmd)._bModifyDefault : ((CMapAddStylesEvt) cmd)._bModifyDefault;
        // With the default flag the styles go to the map itself instead of the entity; a target
        // that does not resolve, or null styles, changes nothing.
        GraphicalEntity target = bDefault ? _gcm : resolve(ge);
        if ((target == null) || (ss == null))
            return;
        target.modifyStyles(ss, bRemove);
        // All entities are recomputed, even when a single entity's styles changed.
        invalidateAll();
        CMapEntityStylesModifiedEvt n = bRemove ? new CMapEntityStylesRemovedEvt()
                : new CMapEntityStylesAddedEvt();
        n._ge = target;
        n._styles = ss;
        n._bModifyDefault = bDefault;
        vOut.addElement(n);
    }

    /** Moves a node so that its centre is at x,y; the nodes inside a big node go with it. */
    protected boolean moveTo(GraphicalEntity ge, int x, int y)
    {
        // Only nodes move, and only to non-negative coordinates; mouse drags clamp their targets
        // at 0, so they are never refused here.
        if ( !(ge instanceof GraphicalNode) || (x < 0) || (y < 0))
            return false;
        GraphicalNode gn = (GraphicalNode) ge;
        // The target becomes a delta from the current centre. Example: a node at (100,50) sent to
        // (130,40) is moved by (30,-10).
        moveBy(gn, x - gn.getX(), y - gn.getY());
        return true;
    }

    private void moveBy(GraphicalNode gn, int dx, int dy)
    {
        // The node's graphical data is computed first if it has none yet.
        computed(gn);
        gn.moveBy(_dc, dx, dy);
        // Each node inside this one as a big node is moved by the same delta, recursively, so
        // nested big nodes carry their contents along.
        Enumeration e = gn.getNodeRef().getNodeWithinBigNodeRefs();
        while (e.hasMoreElements())
        {
            GraphicalEntity child = getGraphicalEntity(((Node) e.nextElement()).getId());
            if (child instanceof GraphicalNode)
                moveBy((GraphicalNode) child, dx, dy);
        }
        // After its contents moved, a big node's computed data is dropped so it is laid out again.
        if (gn.getNodeRef().isBigNode())
            invalidate(gn);
    }

    /** Control point 4 of a node is its resize point (bottom right corner). */
    protected void doCtrlPt(CMapModifyEntityCtrlPtEvt c, Vector vOut)
    {
        // Only point 4 of a node, and only the location variant of the command, is handled;
        // anything else is ignored.
        if ( !(c._ge instanceof GraphicalNode) || (c._ctrlPt != 4) || !(c instanceof CMapModifyEntityCtrlPtLocationEvt))
            return;
        GraphicalNode gn = (GraphicalNode) c._ge;
        try
        {
            // Width and height are twice the distance from the centre to the dragged point, at
            // least 5. Example: centre (100,100) and point (160,130) give 120 by 60; a point left
            // of the centre gives width 5.
            gn.setWidth(Math.max(5, 2 * (c._x - gn.getX())));
            gn.setHeight(Math.max(5, 2 * (c._y - gn.getY())));
        }
        catch (Exception e)
        {
            // If a setter throws, there is no notification.
            return;
        }
        invalidate(gn);
        CMapEntityCtrlPtLocationModifiedEvt n = new CMapEntityCtrlPtLocationModifiedEvt();
        n._ge = gn;
        n._ctrlPt = c._ctrlPt;
        n._x = c._x;
        n._y = c._y;
        vOut.addElement(n);
    }

    protected void doLayout(CMapModifyLayoutEvt c, Vector vOut)
    {
        // A null layout is ignored, without a notification.
        if (c._newLayout == null)
            return;
        Enumeration e = c._newLayout.getRestoreInfosNodes();
        while (e.hasMoreElements())
        {
            RestoreInfoNode rin = (RestoreInfoNode) e.nextElement();
            // Nodes that do not resolve, or whose place is negative, are skipped.
            moveTo(resolve(rin.getGNode()), rin.getX(), rin.getY());
        }
        // The canvas size is changed only when both new sides are positive.
        if ((c._newLayout.getCanvasWidth() > 0) && (c._newLayout.getCanvasHeight() > 0))
            _gcm.setCanvasSize(c._newLayout.getCanvasWidth(), c._newLayout.getCanvasHeight());
        // The notification is posted even when no node moved, and carries the requesting command.
        CMapModifiedLayoutEvt n = new CMapModifiedLayoutEvt();
        n._ge = _gcm;
        n._modifyLayoutRequestingEvt = c;
        vOut.addElement(n);
    }

    /**
     * A non-null gnBig takes the nodes in; null takes them out of whatever big node held them.
     */
    protected void doBigNodeChildren(GraphicalNode gnBig, Vector vNodes, Vector vOut)
    {
        Vector v = new Vector();
        GraphicalNode gnFormer = null;
        for (int i = 0; i < vNodes.size(); i++)
        {
            GraphicalEntity ge = resolve(vNodes.elementAt(i));
            // Non-nodes, and the big node itself, are skipped.
            if ( !(ge instanceof GraphicalNode) || (ge == gnBig))
                continue;
            Node n = ((GraphicalNode) ge).getNodeRef();
            // For a removal, the big node reported is the former parent of the first node that had
            // one; nodes from other parents are not reflected in it, and an error looking it up
            // leaves it null.
            if ((gnFormer == null) && (n.getParentBigNodeRef() != null))
            {
                try
                {
                    gnFormer = (GraphicalNode) n.getParentBigNodeRef().getGraphicalRepRef(_gcm.getId());
                }
                catch (Exception x)
                {
                }
            }
            n.setParentBigNodeRef((gnBig == null) ? null : gnBig.getNodeRef());
            v.addElement(ge);
        }
        // When no node qualified, nothing changes and nothing is posted.
        if (v.isEmpty())
            return;
        invalidateAll();
        CMapBigNodeChildrenModifiedEvt n;
        if (gnBig != null)
        {
            CMapVectorOfNodesAddedToBigNodeEvt a = new CMapVectorOfNodesAddedToBigNodeEvt();
            a._vNodes = v;
            a._geBigNode = gnBig;
            n = a;
        }
        else
        {
            CMapVectorOfNodesRemovedFromBigNodeEvt r = new CMapVectorOfNodesRemovedFromBigNodeEvt();
            r._vNodes = v;
            r._geBigNode = gnFormer;
            n = r;
        }
        // The notification's entity is the big node, which can be null for a removal.
        n._ge = n._geBigNode;
        vOut.addElement(n);
    }

    /** _geNew takes the place of _ge: it is added if new, gets _ge's connections, and _ge goes. */
    protected void doReplace(CMapReplaceEntityEvt c, Vector vOut)
    {
        // A target that does not resolve, a null replacement, or a replacement equal to the
        // target, changes nothing.
        GraphicalEntity geOld = resolve(c._ge);
        if ((geOld == null) || (c._geNew == null) || (geOld == c._geNew))
            return;
        Vector vProps = new Vector();
        // The new entity is added only if the map does not hold it yet.
        if ( !_cmap.containsEntity(c._geNew))
            vProps.addAll(_gcm.addGraphicalEntity(c._geNew));
        if ((geOld instanceof GraphicalNode) && (c._geNew instanceof GraphicalNode))
        {
            Node nOld = ((GraphicalNode) geOld).getNodeRef(), nNew = ((GraphicalNode) c._geNew).getNodeRef();
            // The connections are copied out before being changed, so the loop does not walk the
            // node's own enumerations while setNodes and reattach act on them.
            Vector vCons = new Vector();
            for (Enumeration e = nOld.getIncomingConnectionRefs(); e.hasMoreElements();)
                vCons.addElement(e.nextElement());
            for (Enumeration e = nOld.getOutgoingConnectionRefs(); e.hasMoreElements();)
                vCons.addElement(e.nextElement());
            for (int i = 0; i < vCons.size(); i++)
            {
                Connection con = (Connection) vCons.elementAt(i);
                // Every end at nOld moves to nNew. Example: nOld to X becomes nNew to X, and a
                // loop nOld to nOld becomes nNew to nNew.
                con.setNodes((con.getFirstNodeRef() == nOld) ? nNew : con.getFirstNodeRef(),
                        (con.getSecondNodeRef() == nOld) ? nNew : con.getSecondNodeRef());
                vProps.addAll(reattach(con, null));
            }
        }
        // The old entity goes after its connections were moved; it leaves the selection and, if
        // edited, the editing.
        Vector vRemoved = _gcm.removeGraphicalEntity(geOld);
        _dc.deselect(geOld);
        if (geOld == _gnEdit)
            _gnEdit = null;
        invalidateAll();
        // The replacement notification comes first, then propositions deleted with the old entity,
        // then those created.
        CMapEntityReplacedEvt n = new CMapEntityReplacedEvt();
        n._ge = geOld;
        n._geNew = c._geNew;
        vOut.addElement(n);
        Vector vGone = new Vector();
        for (int i = 0; i < vRemoved.size(); i++)
            if (vRemoved.elementAt(i) instanceof Proposition)
                vGone.addElement(vRemoved.elementAt(i));
        propositionNotifications(vGone, new CMapPropositionDeletedEvt(), vOut);
        propositionNotifications(vProps, new CMapPropositionAddedEvt(), vOut);
    }

    /**
     * Takes a connection out of the map and puts it back (with its graphical forms), so the
     * propositions follow its ends; the dropped propositions go into vDropped (when given).
     * Returns the propositions created.
     */
    protected Vector reattach(Connection con, Vector vDropped)
    {
        // Removes con and adds it back, so the map rebuilds its propositions from the current
        // ends.
        Vector vRemoved = _cmap.removeEntity(con);
        Vector vProps = new Vector();
        vProps.addAll(_cmap.addEntity(con));
        for (int i = 0; i < vRemoved.size(); i++)
        {
            Object o = vRemoved.elementAt(i);
            // Graphical forms removed with it are added back to the model after the connection
            // itself.
            if (o instanceof GraphicalEntity)
                _cmap.addEntity((Entity) o);
            else if ((o instanceof Proposition) && (vDropped != null))
                vDropped.addElement(o);
        }
        // Only propositions made by adding the connection back are returned; dropped ones go to
        // vDropped.
        return vProps;
    }

    protected void doDirection(CMapModifyConnectionDirectionEvt c, Vector vOut)
    {
        // Only graphical connections are handled, and only the two direction commands below.
        GraphicalEntity ge = resolve(c._ge);
        if ( !(ge instanceof GraphicalConnection))
            return;
        Connection con = ((GraphicalConnection) ge).getConnectionRef();
        CMapConnectionDirectionModifiedEvt n;
        Vector vDropped = new Vector(), vAdded = new Vector();
        if (c instanceof CMapSetBidirectionalValueEvt)
        {
            // Changing the bidirectional flag does not rebuild propositions.
            con.setBidirectional(((CMapSetBidirectionalValueEvt) c)._bidirectional);
            n = new CMapBidirectionalValueChangedEvt();
        }
        else if (c instanceof CMapReverseConnectionDirectionEvt)
        {
            con.reverse();
            // Reversing rebuilds them, so old propositions are reported deleted and new ones
            // added.
            vAdded = reattach(con, vDropped);
            n = new CMapReversedConnectionDirectionEvt();
        }
        else
            return;
        ge.setModified();
        n._ge = ge;
        vOut.addElement(n);
        propositionNotifications(vDropped, new CMapPropositionDeletedEvt(), vOut);
        propositionNotifications(vAdded, new CMapPropositionAddedEvt(), vOut);
    }

    /**
     * Applies all entries to the named selection and sends one notification; the map itself,
     * unresolved entries and repeats are skipped.
     */
    protected void doSelect(Vector vEntities, String name, boolean bSelect, Vector vOut)
    {
        Vector v = new Vector();
        for (int i = 0; i < vEntities.size(); i++)
        {
            GraphicalEntity ge = resolve(vEntities.elementAt(i));
            if ((ge == null) || (ge == _gcm) || v.contains(ge))
                continue;
            if (bSelect)
                _dc.select(name, ge);
            else
                _dc.deselect(name, ge);
            v.addElement(ge);
        }
        selectionNotification(v, bSelect, vOut);
    }

    /**
     * Nothing is posted for an empty list.
     */
    protected void selectionNotification(Vector v, boolean bSelect, Vector vOut)
    {
        if (v.isEmpty())
            return;
        if (bSelect)
        {
            CMapVectorOfEntitiesSelectedEvt n = new CMapVectorOfEntitiesSelectedEvt();
            n._vEntities = v;
            vOut.addElement(n);
        }
        else
        {
            CMapVectorOfEntitiesDeselectedEvt n = new CMapVectorOfEntitiesDeselectedEvt();
            n._vEntities = v;
            vOut.addElement(n);
        }
    }

    protected void computed(GraphicalEntity ge)
    {
        // Graphical data is computed only when the entity has no transform in this context yet.
        if (ge.getTrans(_dc) == null)
            ge.computeGraphicalData(_dc);
    }

    /**
     * Drops one entity's computed data and marks it modified, so it is measured and laid out again
     * when next used.
     */
    protected void invalidate(GraphicalEntity ge)
    {
        ge.clearComputedData(_dc);
        ge.invalidate();
        ge.setModified();
    }

    /**
     * Drops computed data of every entity in the view; unlike invalidate, none is marked modified.
     */
    protected void invalidateAll()
    {
        Enumeration e = _gcm.getGraphicalEntities();
        while (e.hasMoreElements())
        {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            ge.clearComputedData(_dc);
            ge.invalidate();
        }
    }

    //=====================================================================
    // In-place label editing
    //=====================================================================

    public GraphicalNode getTextEditNode()
    {
        return _gnEdit;
    }

    /** Starts editing the label of gn (the whole label selected). */
    public void startTextEdit(GraphicalNode gn)
    {
        // Asking for the node already edited does nothing. Editing another node ends that first;
        // synchronized is reentrant, so the posts of that stopTextEdit happen while the lock is
        // held.
        synchronized (_lock)
        {
            if (_gnEdit == gn)
                return;
            if (_gnEdit != null)
                stopTextEdit();
            _gnEdit = gn;
            _sEditOrigText = gn.getNodeLabel();
            // The node draws itself as a text field with a caret until endEdit clears these.
            gn.setDrawAsTextEdit(true);
            gn.setDrawCursor(true);
            invalidate(gn);
        }
        // Only a repaint; no notification is made when editing starts.
        repaint();
    }

    /** Ends in-place editing; a changed label is posted as a text modification. */
    public void stopTextEdit()
    {
        // Unlike perform, these notifications get no user name or action id, and the layout is not
        // redone.
        Vector vOut = new Vector(2);
        synchronized (_lock)
        {
            endEditInto(vOut);
        }
        repaint();
        for (int i = 0; i < vOut.size(); i++)
        {
            CMapEvt n = (CMapEvt) vOut.elementAt(i);
            n._cmapComp = this;
            n.setOriginatingModule(USER_ACTIONS);
            post(n);
        }
    }

    /**
     * Ends editing and adds a text notification only when the label differs from when editing
     * began. Example: started as "????", typed "Water": one notification, with an undo to "????";
     * unchanged label: none.
     */
    protected void endEditInto(Vector vOut)
    {
        GraphicalNode gn = _gnEdit;
        String sOld = endEdit();
        // Only the notifications added from here on are marked as the user's.
        int i = vOut.size();
        if ((gn != null) && (sOld != null) && !sOld.equals(gn.getNodeLabel()))
            textModified(gn, sOld, vOut);
        // the user typed the text, whoever ends the editing
        for (; i < vOut.size(); i++)
            ((CMapEvt) vOut.elementAt(i)).setOriginatingModule(USER_ACTIONS);
    }

    /** Leaves edit mode; returns the label the node had when editing started. */
    protected String endEdit()
    {
        // With nothing edited returns null, which endEditInto takes as no change.
        GraphicalNode gn = _gnEdit;
        if (gn == null)
            return null;
        _gnEdit = null;
        gn.setDrawAsTextEdit(false);
        // Text selection and caret are cleared so the node is drawn normally again.
        gn.DeselectAll();
        gn.setDrawCursor(false);
        invalidate(gn);
        return _sEditOrigText;
    }

    /** Applies a key to the label being edited; false when the key is not an editing key. */
    protected boolean editKey(KeyEvent e)
    {
        // Called with _lock held and only while a node is edited, so gn is never null here.
        GraphicalNode gn = _gnEdit;
        boolean bShift = e.isShiftDown(), bCtrl = e.isControlDown() || e.isMetaDown();
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_LEFT:
                // Shift is tested before Ctrl, so Ctrl+Shift+Left extends the selection by one
                // character, not by a word.
                if (bShift)
                    gn.ExtendSelectionLeftOneChar();
                else if (bCtrl)
                    gn.MoveLeftOneWord();
                else
                    gn.MoveLeftOneChar();
                break;
            case KeyEvent.VK_RIGHT:
                if (bShift)
                    gn.ExtendSelectionRightOneChar();
                else if (bCtrl)
                    gn.MoveRightOneWord();
                else
                    gn.MoveRightOneChar();
                break;
            case KeyEvent.VK_UP:
                if (bShift)
                    gn.ExtendSelectionUpALine(_dc);
                else
                    gn.MoveUpOneLine(_dc);
                break;
            case KeyEvent.VK_DOWN:
                if (bShift)
                    gn.ExtendSelectionDownALine(_dc);
                else
                    gn.MoveDownOneLine(_dc);
                break;
            case KeyEvent.VK_HOME:
                // Ctrl with Home or End goes to the start or end of the whole text, without it to
                // that of the line; Shift extends the selection.
                if (bCtrl)
                {
                    if (bShift)
                        gn.ExtendSelectionToStartOfText();
                    else
                        gn.MoveToStartOfText();
                }
                else if (bShift)
                    gn.ExtendSelectionToStartOfLine();
                else
                    gn.MoveToStartOfLine();
                break;
            case KeyEvent.VK_END:
                if (bCtrl)
                {
                    if (bShift)
                        gn.ExtendSelectionToEndOfText();
                    else
                        gn.MoveToEndOfText();
                }
                else if (bShift)
                    gn.ExtendSelectionToEndOfLine();
                else
                    gn.MoveToEndOfLine();
                break;
            case KeyEvent.VK_BACK_SPACE:
                gn.DeletePrevChar();
                break;
            case KeyEvent.VK_DELETE:
                gn.DeleteNextChar();
                break;
            case KeyEvent.VK_INSERT:
                gn.toggleInsertMode();
                break;
            case KeyEvent.VK_A:
                // Without Ctrl or Meta, A, C, X and V are left alone, so keyTyped inserts them as
                // letters.
                if ( !bCtrl)
                    return false;
                gn.SelectAll();
                break;
            case KeyEvent.VK_C:
                if ( !bCtrl)
                    return false;
                gn.CopySelection();
                break;
            case KeyEvent.VK_X:
                if ( !bCtrl)
                    return false;
                gn.CutSelection();
                break;
            case KeyEvent.VK_V:
                if ( !bCtrl)
                    return false;
                gn.Paste();
                break;
            default:
                return false;
        }
        // Reached only for handled keys; the node is measured again after every one.
        invalidate(gn);
        return true;
    }

    //=====================================================================
    // Drawing
    //=====================================================================

    protected void paintComponent(Graphics g)
    {
        // The background is filled before the map is drawn.
        super.paintComponent(g);
        // A copy of the Graphics, so the hints set here do not leak, and disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            synchronized (_lock)
            {
                // The context holds the Graphics only while drawing, under the lock, and is
                // cleared right after.
                _dc.graphics = g2;
                _gcm.drawEntity(_dc);
                // the resize point of a lone selected node
                Vector vSel = _dc.getSelected(null);
                // Same conditions as mousePressed uses for grabbing the resize point, so the point
                // is only drawn where it works.
                if ((vSel.size() == 1) && (vSel.firstElement() instanceof GraphicalNode) && (_gnEdit == null)
                        && (_editMode == CMapSetMapEditModeEvt.EDIT_MODE_DEFAULT))
                    ((GraphicalNode) vSel.firstElement()).drawResizeNobs(_dc);
                _dc.graphics = null;
            }
        }
        catch (RuntimeException e)
        {
            // A drawing error is printed and the rest of the frame skipped, rather than thrown to
            // Swing.
            e.printStackTrace();
        }
        finally
        {
            g2.dispose();
        }
    }

    public Dimension getPreferredSize()
    {
        synchronized (_lock)
        {
            // The map's canvas size, which a scroll pane around the canvas uses as its extent.
            return new Dimension(_gcm.getCanvasWidth(), _gcm.getCanvasHeight());
        }
    }

    //=====================================================================
    // User input
    //=====================================================================

    protected boolean userMayEdit()
    {
        // Only the default mode lets the user change the map; selecting still works in any mode.
        return _editMode == CMapSetMapEditModeEvt.EDIT_MODE_DEFAULT;
    }

    /** Carries out a change the user made, as the command cmd would. */
    protected Vector userAction(CMapEvt cmd)
    {
        // Goes straight to perform, past handleCMapCommandEvt and so past isAllowed; callers test
        // userMayEdit first.
        cmd._cmapComp = this;
        return perform(cmd);
    }

    /**
     * Computes any entity that lacks graphical data before hit testing, since the hit test uses
     * it.
     */
    protected GraphicalEntity entityAt(Point p)
    {
        synchronized (_lock)
        {
            Enumeration e = _gcm.getGraphicalEntities();
            while (e.hasMoreElements())
                computed((GraphicalEntity) e.nextElement());
            return _gcm.getGraphicalEntityAt(_dc, p.x, p.y);
        }
    }

    /** Adds a new concept centred at x,y and starts editing its label. */
    protected GraphicalConcept userAddConcept(int x, int y)
    {
        // The new concept has a placeholder label; negative coordinates are clamped to 0, and a
        // setter error is ignored.
        GraphicalConcept gc = new GraphicalConcept(new Concept("????"));
        try
        {
            gc.setX(Math.max(0, x));
            gc.setY(Math.max(0, y));
        }
        catch (Exception e)
        {
        }
        // With a null entity and bOnly, this clears the whole selection.
        select(null, true, true);
        synchronized (_lock)
        {
            // Added directly to the view rather than through doAdd, so the added notification is
            // built and posted here by hand.
            _gcm.addGraphicalEntity(gc);
        }
        // a new concept has no connections, so no proposition comes with it
        CMapConceptAddedEvt n = new CMapConceptAddedEvt(USER_ACTIONS);
        n._cmapComp = this;
        n._ge = gc;
        post(n);
        // The new concept then becomes the only selected entity, and editing starts on it.
        select(gc, true, false);
        revalidate();
        startTextEdit(gc);
        return gc;
    }

    /**
     * Turns presses, drags, releases and double-clicks into selection, moving, resizing,
     * expanding, text editing and new concepts.
     */
    class Mouse extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // Takes the focus so the key handler gets what follows.
            requestFocusInWindow();
            Point p = e.getPoint();
            _ptLast = p;
            _bDragging = false;
            _bMoved = false;
            _bTextDrag = false;
            // the resize point (4) of a lone selected node (tested first: hit testing lays the
            // nodes out again, which resets their active control points)
            Vector vSel = _dc.getSelected(null);
            // Cleared on every press; set below only when the press hits the resize point of a
            // lone selected node.
            _gnResize = null;
            if ((_gnEdit == null) && (vSel.size() == 1) && (vSel.firstElement() instanceof GraphicalNode) && userMayEdit()
                    && SwingUtilities.isLeftMouseButton(e)
                    && (((GraphicalNode) vSel.firstElement()).isPtSelectingCtrlPoint(_dc, p.x, p.y) == 4))
            {
                _gnResize = (GraphicalNode) vSel.firstElement();
                return;
            }
            GraphicalEntity ge = entityAt(p);
            // A press in the node being edited moves the caret there, clamped to the label.
            // Example: label "Water", position 9 gives 5. A double press selects the word, and a
            // drag from here selects text.
            if ((_gnEdit != null) && (ge == _gnEdit))
            {
                synchronized (_lock)
                {
                    int i = _gnEdit.getTextPosFromPoint(_dc, p);
                    i = Math.max(0, Math.min(i, _gnEdit.getNodeLabel().length()));
                    _gnEdit.DeselectAll();
                    _gnEdit.setCursorPos(i);
                    _iTextAnchor = i;
                    _bTextDrag = true;
                    if (e.getClickCount() == 2)
                        _gnEdit.selectWordAt(i);
                    invalidate(_gnEdit);
                }
                repaint();
                return;
            }
            // A press anywhere else ends editing first, posting any label change.
            if (_gnEdit != null)
                stopTextEdit();
            // The right button does nothing beyond ending the editing.
            if (SwingUtilities.isRightMouseButton(e))
                return;
            // A press on a big node's button flips its expanded state.
            if ((ge instanceof GraphicalNode) && userMayEdit()
                    && ((GraphicalNode) ge).isPtInBigNodeExpandShrinkBtn(_dc, p.x, p.y))
            {
                CMapExpandShrinkBigNode c = new CMapExpandShrinkBigNode(USER_ACTIONS);
                c._ge = ge;
                c._bExpand = !((GraphicalNode) ge).isExpanded();
                userAction(c);
                return;
            }
            // Shift toggles the entity and stops there; a shift press on the background does
            // nothing.
            boolean bSelected = (ge != null) && _dc.getSelected(null).contains(ge);
            if (e.isShiftDown())
            {
                if (ge != null)
                    select(ge, !bSelected, false);
                return;
            }
            // A plain press on the background or an unselected entity makes it the only selection,
            // a press on the background clearing it; a press on an entity already selected keeps
            // the rest, so a drag moves them all.
            if ((ge == null) || !bSelected)
                select(ge, true, true);
            // Dragging is armed only on a node and only while editing is allowed.
            _bDragging = (ge instanceof GraphicalNode) && userMayEdit();
        }

        public void mouseDragged(MouseEvent e)
        {
            Point p = e.getPoint();
            // The text selection spans from the anchor to the pointer. Example: anchor 2, pointer
            // at 0 gives selection 0 to 2 with the caret at 0.
            if (_bTextDrag && (_gnEdit != null))
            {
                synchronized (_lock)
                {
                    int i = _gnEdit.getTextPosFromPoint(_dc, p);
                    i = Math.max(0, Math.min(i, _gnEdit.getNodeLabel().length()));
                    _gnEdit.setSelectionStart(Math.min(_iTextAnchor, i));
                    _gnEdit.setSelectionEnd(Math.max(_iTextAnchor, i));
                    _gnEdit.setCursorPos(i);
                    invalidate(_gnEdit);
                }
                repaint();
                return;
            }
            // Each drag event resizes through a command of its own, so a notification is posted
            // for every step.
            if (_gnResize != null)
            {
                CMapModifyEntityCtrlPtLocationEvt c = new CMapModifyEntityCtrlPtLocationEvt(USER_ACTIONS);
                c._ge = _gnResize;
                c._ctrlPt = 4;
                c._x = p.x;
                c._y = p.y;
                userAction(c);
                return;
            }
            // No armed drag, or a zero delta, does nothing.
            if ( !_bDragging || (_ptLast == null))
                return;
            int dx = p.x - _ptLast.x, dy = p.y - _ptLast.y;
            if ((dx == 0) && (dy == 0))
                return;
            Vector vNodes = selectedNodes();
            if (vNodes.isEmpty())
                return;
            // The last point advances only once a move is applied, so each delta is measured from
            // the previous applied point.
            _ptLast = p;
            _bMoved = true;
            // One node gets a single location command, several get one command for all. Targets
            // are clamped at 0: a node at x=5 dragged by -8 goes to 0, so nodes stop at the edge
            // while the pointer goes on.
            if (vNodes.size() == 1)
            {
                GraphicalNode gn = (GraphicalNode) vNodes.firstElement();
                CMapModifyEntityLocationEvt c = new CMapModifyEntityLocationEvt(USER_ACTIONS);
                c._ge = gn;
                c._x = Math.max(0, gn.getX() + dx);
                c._y = Math.max(0, gn.getY() + dy);
                userAction(c);
            }
            else
            {
                CMapModifyVectorOfEntitiesLocationEvt c = new CMapModifyVectorOfEntitiesLocationEvt(USER_ACTIONS);
                for (int i = 0; i < vNodes.size(); i++)
                {
                    GraphicalNode gn = (GraphicalNode) vNodes.elementAt(i);
                    c._vEntities.addElement(gn);
                    c._vExtPointValues.addElement(new ExtPoint(Math.max(0, gn.getX() + dx), Math.max(0, gn.getY() + dy)));
                }
                userAction(c);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            // Text drag and resize end with any release.
            _bTextDrag = false;
            _gnResize = null;
            // A press with no move posts nothing and leaves _bDragging set until the next press
            // resets it.
            if ( !_bMoved)
                return;
            _bMoved = false;
            _bDragging = false;
            Vector vNodes = selectedNodes();
            CMapEvt n;
            // The drop notification is posted directly; it changes nothing in the model, and a
            // single node also carries the mouse event.
            if (vNodes.size() == 1)
            {
                CMapDroppedEntityEvt d = new CMapDroppedEntityEvt(USER_ACTIONS);
                d._ge = (GraphicalEntity) vNodes.firstElement();
                d._mevt = e;
                n = d;
            }
            else
            {
                CMapDroppedVectorOfEntitiesEvt d = new CMapDroppedVectorOfEntitiesEvt(USER_ACTIONS);
                d._vEntities = vNodes;
                n = d;
            }
            n._cmapComp = CMapComponent.this;
            post(n);
        }

        public void mouseClicked(MouseEvent e)
        {
            // Only a left double-click, with editing allowed and nothing being edited, does
            // anything here.
            if ((e.getClickCount() != 2) || !SwingUtilities.isLeftMouseButton(e) || !userMayEdit() || (_gnEdit != null))
                return;
            GraphicalEntity ge = entityAt(e.getPoint());
            // On a node it starts editing the label; on the background it adds a concept there. A
            // connection is left alone.
            if (ge instanceof GraphicalNode)
                startTextEdit((GraphicalNode) ge);
            else if (ge == null)
                userAddConcept(e.getX(), e.getY());
        }
    }

    /** Selects (or deselects) ge in the user's selection; bOnly drops the rest of it first. */
    protected void select(GraphicalEntity ge, boolean bSelect, boolean bOnly)
    {
        // Deselection goes through a command, so the user's deselection is posted like any other.
        if (bOnly)
        {
            Vector v = _dc.getSelected(null);
            // ge is kept out of the deselection, so a press on an entity already selected does not
            // flicker it off and on.
            if (ge != null)
                v.removeElement(ge);
            if ( !v.isEmpty())
            {
                CMapDeselectVectorOfEntitiesEvt c = new CMapDeselectVectorOfEntitiesEvt(USER_ACTIONS);
                c._vEntities = v;
                userAction(c);
            }
        }
        // Null, or an entity already in the asked state, needs no command.
        if ((ge == null) || (bSelect == _dc.getSelected(null).contains(ge)))
            return;
        if (bSelect)
        {
            CMapSelectEntityEvt c = new CMapSelectEntityEvt(USER_ACTIONS);
            c._ge = ge;
            userAction(c);
        }
        else
        {
            CMapDeselectVectorOfEntitiesEvt c = new CMapDeselectVectorOfEntitiesEvt(USER_ACTIONS);
            c._vEntities.addElement(ge);
            userAction(c);
        }
    }

    /**
     * The selected entities that are nodes; connections and other selected entities are left out
     * of moves and drops.
     */
    protected Vector selectedNodes()
    {
        Vector v = _dc.getSelected(null), vNodes = new Vector();
        for (int i = 0; i < v.size(); i++)
            if (v.elementAt(i) instanceof GraphicalNode)
                vNodes.addElement(v.elementAt(i));
        return vNodes;
    }

    /**
     * Sends keys to the label being edited when there is one, and otherwise deletes the selection
     * or starts editing by typing.
     */
    class Keys extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            if (_gnEdit != null)
            {
                // Escape ends editing and keeps what was typed, posting it as a change.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    stopTextEdit();
                    e.consume();
                    return;
                }
                boolean b;
                synchronized (_lock)
                {
                    b = editKey(e);
                }
                // Keys editKey does not handle stay unconsumed, so keyTyped inserts them.
                if (b)
                {
                    e.consume();
                    repaint();
                }
                return;
            }
            // Delete and Backspace remove the whole selection, only while editing is allowed, and
            // are consumed even when nothing is selected.
            if (((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) && userMayEdit())
            {
                Vector v = _dc.getSelected(null);
                if ( !v.isEmpty())
                {
                    CMapDeleteVectorOfEntitiesEvt c = new CMapDeleteVectorOfEntitiesEvt(USER_ACTIONS);
                    c._vEntities = v;
                    userAction(c);
                }
                e.consume();
            }
        }

        public void keyTyped(KeyEvent e)
        {
            char c = e.getKeyChar();
            // Ctrl, Meta or Alt combinations never insert text.
            if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0)
                return;
            // Control characters other than newline, DEL and undefined characters are ignored.
            if (((c < 0x20) && (c != '\n')) || (c == 0x7f) || (c == KeyEvent.CHAR_UNDEFINED))
                return;
            if (_gnEdit == null)
            {
                // typing on a lone selected node replaces its label
                Vector v = selectedNodes();
                // Starting needs exactly one selected entity, that entity a node; a newline never
                // starts editing.
                if ((v.size() != 1) || (_dc.getSelected(null).size() != 1) || !userMayEdit() || (c == '\n'))
                    return;
                startTextEdit((GraphicalNode) v.firstElement());
            }
            synchronized (_lock)
            {
                // Each typed character is added and the node measured again; the layout is redone
                // as the label may have grown.
                _gnEdit.addText(c);
                invalidate(_gnEdit);
            }
            revalidate();
            repaint();
            e.consume();
        }
    }

    /** Stands for the user in the notifications of the user's own actions on a canvas. */
    static class UserActions implements Module
    {
        /**
         * The lifecycle methods do nothing; the object only serves as the originator of the user's
         * notifications.
         */
        public void initialize(Core core) {}
        public void registerDSTypes() {}
        public void registerPopupTypes() {}
        public void addMenus() {}
        public void addEvtHandlers() {}
        public void addDSInstances() {}
        public void getFromCore() {}
        public void initCompleted() {}
        /**
         * isAllowed refuses USER_ACTIONS by identity, so listing this name among the edit modules
         * does not let it through.
         */
        public String getName() { return "CMapComponent"; }
        public String getVersion() { return "1"; }
        public String getDescription() { return "user actions on a concept map"; }
        public String getAuthorAddress() { return ""; }
        /**
         * Never holds up termination.
         */
        public boolean okToTerminate() { return true; }
        public void preliminaryCleanup() {}
        public void finalCleanup() {}
    }
}
