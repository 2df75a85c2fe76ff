/*
 * A daemon thread that keeps pushing a place's index to an index server through an ISRHClient
 * until stopISF is called. The constructor hands its IndexChangeTracker to CMIndex, so index edits
 * are recorded there. sendOnce then either serializes the recorded changes or builds a full jar
 * and discards them. Two flags steer it: the volatile _changed, set from outside through
 * setIndexChanged, and _fullSent, which says whether the server already holds a base copy that
 * changes can be applied to.
 */
package nlk.IndexServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import nlk.indexer.CMIndex;
import nlk.indexer.DataAccessException;
import nlk.indexer.IndexChangeService;
import nlk.indexer.IndexChangeTracker;

/**
 * Keeps the index server's copy of a place's index up to date. Every timeout minutes (and at
 * once when started) it sends the whole index as a jar ("T") the first time or when the changes
 * could not be applied, the changes recorded since the last send ("C"), or that nothing changed
 * ("F").
 */
public class IndexServerFeed extends Thread {
	private String _name;
	private String _indexFileName;
	private String _serverId;
	private ISRHClient _isc;
	private long _timeoutMs;
	/**
	 * Starts true, so the first round sends an index rather than "F".
	 */
	private volatile boolean _changed = true;
	private volatile boolean _stopped = false;
	/**
	 * Stays false until a "T" send succeeds; while false, sendOnce skips the "C" attempt and goes
	 * straight to the full jar.
	 */
	private boolean _fullSent = false;
	private Date _lastUpdate = null;
	private IndexChangeTracker _tracker = new IndexChangeTracker();

	public IndexServerFeed(String name, String indexFileName, String serverId, ISRHClient isc, int timeoutMin) {
		this(name, indexFileName, serverId, isc, timeoutMin, null);
	}

	public IndexServerFeed(String name, String indexFileName, String serverId, ISRHClient isc, int timeoutMin,
			IndexChangeService ics) {
		super("IndexServerFeed " + name);
		setDaemon(true);
		_name = name;
		_indexFileName = indexFileName;
		_serverId = serverId;
		_isc = isc;
		// Minutes are turned into milliseconds as a long, so large values cannot overflow; for
		// example, 15 gives 900000.
		_timeoutMs = timeoutMin * 60000L;
		CMIndex.setICT(_tracker);
	}

	public void run() {
		while (!_stopped) {
			try {
				// With no client given, CMIndex is asked again each round; if it still has none,
				// the round does nothing and is retried after the wait.
				if (_isc == null) {
					_isc = CMIndex.getISForServer();
				}
				if (_isc != null) {
					sendOnce();
				}
			} catch (Exception e) {
				System.out.println("IndexServerFeed: could not update the index server: " + e);
			}
			// Waiting on this pairs with the notifyAll in stopISF, so a stop ends the wait early;
			// checking _stopped under the lock skips the wait when the stop came first.
			synchronized (this) {
				try {
					if (!_stopped) {
						wait(_timeoutMs);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread without a further send.
					return;
				}
			}
		}
	}

	/** One update of the index server. */
	public void sendOnce() throws IOException, DataAccessException {
		if (!_changed) {
			_isc.sendIndex(_name, "F", null);
			_lastUpdate = new Date();
			return;
		}
		// Cleared before sending, so a change reported during the send sets it again and is picked
		// up next round.
		_changed = false;
		File tmp = File.createTempFile("isf", _fullSent ? ".chg" : ".jar");
		try {
			boolean sent = false;
			if (_fullSent) {
				writeChanges(tmp, _tracker.takeChanges());
				sent = _isc.sendIndex(_name, "C", tmp);
			}
			// A "C" answer other than "success" falls through to a full send, as does any round in
			// which no full copy has been sent yet.
			if (!sent) {
				// The index is finalized and held for writing while the jar is built, so its files
				// cannot change mid-copy. Changes recorded so far are drained and dropped, because
				// the jar already contains them.
				CMIndex.finalizeIndex();
				CMIndex.startWrite();
				try {
					_tracker.takeChanges();
					writeJar(tmp);
				} finally {
					CMIndex.finishWrite();
				}
				_isc.sendIndex(_name, "T", tmp);
				_fullSent = true;
			}
			_lastUpdate = new Date();
		} catch (IOException e) {
			// sent again next time, as a whole index (the server may have lost its copy)
			_changed = true;
			_fullSent = false;
			throw e;
		} finally {
			// The temp file is removed whether the send succeeded, fell back or threw.
			tmp.delete();
		}
	}

	private void writeChanges(File f, Vector changes) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
		for (int i = 0; i < changes.size(); i++) {
			oos.writeObject(changes.get(i));
		}
		oos.close();
	}

	/** The jar: cmindex.luc/<files>, macl.obj (the place's read permissions) and id.txt. */
	private void writeJar(File f) throws IOException {
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(f));
		try {
			File dir = new File(_indexFileName);
			File[] files = dir.listFiles();
			byte[] buf = new byte[32768];
			for (int i = 0; files != null && i < files.length; i++) {
				// Lock files, whose names end in "lock", are left out of the jar.
				if (files[i].isFile() && !files[i].getName().endsWith("lock")) {
					jar.putNextEntry(new ZipEntry("cmindex.luc/" + files[i].getName()));
					FileInputStream in = new FileInputStream(files[i]);
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						jar.write(buf, 0, n);
					}
					in.close();
					jar.closeEntry();
				}
			}
			jar.putNextEntry(new ZipEntry("macl.obj"));
			// This stream is flushed but not closed, because closing it would close the jar before
			// id.txt is written.
			ObjectOutputStream oos = new ObjectOutputStream(jar);
			oos.writeObject(CMIndex.masterAcl);
			oos.flush();
			jar.closeEntry();
			jar.putNextEntry(new ZipEntry("id.txt"));
			// EncodedIndex.readSid reads the first line of this entry on the server side.
			jar.write(_serverId.getBytes("UTF-8"));
			jar.closeEntry();
		} finally {
			jar.close();
		}
	}

	public synchronized void stopISF() {
		_stopped = true;
		notifyAll();
	}

	public void setIndexChanged(boolean changed) {
		_changed = changed;
	}

	public ISRHClient getISClient() {
		return _isc;
	}

	public void setISClient(ISRHClient isc) {
		_isc = isc;
	}

	public Date getLastUpdateTime() {
		return _lastUpdate;
	}

	public void setISFName(String name) {
		_name = name;
	}

	public void setDir(String indexFileName) {
		_indexFileName = indexFileName;
	}

	public void setISFId(String serverId) {
		_serverId = serverId;
	}
}
