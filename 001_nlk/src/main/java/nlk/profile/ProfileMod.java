/*
 * Collects preference pages that other modules send as AddProfilePanelEvt and shows them in a
 * modal tabbed dialog opened from the map window's Edit/Preferences item. _tabNames and _tabPanels
 * are parallel Vectors that share indices, and _pages lists every page in the order it arrived.
 * Each request is answered with an AddProfilePanelRepEvt that carries any failure. Every time the
 * dialog opens, initializeValues runs on each page. OK calls okSelected on the pages in order and
 * posts each event returned. Every page must be a ProfilePanel, since showDialog casts them.
 */
package nlk.profile;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;

/**
 * The preferences ("profile") dialog: modules add their pages with AddProfilePanelEvt, and the
 * menu item Edit/Preferences of the map window opens the dialog with all of them.
 */
public class ProfileMod implements Module
{
    public static final String GENERAL_PROFILE_TAB = "General";
    public static final String MENU_PATH = "Edit/Preferences...";

    private Core _core;
    /**
     * Built when the field is set up, so the strings are there before initialize runs.
     */
    private I18N _i18n = new I18N("nlk.profile.encodings.ProfileMod");
    // tab names in display order, and for each a JPanel holding its pages
    private Vector _tabNames = new Vector();
    /**
     * _tabPanels.get(i) is the tab panel for _tabNames.get(i). addPage always inserts into both at
     * the same index, which keeps them aligned.
     */
    private Vector _tabPanels = new Vector();
    /**
     * Every page ever added, across all tabs. showDialog initializes and stores them in this
     * order.
     */
    private Vector _pages = new Vector();

    public void initialize(Core core) throws Exception
    {
        _core = core;
    }

    public void registerDSTypes() throws Exception {}
    public void registerPopupTypes() throws Exception {}

    public void addMenus() throws Exception
    {
        try {
            // Another module may have made the Edit menu already. The exception is ignored so the
            // item below still goes into that menu.
            _core.addWndMenu(this, "CMapWnd", "Edit", new MenuParams(_i18n.getString("editMenu"), 1000, KeyEvent.VK_E));
        } catch (Exception e) {
            // the menu is already there
        }
        _core.addWndMenuItem(this, "CMapWnd", MENU_PATH, new MenuItemParams(_i18n.getString("preferencesItem"), 9000, KeyEvent.VK_P));
    }

    public void addEvtHandlers() throws Exception
    {
        // Both handlers are named by strings, so these names have to match the public methods of
        // this class.
        _core.registerForModuleEvt(this, new AddProfilePanelEvt(), this, "handleAddProfilePanelEvt", 18);
        _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_PATH, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", 17);
    }

    public void addDSInstances() throws Exception {}
    public void getFromCore() throws Exception {}
    public void initCompleted() {}
    public String getName() { return "Profile"; }
    public String getVersion() { return "1.0"; }
    public String getDescription() { return "Preferences dialog that shows the pages other modules add."; }
    public String getAuthorAddress() { return ""; }
    public boolean okToTerminate() { return true; }
    public void preliminaryCleanup() throws Exception {}
    public void finalCleanup() {}

    public void handleAddProfilePanelEvt(AddProfilePanelEvt evt)
    {
        // A failure in addPage is caught so that a reply is posted either way. A null xcp in the
        // reply means the page was added.
        Exception xcp = null;
        try {
            addPage(evt);
        } catch (Exception e) {
            xcp = e;
        }
        AddProfilePanelRepEvt rep = new AddProfilePanelRepEvt(this, xcp);
        // Links the reply to the request so the sender can match the answer to its page.
        rep.setOriginatingEvt(evt);
        try {
            _core.postModuleEvt(rep);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the page into its tab: a page with constraints joins the tab of that name (made if
     * missing) at those constraints; one without gets a tab of its own at the given index.
     */
    public synchronized void addPage(AddProfilePanelEvt evt)
    {
        // A missing panel or tab name throws here. handleAddProfilePanelEvt catches it and sends
        // it back in the reply.
        if (evt._panel == null || evt._tabName == null)
            throw new IllegalArgumentException("panel and tab name are required");
        int i = _tabNames.indexOf(evt._tabName);
        // A page without constraints always gets a tab of its own, even when a tab with that name
        // exists. Later lookups by name find the first tab with that name.
        if (evt._constraints == null || i < 0) {
            JPanel tab = new JPanel(new GridBagLayout());
            // An index outside 0..size appends. With two tabs, index 1 inserts between them and
            // shifts the second to 2, while index 5 or -1 puts the tab at 2.
            int at = (evt._tabIndex >= 0 && evt._tabIndex <= _tabNames.size()) ? evt._tabIndex : _tabNames.size();
            _tabNames.add(at, evt._tabName);
            _tabPanels.add(at, tab);
            // From here on, i points at the new tab, so the page goes into it.
            i = at;
        }
        GridBagConstraints gbc = evt._constraints;
        // By default the page fills the tab's first grid cell with full weight both ways.
        if (gbc == null)
            gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0);
        ((JPanel) _tabPanels.get(i)).add(evt._panel, gbc);
        _pages.add(evt._panel);
    }

    public synchronized Vector getTabNames()
    {
        // A copy, so callers cannot change the tab order.
        return new Vector(_tabNames);
    }

    public void handleMenuItemChosenEvt(MenuItemChosenEvt evt)
    {
        // A container that is not a CoreWnd gives a null parent, and the dialog is then centered
        // on the screen.
        CoreWnd wnd = (evt.menuContainer instanceof CoreWnd) ? (CoreWnd) evt.menuContainer : null;
        showDialog(wnd);
    }

    /**
     * Shows the preferences dialog (modal). OK stores every page; an event a page returns is
     * posted. A page that fails keeps the dialog open with its message.
     */
    public void showDialog(CoreWnd parent)
    {
        final CoreDialog dlg = new CoreDialog(parent, _i18n.getString("title"), true);
        JTabbedPane tabs = new JTabbedPane();
        // The same tab panels are put into a new JTabbedPane each time the dialog opens. The copy
        // is taken under the lock because addPage may run at the same time.
        synchronized (this) {
            for (int i = 0; i < _tabNames.size(); i++)
                tabs.addTab((String) _tabNames.get(i), (JPanel) _tabPanels.get(i));
        }
        final Vector pages;
        synchronized (this) {
            // A snapshot: pages added while the dialog is open are not initialized or stored by
            // this dialog.
            pages = new Vector(_pages);
        }
        // Runs on every opening, so each page shows the current values and not those left from a
        // cancelled edit.
        for (int i = 0; i < pages.size(); i++)
            ((ProfilePanel) pages.get(i)).initializeValues(dlg);
        JButton ok = new JButton(_i18n.getString("ok"));
        JButton cancel = new JButton(_i18n.getString("cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Pages are stored in order. If one throws, the earlier pages are already
                    // stored and their events posted, the later ones are skipped, and the dialog
                    // stays open.
                    for (int i = 0; i < pages.size(); i++) {
                        ModuleEvt evt = ((ProfilePanel) pages.get(i)).okSelected(dlg);
                        if (evt != null)
                            _core.postModuleEvt(evt);
                    }
                    // The dialog is disposed only after every page has succeeded.
                    dlg.dispose();
                } catch (Exception x) {
                    x.printStackTrace();
                    // String.valueOf keeps a null exception message from failing the message
                    // dialog.
                    JOptionPane.showMessageDialog(dlg, String.valueOf(x.getMessage()), _i18n.getString("title"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.getContentPane().add(tabs, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        dlg.pack();
        // Centered on the map window when there is one, otherwise on the screen.
        if (parent != null)
            dlg.centerOnCoreWnd();
        else
            dlg.centerOnScreen();
        // The dialog is modal, so this call returns only after OK succeeds or Cancel disposes it.
        dlg.setVisible(true);
    }
}
