/*
 * Acts as a Core module that stores concept maps as multi-part resources on the local private
 * server and reads them back. Other modules register PartWriters and PartReaders per MIME type
 * through events. Saving asks every ConceptMap writer for PartWriterData, then writes the map
 * under MAIN_PART followed by those parts through one WriteManager token. Opening reads MAIN_PART
 * first and then gives each reader the stored parts it named. Core drives the lifecycle methods,
 * and initialize must run first because every later method uses _core and _i18n.
 */
package nlk.resourceManager;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.Entity;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.ResMngrReadyEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LocalServer;
import nlk.resio.PrivServer;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;

/**
 * The client's resource manager. It keeps the part writers and readers modules register per
 * MIME type, saves a map (File > Save, SaveResourceEvt) with its parts into "My CMaps" (the
 * local server), opens one from there (File > Open) and hands each registered reader the parts
 * it asked for. It posts ResMngrReadyEvt once the modules are up.
 *
 * A map is written as the main part "cmap" followed by the parts of the writers; a writer's
 * DeleteResourcePart removes that part from the stored resource.
 */
public class ResourceManagerMod implements Module
{
    /**
     * Part name of the serialized map itself; saveResource writes it before any writer part and
     * readMap reads it first, so both sides must agree on it.
     */
    public static final String MAIN_PART = "cmap";
    /**
     * These paths are used both when the items are added and when their handlers are registered,
     * so a handler finds its item only while both use the same constant.
     */
    public static final String SAVE_MENU = "File/Save";
    public static final String OPEN_MENU = "File/Open...";

    public ResourceManagerMod()
    {
    }

    public void initialize(Core core) throws Exception
    {
        // Fails at once on null so that no later lifecycle method or handler runs with a null
        // core.
        if (core == null)
            throw new NullPointerException("core");
        _core = core;
        // Menu labels, dialog texts and getDescription all come from this bundle, so
        // getDescription before initialize would throw a NullPointerException.
        _i18n = new I18N("nlk.resourceManager.encodings.ResourceManagerMod");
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
            _core.addWndMenu(this, "CMapWnd", "File", new MenuParams(_i18n.getString("File"), 100, KeyEvent.VK_F));
        } catch (Exception xcp) {
            // another module made the menu
        }
        _core.addWndMenuItem(this, "CMapWnd", OPEN_MENU, new MenuItemParams(_i18n.getString("Open"), 100, KeyEvent.VK_O));
        _core.addWndMenuItem(this, "CMapWnd", SAVE_MENU, new MenuItemParams(_i18n.getString("Save"), 200, KeyEvent.VK_S));
    }

    public void addEvtHandlers() throws Exception
    {
        // Writers and readers join through module events; one that registers after a save or open
        // began is only used from the next save or read on.
        _core.registerForModuleEvt(this, new PartWriterRegistrationEvt(), this, "handlePartWriterRegistrationEvt", 5);
        _core.registerForModuleEvt(this, new PartReaderRegistrationEvt(), this, "handlePartReaderRegistrationEvt", 5);
        _core.registerForModuleEvt(this, new SaveResourceEvt(), this, "handleSaveResourceEvt", 17);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", SAVE_MENU, new MenuItemChosenEvt(), this, "handleSaveMenu", 18);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", OPEN_MENU, new MenuItemChosenEvt(), this, "handleOpenMenu", 18);
    }

    public void addDSInstances() throws Exception
    {
    }

    public void getFromCore() throws Exception
    {
    }

    /**
     * Every module is up (the local server was started in getFromCore): tell them.
     */
    public void initCompleted()
    {
        try {
            // A failure to post is only logged; the module still counts as initialized.
            _core.postModuleEvt(new ResMngrReadyEvt(this));
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public String getName()
    {
        return "resourceManagerMod";
    }

    public String getVersion()
    {
        return "1.0";
    }

    public String getDescription()
    {
        return _i18n.getString("Description");
    }

    public String getAuthorAddress()
    {
        return "resources@maker.example";
    }

    public boolean okToTerminate()
    {
        return true;
    }

    public void preliminaryCleanup() throws Exception
    {
    }

    public void finalCleanup()
    {
        // Only a server that server() had to start itself is shut down; one started elsewhere is
        // left running.
        if (_ownServer != null)
            _ownServer.shutdown();
    }

    //*** registrations

    public void handlePartWriterRegistrationEvt(PartWriterRegistrationEvt evt)
    {
        // A registration missing the writer or the MIME type is dropped without notice; the same
        // writer registered twice is kept twice and asked twice for data.
        if (evt._partWriter != null && evt._mimeType != null)
            registered(_writers, evt._mimeType).add(evt._partWriter);
    }

    public void handlePartReaderRegistrationEvt(PartReaderRegistrationEvt evt)
    {
        // The reader and its requested part names are stored as a two-element array, which readMap
        // reads back as reg[0] and reg[1].
        if (evt._partReader != null && evt._mimeType != null)
            registered(_readers, evt._mimeType).add(new Object[] { evt._partReader, evt._partNames });
    }

    /**
     * Returns the Vector for mimeType, creating and storing an empty one on first use, so callers
     * never get null; being static synchronized, it locks the class rather than the module
     * instance.
     */
    private static synchronized Vector registered(Hashtable table, String mimeType)
    {
        Vector v = (Vector) table.get(mimeType);
        if (v == null)
            table.put(mimeType, v = new Vector());
        return v;
    }

    //*** save

    public void handleSaveResourceEvt(SaveResourceEvt evt)
    {
        // The result or the failure goes back in the event's fields instead of being thrown, so a
        // caller such as handleSaveMenu must check _xcp after the call.
        try {
            evt._resourceInfo = saveMap(evt._cmapComp, evt._name, evt._folderId, evt);
        } catch (Exception xcp) {
            evt._xcp = xcp;
            xcp.printStackTrace();
        }
    }

    public void handleSaveMenu(MenuItemChosenEvt evt)
    {
        // Only windows that can name a map in focus take part; other menu containers are ignored.
        if (!(evt.menuContainer instanceof CMapComponentWndInterface))
            return;
        CoreWnd wnd = (CoreWnd) evt.menuContainer;
        CMapComponent cmc = ((CMapComponentWndInterface) evt.menuContainer).getCMapComponentInFocus();
        if (cmc == null)
            return;
        // A map that already has a resource name is saved again under it without asking; a new map
        // prompts, offering the component's map name.
        ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        String name = cmap.getResourceInfoRef().getResourceName();
        if (name == null || name.length() == 0) {
            name = JOptionPane.showInputDialog(wnd.getDialogParentFrame(), _i18n.getString("SaveAs"),
                    cmc.getMapName());
            // Cancel gives null and a blank entry is refused; either one ends the save with
            // nothing written.
            if (name == null || name.trim().length() == 0)
                return;
        }
        // Calls the handler directly rather than posting the event, so the outcome is in sre as
        // soon as it returns.
        SaveResourceEvt sre = new SaveResourceEvt(this, cmc, name.trim());
        handleSaveResourceEvt(sre);
        if (sre._xcp != null)
            JOptionPane.showMessageDialog(wnd.getDialogParentFrame(), _i18n.getString("SaveFailed") + " " + sre._xcp,
                    _i18n.getString("Save"), JOptionPane.ERROR_MESSAGE);
        else
            wnd.setTitle(name.trim());
    }

    /**
     * Saves the map of cmc with its parts under name into the folder (the root of "My CMaps"
     * when null); posts CMapSaveMapPreEvt first. The writers find evt (when given) under
     * "module.event". Returns the saved resource.
     */
    public ResourceInfo saveMap(CMapComponent cmc, String name, ObjectId folderId, SaveResourceEvt evt) throws Exception
    {
        // Listeners of CMapSaveMapPreEvt run before any writer is asked for data; if posting fails
        // it is logged and the save goes ahead.
        CMapSaveMapPreEvt pre = new CMapSaveMapPreEvt(this);
        pre._cmapComp = cmc;
        try {
            _core.postModuleEvt(pre);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return saveResource(cmc.getGraphicalConceptMapRef().getConceptMapRef(), name, folderId, evt);
    }

    /**
     * Writes the map as the main part and each registered writer's parts.
     */
    public synchronized ResourceInfo saveResource(ConceptMap cmap, String name, ObjectId folderId, SaveResourceEvt evt)
            throws Exception
    {
        PrivServer server = server();
        // A null folder means the server's root folder.
        if (folderId == null)
            folderId = server.getRootFolderId();
        ResourceInfo ri = cmap.getResourceInfoRef();
        // A null name keeps the name already in the resource info.
        if (name != null)
            ri.setResourceName(name);

        Hashtable parts = new Hashtable();
        // Every writer receives this same table, with the triggering event under module.event when
        // there is one.
        if (evt != null)
            parts.put("module.event", evt);
        Vector data = new Vector();
        // Walks a copy of the writer list so a registration during the save does not change this
        // pass. All data is gathered before anything is written; a writer that throws is logged
        // and its parts are left out while the save continues.
        Vector writers = (Vector) registered(_writers, ConceptMap.MIME_TYPE).clone();
        for (Enumeration e = writers.elements(); e.hasMoreElements(); ) {
            try {
                Vector v = ((PartWriter) e.nextElement()).getData(cmap, parts);
                if (v != null)
                    data.addAll(v);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }

        // The map's table is refreshed before the map is written as the main part; Entity parts
        // get the same call below.
        cmap.updateHashtable();
        WriteToken wt = WriteManager.beginWritingResource(folderId, ri);
        WriteManager.writePart(wt, MAIN_PART, ConceptMap.MIME_TYPE, cmap);
        Hashtable toDelete = new Hashtable();
        for (Enumeration e = data.elements(); e.hasMoreElements(); ) {
            PartWriterData pwd = (PartWriterData) e.nextElement();
            // A DeleteResourcePart is not written: its part name and MIME type go into toDelete,
            // which doneWritingResource receives. E.g. writers returning data for part a and a
            // DeleteResourcePart for part b write a and remove b from the stored resource.
            if (pwd.getData() instanceof DeleteResourcePart)
                toDelete.put(pwd.getPartName(), pwd.getMIMEType());
            else {
                if (pwd.getData() instanceof Entity)
                    ((Entity) pwd.getData()).updateHashtable();
                WriteManager.writePart(wt, pwd.getPartName(), pwd.getMIMEType(), pwd.getData());
            }
        }
        // When a resource info comes back, the map takes it and the server is told the resource
        // changed in that folder; a null result leaves the map as it was and is returned as null.
        ResourceInfo saved = WriteManager.doneWritingResource(wt, toDelete);
        if (saved != null)
            cmap.setResourceInfoRef(saved);
        if (saved != null) // the place's listeners (its index) learn of the saved map
            server.notifyServiceResourceModified(folderId, saved.getResourceId(), new Hashtable());
        return saved;
    }

    //*** open

    public void handleOpenMenu(MenuItemChosenEvt evt)
    {
        // Dialogs use the window's frame as parent when the menu came from a CoreWnd, otherwise no
        // parent.
        CoreWnd parent = (evt.menuContainer instanceof CoreWnd) ? (CoreWnd) evt.menuContainer : null;
        try {
            Vector maps = new Vector();
            // Only the server's root folder is listed, and only resources whose MIME type is the
            // map type; String.valueOf turns a null type into a string rather than throwing.
            for (Enumeration e = server().getRootFolderTOC().elements(); e.hasMoreElements(); ) {
                ResourceInfo ri = (ResourceInfo) e.nextElement();
                if (ConceptMap.MIME_TYPE.equals(String.valueOf(ri.getResourceMIMETypeRef())))
                    maps.add(new MapChoice(ri));
            }
            if (maps.isEmpty()) {
                JOptionPane.showMessageDialog(parent == null ? null : parent.getDialogParentFrame(),
                        _i18n.getString("NoMaps"));
                return;
            }
            // The dialog shows each MapChoice by its resource name, with the first one
            // preselected; cancelling returns null and opens nothing.
            Object choice = JOptionPane.showInputDialog(parent == null ? null : parent.getDialogParentFrame(),
                    _i18n.getString("ChooseMap"), _i18n.getString("Open"), JOptionPane.PLAIN_MESSAGE, null,
                    maps.toArray(), maps.firstElement());
            if (choice != null)
                openMapWnd(((MapChoice) choice)._ri.getResourceId());
        } catch (Exception xcp) {
            // Any failure in listing, choosing or opening is shown in a dialog rather than thrown
            // to Core.
            xcp.printStackTrace();
            JOptionPane.showMessageDialog(parent == null ? null : parent.getDialogParentFrame(),
                    _i18n.getString("OpenFailed") + " " + xcp);
        }
    }

    /** Reads the map with its parts and shows it in a new map window. */
    public CMapWnd openMapWnd(ObjectId resId) throws Exception
    {
        // The map is read on the calling thread; only the window is built on the event dispatch
        // thread.
        final ConceptMap cmap = readMap(null, resId);
        // A one-element array lets the Runnable, which can capture only final locals, hand the
        // window back.
        final CMapWnd[] wnd = new CMapWnd[1];
        Runnable r = new Runnable() {
            public void run()
            {
                wnd[0] = new CMapWnd(_core, cmap);
                wnd[0].setTitle(cmap.getResourceInfoRef().getResourceName());
                _core.addWnd(wnd[0], true);
            }
        };
        // Runs directly when already on the event dispatch thread, where invokeAndWait may not be
        // called; otherwise it waits, so wnd[0] is set before it is returned.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeAndWait(r);
        return wnd[0];
    }

    /**
     * Reads the main part of the resource and hands each registered reader the readers of the
     * parts it asked for (those the resource has) through readData. Returns the map.
     */
    public synchronized ConceptMap readMap(ObjectId folderId, ObjectId resId) throws Exception
    {
        PrivServer server = server();
        if (folderId == null)
            folderId = server.getRootFolderId();
        ResourceReader main = server.getResourceReader(folderId, resId, MAIN_PART);
        ConceptMap cmap;
        try {
            // The main reader is closed even when reading or the cast fails.
            cmap = (ConceptMap) main.readResource();
        } finally {
            main.closeResource();
        }
        // the stored map carries the resource info it had before the save
        cmap.setResourceInfoRef(server.getResourceInfo(folderId, resId));
        Hashtable stored = server.getResourceParts(resId);
        // Walks a copy of the reader list, so a registration during the read does not change this
        // pass.
        Vector readers = (Vector) registered(_readers, ConceptMap.MIME_TYPE).clone();
        for (Enumeration e = readers.elements(); e.hasMoreElements(); ) {
            Object[] reg = (Object[]) e.nextElement();
            Hashtable parts = new Hashtable();
            Vector names = (Vector) reg[1];
            // A reader gets only the parts it asked for that the resource holds, each wrapped in
            // StorableReader; with no names or no stored parts it gets an empty table. E.g. asking
            // for a and b when only a is stored passes just a.
            for (int i = 0; names != null && i < names.size(); i++) {
                String part = (String) names.elementAt(i);
                if (stored != null && stored.containsKey(part))
                    parts.put(part, new StorableReader(server.getResourceReader(folderId, resId, part)));
            }
            // A reader that throws is logged and the remaining readers still run; the map is
            // returned either way.
            try {
                ((PartReader) reg[0]).readData(cmap, parts);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        return cmap;
    }

    /**
     * The server of "My CMaps"; started here when no module started it.
     */
    protected PrivServer server() throws Exception
    {
        // When no server exists, the lookup is repeated after constructing a LocalServer, and that
        // instance is kept in _ownServer for finalCleanup.
        PrivServer server = PrivServer.getPrivServer();
        if (server == null) {
            _ownServer = new LocalServer(CMapSettings.getCMapSettings());
            server = PrivServer.getPrivServer();
        }
        return server;
    }

    /**
     * Gives the stored entities (a MapHistory ...) their fields back from their tables after
     * reading, as a read ConceptMap does itself.
     */
    protected static class StorableReader implements ResourceReader
    {
        StorableReader(ResourceReader reader)
        {
            _reader = reader;
        }

        public Object readResource() throws Exception
        {
            Object o = _reader.readResource();
            // Only entities other than a ConceptMap get updateTransients; any other object is
            // returned exactly as read.
            if (o instanceof Entity && !(o instanceof ConceptMap))
                ((Entity) o).updateTransients();
            return o;
        }

        /**
         * The remaining methods pass straight through to the wrapped reader, so closing this
         * wrapper closes the underlying reader.
         */
        public URL getURLToResource() throws java.net.MalformedURLException
        {
            return _reader.getURLToResource();
        }

        public long getResourceLength() throws ResioXcp
        {
            return _reader.getResourceLength();
        }

        public ResourceInfo getResourceInfo() throws ResioXcp
        {
            return _reader.getResourceInfo();
        }

        public void closeResource()
        {
            _reader.closeResource();
        }

        private final ResourceReader _reader;
        private static final long serialVersionUID = 1L;
    }

    /**
     * Wraps a resource info only so the choice dialog lists it by resource name.
     */
    private static class MapChoice
    {
        MapChoice(ResourceInfo ri)
        {
            _ri = ri;
        }

        public String toString()
        {
            return _ri.getResourceName();
        }

        ResourceInfo _ri;
    }

    protected Core _core;
    protected I18N _i18n;
    /**
     * Set only when server() had to start the local server itself; finalCleanup shuts it down.
     */
    protected LocalServer _ownServer;
    /** MIME type -> Vector of PartWriter */
    protected Hashtable _writers = new Hashtable();
    /** MIME type -> Vector of {PartReader, Vector part names} */
    protected Hashtable _readers = new Hashtable();
}
