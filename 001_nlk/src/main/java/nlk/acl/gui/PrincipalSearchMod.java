/*
 * Adds a "Find Users and Groups" item to the Tools menu of the CMapWnd windows. When the item is
 * chosen, the user picks one of the known places whose service type is "cmapV3". The principal
 * search dialog then runs against that place's server, and the picked principal's display name and
 * DN are shown. The core calls initialize first, so _core is set before addMenus and
 * addEvtHandlers use it.
 */
package nlk.acl.gui;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;

/**
 * Start of the principal search in the client: Tools / Find Users and Groups asks for a place,
 * opens PrincipalSearchDialog for it and shows the principal picked.
 */
public class PrincipalSearchMod implements Module
{
    public static final String MENU_PATH = "Tools/Find Users and Groups...";

    private Core _core;
    private I18N _i18n = new I18N("nlk.acl.gui.encodings.PrincipalSearchMod");

    public void initialize(Core core) throws Exception
    {
        _core = core;
    }

    public void registerDSTypes() throws Exception {}
    public void registerPopupTypes() throws Exception {}

    public void addMenus() throws Exception
    {
        // Only a failure to add the menu is swallowed; a failure to add the item below still
        // propagates.
        try {
            _core.addWndMenu(this, "CMapWnd", "Tools", new MenuParams(_i18n.getString("toolsMenu"), 5000, KeyEvent.VK_T));
        } catch (Exception e) {
            // the menu is already there
        }
        _core.addWndMenuItem(this, "CMapWnd", MENU_PATH, new MenuItemParams(_i18n.getString("findItem"), 8000, KeyEvent.VK_F));
    }

    public void addEvtHandlers() throws Exception
    {
        // The handler is given by name as a string, so it must keep matching the
        // handleMenuItemChosenEvt method below.
        _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_PATH, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", 17);
    }

    public void addDSInstances() throws Exception {}
    public void getFromCore() throws Exception {}
    public void initCompleted() {}
    public String getName() { return "PrincipalSearch"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Finds the users and groups of a place's directory."; }
    public String getAuthorAddress() { return ""; }
    public boolean okToTerminate() { return true; }
    public void preliminaryCleanup() throws Exception {}
    public void finalCleanup() {}

    public void handleMenuItemChosenEvt(MenuItemChosenEvt evt)
    {
        // The owner window is known only when the menu lives in a CoreWnd; otherwise null goes on
        // to the CoreDialog.
        CoreWnd wnd = (evt.menuContainer instanceof CoreWnd) ? (CoreWnd) evt.menuContainer : null;
        Vector places = new Vector();
        Vector list = ServerList.getServerList().getPlacesList();
        // A null places list is treated as an empty one.
        for (Enumeration e = list == null ? new Vector().elements() : list.elements(); e.hasMoreElements();) {
            ServerInfo si = (ServerInfo) e.nextElement();
            if ("cmapV3".equals(si.getServiceType()))
                places.add(si);
        }
        // With no cmapV3 place there is nothing to search, so the user is told and no dialog
        // opens.
        if (places.isEmpty()) {
            JOptionPane.showMessageDialog(null, _i18n.getString("noPlace"));
            return;
        }
        // The first place is preselected; a null result means the user cancelled the choice.
        ServerInfo place = (ServerInfo) JOptionPane.showInputDialog(null, _i18n.getString("choosePlace"), _i18n.getString("title"),
            JOptionPane.QUESTION_MESSAGE, null, places.toArray(), places.get(0));
        if (place == null)
            return;
        CoreDialog owner = new CoreDialog(wnd);
        PrincipalSearchDialog dlg = new PrincipalSearchDialog(new ServerId(place.getServerId()), new FolderFetcher(_core, this), owner);
        // The result is shown only for OK with a non-null selection; in every case both dialogs
        // are disposed afterwards.
        if (dlg.showDlg() == PrincipalSearchDialog.OK_SELECTED && dlg.getSelection() != null) {
            Principal p = dlg.getSelection();
            // LDAP principals show their cn (or their DN when they have no cn), and other
            // principals show getName; the second line always shows getName.
            String name = (p instanceof LDAPPrincipal) ? ((LDAPPrincipal) p).getUserFriendlyName() : p.getName();
            JOptionPane.showMessageDialog(null, _i18n.getString("picked") + " " + name + "\n" + p.getName(), _i18n.getString("title"), JOptionPane.INFORMATION_MESSAGE);
        }
        dlg.dispose();
        owner.dispose();
    }
}
