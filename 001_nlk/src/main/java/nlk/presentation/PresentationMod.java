/*
 * Keeps one Presentation (the slides) for each concept map in a table keyed by the map object,
 * makes it empty the first time it is asked for, and trades it with the resource manager as the
 * map's part "Presentation". getData hands the presentation out for writing, and readData installs
 * whatever object the part's reader returns. Core must call initialize first, because it sets
 * _core and _i18n, which every later step uses. The menu, popup and window-closing handlers pass
 * control to PresentationBuilderPanel. getFromCore posts events that register this module as
 * writer and reader of that part for the map MIME type. postPresModified posts a change event so
 * the map is marked as edited.
 */
package nlk.presentation;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.WndClosingEvt;
import core.util.I18N;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import nlk.base.ConceptMap;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceReader;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.DeleteResourcePart;

/**
 * Presentations of maps: the slides of each map (a Presentation) are edited in a
 * PresentationBuilderPanel beside the map window (Tools > Presentation Builder) and kept with
 * the map as its part "Presentation" through the resource manager.
 */
public class PresentationMod implements Module, PartWriter, PartReader
{
    public static final String PART_NAME = "Presentation";
    public static final String PART_MIME_TYPE = "x-presentation/x-storable";
    public static final String BUILDER_MENU = "Tools/Presentation Builder";

    public PresentationMod()
    {
    }

    public void initialize(Core core) throws Exception
    {
        // A null core is refused before anything is stored, since every later call goes through
        // _core.
        if (core == null)
            throw new NullPointerException("core");
        _core = core;
        // The bundle supplies the popup labels, the menu label and getDescription's text, so those
        // calls only work after initialize.
        _i18n = new I18N("nlk.presentation.encodings.PresentationMod");
    }

    public void registerDSTypes() throws Exception
    {
    }

    /**
     * The tree's right-click menu: its items act on the tree it was shown on.
     */
    public void registerPopupTypes() throws Exception
    {
        // One popup serves every presentation tree. The tree it was last shown on, read when an
        // item is chosen, decides which tree the action applies to.
        final JPopupMenu popup = new JPopupMenu();
        // Each key is used twice: as the i18n key for the item's label and as the action name
        // passed to PresentationBuilderPanel.perform.
        String[] keys = { "Add_Slide", "Add_Slide_Copy", "Insert_Into_Slides", "Update_Slides", "Rename", "Remove" };
        for (int i = 0; i < keys.length; i++) {
            // A final copy for each pass, so every listener captures its own key and not the loop
            // variable.
            final String key = keys[i];
            JMenuItem item = new JMenuItem(_i18n.getString(key));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // getInvoker is the component the popup was shown on. A choice made from any
                    // component other than a PresentationTree does nothing.
                    if (popup.getInvoker() instanceof PresentationTree)
                        PresentationBuilderPanel.perform((PresentationTree) popup.getInvoker(), key);
                }
            });
            popup.add(item);
        }
        // Registered under the name "PresentationPopup", which is how other code asks Core for
        // this menu.
        _core.registerPopup("PresentationPopup", popup);
    }

    public void addMenus() throws Exception
    {
        try {
            // If another module has already made the Tools menu, this call throws. The exception
            // is swallowed so the item below can still be added to the existing menu.
            _core.addWndMenu(this, "CMapWnd", "Tools", new MenuParams("Tools", 5000, KeyEvent.VK_T));
        } catch (Exception xcp) {
            // another module made the menu
        }
        // The item's path, BUILDER_MENU, must match the path used in registerForWndMenuItemEvt, or
        // choosing it reaches no handler.
        _core.addWndMenuItem(this, "CMapWnd", BUILDER_MENU,
                new MenuItemParams(_i18n.getString("Presentation_Builder"), 4000, KeyEvent.VK_P));
    }

    public void addEvtHandlers() throws Exception
    {
        // The handler is named by a string, so it has to match the public method handleBuilderMenu
        // below, with that parameter type.
        _core.registerForWndMenuItemEvt(this, "CMapWnd", BUILDER_MENU, new MenuItemChosenEvt(), this,
                "handleBuilderMenu", 17);
        // When a map window closes, its builder panel is closed through handleWndClosingEvt.
        _core.registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this, "handleWndClosingEvt", 17);
    }

    public void addDSInstances() throws Exception
    {
    }

    public void getFromCore() throws Exception
    {
        // This module reads only the single part named PART_NAME.
        Vector parts = new Vector(1);
        parts.add(PART_NAME);
        try {
            // Both registrations apply to ConceptMap.MIME_TYPE. If posting fails, the trace is
            // printed and startup goes on without presentation storage.
            _core.postModuleEvt(new PartWriterRegistrationEvt(this, ConceptMap.MIME_TYPE, "presentationPartWriter", this, 0));
            _core.postModuleEvt(new PartReaderRegistrationEvt(this, ConceptMap.MIME_TYPE, "presentationPartReader", this,
                    parts, 0));
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public void initCompleted()
    {
    }

    public String getName()
    {
        return "presentationMod";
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
        return "presentation@maker.example";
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
    }

    /** The presentation of the map, made empty on first use. */
    public synchronized Presentation getPresentation(ConceptMap cmap)
    {
        // Synchronized with the blocks in getData and readData, which touch the same table.
        Presentation p = (Presentation) _presentations.get(cmap);
        // The new, empty Presentation is stored, so later calls for the same map return this same
        // object and edits to it persist.
        if (p == null)
            _presentations.put(cmap, p = new Presentation());
        return p;
    }

    /** Marks the map of cmc changed after an edit of its presentation. */
    public void postPresModified(CMapComponent cmc)
    {
        // Without a component there is no map to mark, so nothing is posted.
        if (cmc == null)
            return;
        try {
            // The event carries both the component and its graphical map, so listeners can tell
            // which map changed.
            CMapDSChangedEvt evt = new CMapDSChangedEvt(this);
            evt._cmapComp = cmc;
            evt._ge = cmc.getGraphicalConceptMapRef();
            _core.postModuleEvt(evt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public void handleBuilderMenu(MenuItemChosenEvt evt)
    {
        // Only windows that implement CMapComponentWndInterface get a panel; the cast assumes such
        // a window is also a CoreWnd.
        if (evt.menuContainer instanceof CMapComponentWndInterface)
            PresentationBuilderPanel.show(this, (CoreWnd) evt.menuContainer);
    }

    public void handleWndClosingEvt(WndClosingEvt evt)
    {
        PresentationBuilderPanel.close(evt._coreWnd);
    }

    //*** the part "Presentation"

    public Vector getData(Object rsrc, Hashtable parts)
    {
        // The result holds zero or one PartWriterData, and stays empty for anything that is not a
        // ConceptMap.
        Vector v = new Vector(1);
        if (!(rsrc instanceof ConceptMap))
            return v;
        Presentation p;
        synchronized (this) {
            p = (Presentation) _presentations.get(rsrc);
        }
        // A presentation with slides is written. If it is missing or empty, a DeleteResourcePart
        // is sent only during a save (a SaveResourceEvt under "module.event"), so a part stored
        // earlier is removed; other writes of an empty presentation send nothing. For example,
        // saving a map whose last slide was removed deletes its stored part.
        if (p != null && p.size() > 0)
            v.add(new PartWriterData(PART_NAME, PART_MIME_TYPE, p));
        else if (parts != null && parts.get("module.event") instanceof SaveResourceEvt)
            v.add(new PartWriterData(PART_NAME, PART_MIME_TYPE, new DeleteResourcePart()));
        return v;
    }

    public void readData(Object rsrc, Hashtable parts)
    {
        // Nothing happens unless parts holds a reader under the name "Presentation".
        if (!(rsrc instanceof ConceptMap) || parts == null || parts.get(PART_NAME) == null)
            return;
        ResourceReader reader = (ResourceReader) parts.get(PART_NAME);
        try {
            Object o = reader.readResource();
            // Any object that is not a Presentation is dropped, and the map keeps whatever entry
            // it had before.
            if (o instanceof Presentation) {
                synchronized (this) {
                    _presentations.put(rsrc, o);
                }
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        } finally {
            // The reader is closed on every path, including a failed read.
            reader.closeResource();
        }
    }

    public Core _core;
    public I18N _i18n;
    /** ConceptMap (by identity) -> Presentation */
    protected Hashtable _presentations = new Hashtable();
}
