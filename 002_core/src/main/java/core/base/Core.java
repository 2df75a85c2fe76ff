/*
 * Runs module phases over snapshots of the module list, stores menu specs per window type and puts
 * them on windows when the windows are added or the specs arrive, and routes events through a list
 * of Registration records. dispatch picks the registrations that match an event and orders them by
 * priority. invoke calls each handler while pushing the event on a per-thread stack, which
 * postModuleEvt reads to link nested events to their origin. Window, menu spec and popup tables
 * are locked on the Core itself, and the registration list on its own monitor. Modules must be
 * added before initModules for their handlers and menus to be in place.
 */
package core.base;

import core.event.MenuItemEvt;
import core.event.ModuleEvt;
import core.event.ViewEvt;
import core.event.WndClosedEvt;
import core.event.WndEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidEvtHandlerXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidMenuXcp;
import core.exception.InvalidModuleEvtXcp;
import core.exception.InvalidParameterXcp;

import edu.cyverix.utils.AppSettings;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import us.ihmc.util.ThreadPool;

/**
 * The client framework: it keeps the modules and drives them through their phases, delivers
 * events to the handlers registered for them, keeps the modules' menus per window type and puts
 * them on each window, and ends the program when the last window is closed.
 *
 * A handler is registered with a prototype event; a posted event reaches every handler whose
 * prototype class the event is an instance of, through the public one-argument method of the
 * given name whose parameter accepts the event. Handlers run by ascending execType & ~3
 * (for example 5 before 17); those with bit 2 set run on a pool thread, the others on the posting
 * thread, where their exceptions are gathered into one EvtHandlersFailedXcp.
 * An event posted while a handler runs gets the handled event as its originating event.
 */
public class Core
{
    /**
     * Settings are kept as given. A null value is accepted and later returned by getAppSettings.
     */
    public Core(AppSettings settings)
    {
        _appSettings = settings;
    }

    public AppSettings getAppSettings()
    {
        return(_appSettings);
    }

    //***
    //*** Modules and their phases
    //***

    /** Loads and adds the module of that class; a class that can't be loaded is reported and null returned. */
    public Module loadModule(String className)
    {
        try
        {
            // The class needs a no-argument constructor. A class that is not a Module fails the
            // cast and is reported like one that is missing.
            Module mod = (Module) Class.forName(className).getDeclaredConstructor().newInstance();
            addModule(mod);
            return(mod);
        }
        catch(Throwable t)
        {
            System.out.println("Core: module " + className + " not loaded: " + t);
            return(null);
        }
    }

    public void addModule(Module mod)
    {
        // Null and modules already present are ignored, so adding a module twice runs its phases
        // only once.
        if(mod != null && !_modules.contains(mod)) _modules.addElement(mod);
    }

    public Vector getModules()
    {
        // A copy, so phases can iterate while modules are being added.
        return((Vector) _modules.clone());
    }

    /**
     * Runs initialize, registerDSTypes, registerPopupTypes, addMenus, addEvtHandlers, addDSInstances
     * and getFromCore, each over all modules before the next. A module failing a phase is reported,
     * the others go on.
     */
    public void initModules()
    {
        // The order matters: for example, all handlers from addEvtHandlers exist before any module
        // runs addDSInstances.
        String[] phases = { "initialize", "registerDSTypes", "registerPopupTypes", "addMenus",
                            "addEvtHandlers", "addDSInstances", "getFromCore" };
        for(int i = 0; i < phases.length; i++) runPhase(phases[i]);
    }

    /** Runs initCompleted over all modules, never on the event thread (modules may wait there for replies). */
    public void completeInit()
    {
        // On the event thread, the phase runs on a new thread and this returns before it finishes.
        // Otherwise it runs, and finishes, on the caller's thread.
        if(SwingUtilities.isEventDispatchThread())
            new Thread(new Runnable() { public void run() { runPhase("initCompleted"); } }, "Core-initCompleted").start();
        else runPhase("initCompleted");
    }

    protected void runPhase(String phase)
    {
        // A module added while a phase runs misses that phase.
        Enumeration e = getModules().elements();
        while(e.hasMoreElements())
        {
            Module mod = (Module) e.nextElement();
            try
            {
                // An unknown phase name calls nothing.
                if(phase.equals("initialize")) mod.initialize(this);
                else if(phase.equals("registerDSTypes")) mod.registerDSTypes();
                else if(phase.equals("registerPopupTypes")) mod.registerPopupTypes();
                else if(phase.equals("addMenus")) mod.addMenus();
                else if(phase.equals("addEvtHandlers")) mod.addEvtHandlers();
                else if(phase.equals("addDSInstances")) mod.addDSInstances();
                else if(phase.equals("getFromCore")) mod.getFromCore();
                else if(phase.equals("initCompleted")) mod.initCompleted();
                else if(phase.equals("preliminaryCleanup")) mod.preliminaryCleanup();
                else if(phase.equals("finalCleanup")) mod.finalCleanup();
            }
            catch(Throwable t)
            {
                // Throwable also catches Errors, so a module failing this way does not stop the
                // phase for the others.
                System.out.println("Core: module " + mod.getClass().getName() + " failed in " + phase + ": " + t);
                t.printStackTrace();
            }
        }
    }

    /** True if every module agrees that the program may end. */
    protected boolean okToTerminateAll()
    {
        // Modules are asked in order, and the first refusal ends the check without asking the
        // rest.
        Enumeration e = getModules().elements();
        while(e.hasMoreElements())
        {
            Module mod = (Module) e.nextElement();
            try
            {
                if(!mod.okToTerminate())
                {
                    System.out.println("Core: module " + mod.getClass().getName() + " refuses to terminate");
                    return(false);
                }
            }
            catch(Throwable t)
            {
                // A module whose check throws is reported and treated as agreeing.
                reportBug(mod, "okToTerminate failed", t, false);
            }
        }
        return(true);
    }

    /** Ends the program. */
    protected void exit(int status)
    {
        // Protected, so subclasses can end the program another way.
        System.exit(status);
    }

    public void reportBug(Module mod, String msg, Throwable xcp, boolean bShow)
    {
        System.out.println("***** BUG" + (mod == null ? "" : " in module " + mod.getClass().getName()) + ": " + msg);
        if(xcp != null) xcp.printStackTrace(System.out);
    }

    //***
    //*** Windows and their menus
    //***

    /** Creates a window of the given CoreWnd class (constructor taking a Core) and adds it shown. */
    public CoreWnd createWnd(String className) throws Exception
    {
        // The arrays carry the window and the failure out of the Runnable, which runs on the event
        // thread.
        final Class c = Class.forName(className);
        final CoreWnd[] wnd = new CoreWnd[1];
        final Exception[] xcp = new Exception[1];
        runOnEventThread(new Runnable() {
            public void run()
            {
                try
                {
                    wnd[0] = (CoreWnd) c.getConstructor(new Class[] { Core.class }).newInstance(new Object[] { Core.this });
                    addWnd(wnd[0], true);
                }
                catch(InvocationTargetException e)
                {
                    // The constructor's own exception is unwrapped so the caller sees it, not the
                    // reflection wrapper.
                    xcp[0] = (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
                }
                catch(Exception e)
                {
                    xcp[0] = e;
                }
            }
        });
        // A failure on the event thread is thrown again here, on the calling thread.
        if(xcp[0] != null) throw xcp[0];
        return(wnd[0]);
    }

    /**
     * Registers the window, puts on it the menus stored for its type, then calls init(show).
     */
    public void addWnd(CoreWnd wnd, boolean show)
    {
        Class c = wnd.getClass();
        synchronized(this)
        {
            // A window already added is left as it is, with no second menus or init.
            if(_wnds.contains(wnd)) return;
            _wnds.addElement(wnd);
            // registerViewTypes is a static method, called with a null receiver, once for each
            // window class. A class without it is reported, and the window is still added.
            if(!_viewTypesRegistered.contains(c))
            {
                _viewTypesRegistered.addElement(c);
                try
                {
                    c.getMethod("registerViewTypes", new Class[] { Core.class }).invoke(null, new Object[] { this });
                }
                catch(Exception e)
                {
                    reportBug(null, "registerViewTypes failed for " + c.getName(), e, false);
                }
            }
        }
        // menus first, outer ones before nested ones, so that no item's parent is made up
        Vector specs = menuSpecs(wnd.getContainerType());
        Vector menus = new Vector();
        for(int i = 0; i < specs.size(); i++)
            if(((Object[]) specs.elementAt(i))[1] instanceof MenuParams) menus.addElement(specs.elementAt(i));
        // Menus are sorted by path depth: "File" has one segment and "File/Export" two, so "File"
        // comes first. The sort is stable, so menus of equal depth keep the order they were stored
        // in.
        menus.sort(Comparator.comparingInt(spec -> ((String) ((Object[]) spec)[0]).split("/").length));
        // The menus are moved ahead of all items. Items keep their stored order after them.
        specs.removeAll(menus);
        specs.addAll(0, menus);
        for(int i = 0; i < specs.size(); i++) applyMenuSpec(wnd, (Object[]) specs.elementAt(i));
        // init runs only after all stored menus are on the window.
        wnd.init(show);
    }

    public synchronized Vector getWnds()
    {
        return((Vector) _wnds.clone());
    }

    /**
     * Destroys the window and posts WndClosedEvt. Closing the last window ends the program, unless a
     * module refuses to terminate (then that window stays).
     */
    public void destroyWnd(CoreWnd wnd)
    {
        // A window already closed is ignored, so closing it twice posts one event.
        if(wnd.isClosed()) return;
        boolean bKnown, bLast;
        synchronized(this)
        {
            // A window never added can be destroyed but never ends the program.
            bKnown = _wnds.contains(wnd);
            bLast = bKnown && (_wnds.size() == 1);
        }
        // The modules are asked before destroy, so after a refusal the last window is still
        // intact.
        if(bLast && !okToTerminateAll()) return;
        wnd.destroy();
        synchronized(this)
        {
            _wnds.removeElement(wnd);
            // Recomputed after removal, since other windows may have been added or closed while
            // this one was destroyed.
            bLast = bKnown && _wnds.isEmpty();
        }
        // Handlers see WndClosedEvt before any cleanup phase runs.
        postWndEvt(wnd, new WndClosedEvt(wnd));
        if(bLast)
        {
            runPhase("preliminaryCleanup");
            runPhase("finalCleanup");
            exit(0);
        }
    }

    public void addWndMenu(Module client, String wndType, String path, MenuParams params) throws InvalidMenuXcp
    {
        // The spec is stored first and then put on the open windows of that type, so windows
        // opened later get it through addWnd.
        if(!storeMenuSpec(wndType, path, params)) throw new InvalidMenuXcp("Menu already added for " + wndType + ": " + path);
        applyToOpenWnds(wndType, new Object[] { path, params });
    }

    public void addWndMenuItem(Module client, String wndType, String path, MenuItemParams params) throws InvalidMenuItemXcp
    {
        if(!storeMenuSpec(wndType, path, params)) throw new InvalidMenuItemXcp("Menu item already added for " + wndType + ": " + path);
        applyToOpenWnds(wndType, new Object[] { path, params });
    }

    protected synchronized boolean storeMenuSpec(String wndType, String path, Object params)
    {
        // Paths must be unique per window type across menus and items together. After menu
        // "File/Open", an item "File/Open" is rejected.
        Vector specs = (Vector) _menuSpecs.get(wndType);
        if(specs == null) _menuSpecs.put(wndType, specs = new Vector());
        for(int i = 0; i < specs.size(); i++)
            if(path.equals(((Object[]) specs.elementAt(i))[0])) return(false);
        specs.addElement(new Object[] { path, params });
        return(true);
    }

    protected synchronized Vector menuSpecs(String wndType)
    {
        Vector specs = (Vector) _menuSpecs.get(wndType);
        // A copy, so addWnd can reorder it without touching the stored list.
        return(specs == null ? new Vector() : (Vector) specs.clone());
    }

    protected void applyToOpenWnds(String wndType, Object[] spec)
    {
        Enumeration e = getWnds().elements();
        while(e.hasMoreElements())
        {
            CoreWnd wnd = (CoreWnd) e.nextElement();
            // Closed windows and windows of other types are skipped.
            if(!wnd.isClosed() && wndType.equals(wnd.getContainerType())) applyMenuSpec(wnd, spec);
        }
    }

    protected void applyMenuSpec(CoreWnd wnd, Object[] spec)
    {
        String path = (String) spec[0];
        try
        {
            // a parent menu that neither the window nor a module made is added, last on its level
            for(int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1))
            {
                String parent = path.substring(0, i);
                if(wnd._menuBarObjects.getActualMenuObject(parent) == null)
                    wnd.addMenu(parent, new MenuParams(parent.substring(parent.lastIndexOf('/') + 1), Integer.MAX_VALUE, 0));
            }
            if(spec[1] instanceof MenuParams) wnd.addMenu(path, (MenuParams) spec[1]);
            else wnd.addMenuItem(path, (MenuItemParams) spec[1]);
        }
        catch(Exception e)
        {
            // A failed spec is printed and not thrown, so the remaining specs still go on the
            // window.
            System.out.println("Core: menu " + path + " not added to " + wnd.getContainerType() + ": " + e);
        }
    }

    /** Keeps the popup menu shown by createPopup for that type. */
    public synchronized void registerPopup(String popupType, JPopupMenu popup)
    {
        // A later registration for the same type replaces the earlier one.
        _popups.put(popupType, popup);
    }

    /** Shows the popup registered for the type at (x, y) of the component; null if none is registered. */
    public JPopupMenu createPopup(CoreWnd wnd, Object context, String popupType, Component comp, int x, int y)
    {
        JPopupMenu popup;
        // The lookup is done under the lock, and the menu is shown outside it. The same popup
        // instance is shown on every call.
        synchronized(this) { popup = (JPopupMenu) _popups.get(popupType); }
        if(popup == null)
        {
            System.out.println("Core: no popup registered for type " + popupType);
            return(null);
        }
        popup.show(comp, x, y);
        return(popup);
    }

    //***
    //*** Events
    //***

    public void registerForModuleEvt(Module client, ModuleEvt proto, Object handler, String method, int execType)
    {
        // Module registrations have no window type or menu path, so they match events from
        // anywhere.
        register(new Registration(MODULE, client, null, null, proto, handler, method, execType));
    }

    public void unregisterForModuleEvt(ModuleEvt proto, Object handler, String method)
            throws InvalidEvtHandlerXcp, InvalidModuleEvtXcp
    {
        // A null prototype is rejected before the list is searched.
        if(proto == null) throw new InvalidModuleEvtXcp("No event");
        boolean bEvtKnown = false;
        synchronized(_registrations)
        {
            for(int i = 0; i < _registrations.size(); i++)
            {
                Registration r = (Registration) _registrations.elementAt(i);
                // Only an exact class match counts here, unlike dispatch, which also matches
                // subclasses.
                if(r.kind != MODULE || r.proto.getClass() != proto.getClass()) continue;
                bEvtKnown = true;
                // The handler must be the same object and the method name equal. Only the first
                // match is removed, so a duplicate registration still receives events.
                if(r.handler == handler && r.method.equals(method))
                {
                    _registrations.removeElementAt(i);
                    return;
                }
            }
        }
        // Which exception is thrown shows how far the search got: no registration for that event
        // class at all, or some exist but none for this handler and method.
        if(!bEvtKnown) throw new InvalidModuleEvtXcp("No handler registered for " + proto.getClass().getName());
        throw new InvalidEvtHandlerXcp("Handler " + method + " not registered for " + proto.getClass().getName());
    }

    public void postModuleEvt(ModuleEvt evt) throws EvtHandlersFailedXcp, InvalidParameterXcp
    {
        if(evt == null) throw new InvalidParameterXcp("No event");
        // An event that already has an origin keeps it. Otherwise, the event this thread is
        // handling becomes the origin, unless it is the same event being posted again.
        if(evt.getOriginatingEvt() == null)
        {
            Stack stack = (Stack) _dispatchStack.get();
            if(!stack.isEmpty() && stack.peek() instanceof ModuleEvt && stack.peek() != evt)
                evt.setOriginatingEvt((ModuleEvt) stack.peek());
        }
        dispatch(evt, MODULE, null, null);
    }

    public void registerForWndEvt(Module client, String wndType, WndEvt proto, Object handler, String method, int execType)
    {
        register(new Registration(WND, client, wndType, null, proto, handler, method, execType));
    }

    public void postWndEvt(CoreWnd wnd, WndEvt evt)
    {
        // An event that already names a window keeps it.
        if(evt._coreWnd == null) evt._coreWnd = wnd;
        try
        {
            // Failures are reported, not thrown, so posting a window event never fails the poster.
            dispatch(evt, WND, wnd.getContainerType(), null);
        }
        catch(EvtHandlersFailedXcp x)
        {
            reportBug(null, "Window event handlers failed for " + evt.getClass().getName(), x, false);
        }
    }

    /** View events go to the window-event registrations of the window's type. */
    public void postViewEvt(CoreWnd wnd, CoreView view, ViewEvt evt)
    {
        try
        {
            // Failures are reported, as for window events.
            dispatch(evt, WND, wnd.getContainerType(), null);
        }
        catch(EvtHandlersFailedXcp x)
        {
            reportBug(null, "View event handlers failed for " + evt.getClass().getName(), x, false);
        }
    }

    public void registerForWndMenuItemEvt(Module client, String wndType, String menuPath, MenuItemEvt proto,
                                          Object handler, String method, int execType)
    {
        // A registration with a null menuPath matches every item of the window type (see
        // dispatch).
        register(new Registration(MENU, client, wndType, menuPath, proto, handler, method, execType));
    }

    public void postWndMenuItemEvt(CoreWnd wnd, String menuPath, MenuItemEvt evt) throws EvtHandlersFailedXcp
    {
        // Unlike window events, handler failures are thrown to the poster.
        dispatch(evt, MENU, wnd.getContainerType(), menuPath);
    }

    protected void register(Registration r)
    {
        // An incomplete registration is reported and dropped.
        if(r.proto == null || r.handler == null || r.method == null)
        {
            reportBug(r.client, "Invalid registration of " + r.method, new InvalidParameterXcp(), false);
            return;
        }
        // A missing method is reported, but the registration is still stored. Each matching event
        // then makes invoke return InvalidEvtHandlerXcp for it.
        if(findMethod(r.handler, r.method, r.proto.getClass()) == null)
            reportBug(r.client, "No method " + r.method + "(" + r.proto.getClass().getName() + ") in "
                      + r.handler.getClass().getName(), new InvalidEvtHandlerXcp(), false);
        _registrations.addElement(r);
    }

    /**
     * Calls every matching handler, by ascending execType & ~3. Exceptions of the handlers run here
     * are thrown together afterwards.
     */
    protected void dispatch(BaseEvt evt, int kind, String wndType, String menuPath) throws EvtHandlersFailedXcp
    {
        Vector matching = new Vector();
        synchronized(_registrations)
        {
            for(int i = 0; i < _registrations.size(); i++)
            {
                Registration r = (Registration) _registrations.elementAt(i);
                // isInstance lets a prototype such as CMapEntityEvt match events of all its
                // subclasses.
                if(r.kind != kind || !r.proto.getClass().isInstance(evt)) continue;
                // A null window type on a registration matches every window type.
                if(kind != MODULE && r.wndType != null && !r.wndType.equals(wndType)) continue;
                if(kind == MENU && r.menuPath != null && !r.menuPath.equals(menuPath)) continue;
                // The insertion goes after every registration of equal or lower priority.
                // Registered priorities 16, 4, 16 therefore run as 4, then the first 16, then the
                // second 16.
                int k = matching.size();
                while(k > 0 && ((Registration) matching.elementAt(k - 1)).priority() > r.priority()) k--;
                matching.insertElementAt(r, k);
            }
        }
        // Failures are gathered, so one failing handler does not keep the later ones from running.
        Vector xcps = new Vector();
        for(int i = 0; i < matching.size(); i++)
        {
            final Registration r = (Registration) matching.elementAt(i);
            // Handlers with value 2 set run on the pool and may finish after dispatch returns.
            // Their failures are reported, not thrown.
            if((r.execType & 2) != 0)
            {
                // A final copy for the anonymous Runnable.
                final BaseEvt e = evt;
                _pool.execute(new Runnable() {
                    public void run()
                    {
                        Exception x = invoke(r, e);
                        if(x != null) reportBug(r.client, "Handler " + r.method + " failed", x, false);
                    }
                });
            }
            else
            {
                Exception x = invoke(r, evt);
                if(x != null) xcps.addElement(x);
            }
        }
        if(!xcps.isEmpty()) throw new EvtHandlersFailedXcp(xcps);
    }

    /** Calls the handler with the event on the dispatch stack; returns the exception it threw, if any. */
    protected Exception invoke(Registration r, BaseEvt evt)
    {
        // The lookup uses the event's runtime class, which may be a subclass of the prototype.
        Method m = r.methodFor(evt.getClass());
        if(m == null) return(new InvalidEvtHandlerXcp("No method " + r.method + "(" + evt.getClass().getName() + ") in " + r.handler.getClass().getName()));
        Stack stack = (Stack) _dispatchStack.get();
        // The event is pushed on this thread's stack for the whole call, and the finally pop keeps
        // the stack balanced when the handler fails.
        stack.push(evt);
        try
        {
            m.invoke(r.handler, new Object[] { evt });
            return(null);
        }
        catch(InvocationTargetException ite)
        {
            // A thrown Error is printed and not returned, so it never enters the gathered
            // exceptions.
            Throwable t = ite.getCause();
            if(t instanceof Exception) return((Exception) t);
            System.out.println("Core: handler " + r.method + " threw " + t);
            t.printStackTrace(System.out);
            return(null);
        }
        catch(Exception e)
        {
            // Reflection failures, such as an inaccessible method, are returned like handler
            // exceptions.
            return(e);
        }
        finally
        {
            stack.pop();
        }
    }

    /** The one-argument method of that name accepting the event class (public first, then declared ones). */
    protected static Method findMethod(Object handler, String name, Class evtClass)
    {
        // Any public method, including inherited ones, with that name and one parameter accepting
        // the event class qualifies. getMethods has no fixed order, so which of several fitting
        // overloads wins is not fixed.
        Method[] ms = handler.getClass().getMethods();
        for(int i = 0; i < ms.length; i++)
        {
            if(ms[i].getName().equals(name) && ms[i].getParameterTypes().length == 1
               && ms[i].getParameterTypes()[0].isAssignableFrom(evtClass))
            {
                // A public method of a class that is not public needs setAccessible to be callable
                // through reflection.
                if(!Modifier.isPublic(ms[i].getDeclaringClass().getModifiers())) trySetAccessible(ms[i]);
                return(ms[i]);
            }
        }
        // Non-public methods are searched from the handler's class up through its superclasses, so
        // a subclass's method is found before an inherited one.
        for(Class c = handler.getClass(); c != null; c = c.getSuperclass())
        {
            ms = c.getDeclaredMethods();
            for(int i = 0; i < ms.length; i++)
            {
                if(ms[i].getName().equals(name) && ms[i].getParameterTypes().length == 1
                   && ms[i].getParameterTypes()[0].isAssignableFrom(evtClass))
                {
                    trySetAccessible(ms[i]);
                    return(ms[i]);
                }
            }
        }
        return(null);
    }

    protected static void trySetAccessible(Method m)
    {
        // A refusal is ignored. The later call then fails, and invoke returns that exception.
        try { m.setAccessible(true); } catch(Exception e) {}
    }

    protected static void runOnEventThread(Runnable r)
    {
        // On the event thread the Runnable runs directly, since invokeAndWait cannot be called
        // from that thread.
        if(SwingUtilities.isEventDispatchThread()) r.run();
        else
        {
            try { SwingUtilities.invokeAndWait(r); }
            catch(InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
            catch(InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static class Registration
    {
        Registration(int kind, Module client, String wndType, String menuPath, BaseEvt proto, Object handler,
                     String method, int execType)
        {
            this.kind = kind;
            this.client = client;
            this.wndType = wndType;
            this.menuPath = menuPath;
            this.proto = proto;
            this.handler = handler;
            this.method = method;
            this.execType = execType;
        }

        int priority()
        {
            // The low two bits are masked off: 17 and 16 both give 16, and 5 gives 4.
            return(execType & ~3);
        }

        /** The handler method for events of that class, looked up once per class. */
        synchronized Method methodFor(Class evtClass)
        {
            // Synchronized, because pool threads resolve methods too.
            Method m = (Method) methods.get(evtClass);
            if(m == null)
            {
                m = findMethod(handler, method, evtClass);
                // A failed lookup is not cached, so it is repeated for every later event of that
                // class.
                if(m != null) methods.put(evtClass, m);
            }
            return(m);
        }

        /**
         * Maps event classes to the resolved handler method.
         */
        Hashtable methods = new Hashtable();

        int kind;
        Module client;
        String wndType;
        String menuPath;
        BaseEvt proto;
        Object handler;
        String method;
        int execType;
    }

    /**
     * Kinds of registration. A posted event is matched only against registrations of its own kind.
     */
    protected static final int MODULE = 0;
    protected static final int WND = 1;
    protected static final int MENU = 2;

    protected AppSettings _appSettings;
    /**
     * Not locked by Core, unlike the window and menu tables.
     */
    protected Vector _modules = new Vector();
    protected Vector _wnds = new Vector();
    protected Vector _viewTypesRegistered = new Vector();
    /**
     * Maps a window type to a Vector of {path, params} pairs, in the order they were stored.
     */
    protected Hashtable _menuSpecs = new Hashtable();
    protected Hashtable _popups = new Hashtable();
    /**
     * Locked on itself while being scanned or changed, apart from register's append, which relies
     * on Vector's own locking.
     */
    protected Vector _registrations = new Vector();
    /**
     * Runs the handlers whose execType has value 2 set.
     */
    protected ThreadPool _pool = new ThreadPool("Core handlers", 1, 10, 5000, true, Thread.NORM_PRIORITY);
    /**
     * Each thread's stack of events it is handling. A nested post pushes on top of the event that
     * caused it.
     */
    protected ThreadLocal _dispatchStack = new ThreadLocal() {
        protected Object initialValue() { return(new Stack()); }
    };
}
