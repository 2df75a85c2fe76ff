package nlk.indexer;

import core.base.Core;
import core.base.Module;
import core.util.I18N;

import java.util.Vector;

import nlk.resio.CMapServerListener;

/**
 * The indexer's part of the client: its strings, and the listeners of My CMaps' index service.
 * (A new root folder restarts My CMaps and with it its index service, so nothing is forwarded.)
 */
public class IndexerMod implements Module {
	private static IndexerMod _instance = null;
	private static Vector _listeners = new Vector();

	public I18N _i18n = new I18N("nlk.indexer.encodings.IndexerMod");

	public IndexerMod() {
		synchronized (IndexerMod.class) {
			if (_instance == null) {
				_instance = this;
			}
		}
	}

	/** The module, made here if the client has not loaded it (a server without a client). */
	public static synchronized IndexerMod getIndexerMod() {
		if (_instance == null) {
			new IndexerMod();
		}
		return _instance;
	}

	public void addListener(CMapServerListener listener) {
		_listeners.add(listener);
	}

	public void initialize(Core core) throws Exception {}

	public void addEvtHandlers() throws Exception {}

	public void registerDSTypes() throws Exception {}
	public void registerPopupTypes() throws Exception {}
	public void addMenus() throws Exception {}
	public void addDSInstances() throws Exception {}
	public void getFromCore() throws Exception {}
	public void initCompleted() {}
	public String getName() { return "Indexer"; }
	public String getVersion() { return "1.7"; }
	public String getDescription() { return "Indexes the maps and resources of My CMaps for searching."; }
	public String getAuthorAddress() { return ""; }
	public boolean okToTerminate() { return true; }
	/** Closes My CMaps' index writer, so the documents it still holds reach the disk. */
	public void preliminaryCleanup() throws Exception {
		CMIndex.finalizeIndex();
	}
	public void finalCleanup() {}
}
