package nlk;

import core.base.Core;
import core.base.CoreWnd;

import nlk.base.ObjectId;
import nlk.util.CMapSettings;

/**
 * The client's start: makes the settings and Core, loads the modules of MODULES, runs their
 * phases and opens one map window. Closing the last window ends the program.
 *
 * Usage: CMapClient [settings file]   (without one, the settings live in memory only)
 */
public class CMapClient
{
    /** The modules, by class name; one that can't be loaded is reported and skipped. */
    public static final String[] MODULES = {
        "nlk.resourceManager.ResourceManagerMod",
        "nlk.profile.ProfileMod",
        "nlk.listView.ListViewMod",
        "nlk.navtool.CMapNavToolMod",
        "nlk.mapHistory.MapHistoryMod",
        "nlk.placeManager.PlaceManagerMod",
        "nlk.indexer.IndexerMod",
        "nlk.indexer.SearchMod",
        "nlk.presentation.PresentationMod",
        "nlk.synCollab.client.CollaborationMod",
        "nlk.acl.gui.PrincipalSearchMod",
    };

    public static final String MAP_WND_CLASS = "nlk.cmap.CMapWnd";

    public static void main(String[] args) throws Exception
    {
        CMapSettings settings = (args.length > 0) ? new CMapSettings(args[0]) : new CMapSettings();
        Object id = settings.get("client.id");
        settings.put("client.id", (id == null) ? new ObjectId() : new ObjectId(id.toString()));

        Core core = new Core(settings);
        for(int i = 0; i < MODULES.length; i++) core.loadModule(MODULES[i]);
        core.initModules();
        openMapWnd(core);
        core.completeInit();
    }

    /** Opens a CMapWnd; if that class can't be used, a plain window of the same type. */
    protected static CoreWnd openMapWnd(Core core)
    {
        try
        {
            return(core.createWnd(MAP_WND_CLASS));
        }
        catch(Throwable t)
        {
            System.out.println("CMapClient: " + MAP_WND_CLASS + " not usable (" + t + "), opening a plain window");
        }
        final PlainMapWnd[] wnd = new PlainMapWnd[1];
        try
        {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    wnd[0] = new PlainMapWnd(core);
                    core.addWnd(wnd[0], true);
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return(wnd[0]);
    }

    /** A window without a map that answers to the map window's type, so the modules' menus show on it. */
    public static class PlainMapWnd extends CoreWnd
    {
        public static String getStaticWndType()
        {
            return("CMapWnd");
        }

        public String getContainerType()
        {
            return(getStaticWndType());
        }

        public PlainMapWnd(Core core)
        {
            super(core);
            setTitle("CMapClient");
            setSize(800, 600);
        }
    }
}
