/*
 * Keeps, for each service type, a list of known servers gathered from SLP lookups, a cache file, a
 * default list and servers added by the user, and tells registered listeners when entries are
 * added (event code 1), updated (2) or removed (3). Setup runs in two stages: init1 stores the
 * settings that the lazily built singleton reads, and any addServerListener call made before init2
 * is queued and replayed by init2. New entries go through addServer, which settles server-ID and
 * key conflicts, merges them with the stored entry or inserts them through addServerEntry, and may
 * start a ping. Every change is reported through notifyServerAdded, notifyServerUpdated or
 * notifyServerRemoved, which also write to or drop from the ServerCache. Location, status and
 * cache tasks are scheduled per service type on three TaskManagers.
 */
package nlk.serverManager;

import core.util.SysUtils;

import edu.cyverix.io.RequestListener;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.util.TaskManager;

import us.ihmc.slp.ServiceLocationManager;
import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;
import us.ihmc.slp.util.ServiceLocator;
import us.ihmc.util.ThreadPool;

public class ServerListManager implements CacheListener, RequestListener {

    // Cache entry lifetime (Value in miliseconds)
    public static final long CACHE_LIFETIME = 2*24*60*60*1000; // 2 days

    // message on debugging version
    public static final boolean DEBUG = true;

    /**
     * BUILD_VERSION is compared against these three constants, so with BUILD_VERSION = 2 only
     * isPublicVersion returns true.
     */
    private static final int INTERNAL_VERSION = 1;

    private static final int PUBLIC_VERSION = 2;

    private static final int COMMERCIAL_VERSION = 3;

    private static final int BUILD_VERSION = 2;

    /**
     * Both thread pools are created with this value, and setBackgroundMode shrinks the main pool
     * back to it.
     */
    private static final int MAX_INITIAL_SIZE = 2;

    private static final int MAX_THREAD_IDLE_TIME = 1000;

    /**
     * The cache task repeats every 900,000 ms (15 minutes) after a first delay of 300,000 ms (5
     * minutes), as scheduled in addServerListener.
     */
    public static final long CACHE_TASK_PERIOD = 15*60*1000;

    public static final long CACHE_TASK_DELAY = 5*60*1000;

    /**
     * checkPing compares against this type: such entries are pinged only while marked preferred.
     */
    protected static final String CMAPV3_SERVICE_TYPE = "cmapV3";

    protected static final boolean SHOW_TRYING_STATUS_ON_PING_TASK = true;

    protected static final boolean PREFERRED_LIST_MODE = true;

    protected static final boolean EXPIRE_CACHE_ENTRIES = false;

    private static ServerListManager _serverListManager;
    private static AppSettings _settings;
    /**
     * Set by init1. getInstance refuses to build the singleton until it is true.
     */
    private static boolean _inited = false;
    /**
     * Set by init2. While it is false, addServerListener queues registrations and refresh does
     * nothing.
     */
    private static boolean _inited2 = false;
    /**
     * Holds ServerRegInfo records for listeners registered before stage 2. init2 replays them and
     * then empties it.
     */
    private static Vector _delayedRegs = new Vector();

    /**
     * Runs both stages in the required order for callers that have the settings ready and no
     * listeners to defer.
     */
    public static void init(AppSettings settings) {
        init1(settings);
        init2();
    }

    /**
     * Only the settings are stored here. The manager itself is built later by getInstance, and its
     * constructor reads them through SLMConfig.
     */
    public static void init1(AppSettings settings) {
        String logID = "init1:: ";
        if(_inited) {
            log(logID + "ServerListManager is already initialized (stage 1).");
            return;
        }
        _inited = true;
        if(settings == null)
            throw new NullPointerException("settings");
        _settings = settings;
        log(logID + "Init stage 1 completed.");
    }

    /**
     * Replays deferred registrations on the singleton. The queue can only be filled through
     * addServerListener, an instance method, so _serverListManager exists whenever there is
     * something to replay.
     */
    public static void init2() {
        String logID = "init2:: ";
        if(_inited2) {
            log(logID + "ServerListManager is already initialized (stage 2).");
        }
        // This flag must be set before the replay loop, or each replayed addServerListener call
        // would see stage 2 unfinished and queue itself again.
        _inited2 = true;
        if(_delayedRegs.size() > 0) {
            log(logID + "Init stage 2: registering listeners...");
            for(Enumeration e = _delayedRegs.elements(); e.hasMoreElements();) {
                ServerRegInfo sri = (ServerRegInfo)e.nextElement();
                _serverListManager.addServerListener(sri.serviceType(), sri.serverListener(), sri.locationPeriod(), sri.statusPeriod());
            }
            // Emptying the queue keeps a later call to init2 from registering the same listeners
            // twice.
            _delayedRegs.clear();
        } else {
            log(logID + "Init stage 2: no pending registrations.");
        }
        log(logID + "Init stage 2 completed.");
    }

    /**
     * The singleton is created lazily under the class lock, so concurrent first calls build only
     * one instance.
     */
    public static synchronized ServerListManager getInstance() throws Exception
    {
        if(_inited == false)
            throw new Exception("ServerListManager hasn't been initialized. Call init() first.");
        if (_serverListManager == null)
            _serverListManager = new ServerListManager();
        return _serverListManager;
    }

    /**
     * @return true if we're running a public release version
     */
    public static boolean isPublicVersion()
    {
        return BUILD_VERSION == PUBLIC_VERSION;
    }

    /**
     * @return tur if we're running a commercial release version
     */
    public static boolean isCommercialVersion()
    {
        return BUILD_VERSION == COMMERCIAL_VERSION;
    }

    /**
     * @return true if we're running an internal release version
     */
    public static boolean isInternalVersion()
    {
        return BUILD_VERSION == INTERNAL_VERSION;
    }

    public void setAgentID(String agentID)
    {
        _slmConfig.setAgentID(agentID);
    }

    /**
     * @return list of servers (ServerInfo objects) for the given
     * service type that are published in SLP. Calling this method
     * causes ServerListManager to send a service request over the network.
     * This method does NOT offload the task to a separate thread.
     */
    public Enumeration getListOfServers(String serviceType) throws Exception {
        // The SLP request runs on the calling thread. The returned ServerInfoEnumeration converts
        // each ServiceInfo only as it is read.
        String logID = "getListOfServers:: ";
        // With location disabled (system property location.enabled) or in offline mode, no network
        // request is made and an empty enumeration is returned.
        if(!_locationEnabled || isOffline()) {
            log(logID + "Returning an empty list because online mode is turned off or location is disabled.");
            return new Vector(0).elements();
        }
        log(logID + "Get list of servers from SLP for service type " + serviceType);
        String scopeList = _slmConfig.getScopeList();
        // A configured scope list is split into single scope names. Without one, the SLP library
        // falls back to its own configured default scope.
        if(scopeList != null) {
            log(logID + "Scope: " + scopeList);
            Vector scopeListVector = getScopeListVector();
            return new ServerInfoEnumeration(ServiceLocator.getListOfServices(serviceType, scopeListVector));
        } else {
            log(logID + "Use default scope from the SLP configuration file.");
            return new ServerInfoEnumeration(ServiceLocator.getListOfServices(serviceType));
        }
    }

    /**
     * Returns a list of serverInfo objects corresponding to the cached entries.
     * The results returned by this method are not necessarily up-to-date, but
     * the method itself is much faster than calling getListOfServers.
     */
    public Enumeration getCachedListOfServers(String serviceType) {
        // The vector is filled in full before it is returned, so entries added or removed
        // afterwards do not change which servers the caller sees.
        java.util.Vector v = new java.util.Vector();
        for(Enumeration e = getServerEntries(serviceType); e.hasMoreElements();) {
            ServerEntry se = (ServerEntry)e.nextElement();
            v.add(se.getServerInfoRef());
        }
        return v.elements();
    }

    /**
     * Returns a list of cached ServerEntry objects. The objects returned by
     * this method are copies, therefore they are safe to be handed out to
     * clients.
     */
    public Enumeration getCachedListOfServerEntries(String serviceType) {
        java.util.Vector v = new java.util.Vector();
        // Each entry goes through getCopy, which the doc comment above relies on to keep clients
        // from altering the stored entries.
        for(Enumeration e = getServerEntries(serviceType); e.hasMoreElements();)
            v.add(((ServerEntry)e.nextElement()).getCopy());
        return v.elements();
    }

    /**
     * Sets the SLP scope list and removes the servers that don't belong to it.
     * @param scopeList the SLP scope list, separated by commas or spaces.
     */
    public synchronized void setScopeList(String scopeList) {
        log("setScopeList:: " + "Set scope list to: " + scopeList);
        _slmConfig.setScopeList(scopeList);
        // The thread pool is cleared before old-scope entries are removed, and
        // removeAllServersByScope keeps user-added entries and leaves the cache as it is.
        _threadPool.clear();
        removeAllServersByScope(getScopeListVector());
    }

    /**
     * @return the SLP scope list.
     */
    public String getScopeList()
    {
        return _slmConfig.getScopeList();
    }

    /**
     * @return the default SLP scope list.
     */
    public String getDefaultScopeList()
    {
        return _slmConfig.getDefaultScopeList();
    }

    /**
     * @return the SLP scope list specified as a vector of strings.
     */
    public Vector getScopeListVector()
    {
        // The scope string is split on commas and spaces. For example, "DEFAULT, lab" gives
        // ["DEFAULT", "lab"], and a null list gives an empty vector.
        return stringListToVector(getScopeList());
    }

    /**
     * @return true - secure mode on
     */
    public boolean getSecureMode()
    {
        return _secureMode;
    }

    /**
     * Turns secure mode on or off. If secure mode is turned on,
     * only servers that support secure mode are advertized
     * via addServerListener.
     */
    public synchronized void setSecureMode(boolean secureMode)
    {
        // Only a real change does anything. Switching on drops insecure entries from the in-memory
        // lists but leaves them in the cache. Switching off runs a location refresh, so servers
        // still in the cache can be loaded back.
        if(_secureMode == false) {
            if(secureMode == false)
                return;
            // The flag is set before the removal sweep, so addServerEntry already rejects insecure
            // servers while the sweep runs.
            _secureMode = secureMode;
            _slmConfig.setSecureMode(secureMode);
            removeAllInsecureServers();
            return;
        }
        if(secureMode == true)
            return;
        _slmConfig.setSecureMode(secureMode);
        _secureMode = secureMode;
        // location=true and status=false: each service type reloads its cached and default entries
        // and looks up SLP again, and the status task runs with a false flag.
        refreshAll(true, false);
    }

    public void setDSList(String dsList)
    {
        log("setDSList:: " + "Set DS list to: " + dsList);
        _slmConfig.setDSList(dsList);
    }

    public String getDSList()
    {
        return _slmConfig.getDSList();
    }

    public String getDefaultDSList()
    {
        return _slmConfig.getDefaultDSList();
    }

    public int getSLPPort()
    {
        return _slmConfig.getSLPPort();
    }

    /**
     * Internal method for caching the list without notifying any objects of new or deleted servers.
     */
    public void cacheList(String serviceType, long locationPeriod, long statusPeriod)
    {
        // A fresh do-nothing listener is made on each call, so the call only serves to create the
        // list, load cached entries and schedule the periodic tasks for the service type.
        addServerListener(serviceType, new MyServerListenerImpl(), locationPeriod, statusPeriod);
    }

    /**
     * Registers the listener, replays existing entries to it, starts the background load from
     * cache and the default list, and schedules tasks. locationPeriod > 0 repeats from time 0, 0
     * runs once now, and a negative value schedules nothing. statusPeriod > 0 waits one period
     * before the first run.
     */
    public void addServerListener(String serviceType, ServerListener serverListener, long locationPeriod, long statusPeriod) {
        String logID = "addServerListener:: ";
        if(_inited2 == false) {
            log(logID + "Registration will not be completed until stage 2 of initilization.");
            _delayedRegs.addElement(new ServerRegInfo(serviceType, serverListener, locationPeriod, statusPeriod));
            return;
        }
        log(logID + "Add server listener " + serverListener + ", service type: " + serviceType);
        boolean doInitialList = false;
        // Checked before registering, so registering the same listener again for the same type
        // does not replay the existing servers to it a second time.
        if(!_listenerListManager.isRegistered(serverListener, serviceType)) {
            doInitialList = true;
        }
        _listenerListManager.addServerListener(serviceType, serverListener, locationPeriod, statusPeriod);
        synchronized(_serverLists) {
            ServerList serverList = getServerList(serviceType);
            // The ServerList must exist before loadInitialList runs, because addServer reads the
            // list for the type without a null check.
            if(serverList == null) {
                serverList = new ServerList(serviceType);
                _serverLists.put(serviceType, serverList);
            }

            // Replayed add events (code 1) go to this listener only, on the calling thread, while
            // _serverLists is locked.
            if (doInitialList)
            {
                // notify the new listener about all existing servers
                Enumeration e = serverList.elements();
                while(e.hasMoreElements()) {
                    ServerEntry serverEntry = (ServerEntry)e.nextElement();
                    notifyListener(serverListener, new ServerEvent(serverEntry, 1));
                }
            }
        }

        // load the servers from the cache, if haven't been loaded
        loadInitialList(serviceType);

        if(_locationEnabled && locationPeriod >= 0) {
            LocationTask locationTask = new LocationTask(this, serviceType);
            // For example, locationPeriod = 300000 schedules a repeating task starting at once and
            // logs "300 seconds".
            if(locationPeriod > 0) {
                _locationTaskManager.schedule(locationTask, 0, locationPeriod);
                log(logID + "Location task created: " + toSeconds(locationPeriod) + " seconds.");
            } else {
                _locationTaskManager.scheduleNow(locationTask);
            }
        } else {
            log(logID + "LocationTimer is disabled. No location task was created.");
        }

        // if contains a status period,
        // then create a status task and add it to the timer.
        // but make sure that we have any value for the status period.
        if(_statusEnabled && statusPeriod > 0) {
            StatusTask statusTask = new StatusTask(this, serviceType, false);
            // The first status check runs one period after registration rather than at once,
            // because new entries are already pinged in addServer.
            _statusTaskManager.schedule(statusTask, statusPeriod, statusPeriod);
            log(logID + "Status task created: " + toSeconds(statusPeriod) + " seconds.");
            // The cache task exists only alongside a status task. It uses fixed timing (5-minute
            // delay, 15-minute period) no matter what statusPeriod is.
            if (_cacheEnabled)
            {
                CacheTask cacheTask = new CacheTask( _serverCache, serviceType );
                _cacheTaskManager.schedule(cacheTask, CACHE_TASK_DELAY, CACHE_TASK_PERIOD);
            }
        } else {
            log(logID + "StatusTimer is disabled. No status task was created.");
        }
    }

    /**
     * Removes a server listener. When the service type has no listeners
     * left, all of its tasks are canceled.
     */
    public void removeServerListener(String serviceType, ServerListener serverListener)
    {
        String logID = "removeServerListener:: ";
        log(logID + "Remove listener: " + serverListener + ", service type: " + serviceType);
        _listenerListManager.removeServerListener(serviceType, serverListener);
        // The tasks are cancelled by service type, not by listener, so they stop only after the
        // last listener for the type is gone.
        if(!_listenerListManager.hasListeners(serviceType) == true) {
            log(logID + "Canceling all tasks for listener: " + serverListener);
            _locationTaskManager.cancelTask(serviceType);
            _statusTaskManager.cancelTask(serviceType);
            _cacheTaskManager.cancelTask(serviceType);
        }
    }

    /**
     * Internaly, SLM will run certain tasks on a separate thread pool.
     * In background mode the pool is shrunk to reduce the load on the system.
     */
    public void setBackgroundMode(boolean background)
    {
        // The pool is resized only on a real change. Background mode uses MAX_INITIAL_SIZE (2) and
        // foreground uses _maxThreadPoolSize (3 on Windows, 20 elsewhere). The auxiliary pool is
        // never resized here.
        if(_bgMode) {
            if(!background) {
                _bgMode = false;
                _threadPool.setSize(_maxThreadPoolSize);
            }
        } else {
            if(background) {
                _bgMode = true;
                _threadPool.setSize(MAX_INITIAL_SIZE);
            }
        }
    }

    /**
     * @return is background mode enabled
     */
    public boolean getBackgroundMode()
    {
        return _bgMode;
    }

    /**
     * Informs ServerListManager about a new, user added server.
     */
    public void addServer(ServerInfo serverInfo) {
        addServer(serverInfo, false);
    }

    /**
     * Informs ServerListManager about a new, user added server.
     * A temporary server is not written to the cache.
     */
    public void addServer(ServerInfo serverInfo, boolean temporary) {
        String logID = "addServer:: ";
        // May change the passed ServerInfo so that its registered address is the loopback address,
        // when that address belongs to this machine.
        serverInfo = checkForLocalServerInfo(serverInfo);
        log(logID + "Add server: " + serverInfo.getKey() + ":" + serverInfo.getWebserverPortNumber());

        SourceInfo sourceInfo = new SourceInfo();
        // Marked as user-added, so later removal by scope or insecurity sweeps with
        // includeUserAdded false keeps it, and checkReplace and checkUpdate never let a discovered
        // record overwrite it.
        sourceInfo.setFoundViaUserAdded(true);
        ServerEntry serverEntry = new ServerEntry(serverInfo, sourceInfo);
        // A temporary entry is listed and reported like any other but is skipped by the cache
        // writes in notifyServerAdded and notifyServerUpdated.
        serverEntry.setTemporary(temporary);
        // Goes through the fromCache = false path of addServer, so an existing entry with the same
        // key is merged rather than left alone.
        addServer(serverEntry);
    }

    /**
     * Removes a server from the list of ServerEntries and from the cache.
     */
    public void removeServer(ServerInfo serverInfo) {
        log("removeServer:: " + serverInfo.getKey());
        String serviceType = serverInfo.getServiceType();
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            ServerEntry serverEntry = (ServerEntry)serverList.get(serverInfo.getKey());
            // permanently=true: the entry is removed even if user-added and is also dropped from
            // the cache.
            if(serverEntry != null)
                removeServerEntry(serverEntry, true);
        }
    }

    /**
     * Removes all servers for a specific service type from the cache of ServerEntries.
     */
    public synchronized void removeAllServers(String serviceType) {
        // Each entry is removed permanently (including user-added ones and their cache records),
        // then the list itself is dropped, so a later addServerListener for this type starts from
        // an empty list.
        log("removeAllServers:: " + serviceType);
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            Enumeration e = serverList.elements();
            while(e.hasMoreElements())
                removeServerEntry((ServerEntry)e.nextElement(), true);
        }
        _serverLists.remove(serviceType);
    }

    /**
     * Removes all servers that are not in a given list of scopes.
     */
    public void removeAllServersByScope(Vector scopeList)
    {
        // Holding the map lock keeps service types from being added or removed while the keys are
        // walked.
        synchronized(_serverLists) {
            Enumeration e = _serverLists.keys();
            while(e.hasMoreElements())
                removeAllServersByScope((String)e.nextElement(), scopeList);
        }
    }

    /**
     * Removes all servers that don't support secure mode,
     * without removing them from the cache.
     */
    public void removeAllInsecureServers()
    {
        synchronized(_serverLists) {
            Enumeration e1 = _serverLists.keys();
            while(e1.hasMoreElements()) {
                String serviceType = (String)e1.nextElement();
                Enumeration e2 = getServerEntries(serviceType);
                while(e2.hasMoreElements()) {
                    ServerEntry serverEntry = (ServerEntry)e2.nextElement();
                    // removeServerEntry(entry, true, false): user-added entries go too, but the
                    // cache keeps them so they can return once secure mode is off.
                    if(serverEntry.getServerInfoRef().secureModeSupported() == false)
                        removeServerEntry(serverEntry, true, false);
                }
            }
        }
    }

    /**
     * Removes all servers that are not in a given list of scopes.
     */
    public void removeAllServersByScope(String serviceType, Vector scopeList) {
        log("removeAllServersByScope:: " + "Remove all servers " + serviceType + " that don't belong to scope: " + scopeList);
        // An entry with no scope is removed, and so is one whose scope names none of the given
        // scopes. For example, with scopes ["DEFAULT"], an entry scoped "lab" is removed, while
        // one scoped "lab, DEFAULT" stays. Removal here spares user-added entries and the cache.
        for(Enumeration e = getServerEntries(serviceType); e.hasMoreElements();) {
            ServerEntry serverEntry = (ServerEntry)e.nextElement();
            if(serverEntry.getScope() == null || containsScope(serverEntry, scopeList) == false)
                removeServerEntry(serverEntry, false);
        }
    }

    /**
     * CacheListener callback from ServerCache. It does nothing, so an expired entry stays both in
     * the list and in the cache.
     */
    public synchronized void entryHasExpired(ServerEntry se) {
        // expired cache entries are kept
    }

    /**
     * Refreshes a specific service type. This includes checking SLP
     * and the DS and repeating loading cached entries.
     */
    public void refresh(String serviceType)
    {
        refresh(serviceType, true, true);
    }

    /**
     * Refreshes a specific service type. This includes checking SLP
     * and the DS and repeating loading cached entries.
     */
    public void refresh(String serviceType, boolean location, boolean status) {
        // Reloads cached and default entries, then queues a one-off location task and a one-off
        // status task with the given flags. Unlike addServerListener, it does not check
        // location.enabled or status.enabled first.
        String logID = "refresh:: ";
        if(_inited2 == false) {
            log(logID + "operation cannot be performed before stage 2 of initialization.");
            return;
        }
        log(logID + "Refresh " + serviceType);
        // Clears the cache kept by ProxyConnection before new lookups are queued.
        ProxyConnection.clearCache();
        loadInitialList(serviceType);
        LocationTask locationTask = new LocationTask(this, serviceType, location);
        _locationTaskManager.scheduleNow(locationTask);
        StatusTask statusTask = new StatusTask(this, serviceType, status);
        _statusTaskManager.scheduleNow(statusTask);
    }

    /**
     * Refreshes all service types. This includes checking SLP
     * and the DS and repeating loading cached entries.
     */
    public void refreshAll()
    {
        refreshAll(true, true);
    }

    public void refreshAll(boolean location, boolean status) {
        log("refreshAll:: " + "Refresh all.");
        // The map stays locked while every known service type is refreshed, so types added during
        // the loop are not skipped half way.
        synchronized(_serverLists) {
            Enumeration e = _serverLists.keys();
            while(e.hasMoreElements()) {
                refresh((String)e.nextElement(), location, status);
            }
        }
    }

    /**
     * Internal method.
     */
    public void setPreferred(String serviceType, ServerEntry serverEntry, boolean preferred) {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            // Locks the individual list so that the check and the info replacement on the stored
            // entry happen together.
            synchronized(serverList) {
                ServerEntry se = (ServerEntry)serverList.get(serverEntry.getKey());
                // XOR: acts only when the stored flag differs from the requested one, so repeated
                // calls send no events.
                if(se != null && (se.getServerInfoRef().isPreferred() ^ preferred)) {
                    ServerEntry oldSE = se.getCopy();
                    // The ServerInfo is copied and the copy swapped in, so oldSE still holds the
                    // old flag for the update event.
                    ServerInfo serverInfo = (ServerInfo)se.getServerInfoRef().getCopy();
                    serverInfo.setPreferred(preferred);
                    se.setServerInfoRef(serverInfo);
                    notifyServerUpdated(se, oldSE);
                    if(preferred) {
                        // Becoming preferred can make a cmapV3 entry pingable (see checkPing), so
                        // an entry that is not "up" is pinged at once rather than at the next
                        // status run.
                        if(se.getServerInfoRef().getStatus().equals("up") == false) {
                            PingerTask pingerTask = PingerTaskFactory.createPingerTask(this, se, getTimeoutArray());
                            pingerTask.setRefreshing(true);
                            pingerTask.go();
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the initial list of servers of a given service type:
     * first the cached servers, then the default list.
     */
    public void loadInitialList(String serviceType) {
        // load cache object first (if needed)
        if(!_cacheLoaded) {
            // The cache file is read once per manager on the calling thread. After that,
            // _cacheLoaded skips the file and only the per-type copy below is repeated.
            _serverCache.loadFromFile();
            _cacheLoaded = true;
        }

        // load the list of cached entries into memory
        log("loadCache:: " + "Load cached entries for service type " + serviceType);
        // Each call starts its own thread, so overlapping calls can run at the same time. The
        // containsServer checks and the synchronized addServer keep one entry per key.
        Runnable loader = new Runnable() {
            public void run() {
                // load the servers from the cache, if not done already
                if(_cacheEnabled) {
                    for(Enumeration e = _serverCache.getCachedServerEntries(serviceType); e.hasMoreElements();) {
                        ServerEntry serverEntry = (ServerEntry)e.nextElement();
                        // XXX we shouldn't have to fake usage
                        ServerStats.addToMostUsedList(serverEntry);
                        if(containsServer(serviceType, serverEntry.getKey()) == false)
                            addServer(serverEntry, true);
                    }
                }
                // The default list is loaded after the cached entries, so a cached record with the
                // same key is the one that is kept.
                loadDefaultList(serviceType);

            }
        };
        // load the cached and default entries on a separate thread
        Thread thread = new Thread(loader);
        thread.setName("SLM_LoadCacheThread");
        thread.start();
    }

    /**
     * Loads the default pre-configured servers of a given service type.
     */
    public void loadDefaultList(String serviceType)
    {
        // load the default list of servers into memory
        Enumeration e = DefaultList.getDefaultListOfServers(serviceType);
        while(e.hasMoreElements()) {
            ServerEntry serverEntry = (ServerEntry)e.nextElement();
            // Default servers are added through the fromCache=true path, so they never overwrite
            // an entry that is already listed.
            if(!containsServer(serviceType, serverEntry.getKey()))
                addServer(serverEntry, true);
        }
    }

    /**
     * Causes the cache to be written out to disk.
     */
    public void saveCache()
    {
        _serverCache.persistChange();
    }

    /**
     * Turns offline mode on or off and refreshes all service types.
     */
    public synchronized void setOfflineMode(boolean offlineMode) {
        // The flag is set first, so status updates from the refresh below already see the new
        // mode, and updateServerStatus forces "down" while offline.
        _offlineMode = offlineMode;
        // A failure to switch the SLP locator is printed and not passed on, and the refresh still
        // runs.
        try {
            ServiceLocationManager.getLocator(null).setOnlineMode(!_offlineMode);
        } catch(Exception e) {
            e.printStackTrace();
        }
        refreshAll(true, true);
    }

    /**
     * @return true if ServerListManager is in offline mode
     */
    public synchronized boolean isOffline()
    {
        return _offlineMode;
    }

    /**
     * Only connectionStatus STATUS_OK is handled, and only for connections that carry a
     * "serviceType" attribute.
     */
    public void requestSent(HostConnectionInfo connInfo, int connectionStatus) {
        // RequestSender callback. A successful request to a known server raises that server's
        // usage rank in the cache. Connections with no "serviceType" value, or to unknown keys,
        // are ignored.
        if(connectionStatus == STATUS_OK) {
            String serviceType = (String)connInfo.get("serviceType");
            if(serviceType != null) {
                ServerEntry serverEntry = getServerEntry(serviceType, connInfo.getKey());
                if(serverEntry != null)
                _serverCache.updateLastUsageRank(serverEntry);
            }
        }
    }

    /**
     * Sets the registered address to the loopback address
     * if it belongs to one of the local network interfaces.
     */
    protected ServerInfo checkForLocalServerInfo(ServerInfo serverInfo) {
        // Resolves the registered address and checks it against every address of every local
        // interface. On a match the passed ServerInfo itself is changed. If resolution or
        // interface listing fails, the info is returned unchanged.
        String logID = "checkForLocalServerInfo:: ";
        // first, check if the server is running on the local host
        try {
            InetAddress inetAddr = InetAddress.getByName(serverInfo.getRegIPAddress());
            boolean foundAddress = false;
            Enumeration nwEnume = NetworkInterface.getNetworkInterfaces();
            while(nwEnume.hasMoreElements() && !foundAddress) {
                NetworkInterface nwInf = (NetworkInterface)nwEnume.nextElement();
                Enumeration addrEnume = nwInf.getInetAddresses();
                while(addrEnume.hasMoreElements() && !foundAddress) {
                    InetAddress networkInetAddr = (InetAddress)addrEnume.nextElement();
                    if(networkInetAddr.equals(inetAddr))
                        foundAddress = true;
                }
            }
            if(foundAddress)
                serverInfo.setRegIPAddress("127.0.0.1");
        } catch(Throwable t) {
            log(logID + "Could not determine whether the server " + serverInfo.getServerName() + " is local or not: " + t.getMessage());
        }
        return serverInfo;
    }


    /**
     * Listeners are called one after another on the calling thread. Many callers hold this
     * manager's lock, so a slow listener holds up every synchronized method.
     */
    protected void notifyListeners(String serviceType, ServerEvent serverEvent) {
        for(Enumeration e = _listenerListManager.getListeners(serviceType); e.hasMoreElements();) {
            ServerListener serverListener = (ServerListener)e.nextElement();
            notifyListener(serverListener, serverEvent);
        }
    }

    protected void notifyListener(ServerListener serverListener, ServerEvent serverEvent) {
        // the listener is notified on the calling thread
        new NotifierTask(serverListener, serverEvent).run();
    }

    protected Enumeration getServerEntries(String serviceType)
    {
        // An unknown service type gives an empty enumeration rather than null, so callers can loop
        // without a check.
        ServerList serverList = getServerList(serviceType);
        if(serverList != null)
            return serverList.elements();
        else
            return new Vector(0).elements();
    }

    protected boolean containsServer(String serviceType, String key)
    {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null)
            return serverList.containsKey(key);
        else
            return false;
    }

    protected ServerEntry getServerEntry(String serviceType, String key)
    {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null)
            return (ServerEntry)serverList.get(key);
        else
            return null;
    }

    /**
     * Linear scan that returns the first entry whose server ID equals the given one. Entries with
     * no ID never match, and a null serverId matches nothing.
     */
    protected ServerEntry getServerEntryByServerId(String serviceType, String serverId)
    {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            Enumeration e = serverList.elements();
            while(e.hasMoreElements()) {
                ServerEntry serverEntry = (ServerEntry)e.nextElement();
                String serverID = serverEntry.getServerInfoRef().getServerId();
                if(serverID != null && serverID.equals(serverId))
                    return serverEntry;
            }
        }
        return null;
    }

    /**
     * Re-adds the entry only while its key is still listed, so an update from a task that finishes
     * after a removal does not bring the server back. A list must exist for the entry's service
     * type.
     */
    protected void updateServer(ServerEntry serverEntry) {
        String logID = "updateServer:: ";
        ServerList serverList = getServerList(serverEntry.getServiceType());
        if(serverList.containsKey(serverEntry.getKey())) {
            addServer(serverEntry);
        } else {
            log(logID + serverEntry.getKey() + " doesn't exist anymore. Do nothing.");
        }
    }

    protected void addServer(ServerEntry serverEntry)
    {
        addServer(serverEntry, false);
    }

    /**
     * fromCache=true marks entries from the cache or default list, which may only add new keys or
     * set the user-added flag. fromCache=false marks discovered or user-added servers, which are
     * merged with an existing entry and may start a ping.
     */
    protected synchronized void addServer(ServerEntry serverEntry, boolean fromCache) {

        String serviceType = serverEntry.getServiceType();
        ServerList serverList = getServerList(serviceType);
        SourceInfo newSourceInfo = serverEntry.getSourceInfoRef();

        // resolveServerIDConflict also makes sure there are no conflicting
        // records that have the same SERVER ID but different keys
        if(!resolveServerIDConflict(serverEntry))
            return;

        // there's an identicaly matching key (there shouldn't be more than one)
        if(serverList.containsKey(serverEntry.getKey())) {
            // A copy is taken first so that the update event can carry the state from before the
            // change.
            ServerEntry oldServerEntry = ((ServerEntry)serverList.get(serverEntry.getKey())).getCopy();
            SourceInfo oldSourceInfo = oldServerEntry.getSourceInfoRef();
            // A user-added record from the cache only raises the user-added flag on a listed
            // discovered entry. Its other data does not replace the live entry.
            if(fromCache && newSourceInfo.isFoundViaUserAdded()) {
                if (oldSourceInfo.isFoundViaUserAdded()) {
                }
                else {
                    ServerEntry updatedEntry = oldServerEntry.getCopy();
                    SourceInfo sourceInfo = updatedEntry.getSourceInfoRef();
                    sourceInfo.setFoundViaUserAdded(true);
                    serverList.put(oldServerEntry.getKey(), updatedEntry);
                    notifyServerUpdated(updatedEntry, oldServerEntry);
                }
            } else {
                if(fromCache == false) {
                    // combine source info objects, add new one first
                    newSourceInfo.setFoundViaUserAdded(newSourceInfo.isFoundViaUserAdded() || oldSourceInfo.isFoundViaUserAdded());
                    // For example, a directory lookup result (dirplaces) replaces an entry first
                    // seen only via dirplaces but not one seen via broadcast. mergeServerInfos
                    // keeps the old status and preferred flag either way.
                    if(checkUpdate(oldServerEntry, serverEntry)) {
                        serverEntry.setServerInfoRef(mergeServerInfos(serverEntry.getServerInfoRef(), oldServerEntry.getServerInfoRef()));
                        serverList.put(serverEntry.getKey(), serverEntry);
                        notifyServerUpdated(serverEntry, oldServerEntry);
                    }
                    if(_cacheEnabled && !serverEntry.getSourceInfoRef().isFromCache()) {
                        _serverCache.updateTimeStamp(serverEntry);
                    }
                    // The old entry's connection mode, taken as "normal" when missing, decides
                    // below whether the new info needs a fresh ping.
                    String connectionMode = (String)oldServerEntry.getServerInfoRef().get("serverConnectionMode");
                    if(connectionMode == null)
                        connectionMode = "normal";
                    boolean preferrenceSet = false;
                    // With a cache version below 1, default, broadcast and user-added servers are
                    // forced to preferred on every update.
                    if (_serverCache.version() < 1 &&
                            (DefaultList.isDefaultServer(serverEntry.getServiceType(), serverEntry.getKey()) ||
                            serverEntry.getSourceInfoRef().isFoundViaBroadcast() ||
                                serverEntry.getSourceInfoRef().isFoundViaUserAdded()))
                    {
                        setPreferred(serviceType, serverEntry, true);
                        preferrenceSet = true;
                    }
                    // make sure we have not been already pinged
                    if((!serverEntry.getServerInfoRef().connModeSupported(connectionMode) || oldServerEntry.getServerInfoRef().getStatus().equals("up") == false) &&
                       (serverEntry.getSourceInfoRef().isFoundViaUserAdded() || (checkPing(serverEntry) && preferrenceSet == false))) {
                        PingerTask pt = PingerTaskFactory.createPingerTask(this, serverEntry, getTimeoutArray());
                        pt.setRefreshing(true);
                        pt.go();
                    }
                }
            }
        }
        // first time server added ever, or not in list yet
        else {
            // Set before the entry is listed, so listeners receive the add event with
            // "havent_tried". updateServerStatus then accepts an internal "trying" from this
            // state.
            serverEntry.getServerInfoRef().setStatus("havent_tried");
            // addServerEntry may refuse the entry (secure mode or scope). Nothing below then runs:
            // no ping and no cache timestamp.
            if(addServerEntry(serverEntry)) {
                if (_serverCache.version() < 1) {

                    if (!DefaultList.isDefaultServer(serverEntry.getServiceType(), serverEntry.getKey())
                            && !serverEntry.getSourceInfoRef().isFoundViaBroadcast()
                            && !serverEntry.getSourceInfoRef().isFoundViaUserAdded())
                        setPreferred(serverEntry.getServiceType(), serverEntry, false);
                    else
                        setPreferred(serverEntry.getServiceType(), serverEntry, true);
                }
                else if(serverEntry.getSourceInfoRef().isFoundViaBroadcast()) {
                    setPreferred(serverEntry.getServiceType(), serverEntry, true);
                }
                if(checkPing(serverEntry)) {
                    // new server to be pinged
                    PingerTaskFactory.createPingerTask(this, serverEntry, getTimeoutArray()).go();
                }
                // new server, set in cache, if one is enabled
                if(_cacheEnabled &&!serverEntry.getSourceInfoRef().isFromCache()) {
                     _serverCache.updateTimeStamp(serverEntry);
                }

            }
        }
    }

    protected void removeServerEntry(ServerEntry serverEntry, boolean permanently)
    {
        // Both flags take the same value: permanent removal also spares no user-added entry and
        // drops the cache record, and a non-permanent one does neither.
        removeServerEntry(serverEntry, permanently, permanently);
    }

    /**
     * includeUserAdded decides whether user-added entries may be removed. unCache decides whether
     * the cache drops the entry.
     */
    protected synchronized void removeServerEntry(ServerEntry serverEntry, boolean includeUserAdded, boolean unCache) {
        ServerList serverList = getServerList(serverEntry.getServiceType());
        // user added servers are only removed when explicitly requested
        if(serverList != null && (
                includeUserAdded ||
                serverEntry.getSourceInfoRef().isFoundViaUserAdded() == false))
        {
            // Removed by key, so the stored object is what leaves the list and goes out in the
            // event, even if the caller passed a copy. No event is sent when the key is not
            // listed.
            ServerEntry removedEntry = (ServerEntry)serverList.remove(serverEntry.getKey());
            if(removedEntry != null) {
                System.out.println("SLM: removeServerEntry: removed "+removedEntry.getKey()+" from list "+removedEntry.getServiceType());
                notifyServerRemoved(removedEntry, unCache);
            }
        }
    }

    protected synchronized boolean addServerEntry(ServerEntry serverEntry)
    {
        // In secure mode, an entry whose server does not support it is refused before any scope
        // check.
        if(_secureMode && serverEntry.getServerInfoRef().secureModeSupported() == false) {
            System.out.println("SLM: addServerEntry: rejecting "+serverEntry.getServerInfoRef().getServerName()+" because it is not secure");
            return false;
        }
        // Accepted when the entry has no scope information, shares a scope with the current list,
        // or was added by the user.
        if(!serverEntry.isScopeAvailable() || containsScope(serverEntry) || serverEntry.getSourceInfoRef().isFoundViaUserAdded()) {
            ServerList serverList = getServerList(serverEntry.getServiceType());
            if(serverList != null) {
                if(serverList.containsKey(serverEntry.getKey())) {
                    ServerEntry oldEntry = (ServerEntry)serverList.get(serverEntry.getKey());
                    // An unchanged entry is not replaced and sends no event, but the method still
                    // returns true.
                    if(!oldEntry.equals(serverEntry)) {
                        serverList.put(serverEntry.getKey(), serverEntry);
                        notifyServerUpdated(serverEntry, oldEntry);
                    }
                } else {
                    serverList.put(serverEntry.getKey(), serverEntry);
                    notifyServerAdded(serverEntry);
                }
                return true;
            }
        }
        // Also false when no list exists yet for the service type, so entries are never added
        // without a prior addServerListener.
        return false;
    }

    protected boolean updateServerStatus(String serviceType, String oid, String status)
    {
        return updateServerStatus(serviceType, oid, status, false);
    }

    /**
     * Returns true only when the stored status really changes and an update event is sent.
     * outsideStatusUpdate marks reports that do not come from this manager's own ping attempts.
     */
    protected synchronized boolean updateServerStatus(String serviceType, String oid, String status, boolean outsideStatusUpdate) {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            ServerEntry serverEntry = (ServerEntry)serverList.get(oid);
            if(serverEntry != null) {
                if(isOffline())
                    status = "down";
                // A report of "up" refreshes the cache timestamp even when the status does not
                // change.
                if(_cacheEnabled && status.equals("up") == true)
                    _serverCache.updateTimeStamp(serverEntry);
                if(status.equals("trying")) {
                    // For example, an outside "trying" for an entry that is "up" is ignored, and
                    // an internal "trying" is accepted only from "havent_tried", so a repeated
                    // attempt cannot hide an earlier "up" or "down".
                    if(outsideStatusUpdate == true && !isOffline()) {
                        // server reports 'trying' after though
                        // it was up and still is up...
                        if(serverEntry.getServerInfoRef().getStatus().equals("up"))
                            return false;
                    } else {
                        // we are about to try pinging
                        // but only go forth if we have never before tried at
                        // as this status is to reset the 'havent tried', status
                        if(!serverEntry.getServerInfoRef().getStatus().equals("havent_tried"))
                            return false;
                    }
                }
                // possible scope change
                if(serverEntry.isScopeAvailable() && containsScope(serverEntry) == false)
                    status = "down";
                if(serverEntry.getServerInfoRef().getStatus().equals(status))
                    return false;
                // real status change
                ServerEntry newEntry = serverEntry.getCopy();
                // The copy carries the new status and replaces the stored entry.
                // The previous object is left untouched and becomes the "old" side of the event.
                newEntry.getServerInfoRef().setStatus(status);
                serverList.put(newEntry.getKey(), newEntry);
                // Runs after the put, so the cache records the status on the entry that is now
                // listed.
                updateLastStatus(newEntry.getServiceType(), newEntry.getKey(), status);
                notifyServerUpdated(newEntry, serverEntry);
                return true;
            }
        }
        return false;
    }

    // called to set last repsonse time on the non-cached ServerEntry
    // in the server list
    protected void updateLastResponseTime(String serviceType, String oid, long timeMillis) {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            ServerEntry serverEntry = (ServerEntry)serverList.get(oid);
            if(serverEntry != null) {
                _serverCache.updateLastResponseTime(serverEntry, timeMillis);
            }
        }
    }

    // called to set last status on the non-cached ServerEntry
    // in the server list
    protected void updateLastStatus(String serviceType, String oid, String status) {
        // Only "up" and "down" are stored in the cache. Passing states such as "trying" are never
        // persisted.
        if(status.equals("up") || status.equals("down")) {
            ServerList serverList = getServerList(serviceType);
            if(serverList != null) {
                ServerEntry serverEntry = (ServerEntry)serverList.get(oid);
                if(serverEntry != null) {
                    _serverCache.updateLastStatus(serverEntry, status);
                }
            }
        }
    }

    // removes a non user added entry with the same SERVER ID but a different key
    protected void deleteConflictingServerEntry(ServerEntry serverEntry) {
        // Only a user-added entry can evict another: a discovered entry with the same server ID
        // under a different key, which is removed permanently. A user-added record with the same
        // ID is kept.
        if(serverEntry.getSourceInfoRef().isFoundViaUserAdded() == true) {
            String serverID = serverEntry.getServerInfoRef().getServerId();
            if(serverID != null) {
                ServerEntry oldSE = getServerEntryByServerId(serverEntry.getServiceType(), serverID);
                if(oldSE != null && oldSE.getKey().equals(serverEntry.getKey()) == false &&
                          oldSE.getSourceInfoRef().isFoundViaUserAdded() == false)
                    removeServerEntry(oldSE, true);
            }
        }
    }

    /**
     * Returns the key under which the info is now listed, or null when the list or entry is
     * missing, or when the key changed for an entry registered on the loopback address.
     */
    protected synchronized String updateServerInfo(String serviceType, String oid, ServerInfo serverInfo) {
        ServerList serverList = getServerList(serviceType);
        if(serverList != null) {
            ServerEntry serverEntry = (ServerEntry)serverList.get(oid);
            if(serverEntry != null) {
                ServerEntry oldVersion = serverEntry.getCopy();
                // Same key: the new info is merged into the stored entry in place, and an event is
                // sent only when the merge changed it.
                if(oid.equals(serverInfo.getKey())) {
                    serverEntry.setServerInfoRef(mergeServerInfos(serverInfo, serverEntry.getServerInfoRef()));
                    if(!oldVersion.equals(serverEntry))
                        notifyServerUpdated(serverEntry, oldVersion);
                    return serverEntry.getKey();
                }
                // the key changed: replace the entry, unless it is registered on the loopback address
                else if(!oldVersion.getServerInfoRef().getRegIPAddress().equals("127.0.0.1")) {
                    serverInfo = mergeServerInfos(serverInfo, serverEntry.getServerInfoRef());
                    ServerEntry newServerEntry = new ServerEntry(serverInfo, serverEntry.getSourceInfoRef());
                    removeServerEntry(serverEntry, true);
                    addServerEntry(newServerEntry);
                    return newServerEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Runs work on the main pool, whose size setBackgroundMode changes.
     */
    protected void executeOnThreadPool(Runnable runnable)
    {
        _threadPool.execute(runnable);
    }

    /**
     * The auxiliary pool keeps its initial size, since background mode resizes only the main pool.
     */
    protected void executeOnAuxThreadPool(Runnable runnable)
    {
        _auxThreadPool.execute(runnable);
    }

    protected int[] getTimeoutArray()
    {
        // The configured ping timeouts, passed to every PingerTask this manager creates.
        return _slmConfig.getPingTimeouts();
    }

    private ServerList getServerList(String serviceType)
    {
        return (ServerList)_serverLists.get(serviceType);
    }


    protected static void log(String msg)
    {
        System.out.println("SLM: " + msg);
    }

    /**
     * Starts from a copy of the new info and keeps from the old one its status and preferred flag,
     * its package address when the new one has none, and its IP address when it is "up". Old
     * attributes only fill gaps: old {a:1, b:2} with new {b:3} gives {a:1, b:3}.
     */
    private ServerInfo mergeServerInfos(ServerInfo newServerInfo, ServerInfo oldServerInfo) {
        ServerInfo serverInfo = (ServerInfo)newServerInfo.getCopy();
        if (oldServerInfo.getPackageAddress() != null && newServerInfo.getPackageAddress() == null)
            serverInfo.setPackageAddress(oldServerInfo.getPackageAddress());
        serverInfo.setStatus(oldServerInfo.getStatus());
        serverInfo.setPreferred(oldServerInfo.isPreferred());
        if (serverInfo.getStatus().equals("up"))
            serverInfo.setValidIpAddr(oldServerInfo.getIPAddress());
        Hashtable oldAttributes = oldServerInfo.getAttributes();
        for(Enumeration enume = oldAttributes.keys(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            // copy only the attributes missing from the new info
            if(serverInfo.get(key) == null) {
                serverInfo.put(key, (Serializable)oldAttributes.get(key));
            }
        }
        return serverInfo;
    }

    /**
     * Listeners are told first, then the entry is cached unless temporary. Event code 1 means
     * added.
     */
    private synchronized void notifyServerAdded(ServerEntry serverEntry) {
        notifyListeners(serverEntry.getServiceType(), new ServerEvent(serverEntry, 1));
        if(_cacheEnabled && serverEntry.isTemporary() == false) {
            _serverCache.cacheServerEntry(serverEntry);
        }
    }

    /**
     * Event code 2 carries both the new and the previous entry. The new one is cached unless
     * temporary.
     */
    private synchronized void notifyServerUpdated(ServerEntry serverEntry, ServerEntry oldServerEntry) {
        notifyListeners(serverEntry.getServiceType(), new ServerEvent(serverEntry, oldServerEntry, 2));
        if(_cacheEnabled && serverEntry.isTemporary() == false)
            _serverCache.cacheServerEntry(serverEntry);
    }

    /**
     * The cache record is dropped before listeners get event code 3, and only when unCache is set.
     */
    private synchronized void notifyServerRemoved(ServerEntry serverEntry, boolean unCache) {
        if(_cacheEnabled && unCache == true)
            _serverCache.unCacheServerEntry(serverEntry);
        notifyListeners(serverEntry.getServiceType(), new ServerEvent(serverEntry, 3));
    }

    /**
     * Checks if a ServerEntry should be pinged: entries of the cmapV3
     * service type are only pinged when they are preferred.
     */
    protected boolean checkPing(ServerEntry entry)
    {
        // For example, a non-preferred entry of type "cmapV3" is not pinged, while entries of any
        // other type always are.
        if(entry.getServiceType().equals(CMAPV3_SERVICE_TYPE)) {
            if(entry.getServerInfoRef().isPreferred() == false)
                    return false;
        }
        return true;
    }

    private boolean containsScope(ServerEntry entry)
    {
        return containsScope(entry, getScopeListVector());
    }

    /**
     * Returns false when the new entry must be dropped. Two checks run, both only when the new
     * entry has a server ID: another key with the same ID, then the same key with a different ID.
     * A new entry with no ID always passes.
     */
    private boolean resolveServerIDConflict(ServerEntry newEntry) {
        String logID = "resolveServerIDConflict:: ";
        // (1) first, check if we can find an existing server with the same SERVER ID
        String serverID = newEntry.getServerInfoRef().getServerId();
        if(serverID != null) {
            ServerEntry oldEntry = getServerEntryByServerId(newEntry.getServiceType(), serverID);
            if(oldEntry != null && oldEntry.getKey().equals(newEntry.getKey()) == false) {
                StringBuffer conflictMsg = new StringBuffer();
                conflictMsg.append("WARNING: An existing server with the same 'SERVER ID' was found:\n");
                conflictMsg.append("SERVER ID: ").append(serverID).append("\n");
                conflictMsg.append("Existing server: ").append(oldEntry.getKey()).append("\n");
                conflictMsg.append("New server: ").append(newEntry.getKey()).append("\n");
                conflictMsg.append("The existing server record will be replaced by the new server record, ");
                conflictMsg.append("if and only if the old server record was not added manually.");
                log(logID + conflictMsg.toString());
                // The preferred flag moves to the new record before the replace decision, so the
                // newcomer keeps it if it wins.
                if(oldEntry.getServerInfoRef().isPreferred())
                    newEntry.getServerInfoRef().setPreferred(true);
                if(checkReplace(oldEntry, newEntry)) {
                    removeServerEntry(oldEntry, true);
                    log(logID + "oldSE: " + oldEntry.getKey() + " removed.");
                } else {
                    log(logID + "Ignoring " + newEntry.getKey());
                    return false;
                }
            } else {
                // (2) check for a server with the same key but a different SERVER ID
                ServerEntry existingEntry = getServerEntry(newEntry.getServiceType(), newEntry.getKey());
                // Reached when no other key carries this ID. A listed record with this key but a
                // different non-null ID is replaced only if it came from the cache. Otherwise the
                // new entry is refused.
                if(existingEntry != null) {
                    String existingServerId = existingEntry.getServerInfoRef().getServerId();
                    if(existingServerId != null && existingServerId.equals(serverID) == false) {
                        StringBuffer conflictMsg = new StringBuffer();
                        conflictMsg.append("WARNING: An existing server with the same key but different SERVER ID was found:\n");
                        conflictMsg.append("KEY: ").append(newEntry.getKey()).append("\n");
                        conflictMsg.append("The existing server record will be replaced by the new server record, ");
                        conflictMsg.append("if and only if the old server record is from the cache.");
                        log(logID + conflictMsg);
                        if(existingEntry.getSourceInfoRef().isFromCache()) {
                            removeServerEntry(existingEntry, true);
                            log(logID + "oldSE: " + existingEntry.getKey() + " removed.");
                        } else {
                            log(logID + "Ignoring " + newEntry.getKey());
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * A user-added old record is never replaced. A broadcast-only old record gives way to a
     * user-added or broadcast newcomer but not to a dirplaces-only one. A record seen both ways
     * gives way only to a broadcast-only newcomer. Any other old record is always replaced.
     */
    private boolean checkReplace(ServerEntry oldEntry, ServerEntry newEntry) {
        boolean replaceOldWithNew = false;
        SourceInfo oldSI = oldEntry.getSourceInfoRef();
        SourceInfo newSI = newEntry.getSourceInfoRef();
        // old one is not userAdded:
        if(!oldSI.isFoundViaUserAdded()) {
            // old one broadcast but not dir places
            if(oldSI.isFoundViaBroadcast() && !oldSI.isFoundViaDirPlaces()) {
                // new added by user
                if(newSI.isFoundViaUserAdded())
                    replaceOldWithNew = true;
                else
                // new found with broadcast
                if(newSI.isFoundViaBroadcast())
                    replaceOldWithNew = true;
                else
                // new found via dirplaces
                if(newSI.isFoundViaDirPlaces())
                    replaceOldWithNew = false;
            }
            else
            // old one found both via broadcast and dir places:
            if(oldSI.isFoundViaBroadcast() && oldSI.isFoundViaDirPlaces()) {
                // new one found with broadcast but not with dir places:
                if(newSI.isFoundViaBroadcast() && !newSI.isFoundViaDirPlaces())
                    replaceOldWithNew = true;
            }
            else
            // new should replace with what is previously in the list
            replaceOldWithNew = true;
        }
        return replaceOldWithNew;
    }

    /**
     * A user-added old entry is never updated. Otherwise a user-added or broadcast newcomer
     * updates it, and a dirplaces find does so only when the old entry was not seen via broadcast.
     */
    private boolean checkUpdate(ServerEntry oldEntry, ServerEntry newEntry) {
        boolean shouldUpdate = false;
        SourceInfo oldSI = oldEntry.getSourceInfoRef();
        SourceInfo newSI = newEntry.getSourceInfoRef();
        if(oldSI.isFoundViaUserAdded() == false) {
            // new added by user
            if(newSI.isFoundViaUserAdded())
            shouldUpdate = true;
            // new found with broadcast
            if(newSI.isFoundViaBroadcast())
            shouldUpdate = true;
            // new found via dirplaces
            if(newSI.isFoundViaDirPlaces() && !oldSI.isFoundViaBroadcast())
            shouldUpdate = true;
        }
        return shouldUpdate;
    }

    /**
     * True when any token of the entry's scope string exactly equals a scope in the list
     * (case-sensitive). A null scope gives false.
     */
    private boolean containsScope(ServerEntry serverEntry,  Vector scopeList) {
        boolean containsScope = false;
        String scope = serverEntry.getScope();
        if(scope != null) {
            Vector v = stringListToVector(scope);
            for(int i = 0; i < v.size() && containsScope == false; i++)
                if(scopeList.contains(v.get(i)))
                    containsScope = true;
        }
        return containsScope;
    }

    private Vector stringListToVector(String scopePatternList) {
        Vector v = new Vector();
        if(scopePatternList != null) {
            // Commas and spaces both split tokens, and runs of them make no empty tokens: "a,, b"
            // gives ["a", "b"].
            for(StringTokenizer st = new StringTokenizer(scopePatternList, ", "); st.hasMoreTokens();)
                v.add(st.nextToken());
        }
        return v;
    }
    private void setDebugOptions() {
        String logID = "setDebugOptions:: ";
        // Each property defaults to "true". Boolean.valueOf turns any value other than a
        // case-insensitive "true" into false.
        _locationEnabled = Boolean.valueOf(System.getProperty("location.enabled", "true")).booleanValue();
        _statusEnabled = Boolean.valueOf(System.getProperty("status.enabled", "true")).booleanValue();
        _cacheEnabled = Boolean.valueOf(System.getProperty("cache.enabled", "true")).booleanValue();
        log(logID + "location is enabled? " + (_locationEnabled ? "Yes" : "No"));
        log(logID + "status is enabled? " + (_statusEnabled ? "Yes" : "No"));
        log(logID + "cache is enabled? " +  (_cacheEnabled ? "Yes" : "No"));
    }

    private long toSeconds(long milliseconds)
    {
        // Integer division truncates: 1500 ms gives 1.
        return milliseconds / 1000;
    }

    /**
     * Must run after init1, because SLMConfig is built from _settings. The debug flags are read
     * first, as later methods check them.
     */
    private ServerListManager() throws Exception {
        setDebugOptions();
        _slmConfig = new SLMConfig(_settings);
        _serverLists = new Hashtable();
        _listenerListManager = new ListenerListManager();
        _locationTaskManager = new TaskManager();
        _statusTaskManager = new TaskManager();
        _cacheTaskManager = new TaskManager();
        // On Windows the pool may grow only to 3 threads, otherwise to 20.
        if (SysUtils.currentOS() == SysUtils.OS_WINDOWS)
            _maxThreadPoolSize = 3;
        else
            _maxThreadPoolSize = 20;
        // _bgMode starts true so that setBackgroundMode(false) below counts as a change and grows
        // the main pool from MAX_INITIAL_SIZE to _maxThreadPoolSize.
        _bgMode = true;
        _threadPool = new ThreadPool("SLM_ThreadPool", 1, MAX_INITIAL_SIZE, MAX_THREAD_IDLE_TIME, true, 4);
        _auxThreadPool = new ThreadPool("SLM_AuxThreadPool", 1, MAX_INITIAL_SIZE, MAX_THREAD_IDLE_TIME, true, 4);
        // The manager is passed as the CacheListener, so expiry callbacks reach entryHasExpired.
        _serverCache = new ServerCache(_slmConfig.getCacheFilePathname(), CACHE_LIFETIME, this);
        _secureMode = _slmConfig.getSecureMode();
        _offlineMode = _slmConfig.isOffline();
        setBackgroundMode(false);
        // Registering last means request callbacks arrive only after every field above is set.
        RequestSender.addRequestListener(this);
    }
    /**
     * Carries one listener and one event. notifyListener calls run on the current thread instead
     * of queueing it.
     */
    private class NotifierTask implements Runnable {
        ServerListener _serverListener;
        ServerEvent _serverEvent;
        public NotifierTask(ServerListener serverListener, ServerEvent serverEvent) {
            _serverListener = serverListener;
            _serverEvent = serverEvent;
        }
        public void run() {
            _serverListener.handleServerEvent(_serverEvent);
        }
    }
    /**
     * Holds the arguments of a deferred addServerListener call until init2 replays it.
     */
    private class ServerRegInfo {
        private String _serviceType;
        private ServerListener _serverListener;
        private long _locationPeriod;
        private long _statusPeriod;
        public ServerRegInfo(String serviceType, ServerListener serverListener, long locationPeriod, long statusPeriod) {
            _serviceType = serviceType;
            _serverListener = serverListener;
            _locationPeriod = locationPeriod;
            _statusPeriod = statusPeriod;
        }
        public String serviceType() {
            return _serviceType;
        }
        public ServerListener serverListener() {
            return _serverListener;
        }
        public long locationPeriod() {
            return _locationPeriod;
        }
        public long statusPeriod() {
            return _statusPeriod;
        }
    }
    /**
     * Set once the cache file has been read, so loadInitialList reads it only once.
     */
    private boolean _cacheLoaded = false;
    /**
     * Maps service type to its ServerList. It also serves as the lock while service types are
     * iterated.
     */
    private Hashtable _serverLists;
    private TaskManager _locationTaskManager;
    private TaskManager _statusTaskManager;
    private TaskManager _cacheTaskManager;
    private ListenerListManager _listenerListManager;
    private ThreadPool _threadPool;
    private int _maxThreadPoolSize;
    private ThreadPool _auxThreadPool;
    private ServerCache _serverCache;
    private SLMConfig _slmConfig;
    private boolean _secureMode;
    private boolean _offlineMode;
    private boolean _bgMode;
    private boolean _locationEnabled;
    private boolean _statusEnabled;
    private boolean _cacheEnabled;
    private class ServerInfoEnumeration implements Enumeration {
        private Enumeration _enumeration;
        public ServerInfoEnumeration(Enumeration enumeration) {
            _enumeration = enumeration;
        }
        public boolean hasMoreElements() {
            return _enumeration.hasMoreElements();
        }
        public Object nextElement() {
            return toServerInfo((ServiceInfo)_enumeration.nextElement());
        }
        /**
         * The standard fields (name, servOrg, hostName, id and services) are taken out of the map,
         * so the ServerInfo receives only the extra attributes. Missing "services" gives an empty
         * vector.
         */
        private ServerInfo toServerInfo(ServiceInfo serviceInfo)
        {
            // retrieve attributes
            Hashtable attributes = getAttributes(serviceInfo);

            // split up attributes from standard fields (we know which ones they are)
            String serverName = (String)attributes.remove("name");
            String serverOrg = (String)attributes.remove("servOrg");
            String registeredHostName = (String)attributes.remove("hostName");

            // retrieve the TCP/IP info
            String registeredIPAddress = serviceInfo.getIpAddress();
            int webserverPortNumber = serviceInfo.getPort();
            String serverId = (String)attributes.remove("id");

            // retrieve the supported service versions
            Vector services = new Vector();
            if(attributes.containsKey("services"))
                services = stringListToVector((String)attributes.remove("services"));

            // get the service type from the TCP info
            String serviceType = serviceInfo.getServiceType();

            return new ServerInfo(serverName, serverOrg, registeredHostName, registeredIPAddress, webserverPortNumber, serverId, services, serviceType, attributes);
        }
        /**
         * Flattens each SLP attribute into one string, joining several values with commas: values
         * ["a", "b"] become "a,b". A service with no attribute vector gives an empty map.
         */
        private Hashtable getAttributes(ServiceInfo serviceInfo)
        {
            Hashtable attributes = new Hashtable();
            Vector vec = serviceInfo.getAttributes();
            if(vec != null) {
                for(Enumeration e = vec.elements(); e.hasMoreElements();) {
                    ServiceInfoAttribute serviceInfoAttribute = (ServiceInfoAttribute)e.nextElement();
                    StringBuffer sb = new StringBuffer();
                    for(Enumeration ee = serviceInfoAttribute.getValues().elements(); ee.hasMoreElements();) {
                        sb.append(ee.nextElement().toString());
                        if(ee.hasMoreElements())
                                sb.append(",");
                    }
                    attributes.put(serviceInfoAttribute.getId(), sb.toString());
                }
            }
            return attributes;
        }
    }
    /**
     * Prints one table per service type. B, D and U mark broadcast, dirplaces and user-added
     * sources, and ST is the first two letters of the status, which requires every status to be at
     * least two characters long.
     */
    public void dump() {
        System.out.println("== SERVER LIST MANAGER =============================");
        for(Enumeration alle = _serverLists.keys(); alle.hasMoreElements();) {
            String key = alle.nextElement().toString();
            System.out.println(" B | D | U | ST | KEY                           | SERVER INFO DATA");
            for(Enumeration e = ((ServerList)_serverLists.get(key)).elements(); e.hasMoreElements();) {
                ServerEntry serverEntry = (ServerEntry)e.nextElement();
                System.out.print(serverEntry.getSourceInfoRef().isFoundViaBroadcast()==true?" x |":"   |");
                System.out.print(serverEntry.getSourceInfoRef().isFoundViaDirPlaces()==true?" x |":"   |");
                System.out.print(serverEntry.getSourceInfoRef().isFoundViaUserAdded()==true?" x |":"   |");
                ServerInfo serverInfo = serverEntry.getServerInfoRef();
                String st = serverInfo.getStatus();
                System.out.print(" " + st.substring(0,2));
                System.out.print("\t| " + serverInfo.getKey());
                System.out.println("\t| " +  serverInfo.getServerName());
            }
        }
        System.out.println("====================================================");
    }
    /**
     * Ignores every event. cacheList uses it to start tracking a service type without handling any
     * events.
     */
    class MyServerListenerImpl implements ServerListener {
        public void handleServerEvent(ServerEvent se){}
    }

}
