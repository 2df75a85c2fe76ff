/*
 * Keeps one Record per server key (a stored copy of the entry plus its timestamps, last response
 * time and status) in a table. loadFromFile fills that table from disk and persistChange writes it
 * back. Every mutator sets _dirty, so persistChange writes only after a change, and callers choose
 * when to call it. Entries go in and come out as copies, so no caller ever holds a stored entry.
 * All table access locks the cache, but checkExpired lets go of the lock before it calls the
 * listener.
 */
package nlk.serverManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The servers seen before, kept in a file between runs (Java serialization of the version and
 * the table key -> Record). Entries handed out are copies marked "from cache".
 */
public class ServerCache
{
    /**
     * Written as the first int of the file, ahead of the table; loadFromFile stores whatever int
     * it reads there into _version.
     */
    public static final int VERSION = 1;

    private String _path;
    /**
     * A record counts as expired when its _timeStamp is older than the current time minus this
     * many milliseconds.
     */
    private long _maxAgeMillis;
    private CacheListener _listener;
    /**
     * Maps ServerEntry.getKey() to a Record; loadFromFile replaces the whole table at once.
     */
    private Hashtable _records = new Hashtable();
    private int _version = 0;
    private boolean _dirty = false;

    public ServerCache(String path, long maxAgeMillis, CacheListener listener)
    {
        _path = path;
        _maxAgeMillis = maxAgeMillis;
        _listener = listener;
    }

    /**
     * 0 while no cache file of this format has been read, else the version of the file.
     */
    public synchronized int version()
    {
        return _version;
    }

    public synchronized void loadFromFile()
    {
        File file = new File(_path);
        // With no file, or a directory at the path, the records stay as they are, and version()
        // stays 0 if nothing was loaded before.
        if (!file.isFile())
            return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            int version = in.readInt();
            Hashtable records = (Hashtable) in.readObject();
            // Table and version are assigned only after both reads succeed, so a truncated or
            // foreign file leaves the current records and version in place.
            _records = records;
            _version = version;
        } catch (Exception e) {
            System.out.println("ServerCache: could not read " + _path + ": " + e);
        }
    }

    /**
     * Writes the cache if it changed since the last write.
     */
    public synchronized void persistChange()
    {
        if (!_dirty)
            return;
        File file = new File(_path);
        // The table goes to a side file first, so a write that fails midway never leaves the real
        // file half written.
        File tmp = new File(_path + ".tmp");
        try {
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeInt(VERSION);
                out.writeObject(_records);
            }
            // If the rename fails (for example because the target exists), the old file is deleted
            // and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
            // Reached only when nothing threw; after an exception _dirty stays set and the next
            // call tries again.
            _dirty = false;
        } catch (Exception e) {
            System.out.println("ServerCache: could not write " + _path + ": " + e);
        }
    }

    public synchronized Enumeration getCachedServerEntries(String serviceType)
    {
        Vector v = new Vector();
        for (Enumeration e = _records.elements(); e.hasMoreElements();) {
            Record r = (Record) e.nextElement();
            if (r._entry.getServiceType().equals(serviceType)) {
                // Each match is a fresh copy flagged fromCache, so callers can change it without
                // touching the stored record.
                ServerEntry se = r._entry.getCopy();
                se.getSourceInfoRef().setFromCache(true);
                v.add(se);
            }
        }
        return v.elements();
    }

    public synchronized void cacheServerEntry(ServerEntry serverEntry)
    {
        Record r = (Record) _records.get(serverEntry.getKey());
        if (r == null) {
            r = new Record();
            // The timestamp is set only when the key is new; replacing the entry of a known key
            // keeps its age, which only updateTimeStamp renews.
            r._timeStamp = System.currentTimeMillis();
            _records.put(serverEntry.getKey(), r);
        }
        r._entry = serverEntry.getCopy();
        // The stored copy is flagged not-from-cache; getCachedServerEntries sets the flag only on
        // the copies it hands out.
        r._entry.getSourceInfoRef().setFromCache(false);
        _dirty = true;
    }

    public synchronized void unCacheServerEntry(ServerEntry serverEntry)
    {
        // Only an actual removal marks the cache as changed.
        if (_records.remove(serverEntry.getKey()) != null)
            _dirty = true;
    }

    public synchronized void updateTimeStamp(ServerEntry serverEntry)
    {
        // Keys that are not cached are ignored, here and in the other update methods.
        Record r = (Record) _records.get(serverEntry.getKey());
        if (r != null) {
            r._timeStamp = System.currentTimeMillis();
            _dirty = true;
        }
    }

    public synchronized void updateLastUsageRank(ServerEntry serverEntry)
    {
        Record r = (Record) _records.get(serverEntry.getKey());
        if (r != null) {
            r._lastUsed = System.currentTimeMillis();
            _dirty = true;
        }
    }

    public synchronized void updateLastResponseTime(ServerEntry serverEntry, long timeMillis)
    {
        Record r = (Record) _records.get(serverEntry.getKey());
        if (r != null) {
            r._lastResponseTime = timeMillis;
            _dirty = true;
        }
    }

    public synchronized void updateLastStatus(ServerEntry serverEntry, String status)
    {
        Record r = (Record) _records.get(serverEntry.getKey());
        if (r != null) {
            r._lastStatus = status;
            _dirty = true;
        }
    }

    /**
     * Tells the listener of each entry of the type not seen for longer than the maximum age.
     */
    public void checkExpired(String serviceType)
    {
        Vector expired = new Vector();
        synchronized (this) {
            // Example: max age 60000 ms at time 100000 gives a limit of 40000; a record stamped
            // 39999 expires, one stamped 40000 does not.
            long limit = System.currentTimeMillis() - _maxAgeMillis;
            for (Enumeration e = _records.elements(); e.hasMoreElements();) {
                Record r = (Record) e.nextElement();
                if (r._entry.getServiceType().equals(serviceType) && r._timeStamp < limit)
                    expired.add(r._entry.getCopy());
            }
        }
        // The listener runs without the cache's lock, so it can call back into the cache, for
        // example to uncache the entry; it gets copies, not stored entries.
        for (int i = 0; i < expired.size(); i++)
            _listener.entryHasExpired((ServerEntry) expired.get(i));
    }

    /**
     * Serialized with the table; holds the stored entry copy and the values the update methods
     * set.
     */
    static class Record implements Serializable
    {
        private static final long serialVersionUID = 1L;
        ServerEntry _entry;
        long _timeStamp;
        long _lastUsed;
        long _lastResponseTime;
        String _lastStatus;
    }
}
