/*
 * Tracks CMap servers ("places") reported by ServerListManager, starts the local server, and
 * passes server found, changed and removed notifications to the rest of the application as module
 * events. The core creates the module, then calls initialize, getFromCore and initCompleted in
 * turn. getFromCore builds the shared tables, the thread pool and the local server. Callbacks are
 * registered once the resource manager reports ready. handleServerEvent updates _serverEntries and
 * _privServers and queues each notification on a per-server EventQueue. That queue drains on the
 * pool through postEvent, which checks _entireServerList before posting. The remaining public
 * methods expose scope, directory servers, timer periods and secure or offline mode, stored
 * through ServerListManager or CMapSettings.
 */
package nlk.placeManager;

import core.base.BaseEvt;
import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.placeManager.ChangeRootDirectoryEvt;
import nlk.event.placeManager.ChangeRootDirectoryRepEvt;
import nlk.event.placeManager.ScopeChangedEvt;
import nlk.event.placeManager.ServerChangedEvt;
import nlk.event.placeManager.ServerFoundEvt;
import nlk.event.placeManager.ServerRemovedEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.resourceManager.ResMngrReadyEvt;
import nlk.exception.resio.ResioXcp;
import nlk.placeManager.gui.DirPlacesProfilePanel;
import nlk.placeManager.gui.PlacesProfilePanel;
import nlk.resio.LocalServer;
import nlk.serverManager.ServerEntry;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListManager;
import nlk.serverManager.ServerListener;
import nlk.serverManager.ServerValidator;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

import us.ihmc.util.ThreadPool;

/**
 * Serves both as the module the core drives through its lifecycle calls and as the listener
 * ServerListManager calls back with server events. The most recently constructed instance is
 * reachable statically through getPlaceManager.
 */
public class PlaceManagerMod implements Module, ServerListener {

  /**
   * Used to register for callbacks, to build server lookup keys and to tag every found, changed
   * and removed event.
   */
  public static final String CMAPV3_SERVICE_TYPE = "cmapV3";

  /**
   * Directory port used when an entry in the directory server list omits it or gives 0.
   */
  public static final int DEFAULT_DIR_PLACES_PORT = 4748;

  // 15 minutes
  public static final int STATUS_PERIOD = 1000 * 60 * 15;
  /**
   * 30 minutes, the default location period when settings hold no value, a negative one or a
   * non-numeric one.
   */
  public static final int LOCATION_PERIOD = 1000 * 60 * 30;

  /**
   * Both period keys store milliseconds as decimal strings in CMapSettings.
   */
  public static final String LOCATION_PERIOD_KEY = "nlk.placeManager.locationPeriod";
  public static final String STATUS_PERIOD_KEY = "nlk.placeManager.statusPeriod";
  public static final String SECURE_MODE_KEY = "nlk.placeManager.secureMode";

  /**
   * Return codes of checkPlace, which tests reachability first, then connection mode, then scope,
   * and returns the first failure.
   */
  public static final int PLACE_IS_OK = 0;
  public static final int PLACE_IS_UNREACHABLE = 1;
  public static final int INVALID_CONN_MODE = 2;
  public static final int INVALID_SCOPE = 3;

  /**
   * Assigned in getFromCore; the period getters test it for null, so they can be called before
   * that.
   */
  private CMapSettings _cmapSettings;

  // Maps Server keys to all known ServerEntries
  private Hashtable _serverEntries;

  // Maps Server keys to private ServerInfos
  private Hashtable _privServers;

  // Entire Server Directory
  private ServerList _entireServerList;

  /**
   * The instance is stored statically before anything else, but the tables and pool are not
   * created until getFromCore runs.
   */
  public PlaceManagerMod() {
    _thisModule = this;

    // Initialize i18n
    initI18N();

    _name = "PlaceManager";
    _description = "This module register itself as a calback to get notifications about Places. It's also responsible for starting the Local Server (MyCmaps).";
    _version = "2.0";
    _authorEmailAddress = "author@mail.example";
  }

  /**
   * Only keeps the core; the other lifecycle steps dereference _core and depend on this having
   * run.
   */
  public void initialize(Core core) throws Exception {
    if (core == null) {
      throw new NullPointerException("core");
    }

    _core = core;

  }

  public void registerDSTypes() throws Exception {
  }

  public void registerPopupTypes() throws Exception {
  }

  public void addMenus() throws Exception {
  }

  /**
   * Handlers are registered by method name, so these strings must stay in step with the public
   * handler method names below.
   */
  public void addEvtHandlers() throws Exception {
    _core.registerForModuleEvt(_thisModule, new ChangeRootDirectoryEvt(), _thisModule,
        "handleChangeRootDirectoryEvt", 18);

    _core.registerForModuleEvt(this, new ResMngrReadyEvt(), this, "handleResMngrReadyEvt",
        18);
  }

  public void addDSInstances() throws Exception {
  }

  /**
   * _entireServerList is fetched before initLocalServer, which puts the local server into it. A
   * failed local server start is only logged and leaves _localServerId null, so the agent id is
   * then not set.
   */
  public void getFromCore() throws Exception {

    _entireServerList = ServerList.getServerList();

    _serverEntries = new Hashtable();
    _privServers = new Hashtable();
    _eventQueues = new Hashtable();
    _threadPool = new ThreadPool("PMM_ThreadPool", 1, 10, 1000, true, 3);

    _cmapSettings = (CMapSettings) _core.getAppSettings();
    if (_cmapSettings == null) {
      throw new NullPointerException("CMapSettings");
    }

    // init1 runs here with the settings; init2 runs in initCompleted, after the profile panels are
    // posted.
    ServerListManager.init1(_cmapSettings);

    try {
      initLocalServer();
    }
    catch (Exception ex) {
      System.out.println(_className + "Failed to init local server.");
      ex.printStackTrace();
    }

    // Tell ServerListManager the agent id.
    if (_localServerId != null)
      ServerListManager.getInstance().setAgentID(_localServerId.toString());
  }

  /**
   * Posts two profile panel events and waits for one reply to each with a timeout of 10. A failure
   * on the first panel is printed and does not stop the second, and init2 runs in either case.
   */
  public void initCompleted() {
    // build and add the tabs
    AddProfilePanelEvt[] evts = new AddProfilePanelEvt[] {
        new AddProfilePanelEvt(_thisModule, new PlacesProfilePanel(_thisModule, _cmapSettings), _i18N
            .getString("placesPanelTitle"), 0),
        new AddProfilePanelEvt(_thisModule, new DirPlacesProfilePanel(_thisModule), _i18N
            .getString("dirPlacesPanelTitle"), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)) };

    for (int i = 0; i < evts.length; i++) {

      AddProfilePanelEvt evt = evts[i];
      try {
        EventSynchronizer synchronizer = new EventSynchronizer(_core, _thisModule);
        synchronizer.addEventToPost(evt);
        synchronizer.addExpectedReplyEvent(new AddProfilePanelRepEvt());
        synchronizer.setNrExpectedReplies(1);
        synchronizer.setTimeout(10);
        synchronizer.go(0, 17);

        AddProfilePanelRepEvt repEvent = (AddProfilePanelRepEvt) synchronizer.getReplyEvent();

        // A missing reply is thrown here and caught below, so it ends up only as a printed trace.
        if (repEvent == null) {
          throw new NullPointerException("repEvent");
        }
        if (repEvent._xcp != null) {
          repEvent._xcp.printStackTrace();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    ServerListManager.init2();

  }

  public String getName() {
    return _name;
  }

  public String getVersion() {
    return _version;
  }

  public String getDescription() {
    return _description;
  }

  public boolean okToTerminate() {
    return true;
  }

  /**
   * The cache is saved only if handleResMngrReadyEvt has already set _serverListManager.
   */
  public void preliminaryCleanup() throws Exception {
    if (_serverListManager != null) {
      _serverListManager.saveCache();
    }
  }

  public void finalCleanup() {
  }

  public String getAuthorAddress() {
    return _authorEmailAddress;
  }

  /**
   * Registers for server callbacks once the resource manager is ready.
   */
  public void handleResMngrReadyEvt(BaseEvt evt) throws Exception {

    // _serverListManager is assigned only here, so every method below that delegates to it needs
    // this handler to have run first.
    try {
      // Just get it, so that it is initialized if not already done
      _serverListManager = ServerListManager.getInstance();
      // Periods come from settings, falling back to the 30 and 15 minute defaults.
      registerForCallbacks(getLocationPeriod(), getStatusPeriod());
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restarts the local server. A ResioXcp is carried back inside the reply instead of escaping, so
   * the requester still gets a reply.
   */
  public void handleChangeRootDirectoryEvt(ChangeRootDirectoryEvt evt) {
    try {
      ChangeRootDirectoryRepEvt repEvt = new ChangeRootDirectoryRepEvt(_thisModule);

      try {
        initLocalServer();
      }
      catch (ResioXcp ex) {
        repEvt._exception = ex;
      }

      _core.postModuleEvt(repEvt);
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The three handled types add, replace or drop an entry. Adds and replacements of a server with
   * an empty name are skipped. Removals skip that check and also drop the private entry. Each
   * branch then queues the matching event for that server id.
   */
  public void handleServerEvent(ServerEvent ev) {
    switch (ev._type) {
    case 1: {
      if (checkIntegrity(ev._serverEntry.getServerInfoRef())) {
        _serverEntries.put(ev._serverEntry.getKey(), ev._serverEntry);
        // Only user-added servers enter _privServers, which removePrivServer consults.
        if (ev._serverEntry.getSourceInfoRef().isFoundViaUserAdded()) {
          // Only add it to the private servers list if it was
          // found via user added services
          _privServers.put(ev._serverEntry.getKey(), ev._serverEntry.getServerInfoRef());
        }

        postServerFound(ev._serverEntry.getServerInfoRef());
      }
    }
      break;
    case 2: {
      if (checkIntegrity(ev._serverEntry.getServerInfoRef())) {
        // The old and new entries can have different keys, so the remove and put run under the
        // table's lock to appear as one step to other code locking it.
        synchronized (_serverEntries) {
          _serverEntries.remove(ev._oldServerEntry.getKey());
          _serverEntries.put(ev._serverEntry.getKey(), ev._serverEntry);
        }
        postServerUpdated(ev._oldServerEntry.getServerInfoRef(), ev._serverEntry
            .getServerInfoRef());
      }
    }
      break;
    case 3: {
      _serverEntries.remove(ev._serverEntry.getKey());
      _privServers.remove(ev._serverEntry.getKey());
      postServerRemoved(ev._serverEntry.getServerInfoRef());
    }
      break;
    }
  }

  public boolean isPublicVersion() {
    return ServerListManager.isPublicVersion();
  }

  public void initLocalServer() throws ResioXcp {
    String procSig = "PlaceManagerMod::initLocalServer: ";

    try {

      if (_localServer != null) {
        _localServer.shutdown();
      }

      _localServer = new LocalServer(_cmapSettings);
      int portNum = _localServer.getPort();
      System.out.println(procSig + "LocalServer started on port: " + portNum);

      _localServerId = new ServerId(_localServer.getServerId().toString());

      ServerInfo sinfo = new ServerInfo("My CMaps", "My CMaps", "localhost", "127.0.0.1", portNum,
          _localServerId.toString(), _localServer.getNamesOfAllServices(),
          CMAPV3_SERVICE_TYPE);

      // Add to our entire server list
      _entireServerList.put(new ServerId(sinfo.getServerId()), sinfo, true);

      // The project manager starts only after the server has been added to the entire server list.
      _localServer.startProjectManager();

    } catch (ResioXcp ex) {
      if (ex.getCode() == 50) {
        System.out.println(ex.getErrorMsg());
        ex.printStackTrace();
        System.exit(1);
      } else
        throw ex;
    }
  }

  /**
   * Throws NullPointerException if no instance has been constructed yet.
   */
  public static PlaceManagerMod getPlaceManager() {
    if (_thisModule == null)
      throw new NullPointerException("PlaceManagerMod::_thisModule");
    return _thisModule;
  }

  public void refresh() {
    _serverListManager.refreshAll(true, false);
  }

  /**
   * Called again from setTimerPeriods whenever either period changes.
   */
  protected void registerForCallbacks(long locTimerPeriod, long alivePeriod) {
    _serverListManager.addServerListener(CMAPV3_SERVICE_TYPE, this, locTimerPeriod, alivePeriod);
  }

  public I18N getI18N() {
    return _i18N;
  }

  public Core getCore() {
    return _core;
  }

  /**
   * Builds a new Vector on each call, so callers may change it freely. A place is marked private
   * when its source was user added. Order follows Hashtable enumeration.
   */
  public Vector getPlaceInfoList() {

    PlaceInfo pInfo;
    ServerEntry sEntry;
    boolean svcAdded;

    Vector result = new Vector();

    Enumeration e = _serverEntries.elements();
    while (e.hasMoreElements()) {
      sEntry = (ServerEntry) e.nextElement();
      svcAdded = sEntry.getSourceInfoRef().isFoundViaUserAdded();
      pInfo = new PlaceInfo(sEntry.getServerInfoRef(), svcAdded);
      result.add(pInfo);
    }

    return result;
  }

  /**
   * Tries modes normal, pki and ssl in that order and stops at the first non-null result. For
   * example, if normal fails and pki answers, ssl is never tried, and the pki result feeds the
   * connection mode and scope checks.
   */
  public int checkPlace(PlaceInfo placeInfo) {
    // This is a sanity check to make the sure the place being added
    // exists
    ServerInfo serverInfo = placeInfo.getServerInfo();
    boolean placeExists = false;
    ServerInfo checkedServerInfo = null;
    Vector allConnModes = new Vector(2);
    allConnModes.add("normal");
    allConnModes.add("pki");
    allConnModes.add("ssl");

    for (int i = 0; i < allConnModes.size() && !placeExists; i++) {

      checkedServerInfo = ServerValidator.checkServer(serverInfo, (String) allConnModes.get(i));
      placeExists = (checkedServerInfo != null);

    }

    // Save it here for later...
    _lastCheckedSinfo = checkedServerInfo;

    if (!placeExists)
      return PLACE_IS_UNREACHABLE;
    if (!checkConnMode(checkedServerInfo))
      return INVALID_CONN_MODE;
    if (!checkScope(checkedServerInfo))
      return INVALID_SCOPE;

    return PLACE_IS_OK;
  }
  
  /**
   * One-shot hand-off: a second call returns null until checkPlace runs again.
   */
  public ServerInfo getLastCheckedServerInfo(){
    ServerInfo val = _lastCheckedSinfo; 
    // Clear the reference once it has been handed out
    _lastCheckedSinfo = null; 
    return val;  
  }

  /**
   * A place with no scope attribute yields an empty list and fails. Example: place scopes "a,b"
   * and current scopes "b c" share "b", so the result is true; both lists split on commas and
   * spaces.
   */
  public boolean checkScope(ServerInfo checkedServerInfo) {

    String scopeAttr = null;
    Hashtable attrs = checkedServerInfo.getAttributes();
    if (attrs != null && attrs.containsKey("scope")) {
      scopeAttr = (String) attrs.get("scope");
    }

    // Success if one of the place's comma-delimited scopes matches one
    // of curr scopes.

    Vector placeScopes = stringListToVector(scopeAttr);
    Vector currScopes = stringListToVector(getScope());

    boolean success = false;
    int i = 0;
    while (i < placeScopes.size() && !success) {

      if (currScopes.contains(placeScopes.get(i)))
        success = true;

      i++;

    }

    return success;
  }

  /**
   * Outside secure mode every reachable place passes.
   */
  public boolean checkConnMode(ServerInfo checkedServerInfo) {

    // In secure mode the place must support it
    if (getSecureMode()) {
      return checkedServerInfo.secureModeSupported();
    }
    return true;
  }

  /**
   * Brings the private places in line with the given list.
   */
  public void updatePlaceInfoList(Vector curr) {
    // Matching relies on PlaceInfo.equals. After common elements leave both lists, old holds
    // places the caller dropped and curr holds new ones. Only private places are removed or added;
    // changes to public ones are ignored.
    Vector old = getPlaceInfoList();

    // Start off by removing all common elements
    Iterator it = curr.iterator();
    while (it.hasNext()) {
      // Removes from the caller's own Vector, so curr ends up holding only the added places.
      if (old.remove((PlaceInfo) it.next()))
        it.remove();
    }

    PlaceInfo pInfo;
    Enumeration e;

    e = old.elements();
    while (e.hasMoreElements()) {
      pInfo = (PlaceInfo) e.nextElement();
      if (pInfo.isPrivate())
        removePrivServer(pInfo);
    }

    e = curr.elements();
    while (e.hasMoreElements()) {
      pInfo = (PlaceInfo) e.nextElement();
      if (pInfo.isPrivate())
        addPrivServer(pInfo);
    }
  }

  public void setPreferred(PlaceInfo pInfo) {
    boolean found = false;

    // Found only when an entry's key equals the one built from host name, port and the cmapV3
    // type; otherwise the miss is just logged.
    String key = ServerInfo.createKey(pInfo.getInetHostName(),
        String.valueOf(pInfo.getPort()), CMAPV3_SERVICE_TYPE);

    ServerEntry sEntry = (ServerEntry) _serverEntries.get(key);
    if (sEntry != null) {
      _serverListManager.setPreferred(CMAPV3_SERVICE_TYPE, sEntry, pInfo.isPreferred());
      found = true;
    }

    if (!found) {
      System.out.println("PlaceManagerMod::setPreferred: Server not found, name = "
          + pInfo.getPlaceName());
    }
  }

  /**
   * Linear scan by server id that stops at the first match.
   */
  public void setPreferred(String serverId, boolean value) {
    boolean found = false;

    Enumeration e = _serverEntries.elements();
    while (e.hasMoreElements() && !found) {
      ServerEntry sEntry = (ServerEntry) e.nextElement();
      if (sEntry.getServerInfoRef().getServerId().equals(serverId)) {
        _serverListManager.setPreferred(CMAPV3_SERVICE_TYPE, sEntry, value);
        found = true;
      }
    }

    if (!found) {
      System.out.println("PlaceManagerMod::setPreferred: Server not found, id = " + serverId);
    }
  }

  /**
   * Only a real change is stored and announced. A failure to post ScopeChangedEvt is printed, but
   * the new scope stays stored.
   */
  public void setScope(String scope) {
    String oldScope = _serverListManager.getScopeList();
    if (!oldScope.equals(scope)) {
      _serverListManager.setScopeList(scope);

      try {
        //Post the scope change evt
        ScopeChangedEvt evt = new ScopeChangedEvt(this, oldScope, scope);
        _core.postModuleEvt(evt);
      } 
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public String getScope() {
    return _serverListManager.getScopeList();
  }

  public String getDefaultScope() {
    return _serverListManager.getDefaultScopeList();
  }

  /**
   * A refresh is needed when the sizes differ or an old entry is missing from the new list. For
   * example, old [a,b] and new [b,a] cause no refresh. When needed, the list is stored
   * comma-joined from each DirPlacesInfo.toString and then refreshAll runs.
   */
  public void setDirPlacesInfoList(Vector diList) {
    boolean needRefresh = false;

    //If there is a difference in the two lists, then refresh the 
    //cache
    Vector oldList = getDirPlacesInfoList();
    if (oldList.size() != diList.size()) {
      needRefresh = true;
    } 
    else { //Sizes are equal, check contents of list...
      Enumeration e = oldList.elements();
      while (e.hasMoreElements() && !needRefresh) {
        if (!diList.contains(e.nextElement())) {
          needRefresh = true;
        }
      }
    }

    if (needRefresh) {
      StringBuffer sb = new StringBuffer();
      Enumeration e = diList.elements();
      while (e.hasMoreElements()) {
        DirPlacesInfo info = (DirPlacesInfo) e.nextElement();
        sb.append(info.toString());
        if (e.hasMoreElements())
          sb.append(",");
      }

      _serverListManager.setDSList(sb.toString());
      refresh();

    }
  }

  public Vector getDirPlacesInfoList() {
    return getDirPlacesInfoList(_serverListManager.getDSList());
  }

  public Vector getDefaultDirPlacesInfoList() {
    return getDirPlacesInfoList(_serverListManager.getDefaultDSList());
  }

  /**
   * Each comma- or space-separated token is host[:dirPort[:httpPort]], with missing or 0 ports set
   * to 4748 and 80. For example, "hostA:5000" gives dirPort 5000 and httpPort 80. A token that
   * fails to parse is printed and skipped while the rest are kept.
   */
  protected Vector getDirPlacesInfoList(String value) {
    StringTokenizer strtok = new StringTokenizer(value, ", ");
    Vector infoList = new Vector(strtok.countTokens());
    DirPlacesInfo dpInfo;
    String currValue;
    StringTokenizer valueTok;
    String dsName;
    int dirPort;
    int httpPort;

    while (strtok.hasMoreTokens()) {

      // place should look like
      // hostname:dirPort:httpPort
      try {
        currValue = strtok.nextToken();
        valueTok = new StringTokenizer(currValue, ":");
        dsName = valueTok.nextToken();
        dirPort = 0;
        httpPort = 0;
        if (valueTok.hasMoreTokens()) {
          dirPort = Integer.parseInt(valueTok.nextToken());
          if (valueTok.hasMoreTokens()) {
            httpPort = Integer.parseInt(valueTok.nextToken());
          }
        }
        if (dirPort == 0) {
          dirPort = DEFAULT_DIR_PLACES_PORT;
        }
        if (httpPort == 0) {
          httpPort = 80;
        }

        dpInfo = new DirPlacesInfo(dsName, dirPort, httpPort);
        infoList.add(dpInfo);
      } 
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return infoList;
  }

  /**
   * Does nothing until settings exist. Only changed values are written, and callbacks are
   * re-registered only if at least one changed.
   */
  public void setTimerPeriods(long locationPeriod, long statusPeriod) {
    if (_cmapSettings != null) {
      boolean dirtyBit = false;

      if (locationPeriod != getLocationPeriod()) {
        _cmapSettings.put(LOCATION_PERIOD_KEY, String.valueOf(locationPeriod));
        dirtyBit = true;
      }

      if (statusPeriod != getStatusPeriod()) {
        _cmapSettings.put(STATUS_PERIOD_KEY, String.valueOf(statusPeriod));
        dirtyBit = true;
      }

      if (dirtyBit)
        registerForCallbacks(locationPeriod, statusPeriod);
    }
  }

  /**
   * An unset value reads as -1, so any negative value falls back to 30 minutes while 0 is returned
   * as is. For example, "-5" gives LOCATION_PERIOD, and a non-numeric value is logged and also
   * gives the default.
   */
  public int getLocationPeriod() {
    if (_cmapSettings != null) {
      String val = null;
      int result = -1;
      try {
        val = (String) _cmapSettings.get(LOCATION_PERIOD_KEY);
        if (val != null)
          result = Integer.parseInt(val);

        return result < 0 ? LOCATION_PERIOD : result;

      } catch (NumberFormatException nfe) {
        System.out.println(val + " is an invalid value for " + LOCATION_PERIOD_KEY);
      }
    }
    return LOCATION_PERIOD;
  }

  public boolean getSecureMode(){
    return _serverListManager.getSecureMode();
  }

  public void  setSecureMode(boolean secureMode){
    _serverListManager.setSecureMode(secureMode);
  }

  /**
   * @return Returns the offlineMode.
   */
  public boolean isOffline() {
    return _serverListManager.isOffline();
  }

  /**
   * @param mode The offlineMode to set.
   */
  public void setOfflineMode(boolean mode) {
    _serverListManager.setOfflineMode(mode);
  }

  /**
   * Same rules as getLocationPeriod, with a 15 minute default.
   */
  public int getStatusPeriod() {
    if (_cmapSettings != null) {
      String val = null;
      int result = -1;
      try {
        val = (String) _cmapSettings.get(STATUS_PERIOD_KEY);
        if (val != null)
          result = Integer.parseInt(val);

        return result < 0 ? STATUS_PERIOD : result;

      } catch (NumberFormatException nfe) {
        System.out.println(val + " is an invalid value for " + STATUS_PERIOD_KEY);
      }
    }
    return STATUS_PERIOD;
  }

  /**
   * Truncates toward zero: 90000 ms is 1.5 minutes and returns 1.
   */
  public static int millisToMinutes(int millis) {
    return (int) (((float) millis / 1000.0f) / 60.0f);
  }

  /**
   * Plain int arithmetic, which overflows above 35791 minutes.
   */
  public static int minutesToMillis(int minutes) {
    return (minutes * 60 * 1000);
  }

  /**
   * Acts only when the key is in _privServers, that is only for user-added servers.
   */
  private void removePrivServer(PlaceInfo pInfo) {
    String key = ServerInfo.createKey(pInfo.getInetHostName(), String
        .valueOf(pInfo.getPort()), CMAPV3_SERVICE_TYPE);
    ServerInfo sInfo = (ServerInfo) _privServers.get(key);
    if (sInfo != null) {
      _serverListManager.removeServer(sInfo);
    }
  }

  /**
   * Copies the preferred flag onto the ServerInfo before handing it to ServerListManager.
   */
  private void addPrivServer(PlaceInfo pInfo) {
    ServerInfo sInfo = pInfo.getServerInfo();
    sInfo.setPreferred(pInfo.isPreferred());
    _serverListManager.addServer(sInfo);
  }

  /**
   * Only an empty name is rejected; a null name passes, since "".equals(null) is false.
   */
  private boolean checkIntegrity(ServerInfo sinfo) {
    if ("".equals(sinfo.getServerName())) {
      System.out.println("PlaceManagerMod::checkIntegrity: " + sinfo.getKey()
          + " has no name.");
      return false;
    }

    return true;
  }

  /**
   * A queue is created only when the id has none. A repeat found for a server whose queue still
   * exists is dropped here, and the queue lives until the removal.
   */
  private void postServerFound(ServerInfo serverInfo) {

    ServerFoundEvt evt = new ServerFoundEvt(_thisModule, CMAPV3_SERVICE_TYPE, "", serverInfo);
    ServerId serverId = new ServerId(serverInfo.getServerId());

    if (_eventQueues.get(serverId) == null) {
      EventQueue eventQ = new EventQueue();
      _eventQueues.put(serverId, eventQ);
      eventQ.queueEvent(evt, false);
    }
  }

  /**
   * Removing the queue from the map makes later updates for the id be ignored until it is found
   * again. The clear flag discards pending found or changed events, so only the removal is posted.
   */
  private void postServerRemoved(ServerInfo serverInfo) {

    ServerRemovedEvt evt = new ServerRemovedEvt(_thisModule, CMAPV3_SERVICE_TYPE, "", serverInfo);
    ServerId serverId = new ServerId(serverInfo.getServerId());

    EventQueue eventQ = (EventQueue) _eventQueues.remove(serverId);
    if (eventQ != null) {
      eventQ.queueEvent(evt, true);
    }

  }

  /**
   * Looked up by the new info's id; with no queue for that id, the change is dropped.
   */
  private void postServerUpdated(ServerInfo oldServerInfo, ServerInfo newServerInfo) {

    ServerChangedEvt evt = new ServerChangedEvt(_thisModule, CMAPV3_SERVICE_TYPE, "",
        oldServerInfo, newServerInfo);
    ServerId serverId = new ServerId(newServerInfo.getServerId());

    EventQueue eventQ = (EventQueue) _eventQueues.get(serverId);
    if (eventQ != null) {
      eventQ.queueEvent(evt, false);
    }
  }

  /**
   * Runs on a pool thread and filters against _entireServerList. A found event posts only for ids
   * not yet listed, so the local server added in initLocalServer is not announced. Changed and
   * removed events post only for listed ids.
   */
  private void postEvent(ModuleEvt event) throws EvtHandlersFailedXcp {

    try {
      if (event instanceof ServerFoundEvt) {

        ServerFoundEvt evt = (ServerFoundEvt) event;

        ServerId servId = new ServerId(evt._serverInfo.getServerId());

        if (!_entireServerList.containsKey(servId)) {
          _entireServerList.put(servId, evt._serverInfo, false);
          _core.postModuleEvt(evt);
        }

      } else if (event instanceof ServerChangedEvt) {

        ServerChangedEvt evt = (ServerChangedEvt) event;

        ServerId servId = new ServerId(evt._newServerInfo.getServerId());

        if (_entireServerList.containsKey(servId)) {
          _entireServerList.put(servId, evt._newServerInfo, false);
          _core.postModuleEvt(evt);
        }

      } else if (event instanceof ServerRemovedEvt) {

        ServerRemovedEvt evt = (ServerRemovedEvt) event;

        ServerId servId = new ServerId(evt._serverInfo.getServerId());

        if (_entireServerList.remove(servId) != null) {
          _core.postModuleEvt(evt);
        }
      }
    } catch (InvalidParameterXcp ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Guarded so a second call keeps the existing bundle.
   */
  private void initI18N() {
    if (_i18N == null) {
      _i18N = new I18N("nlk.placeManager.encodings.PlaceManagerMod");
    }
  }

  /**
   * Splits on commas and spaces; null gives an empty Vector.
   */
  private Vector stringListToVector(String stringList) {
    Vector result = new Vector();
    if (stringList != null) {
      StringTokenizer strtok = new StringTokenizer(stringList, ", ");
      while (strtok.hasMoreTokens()) {
        result.add(strtok.nextToken());
      }
    }
    return result;
  }

  private static PlaceManagerMod _thisModule;
  private ServerListManager _serverListManager;
  private I18N _i18N;
  private String _name;
  private String _description;
  private String _version;
  private String _authorEmailAddress;
  private Core _core;
  private String _className = "PlaceManagerMod"; //Class name for debug output

  /**
   * Maps ServerId to the EventQueue of a server between its found and removed events.
   */
  private Hashtable _eventQueues;

  private ServerId _localServerId;

  private LocalServer _localServer;

  private ThreadPool _threadPool;

  /**
   * Set by checkPlace and cleared by getLastCheckedServerInfo.
   */
  private ServerInfo _lastCheckedSinfo;

  /**
   * FIFO of module events for one server, drained on the shared pool so events for that server are
   * posted in arrival order.
   */
  class EventQueue implements Runnable {

    private LinkedList _queue;

    public EventQueue() {
      _queue = new LinkedList();
    }

    public void run() {

      // This queue's lock, the one queueEvent takes, is held while each event is posted, so two
      // pool threads never post events for the same server at the same time.
      synchronized (this) {
        // Every queueEvent submits this queue again, so several pool tasks can run for it; later
        // ones find the queue already empty and return.
        while (!_queue.isEmpty()) {
          try {
            ModuleEvt evt = (ModuleEvt) _queue.removeFirst();
            postEvent(evt);
          }
          // Catch expections to ensure that our thread is still
          // alive
          catch (EvtHandlersFailedXcp ex) {
            Enumeration en = ex.getXcps().elements();
            while (en.hasMoreElements()) {
              ((Exception) en.nextElement()).printStackTrace();
            }
          }
        } //while not empty
      } // synch
    } //run

    /**
     * Clearing happens before the append, so with clear set only evt remains pending.
     */
    public synchronized void queueEvent(ModuleEvt evt, boolean clear) {

      if (clear)
        _queue.clear();

      _queue.addLast(evt);
      _threadPool.execute(this);
    }

  }

}
