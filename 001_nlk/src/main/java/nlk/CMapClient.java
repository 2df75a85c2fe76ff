package nlk;

import core.base.Core;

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

    public static void main(String[] args) throws Exception
    {
        CMapSettings settings = (args.length > 0) ? new CMapSettings(args[0]) : new CMapSettings();
        Object id = settings.get("client.id");
        settings.put("client.id", (id == null) ? new ObjectId() : new ObjectId(id.toString()));

        Core core = new Core(settings);
        for(int i = 0; i < MODULES.length; i++) core.loadModule(MODULES[i]);
        core.initModules();
        core.createWnd("nlk.cmap.CMapWnd");
        core.completeInit();
    }
}
