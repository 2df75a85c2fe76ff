/*
 * Adds Tools/Search... to the client's map windows and opens a dialog that searches My Cmaps'
 * local index, the index servers and the places they do not hold. search is static and does the
 * work. It checks that the query parses, gathers the hits from every source into one Vector, turns
 * negative-score entries into status text and drops duplicate resources. showDialog runs search on
 * a background thread and fills a read-only table on the Swing thread.
 */
package nlk.indexer;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;

/**
 * The search of the client (Tools/Search...): a query is run on My Cmaps' index, on the index
 * servers found and on the places they do not hold; the resources found are listed with their
 * title, place and folder path.
 */
public class SearchMod implements Module {
	public static final String MENU_PATH = "Tools/Search...";
	/**
	 * Set by initialize; getCore returns null before that.
	 */
	private static Core _core;
	private static SearchMod _module;
	private I18N _i18n;

	public SearchMod() {
		_module = this;
	}

	public static Core getCore() {
		return _core;
	}

	public static Module getModule() {
		return _module;
	}

	public void initialize(Core core) throws Exception {
		_core = core;
		// Takes the strings of the indexer module, which getIndexerMod creates if it is not
		// loaded; addMenus and showDialog need this field set first.
		_i18n = IndexerMod.getIndexerMod()._i18n;
	}

	public void addMenus() throws Exception {
		try {
			// addWndMenu fails when another module has already added Tools, and that failure is
			// ignored.
			_core.addWndMenu(this, "CMapWnd", "Tools", new MenuParams("Tools", 5000, KeyEvent.VK_T));
		} catch (Exception e) {
			// the menu is already there
		}
		_core.addWndMenuItem(this, "CMapWnd", MENU_PATH, new MenuItemParams(_i18n.getString("searchMenu"), 100, KeyEvent.VK_S));
	}

	public void addEvtHandlers() throws Exception {
		_core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_PATH, new MenuItemChosenEvt(), this, "handleMenuItemChosenEvt", 17);
	}

	public void handleMenuItemChosenEvt(MenuItemChosenEvt evt) {
		showDialog(evt.menuContainer instanceof CoreWnd ? (CoreWnd) evt.menuContainer : null);
	}

	/**
	 * Runs the query; the results are ResourceSearchResults (each resource once), and message
	 * gets what the user should read besides them (no match, a query that cannot be read, a place
	 * or index server that could not be searched).
	 */
	public static Vector search(String query, I18N i18n, StringBuffer message) {
		Vector results = new Vector();
		// A blank query is answered with a message before any index or server is contacted.
		if (query.trim().equals("")) {
			message.append(i18n.getString("empQuery"));
			return results;
		}
		try {
			// Parsed only to reject bad syntax early, and the parsed query is thrown away; the
			// message keeps only the first line of the parser's text.
			QueryParser.parse(query, "words", new CMapAnalyzer());
		} catch (ParseException e) {
			message.append(i18n.getString("badQuery", new Object[] { e.getMessage().split("\n")[0] }));
			return results;
		}
		CMQuery.init();
		// The local hits become the Vector that submitAll then extends with the results of the
		// remote sources.
		Vector found = CMQuery.hitsToVector(CMQuery.submitWildcardLocal(query), query, 200, null);
		CMQuery.submitAll(query, found, null, false, true, null);
		HashSet seen = new HashSet();
		for (int i = 0; i < found.size(); i++) {
			if (!(found.get(i) instanceof ResourceSearchResult)) {
				continue;
			}
			ResourceSearchResult r = (ResourceSearchResult) found.get(i);
			// Entries with a negative score carry a status text in their title, not a resource.
			// Their titles go to the message, except the one that only says no place gave results.
			if (r.getScore().floatValue() < 0) {
				if (!r.getTitle().equals(i18n.getString("noPlacesResults"))) {
					message.append(r.getTitle()).append(". ");
				}
			} else if (seen.add(r.getSid() + " " + r.getRid())) {
				results.add(r);
			}
		}
		// The count or no-result text always ends the message, after any place errors.
		message.append(results.isEmpty() ? i18n.getString("noResults")
				: i18n.getString("found", new Object[] { new Integer(results.size()) }));
		return results;
	}

	public void showDialog(CoreWnd parent) {
		final CoreDialog dlg = new CoreDialog(parent, _i18n.getString("title"), false);
		final JTextField field = new JTextField(30);
		final JLabel status = new JLabel(" ");
		// The table cannot be edited by the user; rows are only added by the search callback.
		final DefaultTableModel model = new DefaultTableModel(new Object[] { _i18n.getString("colTitle"),
				_i18n.getString("colPlace"), _i18n.getString("colPath") }, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		final JButton go = new JButton(_i18n.getString("search"));
		ActionListener run = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String query = field.getText();
				// The button stays disabled until the results are shown, so two searches from the
				// same dialog cannot overlap.
				go.setEnabled(false);
				model.setRowCount(0);
				status.setText(_i18n.getString("searching"));
				// The search contacts servers and can take long, so it runs off the Swing thread
				// to keep the dialog responsive.
				new Thread("Search") {
					public void run() {
						final StringBuffer message = new StringBuffer();
						final Vector results = search(query, _i18n, message);
						// The table model and labels are Swing objects, so the results are added
						// on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								for (int i = 0; i < results.size(); i++) {
									ResourceSearchResult r = (ResourceSearchResult) results.get(i);
									String place = r.getField("server");
									model.addRow(new Object[] { r.getTitle(), place == null ? "" : place,
											r.getField("folderPath") });
								}
								status.setText(message.toString());
								go.setEnabled(true);
							}
						});
					}
				}.start();
			}
		};
		// Pressing Enter in the field and clicking the button run the same search.
		field.addActionListener(run);
		go.addActionListener(run);
		JPanel top = new JPanel(new BorderLayout());
		top.add(field, BorderLayout.CENTER);
		top.add(go, BorderLayout.EAST);
		dlg.getContentPane().add(top, BorderLayout.NORTH);
		dlg.getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		dlg.getContentPane().add(status, BorderLayout.SOUTH);
		dlg.setSize(600, 400);
		dlg.centerOnScreen();
		dlg.setVisible(true);
	}

	public void registerDSTypes() throws Exception {}
	public void registerPopupTypes() throws Exception {}
	public void addDSInstances() throws Exception {}
	public void getFromCore() throws Exception {}
	public void initCompleted() {}
	public String getName() { return "Search"; }
	public String getVersion() { return "1.0"; }
	public String getDescription() { return "Searches My Cmaps, the index servers and the places found."; }
	public String getAuthorAddress() { return ""; }
	public boolean okToTerminate() { return true; }
	public void preliminaryCleanup() throws Exception {}
	public void finalCleanup() {}
}
