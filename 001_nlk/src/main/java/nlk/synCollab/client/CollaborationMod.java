/*
 * Links clients that edit one concept map. Local map events are filtered, turned into actions and
 * queued for a single sender thread. Requests that arrive at this client's ServiceHost reach
 * handleSessionRequest, which applies received actions on the Swing event thread and, at the
 * master, relays them to the others. The current session sits in the volatile _session field,
 * which each method reads once into a local, and start, join and leave are synchronized on the
 * module. A joining client calls joinSession and then setSessionComponent; its edits go out, and
 * received actions are applied, only after that second call.
 */
package nlk.synCollab.client;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.WndClosingEvt;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceHost;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.event.synCollab.CollaborationSessionMasterChangedEvt;
import nlk.event.synCollab.CollaborationStartedEvt;
import nlk.synCollab.utils.CollaborationStorableEventHandler;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.storableEvents.Action;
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
import nlk.util.storableEvents.ReplaceCMapAction;

/**
 * Synchronous collaboration on one map. The client that starts a session is its master: it
 * listens on a loopback port of its own (service "Collaboration" of the request framework) and
 * the others join it with host and port. Each client turns the edits of its map into actions
 * through CollaborationStorableEventHandler and sends them to the master, which relays them to
 * the other participants; received actions are turned back into map events and posted with the
 * sender's name. Events rebuilt from received actions are not sent again.
 * When the master leaves, the first participant becomes the master.
 */
public class CollaborationMod implements Module
{
    public static final String SERVICE_NAME = "Collaboration";
    public static final String START_MENU = "Tools/Start Collaboration";
    public static final String JOIN_MENU = "Tools/Join Collaboration...";
    public static final String LEAVE_MENU = "Tools/Leave Collaboration";

    public CollaborationMod()
    {
    }

    public void initialize(Core core) throws Exception
    {
        if (core == null)
            throw new NullPointerException("core");
        _core = core;
        // The user name sent with every request comes from the app settings, else the JVM's
        // user.name property, else "user".
        Object name = (core.getAppSettings() == null) ? null : core.getAppSettings().get("user.name");
        _userName = (name != null) ? name.toString() : System.getProperty("user.name", "user");
        Object id = (core.getAppSettings() == null) ? null : core.getAppSettings().get("client.id");
        // The client id decides who is master (Session.isMaster) and which participant a relay
        // skips; a stored ObjectId keeps it across runs, otherwise each run makes a new one.
        _clientId = (id instanceof ObjectId) ? (ObjectId) id : new ObjectId();
        _handler = new CollaborationStorableEventHandler(core, this, _userName);
    }

    public void registerDSTypes() throws Exception
    {
    }

    public void registerPopupTypes() throws Exception
    {
    }

    public void addMenus() throws Exception
    {
        try {
            _core.addWndMenu(this, "CMapWnd", "Tools", new MenuParams("Tools", 5000, KeyEvent.VK_T));
        } catch (Exception xcp) {
            // another module made the menu
        }
        _core.addWndMenuItem(this, "CMapWnd", START_MENU, new MenuItemParams("Start Collaboration", 3000, 0));
        _core.addWndMenuItem(this, "CMapWnd", JOIN_MENU, new MenuItemParams("Join Collaboration...", 3001, 0));
        _core.addWndMenuItem(this, "CMapWnd", LEAVE_MENU, new MenuItemParams("Leave Collaboration", 3002, 0));
    }

    public void addEvtHandlers() throws Exception
    {
        // All three map event kinds go to handleCMapEvt, which picks the action by the event's
        // class.
        _core.registerForModuleEvt(this, new CMapDSChangedEvt(), this, "handleCMapEvt", 17);
        _core.registerForModuleEvt(this, new CMapDroppedEntityEvt(), this, "handleCMapEvt", 17);
        _core.registerForModuleEvt(this, new CMapDroppedVectorOfEntitiesEvt(), this, "handleCMapEvt", 17);
        _core.registerForModuleEvt(this, new DrawingUpdateEvent(), this, "handleDrawingUpdateEvent", 17);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", START_MENU, new MenuItemChosenEvt(), this, "handleStartMenu", 18);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", JOIN_MENU, new MenuItemChosenEvt(), this, "handleJoinMenu", 18);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", LEAVE_MENU, new MenuItemChosenEvt(), this, "handleLeaveMenu", 18);
        // Closing the window that shows the session's map ends the session.
        _core.registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this, "handleWndClosingEvt", 5);
    }

    public void addDSInstances() throws Exception
    {
    }

    public void getFromCore() throws Exception
    {
    }

    public void initCompleted()
    {
    }

    public String getName()
    {
        return "collaborationMod";
    }

    public String getVersion()
    {
        return "1.0";
    }

    public String getDescription()
    {
        return "Edits a map together with other clients";
    }

    public String getAuthorAddress()
    {
        return "collaboration@maker.example";
    }

    public boolean okToTerminate()
    {
        return true;
    }

    public void preliminaryCleanup() throws Exception
    {
        // Leaving here lets a master hand the session on before the module stops.
        leaveSession();
    }

    public void finalCleanup()
    {
        // The host outlives sessions because leaveSession never stops it, so it is shut down only
        // here.
        if (_host != null)
            _host.shutdown();
    }

    public String getUserName()
    {
        return _userName;
    }

    public ObjectId getClientId()
    {
        return _clientId;
    }

    //*** session

    /**
     * Starts a session on the map of cmc with this client as its master; returns the port the
     * others join on (at 127.0.0.1).
     */
    public synchronized int startSession(CMapComponent cmc) throws Exception
    {
        // A client takes part in one session at a time; starting a new one leaves the current one
        // first.
        leaveSession();
        ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        // The map's resource id names the session, and requests carry it for receivers to check;
        // the master needs no master address.
        _session = new Session(cmap.getResourceInfoRef().getResourceId(), _clientId, null);
        _session._cmc = cmc;
        postStarted();
        // Others join on this port; the host listens only on 127.0.0.1.
        return startHost();
    }

    /**
     * Joins the session of the master at host:port and returns a copy of its map; the map's
     * component is given later with setSessionComponent.
     */
    public synchronized ConceptMap joinSession(String host, int port) throws Exception
    {
        leaveSession();
        // The host starts before the join request, so the master gets a port to send actions back
        // to.
        int myPort = startHost();
        HostConnectionInfo master = new HostConnectionInfo(host, port, 0);
        Hashtable req = request("join");
        req.put("host", "127.0.0.1");
        req.put("port", new Integer(myPort));
        Hashtable reply = (Hashtable) RequestSender.sendServiceRequest(master, SERVICE_NAME, req);
        ConceptMap cmap = (ConceptMap) reply.get("map");
        // _cmc stays null here, so local edits and received actions are ignored until
        // setSessionComponent supplies the component.
        _session = new Session(cmap.getResourceInfoRef().getResourceId(), (ObjectId) reply.get("master"), master);
        return cmap;
    }

    /** The component showing the joined session's map; its edits are sent from now on. */
    public void setSessionComponent(CMapComponent cmc)
    {
        // Not synchronized: reads the volatile session once and works on that object.
        Session s = _session;
        if (s == null)
            return;
        s._cmc = cmc;
        postStarted();
    }

    /** Leaves the session; a leaving master hands it to the first participant. */
    public synchronized void leaveSession()
    {
        Session s = _session;
        // Cleared first, so handlers that run meanwhile see no session and later requests get
        // Boolean.FALSE; because of this, the master request built below has no session key, and
        // receivers do not check it against their map.
        _session = null;
        if (s == null)
            return;
        try {
            // Handover example: with participants [A, B, C], A is told it is master and gets [B,
            // C], while B and C get A's host and port. A master with no participants sends
            // nothing. A participant only sends "leave" to the master.
            if (s.isMaster() && !s._participants.isEmpty()) {
                Participant next = (Participant) s._participants.firstElement();
                Hashtable req = request("master");
                req.put("newMaster", next._clientId);
                Vector rest = new Vector(s._participants);
                rest.remove(next);
                req.put("participants", rest);
                req.put("masterHost", next._hci.getIPAddress());
                req.put("masterPort", new Integer(next._hci.getPort()));
                // Queued, not sent: these requests may still be pending when the method returns;
                // waitForSent waits for them.
                for (Enumeration e = s._participants.elements(); e.hasMoreElements(); )
                    send(((Participant) e.nextElement())._hci, req);
            } else if (!s.isMaster())
                send(s._masterHci, request("leave"));
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public ObjectId getSessionMasterId()
    {
        Session s = _session;
        return (s == null) ? null : s._masterId;
    }

    private int startHost() throws Exception
    {
        // Made once per module and reused by later sessions.
        if (_host == null) {
            _host = new ServiceHost(0, 50, InetAddress.getByName("127.0.0.1"));
            _host.addService(new CollaborationService());
            _host.start(true);
        }
        return _host.getPort();
    }

    private Hashtable request(String op)
    {
        Hashtable req = new Hashtable();
        req.put("op", op);
        // Every request carries the sender's client id and user name; the session key is added
        // only while a session exists.
        req.put("from", _clientId);
        req.put("name", _userName);
        Session s = _session;
        if (s != null && s._mapId != null)
            req.put("session", s._mapId);
        return req;
    }

    private void postStarted()
    {
        Session s = _session;
        try {
            _core.postModuleEvt(new CollaborationStartedEvt(this, s._mapId, s._masterId));
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    //*** local edits -> actions

    /**
     * Sends the action of a local edit of the session's map; edits rebuilt from received actions
     * are not sent.
     */
    public void handleCMapEvt(CMapEvt evt)
    {
        Session s = _session;
        // Ignored: no session, no component yet (a join before setSessionComponent), an event from
        // another map, or an event rebuilt from a received action.
        if (s == null || s._cmc == null || evt._cmapComp != s._cmc || isRemote(evt))
            return;
        Action action = null;
        try {
            // The first matching test wins, so when one event class extends another, the subclass
            // must be tested first. An event that matches none of the tests yields no action, and
            // nothing is sent.
            if (evt instanceof CMapEntityReplacedEvt)
                action = _handler.handleCMapEntityReplacedEvt((CMapEntityReplacedEvt) evt);
            else if (evt instanceof CMapEntityCtrlPtModifiedEvt)
                action = _handler.handleCMapEntityCtrlPtModifiedEvt((CMapEntityCtrlPtModifiedEvt) evt);
            else if (evt instanceof CMapBigNodeExpandedStateChangedEvt)
                action = _handler.handleCMapBigNodeExpandedStateChangedEvt((CMapBigNodeExpandedStateChangedEvt) evt);
            else if (evt instanceof CMapBigNodeChildrenModifiedEvt)
                action = _handler.handleCMapBigNodeChildrenModifiedEvt((CMapBigNodeChildrenModifiedEvt) evt);
            else if (evt instanceof CMapEntityModifiedEvt)
                action = _handler.handleCMapEntityModifiedEvt((CMapEntityModifiedEvt) evt);
            else if (evt instanceof CMapEntityAddedEvt)
                action = _handler.handleCMapEntityAddedEvt((CMapEntityAddedEvt) evt);
            else if (evt instanceof CMapEntityDeletedEvt)
                action = _handler.handleCMapEntityDeletedEvt((CMapEntityDeletedEvt) evt);
            else if (evt instanceof CMapModifiedLayoutEvt)
                action = _handler.handleCMapModifiedLayoutEvt((CMapModifiedLayoutEvt) evt);
            else if (evt instanceof CMapConnectionDirectionModifiedEvt)
                action = _handler.handleCMapConnectionDirectionModifiedEvt((CMapConnectionDirectionModifiedEvt) evt);
            else if (evt instanceof CMapDroppedVectorOfEntitiesEvt)
                action = _handler.handleCMapDroppedVectorOfEntitiesEvt((CMapDroppedVectorOfEntitiesEvt) evt);
            else if (evt instanceof CMapDroppedEntityEvt)
                action = _handler.handleCMapDroppedEntityEvt((CMapDroppedEntityEvt) evt);
        } catch (Exception xcp) {
            // A failed conversion is logged, and nothing is sent for that edit.
            xcp.printStackTrace();
        }
        if (action != null)
            sendAction(action, null);
    }

    public void handleDrawingUpdateEvent(DrawingUpdateEvent evt)
    {
        Session s = _session;
        // Only the origin mark is checked here, not the chain that isRemote walks; a null action
        // from the handler is dropped by sendAction.
        if (s == null || evt._cmapComp != s._cmc || evt.getOriginatingModule() == this)
            return;
        sendAction(_handler.handleDrawingEvt(evt), null);
    }

    /** True for an event rebuilt from a received action, or one that came from such an event. */
    private boolean isRemote(ModuleEvt evt)
    {
        // Follows the chain of originating events, so follow-up events caused by an applied remote
        // action are not sent back out either.
        for (ModuleEvt e = evt; e != null; e = e.getOriginatingEvt()) {
            if (e.getOriginatingModule() == this)
                return true;
            // An event whose action id equals CMapEvt.ignoreActionId also counts as remote.
            if (e instanceof CMapEvt && CMapEvt.ignoreActionId.equals(((CMapEvt) e)._actionId))
                return true;
        }
        return false;
    }

    /** Sends to the master, or as master to every participant but except. */
    private void sendAction(Action action, ObjectId except)
    {
        Session s = _session;
        if (s == null || action == null)
            return;
        Hashtable req = request("action");
        req.put("action", action);
        // When the master relays an action, "from" is reset to the original sender, so receivers
        // see who made the edit.
        if (except != null)
            req.put("from", except);
        // A participant sends only to the master; the master sends to every participant.
        if (!s.isMaster())
            send(s._masterHci, req);
        else {
            // Iterates a clone so that joins and leaves on the service thread cannot disturb the
            // loop. Example: master M with participants A and B; an action from A is applied at M
            // and sent only to B.
            for (Enumeration e = ((Vector) s._participants.clone()).elements(); e.hasMoreElements(); ) {
                Participant p = (Participant) e.nextElement();
                if (!p._clientId.equals(except))
                    send(p._hci, req);
            }
        }
    }

    /** Requests go out in order, one at a time, from the sender thread. */
    private void send(final HostConnectionInfo hci, final Hashtable req)
    {
        synchronized (_queue) {
            // _pending counts requests that are queued or being sent; it drops only when a send
            // attempt has ended.
            _queue.addElement(new Object[] { hci, req });
            _pending++;
            // One daemon thread, made on first use, sends every request in queue order, so each
            // peer gets actions in the order they were made.
            if (_sender == null) {
                _sender = new Thread("Collaboration-sender") {
                    public void run()
                    {
                        senderLoop();
                    }
                };
                _sender.setDaemon(true);
                _sender.start();
            }
            // Wakes both the sender and any waitForSent caller.
            _queue.notifyAll();
        }
    }

    private void senderLoop()
    {
        while (true) {
            Object[] item;
            synchronized (_queue) {
                while (_queue.isEmpty()) {
                    try {
                        _queue.wait();
                    } catch (InterruptedException xcp) {
                        // An interrupt ends the loop.
                        return;
                    }
                }
                // Taken from the front: first in, first out.
                item = (Object[]) _queue.remove(0);
            }
            try {
                // Sent outside the lock, so new requests can be queued while a slow peer answers.
                RequestSender.sendServiceRequest((HostConnectionInfo) item[0], SERVICE_NAME, (Hashtable) item[1]);
            } catch (Exception xcp) {
                // A failed request is logged and dropped, not retried.
                System.out.println("CollaborationMod: request to " + item[0] + " failed: " + xcp);
            }
            synchronized (_queue) {
                _pending--;
                // Lets waitForSent check the count again.
                _queue.notifyAll();
            }
        }
    }

    /** Waits until every queued request went out (at most millis ms); true if none is left. */
    public boolean waitForSent(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        synchronized (_queue) {
            // Loops until the count reaches zero or the deadline passes. Each wait is at least 1
            // ms, since wait(0) would wait with no limit. Example: millis 500 with 400 ms left
            // waits up to 400 ms, then checks again.
            while (_pending > 0 && System.currentTimeMillis() < end)
                _queue.wait(Math.max(1, end - System.currentTimeMillis()));
            return _pending == 0;
        }
    }

    //*** received actions -> events

    /**
     * Turns a received action into the map event of the session's map and posts it on the event
     * thread; returns that event (null when it names nothing of the map).
     */
    public ModuleEvt applyAction(Action action)
    {
        Session s = _session;
        // Nothing happens until the session has its component.
        if (s == null || s._cmc == null)
            return null;
        final CMapComponent cmc = s._cmc;
        // A one-slot array lets the anonymous Runnable hand its event back.
        final ModuleEvt[] evt = new ModuleEvt[1];
        Runnable r = new Runnable() {
            public void run()
            {
                evt[0] = toEvent(action, cmc);
                if (evt[0] == null)
                    return;
                // The origin mark lets handleCMapEvt and handleDrawingUpdateEvent know the event
                // and not send it again.
                evt[0].setOriginatingModule(CollaborationMod.this);
                try {
                    _core.postModuleEvt(evt[0]);
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
        };
        try {
            // invokeAndWait throws when called on the event thread, so the runnable runs directly
            // there. Otherwise the caller blocks until the event is posted, so at the master an
            // action is applied before it is relayed.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return evt[0];
    }

    private ModuleEvt toEvent(Action action, CMapComponent cmc)
    {
        if (action instanceof EntityAddedAction)
            return _handler.handleEntityAddedAction((EntityAddedAction) action, cmc);
        else if (action instanceof EntityDeletedAction)
            return _handler.handleEntityDeletedAction((EntityDeletedAction) action, cmc);
        else if (action instanceof EntitySelectedAction)
            return _handler.handleEntitySelectedAction((EntitySelectedAction) action, cmc);
        else if (action instanceof EntityDeselectedAction)
            return _handler.handleEntityDeselectedAction((EntityDeselectedAction) action, cmc);
        else if (action instanceof EntityModifiedAction)
            return _handler.handleEntityModifiedAction((EntityModifiedAction) action, cmc);
        else if (action instanceof ControlPointAction)
            return _handler.handleControlPointAction((ControlPointAction) action, cmc);
        else if (action instanceof EntityLayoutAction)
            return _handler.handleEntityLayoutAction((EntityLayoutAction) action, cmc);
        else if (action instanceof BigNodeAction)
            return _handler.handleBigNodeAction((BigNodeAction) action, cmc);
        else if (action instanceof EntityReplacedAction)
            return _handler.handleEntityReplacedAction((EntityReplacedAction) action, cmc);
        else if (action instanceof ConnectionDirectionModifiedAction)
            return _handler.handleConnectionDirectionModifiedAction((ConnectionDirectionModifiedAction) action, cmc);
        else if (action instanceof EntityDrawingAction)
            _handler.handleEntityDrawingAction((EntityDrawingAction) action, cmc);
        // Drawing actions are applied by the handler but yield no event, so they return null, as
        // unknown action types do.
        return null;
    }

    /** Requests of the other clients of the session. */
    protected Serializable handleSessionRequest(Hashtable req) throws Exception
    {
        String op = (String) req.get("op");
        Session s = _session;
        if ("join".equals(op)) {
            // Only the master takes joins, and only once its map component is set.
            if (s == null || !s.isMaster() || s._cmc == null)
                throw new Exception("No session to join");
            Participant p = new Participant((ObjectId) req.get("from"), (String) req.get("name"),
                    new HostConnectionInfo((String) req.get("host"), ((Integer) req.get("port")).intValue(), 0));
            // The joiner becomes a relay target at once.
            s._participants.add(p);
            ConceptMap cmap = s._cmc.getGraphicalConceptMapRef().getConceptMapRef();
            Hashtable reply = new Hashtable();
            // The map is copied under its lock by a round trip through ReplaceCMapAction's byte
            // form, so the joiner gets its own copy, not the live map.
            synchronized (cmap) {
                reply.put("map", ReplaceCMapAction.fromBytes(ReplaceCMapAction.toBytes(cmap)));
            }
            reply.put("master", _clientId);
            return reply;
        }
        // A request for another map's session, or one that arrives with no session here, gets
        // FALSE; a request without a session key is not checked.
        if (s == null || (req.get("session") != null && !req.get("session").equals(s._mapId)))
            return Boolean.FALSE;
        if ("action".equals(op)) {
            Action action = (Action) req.get("action");
            applyAction(action);
            // The master passes the action on to everyone but its sender.
            if (s.isMaster())
                sendAction(action, (ObjectId) req.get("from"));
        } else if ("leave".equals(op)) {
            // Iterates a clone, because matching participants are removed from the list inside the
            // loop.
            for (Enumeration e = ((Vector) s._participants.clone()).elements(); e.hasMoreElements(); ) {
                Participant p = (Participant) e.nextElement();
                if (p._clientId.equals(req.get("from")))
                    s._participants.remove(p);
            }
        } else if ("master".equals(op)) {
            s._masterId = (ObjectId) req.get("newMaster");
            // The new master takes over the rest of the list and clears its master address; the
            // others point at the new master's host and port.
            if (_clientId.equals(s._masterId)) {
                s._masterHci = null;
                s._participants = (Vector) req.get("participants");
            } else
                s._masterHci = new HostConnectionInfo((String) req.get("masterHost"),
                        ((Integer) req.get("masterPort")).intValue(), 0);
            _core.postModuleEvt(new CollaborationSessionMasterChangedEvt(this, s._mapId, s._masterId));
        }
        return Boolean.TRUE;
    }

    //*** menus

    public void handleStartMenu(MenuItemChosenEvt evt)
    {
        // Only windows that show a map component can start a session.
        if (!(evt.menuContainer instanceof CMapComponentWndInterface))
            return;
        CoreWnd wnd = (CoreWnd) evt.menuContainer;
        try {
            int port = startSession(((CMapComponentWndInterface) evt.menuContainer).getCMapComponentInFocus());
            JOptionPane.showMessageDialog(wnd.getDialogParentFrame(),
                    "Collaboration started. Others join at 127.0.0.1:" + port);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            JOptionPane.showMessageDialog(wnd.getDialogParentFrame(), "Collaboration could not start: " + xcp);
        }
    }

    public void handleJoinMenu(MenuItemChosenEvt evt)
    {
        CoreWnd wnd = (evt.menuContainer instanceof CoreWnd) ? (CoreWnd) evt.menuContainer : null;
        String where = JOptionPane.showInputDialog(wnd == null ? null : wnd.getDialogParentFrame(),
                "Join the collaboration at (host:port):", "127.0.0.1:");
        // Cancel, or text without a colon, does nothing.
        if (where == null || where.indexOf(':') < 0)
            return;
        try {
            final ConceptMap cmap = joinSession(where.substring(0, where.indexOf(':')).trim(),
                    Integer.parseInt(where.substring(where.indexOf(':') + 1).trim()));
            // The window is built on the event thread; the component is set once the window is
            // added, and from then on its edits are sent.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    CMapWnd mapWnd = new CMapWnd(_core, cmap);
                    _core.addWnd(mapWnd, true);
                    setSessionComponent(mapWnd.getCMapComponentInFocus());
                }
            });
        } catch (Exception xcp) {
            xcp.printStackTrace();
            JOptionPane.showMessageDialog(wnd == null ? null : wnd.getDialogParentFrame(), "Could not join: " + xcp);
        }
    }

    public void handleLeaveMenu(MenuItemChosenEvt evt)
    {
        leaveSession();
    }

    public void handleWndClosingEvt(WndClosingEvt evt)
    {
        Session s = _session;
        // Leaves only when the closing window shows the session's map.
        if (s != null && evt._coreWnd instanceof CMapComponentWndInterface
                && ((CMapComponentWndInterface) evt._coreWnd).getCMapComponentInFocus() == s._cmc)
            leaveSession();
    }

    //*** types

    private class CollaborationService extends Service
    {
        public Serializable requestToService(Serializable request, boolean local)
        {
            try {
                // An exception is returned as the reply instead of thrown, so the requester gets
                // it as the answer.
                return handleSessionRequest((Hashtable) request);
            } catch (Exception xcp) {
                return xcp;
            }
        }

        public void handleRequest(CommHelper commHelper, boolean local)
        {
            // Connections are closed at once; all work arrives through requestToService.
            commHelper.closeConnection();
        }

        public Hashtable getAttributes()
        {
            return null;
        }

        public String getServiceName()
        {
            return SERVICE_NAME;
        }

        public String getServiceType()
        {
            return "collaboration";
        }

        public boolean initService()
        {
            return true;
        }

        public void restartService()
        {
        }

        public boolean okToStopService()
        {
            return true;
        }
    }

    /**
     * Serializable because the handover request sends the remaining participants to each of them.
     */
    private static class Participant implements Serializable
    {
        Participant(ObjectId clientId, String name, HostConnectionInfo hci)
        {
            _clientId = clientId;
            _name = name;
            _hci = hci;
        }

        ObjectId _clientId;
        String _name;
        HostConnectionInfo _hci;

        private static final long serialVersionUID = 1L;
    }

    /**
     * Inner class: isMaster compares against the module's own client id.
     */
    private class Session
    {
        Session(ObjectId mapId, ObjectId masterId, HostConnectionInfo masterHci)
        {
            _mapId = mapId;
            _masterId = masterId;
            _masterHci = masterHci;
        }

        boolean isMaster()
        {
            return _clientId.equals(_masterId);
        }

        ObjectId _mapId;
        ObjectId _masterId;
        /**
         * Null at the master, which sends to participants directly.
         */
        HostConnectionInfo _masterHci;
        /**
         * Filled and read only at the master; a new master takes the list from the handover
         * request.
         */
        Vector _participants = new Vector();
        CMapComponent _cmc;
    }

    protected Core _core;
    protected String _userName;
    protected ObjectId _clientId;
    protected CollaborationStorableEventHandler _handler;
    protected ServiceHost _host;
    /**
     * Read without locks by the event and service threads; methods copy it to a local once.
     */
    protected volatile Session _session;
    /**
     * Holds [address, request] pairs; it is also the lock and monitor for _pending and _sender.
     */
    private final Vector _queue = new Vector();
    private int _pending = 0;
    private Thread _sender;
}
