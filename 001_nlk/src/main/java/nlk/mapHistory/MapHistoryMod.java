/*
 * Records edits to each open concept map as storable actions and replays them from a recorder
 * panel in the map window's side panel. For each map component, hashtables hold the MapHistory, a
 * recorder state (CLEAR, MAKING, NO_MAKING or RUNNING), a snapshot of the map taken before
 * playback, and a MapHistoryJob with widgets, flags and the playback index. Map change events
 * become actions in handlecmapChangedEvt. Buttons go through the select methods into
 * handleMapHistoryEvt, which drives recording, playback and stepping. Playback posts events
 * rebuilt from actions, and stepping back posts undo actions. The history part is read when the
 * side panel opens and written on save.
 */
package nlk.mapHistory;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosingEvt;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import nlk.base.ConceptMap;
import nlk.base.ExtVector;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.StyleSheet;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConceptSelectedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonDeactivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelCreatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelEvt;
import nlk.event.cmapSidePanel.CMapSidePanelHiddenEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.synCollab.CollaborationSessionMasterChangedEvt;
import nlk.event.synCollab.CollaborationStartedEvt;
import nlk.profile.ProfileMod;
import nlk.profile.ProfilePanel;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.BigNodeAction;
import nlk.util.storableEvents.ConnectionDirectionModifiedAction;
import nlk.util.storableEvents.ControlPointAction;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeletedAction;
import nlk.util.storableEvents.EntityLayoutAction;
import nlk.util.storableEvents.EntityMergedAction;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.EntityReplacedAction;
import nlk.util.storableEvents.EntitySelectedAction;
import nlk.util.storableEvents.ReplaceCMapAction;

/**
 * The core registers this class as a module, and getFromCore also registers it as writer and
 * reader of the MapHistory part. Methods driven by widgets find their job through _currentCMap or
 * through the focused component of the current window. The recorder buttons therefore act on
 * whichever map was activated last, not on a map passed to them.
 */
public class MapHistoryMod implements Module, PartWriter, PartReader {
    /**
     * Recorder state set by makeHistory when recording starts. Closing or saving a map stops every
     * state except this one. The four recorder states are compared with == throughout, and that
     * matches because every put into _state uses one of these constant instances.
     */
    static public String MAKING = "making";

    /**
     * Recorder state for a map that has a recording but is not adding to it. stopHistory and
     * cancelReproduction set it, and so does loading a stored history that has actions. In this
     * state enableButtons turns on every playback, navigation, export and clear control.
     */
    static public String NO_MAKING = "noMaking";

    /**
     * Recorder state for a map with no usable recording: maps without resource info, maps whose
     * stored part is missing, unreadable or empty, and maps after clearMapHistory. It is also the
     * MapHistoryEvt key for clearing, so the == test on evt.key in handleMapHistoryEvt matches the
     * key that selectClear sets.
     */
    static public String CLEAR = "clear";

    /**
     * Recorder state during playback, set by runHistory. While a map is in this state, edits are
     * limited to this module, dragging the slider steps through actions, and deactivating the side
     * panel cancels playback.
     */
    static public String RUNNING = "running";

    /**
     * Presentation states kept in MapHistoryJob._state by setSelected, separate from the recorder
     * states above. A map in RUNNING shows either STATE_PLAY or STATE_PAUSE, and setSelected does
     * nothing when the job already shows the requested state.
     */
    static public final String STATE_PLAY = "play";

    static public final String STATE_RECORD = "rec";

    static public final String STATE_STOP = "stop";

    static public final String STATE_PAUSE = "pause";

    /**
     * Settings key for automatic recording. initialize treats only the exact value yes as on, and
     * AutoRecordProfilePanel.okSelected writes yes or no back under this key.
     */
    static public final String AUTOSTART_CONFIG_KEY = "recorder.startAutomatically";

    /**
     * Settings key for audit mode. A yes value also forces automatic start, replaces the recorder
     * panel with a notice, disables the profile checkbox, and skips the stop that closing or
     * saving a map otherwise requests.
     */
    static public final String AUDIT_MODE_CONFIG_KEY = "recorder.auditMode";

    /**
     * Whether a side panel created collapsed starts recording by itself. It is read from settings
     * in initialize and can be changed later through the profile panel.
     */
    private boolean _autoStart = false;
    /**
     * Assigned only in initialize from settings; no other method changes it.
     */
    private boolean _auditMode = false;

    // these events can be recorded as one action
    public static Vector _compositeActions = new Vector();

    /**
     * Does nothing. All tables, the core reference, the translations and the action handler are
     * created in initialize, so handlers and most panel methods need initialize to have run first.
     */
    public MapHistoryMod() {

    }

    /**
     * Implements Module.initialize().
     */

    public void initialize(Core core) {
        // check params
        if (core == null)
            throw new NullPointerException("core");
        // initialize instance variables
        _htMapHistories = new Hashtable(2);
        // These tables are keyed by the CMapComponent: recorded history, snapshot before playback,
        // recorder state and MapHistoryJob. The readers table is keyed by ConceptMap instead,
        // because readData only receives the ConceptMap.
        _CMapActual = new Hashtable(2);
        _state = new Hashtable(2);
        _MHJobs = new Hashtable(2);
        _resourceReaders = new Hashtable();
        // Kept for posting events and registering handlers. initialize rejects a null core above,
        // so later uses do not check it again.
        _core = core;
        // The translations are static so the nested static panel and file filter classes can look
        // strings up. Each call to initialize replaces them.
        _i18n = new I18N("nlk.mapHistory.encodings.MapHistoryMod");
        // Converts map events into storable actions and back again. Recording, snapshots and every
        // playback step go through this handler.
        _actionHandler = new MapHistoryStorableEventHandler(this, _core);
        // Used as the source of the events this module posts. handlecmapChangedEvt also compares
        // it with an event's originating module, so the module's own playback edits are not
        // flagged as unrecorded changes.
        _module = this;

        // determine recorder config
        _cmapSettings = CMapSettings.getCMapSettings();

        // Only the exact string yes enables automatic start. A missing key, any other value, or a
        // value in different case leaves it off.
        String autoStart = (String) _cmapSettings
                .get(AUTOSTART_CONFIG_KEY);

        if (autoStart != null && autoStart.equals("yes"))
            _autoStart = true;

        String auditMode = (String) _cmapSettings
                .get(AUDIT_MODE_CONFIG_KEY);

        // Audit mode forces automatic start as well, so every side panel that is created collapsed
        // begins recording without user action.
        if (auditMode != null && auditMode.equals("yes")) {
            _auditMode = true;
            _autoStart = true;
        }

        // Action ids whose back-to-back occurrences handlecmapChangedEvt may merge into the
        // previous recorded entry instead of appending a new one. Id 607 additionally requires
        // matching style keys before it merges.
        _compositeActions.add("103");
        _compositeActions.add("104");
        _compositeActions.add("201");
        _compositeActions.add("301");
        _compositeActions.add("607");
    }

    /**
     * Implements Module.registerDSTypes().
     */

    public void registerDSTypes() throws Exception {
    }

    /**
     * Implements Module.registerPopupTypes().
     */

    public void registerPopupTypes() throws Exception {
    }

    /**
     * Implements Module.addMenus().
     */

    public void addMenus() throws Exception {

        // The localized label is the text shown in the menu. The menu item itself is identified by
        // the fixed path string on the next statement.
        MenuItemParams mip = new MenuItemParams(
                _i18n.getString("Make_History"),
                2000, KeyEvent.VK_C);
        // The same path string is used when registering the menu handler and is compared, ignoring
        // case, in handleMenuItemChosenEvents. All copies must stay identical for a menu choice to
        // reach makeHistory.
        _core.addWndMenuItem(this, "CMapWnd", "Tools/Start CmapRecorder", mip);
    }

    /**
     * Implements Module.addEvtHandlers().
     */

    public void addEvtHandlers() throws Exception {
        // Handlers are passed as method-name strings, so each name here must match a public method
        // of this class that takes the registered event type. The compiler cannot check these
        // names.
        _core
                .registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this,
                        "handleWndActivatedEvt", 17);

        // Window closing is routed to handleWndClosingEvt, which removes the closed map's entries
        // from the per-map tables.
        _core
                .registerForWndEvt(this, "CMapWnd", new WndClosingEvt(), this,
                        "handleWndClosingEvt", 5);

        // Only choices on this one menu path reach handleMenuItemChosenEvents.
        _core
                .registerForWndMenuItemEvt(this, "CMapWnd",
                        "Tools/Start CmapRecorder", new MenuItemChosenEvt(),
                        this, "handleMenuItemChosenEvents", 17);

        // The base side panel event type is registered. handleCMapSidePanelEvt tells created,
        // activated, deactivated, hidden and shown events apart with instanceof.
        _core.registerForModuleEvt(this, new CMapSidePanelEvt(), this,
                "handleCMapSidePanelEvt", 17);

        //events that indicate that the cmap was changed are here
        _core.registerForModuleEvt(this, new CMapEntityAddedEvt(), this,
                "handlecmapChangedEvt", 5);
        // Every map change type registered here goes to the same handler. getActionFromEvent then
        // maps the concrete type to an action, and a type it does not know is logged and not
        // recorded.
        _core.registerForModuleEvt(this, new CMapEntityModifiedEvt(), this,
                "handlecmapChangedEvt", 17);
        _core.registerForModuleEvt(this, new CMapEntityDeletedEvt(), this,
                "handlecmapChangedEvt", 17);
        _core.registerForModuleEvt(this, new CMapModifiedLayoutEvt(), this,
                "handlecmapChangedEvt", 17);
        _core.registerForModuleEvt(this,
                new CMapBigNodeExpandedStateChangedEvt(), this,
                "handlecmapChangedEvt", 17);
        _core.registerForModuleEvt(this,
                new CMapConnectionDirectionModifiedEvt(), this,
                "handlecmapChangedEvt", 17);
        _core.registerForModuleEvt(this, new CMapNodesMergedEvt(), this,
                "handlecmapChangedEvt", 17);
        // Before a save, handleCMapSaveMapPreEvt stops every state except an active recording,
        // which cancels playback first.
        _core.registerForModuleEvt(this, new CMapSaveMapPreEvt(), this,
                "handleCMapSaveMapPreEvt", 5);

        // MapHistoryEvt instances that selectEnter, selectNext, selectPrev and selectGoLast post
        // through the core come back through this registration. The other select methods call
        // handleMapHistoryEvt directly.
        _core.registerForModuleEvt(this, new MapHistoryEvt(), this,
                "handleMapHistoryEvt", 17);

        _core.registerForModuleEvt(this, new CollaborationStartedEvt(), this,
                "handleCollaborationStarted", 17);
        // On a change of session master, the button locks that depend on role are applied again to
        // the jobs of the affected map.
        _core.registerForModuleEvt(this,
                new CollaborationSessionMasterChangedEvt(), this,
                "handleCollaborationSessionMasterChangedEvt", 17);

    }

    /**
     * Method invoked when the cmapWnd is closing
     * Clean the hashtables
     */

    public void handleWndClosingEvt(WndClosingEvt evt) {
        // got to do this as soon as the map window is closed
        if (evt._coreWnd != null
                && (evt._coreWnd instanceof CMapWnd)) {
            CMapWnd cmapWnd = (CMapWnd) evt._coreWnd;
            if (cmapWnd != null) {
                // A closing window may report no focused component. In that case the remembered
                // current map is used when this window is the current one; otherwise only a
                // message is printed.
                CMapComponent cmapComponent = cmapWnd
                        .getCMapComponentInFocus();
                if (cmapComponent == null) {
                    if (cmapWnd
                            .equals(_currentCMapWnd))
                        cmapComponent = _currentCMap;
                    else
                        System.out
                                .println("MapHistoryMod::::ERROR, null CMapComponent in handleWndClosing.");
                }
                try {
                    String recState = getState(cmapComponent);

                    // Outside audit mode, every state except an active recording is sent a stop.
                    // selectStop finds its map through the current window, not through this
                    // component, and cancels playback there if that map is running.
                    if (!_auditMode
                            && (recState == null || !recState.equals(MAKING)))
                        selectStop();

                    // Removes every per-map entry for the closed component, so its job, history,
                    // state, snapshot and reader no longer stay reachable from the tables.
                    if (_htMapHistories != null)
                        _htMapHistories.remove(cmapComponent);

                    if (_state != null)
                        _state.remove(cmapComponent);

                    if (_CMapActual != null)
                        _CMapActual.remove(cmapComponent);

                    //to clean job of this cmap
                    if (_MHJobs != null)
                        _MHJobs.remove(cmapComponent);

                    //to remove resource reader
                    if (_resourceReaders != null)
                        _resourceReaders.remove(cmapComponent
                                .getGraphicalConceptMapRef().getConceptMapRef());
                } catch (Exception xcp) {
                    // Any failure during cleanup is logged, and closing the window proceeds
                    // anyway.
                    xcp.printStackTrace();
                }
            }
        }
    }

    /**
     * Implements Module.addDSInstances().
     */

    public void addDSInstances() throws Exception {
    }

    /**
     * Implements Module.getFromCore().
     */

    public void getFromCore() throws Exception {
        // Registers this module as a part writer for x-cmap/x-storable resources. getData is the
        // method that then supplies the MapHistory part when a map is saved.
        PartWriterRegistrationEvt pwre = new PartWriterRegistrationEvt(this,
                "x-cmap/x-storable", "mapHistoryPartWriter", this, 0);

        try {
            // A failed registration is ignored here, with no message.
            _core.postModuleEvt(pwre);
        } catch (Exception xcp) {
            // something went wrong
        }
        //MapHistory part
        Vector parts = new Vector(
                1);

        // The reader is registered only for the part named MapHistory. This is the same name that
        // getData writes and that readData looks up in the parts table.
        parts.add("MapHistory");

        PartReaderRegistrationEvt pre = new PartReaderRegistrationEvt(this,
                "x-cmap/x-storable", "mapHistoryPartReader", this, parts, 0);

        try {
            _core.postModuleEvt(pre);
        } catch (Exception xcp) {
            // something went wrong
        }
    }

    /**
     * Implements Module.initCompleted().
     */

    public void initCompleted() {
        // add the panel
        GridBagConstraints constraints = new GridBagConstraints();
        // With insets of 13 on the top and both sides and horizontal fill, the auto-record panel
        // fills the full width of grid row 2 in the general profile tab.
        constraints.insets = new Insets(13, 13, 0, 13);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 2;
        AddProfilePanelEvt evt = new AddProfilePanelEvt(_module,
                new AutoRecordProfilePanel(this),
                ProfileMod.GENERAL_PROFILE_TAB, constraints);

        try {
            // The panel is added through a synchronizer. It posts the request and waits for
            // exactly one AddProfilePanelRepEvt, with a timeout of 10 in the synchronizer's own
            // units.
            EventSynchronizer sync = new EventSynchronizer(_core, _module);

            sync
                    .addEventToPost(evt);
            sync.addExpectedReplyEvent(new AddProfilePanelRepEvt());

            sync.setNrExpectedReplies(1);
            sync.setTimeout(10);

            sync.go(0L, 17);

            AddProfilePanelRepEvt rep = (AddProfilePanelRepEvt) sync
                    .getReplyEvent();

            // A missing reply is turned into an exception so that the single catch below logs it.
            // An exception carried inside the reply is only printed.
            if (rep == null) {
                throw new NullPointerException("AddProfilePanelRepEvt");
            }

            if (rep._xcp != null) {
                rep._xcp.printStackTrace();
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
            // nothing to do
        }
    }

    /**
     * Implements Module.getName().
     */

    public String getName() {
        // Besides naming the module, this string is the only entry in the module list that
        // enableButtons sends with edit mode 3. Renaming the module therefore changes which module
        // may edit a map during playback.
        return "mapHistoryMod";
    }

    /**
     * Implements Module.getVersion().
     */

    public String getVersion() {
        // The version text comes from the translation bundle rather than from a constant.
        return _i18n.getString("v1");
    }

    /**
     * Implements Module.getDescription().
     */

    public String getDescription() {
        return _i18n.getString("Generate_the_history_of_a_map_creation");
    }

    /**
     * Implements Module.okToTerminate().
     */

    public boolean okToTerminate() {
        // Termination is never vetoed, so an active recording or playback does not hold up
        // shutdown.
        return true;
    }

    /**
     * Implements Module.preliminaryCleanup().
     */

    public void preliminaryCleanup() throws Exception {
    }

    /**
     * Implements Module.finalCleanup().
     */

    public void finalCleanup() {
    }

    /**
     * Implements Module.getAuthorAddress().
     */

    public String getAuthorAddress() {
        return "recorder@maker.example";
    }

    /**
     * Runs on the thread that handleMapHistoryEvt starts for the export key, so the file dialog
     * and the writing happen off the event handler. It always uses the current map's job, sets its
     * stop flag, and writes nothing when the job has no history.
     */
    public void handleExportHistoryToFile(MenuItemChosenEvt evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new HistoryFileFilter());
        // The window title is offered as the default file name, and the .txt suffix is added later
        // if it is missing.
        chooser.setSelectedFile(new File(_currentCMapWnd.getTitle()));
        chooser.setDialogTitle(_i18n.getString("ExportDialogTitle"));
        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(_currentCMap);

            // This only sets the stop flag, so a running player thread leaves its loop after the
            // step it is on.
            stop(job);

        try {
            if (job != null && job._mh != null) {
                if (chooser
                        .showSaveDialog(((CoreWnd) evt.menuContainer)
                                .getDialogParentFrame()) == JFileChooser.APPROVE_OPTION) {
                    File handle = chooser.getSelectedFile();

                    // When the chosen file already exists, any answer other than Yes, including
                    // Cancel, returns without writing.
                    if (handle.exists()
                            && JOptionPane.showConfirmDialog(_currentCMap, _i18n
                            .getString("OverWriteMsg")) != JOptionPane.YES_OPTION)
                        return;
                    try {
                        //check if it has extension, if not it is add to the handle
                        String handleAux = handle.getAbsolutePath();
                        // The suffix test is case sensitive. report becomes report.txt, report.txt
                        // stays as it is, and report.TXT becomes report.TXT.txt.
                        if (!handleAux.endsWith(".txt"))
                            handleAux = handleAux + ".txt";
                        // build the file
                        BufferedWriter bWriter = new BufferedWriter(
                                new FileWriter(handleAux));
                        //clean up buffers
                        bWriter.flush();
                        //write the header row
                        bWriter.write(MapHistory.getExportHeaderRow());
                        //write the export strings of the recorded actions
                        ExtVector vExportStrings = job._mh
                                .getExportStrings();
                        // The header row comes first, then every export string is written
                        // unchanged. Any row or column separators must therefore already be inside
                        // the strings.
                        for (int i = 0; i < vExportStrings.size(); i++) {
                            bWriter.write((String) vExportStrings.elementAt(i));
                        }

                        //close bufferedWriter
                        bWriter.close();
                        //message about export
                        JOptionPane.showMessageDialog(_currentCMap, _i18n
                                .getString("exportComplete"), _i18n
                                .getString("exportCompleteDlgTitle"),
                                JOptionPane.PLAIN_MESSAGE);
                    } catch (Exception xcp) {
                        // A write failure, such as an unwritable path, is logged, and no
                        // completion message is shown.
                        xcp.printStackTrace();
                    }
                }
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    //    *********************************************************************
    //    Collaboration handling
    //    *********************************************************************

    public void handleCollaborationStarted(CollaborationStartedEvt evt) {
        // Each job whose map resource id equals the collaboration's map id is marked as
        // collaborating, and its controls are then locked according to this client's role.
        System.out
                .println("MapHistoryMod::::!!!!!!!!!1CollaborationStartedEvt");
        Enumeration en = _MHJobs.elements();
        while (en.hasMoreElements()) {
            MapHistoryJob job = (MapHistoryJob) en
                    .nextElement();

            if (job._cmc.getGraphicalConceptMapRef().getConceptMapRef()
                    .getResourceInfoRef().getResourceId().equals(
                            evt.getMapId())) {
                // The local client id is read from the application settings under client.id.
                // Comparing it with the session master id decides this client's role.
                ObjectId clientId = (ObjectId) ((CMapSettings) _core
                        .getAppSettings()).get("client.id");
                // Record Collaboration is Running
                job._isCollaborationRunning = true;
                //set buttons according to master or not master
                if (clientId.equals(evt.getSessionMasterId())) {
                    job._isSessionMaster = true;
                    // The master keeps the record button but loses playback. setPlayButtons also
                    // toggles off a recording that is in progress before disabling.
                    setPlayButtons(false, job);
                } else {
                    job._isSessionMaster = false;
                    // Other participants lose every recorder control, the record button included.
                    setAllButtons(false, job);
                }
            }
        }
    }

    /**
     * Applies the button locks again, by role, to jobs whose map resource id matches the event's
     * map, whenever the session master changes.
     */
    public void handleCollaborationSessionMasterChangedEvt(
            CollaborationSessionMasterChangedEvt evt) {
        System.out
                .println("MapHistoryMod::::>>CollaborationSessionMasterChangedEvt");
        Enumeration en = _MHJobs.elements();
        while (en.hasMoreElements()) {
            MapHistoryJob job = (MapHistoryJob) en
                    .nextElement();

            if (job._cmc.getGraphicalConceptMapRef().getConceptMapRef()
                    .getResourceInfoRef().getResourceId().equals(
                            evt.getCmapResId())) {
                ObjectId clientId = (ObjectId) ((CMapSettings) _core
                        .getAppSettings()).get("client.id");
                if (clientId.equals(evt.getSessionMasterId())) {
                    setPlayButtons(false, job);
                } else {
                    setAllButtons(false, job);
                }
            }
        }
    }

    public void handleCollaborationFinished() {
    }

    /**
     * Enables or disables every playback, navigation, export and clear control plus the slider,
     * and leaves the record button alone. When disabling a job that is recording, it first toggles
     * recording off through selectChangeState, which acts on the map of the current window.
     */
    public void setPlayButtons(boolean enable, MapHistoryJob job) {
        // stop recording when disabling the playback buttons
        if (!enable) {
            if (job._recording)
                selectChangeState();
        }

        if (job.playButton == null) // no recorder panel yet: the menu applies the flags
            return;
        job.playButton.setEnabled(enable);
        job.pauseButton.setEnabled(enable);
        job.stopButton.setEnabled(enable);
        job.velocity.setEnabled(enable);
        job.goFirstButton.setEnabled(enable);
        job.prevButton.setEnabled(enable);
        job.nextButton.setEnabled(enable);
        job.goLastButton.setEnabled(enable);
        job.enterButton.setEnabled(enable);
        job.goToStep.setEnabled(enable);
        job.exportButton.setEnabled(enable);
        job.clearButton.setEnabled(enable);
        job._slider.setEnabled(enable);
    }

    /**
     * Covers the same controls as setPlayButtons plus the record button. Unlike setPlayButtons,
     * disabling here does not stop a recording in progress.
     */
    public void setAllButtons(boolean enable, MapHistoryJob job) {
        if (job.changeStateButton == null) // no recorder panel yet: the menu applies the flags
            return;
        job.changeStateButton.setEnabled(enable);
        job.playButton.setEnabled(enable);
        job.pauseButton.setEnabled(enable);
        job.stopButton.setEnabled(enable);
        job.velocity.setEnabled(enable);
        job.goFirstButton.setEnabled(enable);
        job.prevButton.setEnabled(enable);
        job.nextButton.setEnabled(enable);
        job.goLastButton.setEnabled(enable);
        job.enterButton.setEnabled(enable);
        job.goToStep.setEnabled(enable);
        job.exportButton.setEnabled(enable);
        job.clearButton.setEnabled(enable);
        job._slider.setEnabled(enable);
    }

    public void handleMenuItemChosenEvents(MenuItemChosenEvt evt) {
        // The cast matches the registration, because the menu item is added only to CMapWnd
        // windows.
        CMapWnd cmapWnd = (CMapWnd) evt.menuContainer;

        CMapComponent cmap = cmapWnd.getCMapComponentInFocus();

        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        // makeHistory called with a non-null spec acts only when the window has no recorder side
        // button yet; it then creates an empty history and builds the panel in CLEAR. After that
        // the recorder button is expanded and collaboration locks are applied again.
        if (evt.menuSpec
                .equalsIgnoreCase("Tools/Start CmapRecorder")) {
            makeHistory(evt);
            cmapWnd
                    .getSidePanel().getSidePanelButton(
                            _i18n.getString("Map_History"))
                    .expandParentSidePanel();

            // Disable relevant buttons depending on is Master or not
            if (job._isCollaborationRunning) {
                if (job._isSessionMaster) {
                    System.out
                            .println("MapHistoryMod::::is collab MASTER");
                    setPlayButtons(false, job);

                } else {
                    System.out
                            .println("MapHistoryMod::::is NOT collab MASTER");
                    setAllButtons(false, job);
                }
            }
        }
    }

    /**
     * Cancel reproduction cmapRecorder process
     */
    public synchronized void cancelReproduction(MenuItemChosenEvt evt) {
        // Ends playback. It stops the player, asks the map to show the snapshot runHistory saved,
        // returns the map to NO_MAKING and moves the slider to the last step. The event only
        // supplies the window whose focused map is affected.
        System.out
                .println("MapHistoryMod:::: canceling playback");
        CMapWnd cmapWnd = (CMapWnd) evt.menuContainer;
        CMapComponent cmap = cmapWnd.getCMapComponentInFocus();

        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        // The stop flag is raised before the map is replaced, so the player loop does not begin
        // another step over the restored map.
        stop(job);

        CMapReplaceVisibleMapEvt rEvt = new CMapReplaceVisibleMapEvt(this);
        rEvt._cmapComp = cmap;
        // The snapshot stored by runHistory. The whole map is replaced with it instead of undoing
        // actions one by one.
        rEvt._cmap = (ConceptMap) _CMapActual
                .get(cmap);
        try {
            _core.postModuleEvt(rEvt);
        } catch (Exception xcp) {
            //do nothing
        }
        //set the recordState
        job._recording = false;

        _state.put(cmap, NO_MAKING);
        // Switching to NO_MAKING enables all controls again and, through enableButtons, posts edit
        // mode 0 for the map.
        enableButtons(job, NO_MAKING, false);
        setSelected(STATE_STOP, job);
        setupSlider(job, job._mh
                .getMaxStepNumber());
    }

    /**
     * Starts or ends the CmapRecorder process
     */
    public synchronized void makeHistory(MenuItemChosenEvt evt) {
        // Works in two modes chosen by menuSpec. A null spec, sent by the change-state key, starts
        // recording when the recorder button exists. A non-null spec, from the menu or autostart,
        // acts only when the button is missing: it creates an empty history and the panel in
        // CLEAR.
        CMapWnd cmapWnd = (CMapWnd) evt.menuContainer;
        CMapComponent cmap = cmapWnd.getCMapComponentInFocus();

        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        // The history for this component, or null when nothing has been recorded or loaded yet.
        MapHistory mh = (MapHistory) _htMapHistories.get(cmap);

        //verify that there is a sidepanel.
        if (cmapWnd.getSidePanel().getSidePanelButton(_i18n.getString("Map_History")) != null) {
            if (evt.menuSpec == null) {
                try {
                    //if is in clear state, should add a mapHistory and start recording
                    if (mh == null) {
                        // First recording for this map. The job and the table share one MapHistory
                        // object, so actions appended through either are seen by both.
                        mh = new MapHistory();
                        job._mh = mh;
                        _htMapHistories.put(cmap, mh);
                    }
                    // If there are changes in the cmap that weren't recorded, record the actual state of the cmap
                    if (job._mh._hasUnrecordedChanges) {
                        // Edits made while not recording, or after the stored recording was saved,
                        // are not in the history. A snapshot of the whole current map is therefore
                        // recorded before any new actions.
                        ConceptMap cmapNode = cmap.getGraphicalConceptMapRef()
                                .getConceptMapRef();
                        // Builds the snapshot action from the ConceptMap the map currently holds.
                        ReplaceCMapAction rcm = _actionHandler.handleStartRecording(cmapNode);
                        //if the last recorded action already replaces the map, replace it instead of adding one
                        boolean replaceAction = false;

                        // Only the id of the last action is compared, ignoring case. When there is
                        // no last action, the snapshot is appended.
                        if (job._mh.getLastAction() != null
                                && job._mh.getLastAction()
                                .getActionId().equalsIgnoreCase(
                                        "800")) {
                            replaceAction = true;
                        }
                        // NOT a typical event but just wrap what happened
                        //so it can be recorded in a usable fashion
                        ModuleEvt mevt = getEventFromAction(rcm, cmap);

                        if (replaceAction) {
                            mh.changeLastAction(rcm, mevt);
                        } else
                            mh.appendAction(rcm, mevt);

                        // The snapshot becomes the reference for combining, so
                        // handlecmapChangedEvt compares the next edit against it.
                        job._lastAction = rcm;
                        // Cleared only after the snapshot has been stored. If building it throws,
                        // the flag stays set and the next start tries again.
                        job._mh._hasUnrecordedChanges = false;
                    }
                } catch (Exception xcp) {
                    // A failure while taking the snapshot is logged, and recording still starts
                    // below.
                    xcp.printStackTrace();
                }
                // change recording flag to true
                job._recording = true;
                //change the state
                _state.put(cmap, MAKING);
                //set if the butons are enbled or not
                enableButtons(job, MAKING, true);
                //change the select state
                setSelected(STATE_RECORD, job);
                if (!job._existHistory) {
                    job._existHistory = true;
                }
            }
        } else {
            // a menu instruction without a side panel button: set up an empty recording
            if (evt.menuSpec != null) {
                // Reached from the menu or from autostart when the window has no recorder button.
                // The panel is built only if the job has no widgets yet. CLEAR and the stopped
                // presentation are applied whether or not a history already existed.
                if (mh == null) {
                    mh = new MapHistory();
                    job._mh = mh;
                    _htMapHistories.put(cmap, mh);
                    if (job.changeStateButton == null) {
                        // Builds the panel and adds the side button, using the job's own side
                        // panel and window.
                        addMapHistoryButtonsToCMapSidePanel(job._sidePanel, (CMapWnd) job._window,
                                job);
                    }
                }
                _state.put(cmap, CLEAR);
                enableButtons(job, CLEAR, true);
                setSelected(STATE_STOP, job);
            }
        }
    }

    /**
     *  stops the save history process
     */
    public void stopHistory(MenuItemChosenEvt evt) {
        // Ends recording for the focused map of the event's window.
        CMapWnd cmapWnd = (CMapWnd) evt.menuContainer;
        CMapComponent cmap = cmapWnd.getCMapComponentInFocus();
        try {
            //stops the editing of the nodes of a map
            CMapStopTextEditNodeEvt se = new CMapStopTextEditNodeEvt(this);
            // Any node text edit in progress is ended first. The thread then sleeps for one second
            // so the change events this causes arrive while the recording flag is still set, and
            // get recorded.
            se._cmapComp = cmap;
            se._ge = cmap.getGraphicalConceptMapRef();
            _core.postModuleEvt(se);
            // wait for a second for last nodes modifications to set
            // before stopping
            Thread.sleep(1000);
        } catch (Exception xcp) {
            // A failed post or an interrupted sleep is logged, and recording is still stopped.
            xcp.printStackTrace();
        }
        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        if (job != null)
            //change the recording flag
            job._recording = false;

        //change the state
        _state.put(cmap, NO_MAKING);

        //set if the butons are enbled or not
        enableButtons(job, NO_MAKING, false);

        //change the selected state
        setSelected(STATE_STOP, job);
    }

    /**
     * initializes the Runhistory process
     */
    public synchronized void runHistory(MenuItemChosenEvt evt) {
        // Enters playback for the focused map. It saves a snapshot for cancelReproduction, points
        // the job at the stored history, sets RUNNING with restricted editing, and shows the first
        // action. Nothing happens when there is no component or no history.
        CMapWnd cmapWnd = (CMapWnd) evt.menuContainer;
        CMapComponent cmap = cmapWnd.getCMapComponentInFocus();

        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        MapHistory mh = null;

        // check the cmap, if the cmap is not null the reproduction is possible
        if (cmap != null && ((mh = (MapHistory) _htMapHistories
                .get(cmap)) != null)) {
            //its safest to get the cmap from the ge
            ConceptMap cm = null;

            try {
                // The snapshot stored here is the ConceptMap that cancelReproduction later shows
                // again.
                cm = cmap.getGraphicalConceptMapRef()
                        .getConceptMapRef();

                _CMapActual.put(cmap, cm);

            } catch (Exception xcp) {
                // If the map cannot be read, playback does not start and the state stays
                // unchanged.
                return;
            }

            try {
                //the copy is not used
                MapHistory actions = (MapHistory) mh
                        .clone();
            } catch (Exception cl) {
            }

            MapHistory actions = (MapHistory) _htMapHistories
                    .get(cmap);

            // The job's component and history are refreshed from the tables, so playback uses the
            // history currently registered for this map.
            job._cmc = cmap;
            job._mh = actions;
            //to reset the index of the playback action
            job._index = 0;

            actions = (MapHistory) _htMapHistories
                    .get(cmap);

            // clear recording flag (in case it was set)
            if (actions != null) {
                // Recording is switched off because playback posts edits of its own;
                // handlecmapChangedEvt also refuses to record in RUNNING.
                job._recording = false;
                _state.put(cmap, RUNNING);
                // RUNNING disables the record controls and posts edit mode 3, with this module as
                // the only entry in the module list.
                enableButtons(job, RUNNING, false);
                //change the select state
                setSelected(STATE_PAUSE, job);
                // Replaces the visible map with the first action and sets the playback index to 0.
                gofirstAction(job);
            } else {
                _state.put(cmap, RUNNING);
                enableButtons(job, RUNNING, false);
                //change the select state
                setSelected(STATE_PAUSE, job);
                gofirstAction(job);
                return;
            }
        }
    }

    /**
     * set the state of the history process
     */
    final synchronized void setSelected(String state, MapHistoryJob job) {
        //if the process is on the same state do nothing
        if (job._state == null || !job._state.equals(state)) {
            // STATE_STOP: shows the stop status text, normal play and pause icons and the record
            // icon. Only the record button, the slider and, unless the map is in CLEAR, play stay
            // enabled.
            if (state.equalsIgnoreCase(STATE_STOP)) {
                job._statusArea
                        .setText(_i18n.getString("status:Stop"));

                //set the icons for the buttons (normal mode)
                job.playButton.setIcon(job.iconPlay_PLAY_NORMAL);
                job.playButton.setRolloverIcon(
                        job.iconPlay_PLAY_NORMAL_rollOver);

                job.pauseButton.setIcon(job.iconPlay_PAUSE_NORMAL);
                job.pauseButton
                        .setRolloverIcon(job.iconPlay_PAUSE_NORMAL_rollOver);

                job.changeStateButton.setIcon(job.iconRecord_REC);
                job.changeStateButton
                        .setRolloverIcon(job.iconRecord_REC_rollOver);

                //enable or disable the buttons according to the state of the process

                //we can record again
                job.pauseButton.setEnabled(false);
                job.stopButton.setEnabled(false);
                // From the stopped presentation a new recording can be started.
                job.changeStateButton.setEnabled(true);

                //you can move the slider

                job._slider.setEnabled(true);

                //play is only possible if there is a recording
                if (getState(job._cmc) == CLEAR)
                    job.playButton.setEnabled(false);
                else
                    job.playButton.setEnabled(true);
                // set the state
                job._state = STATE_STOP;

            } else if (state.equalsIgnoreCase(STATE_RECORD)) {
                // STATE_RECORD leaves only the record button enabled. Every playback, navigation,
                // export and clear control and the slider are disabled while recording.
                job._statusArea
                        .setText(_i18n.getString("status:Rec"));

                job.changeStateButton.setIcon(job.iconRecord_STOP);
                job.changeStateButton
                        .setRolloverIcon(job.iconRecord_STOP_rollOver);
                job.changeStateButton.setEnabled(true);

                //stop, play modes are disable while recording
                job.playButton.setEnabled(false);
                job.pauseButton.setEnabled(false);
                job.stopButton.setEnabled(false);
                job.velocity.setEnabled(false);
                job.goFirstButton.setEnabled(false);
                job.prevButton.setEnabled(false);
                job.nextButton.setEnabled(false);
                job.goLastButton.setEnabled(false);
                job.enterButton.setEnabled(false);
                job.goToStep.setEnabled(false);
                job.exportButton.setEnabled(false);
                job.clearButton.setEnabled(false);

                job._slider.setEnabled(false);

                // set the state
                job._state = STATE_RECORD;

            } else if (state.equalsIgnoreCase(STATE_PAUSE)) {
                // STATE_PAUSE shows the selected pause icon and the record button in its pause
                // look. Record is locked, while play, pause and stop stay enabled so playback can
                // resume or end.
                job._statusArea
                        .setText(_i18n.getString("status:Pause"));
                job.pauseButton.setIcon(job.iconPlay_PAUSE_SELECTED);
                job.pauseButton
                        .setRolloverIcon(job.iconPlay_PAUSE_SELECTED_rollOver);

                //set the normal mode of the play button
                job.playButton.setIcon(job.iconPlay_PLAY_NORMAL);
                job.playButton.setRolloverIcon(
                        job.iconPlay_PLAY_NORMAL_rollOver);

                //change the recordButton on the sidePanel
                job.changeStateButton.setIcon(job.iconRecord_PAUSE);
                job.changeStateButton
                        .setRolloverIcon(job.iconRecord_PAUSE_rollover);

                //enable or disable the buttons according to the state of the process
                job.stopButton.setEnabled(true);
                job.changeStateButton.setEnabled(false);
                job.pauseButton.setEnabled(true);
                job.playButton.setEnabled(true);

                // set the state
                job._state = STATE_PAUSE;

            } else if (state.equalsIgnoreCase(STATE_PLAY)) {
                // STATE_PLAY mirrors STATE_PAUSE but shows play as selected and pause as normal.
                // The button listener ignores play presses while this state is shown.
                job._statusArea
                        .setText(_i18n.getString("status:Play"));
                job.playButton.setIcon(job.iconPlay_PLAY_SELECTED);
                job.playButton
                        .setRolloverIcon(job.iconPlay_PLAY_SELECTED_rollOver);

                //change the recordButton on the sidePanel
                job.changeStateButton.setIcon(job.iconRecord_PAUSE);
                job.changeStateButton
                        .setRolloverIcon(job.iconRecord_PAUSE_rollover);

                //set the normal mode of the pause button
                job.pauseButton.setIcon(job.iconPlay_PAUSE_NORMAL);
                job.pauseButton
                        .setRolloverIcon(job.iconPlay_PAUSE_NORMAL_rollOver);

                job.stopButton.setEnabled(true);
                job.changeStateButton.setEnabled(false);
                job.pauseButton.setEnabled(true);
                job.playButton.setEnabled(true);

                // set the state
                job._state = STATE_PLAY;
            } else
                //if is not valid the state specified set it to null
                job._state = null;
        }
    }

    /**
     * listen for vel and frame text box
     * to accept only integer numbers.
     */
    private void handleKey(KeyEvent evt) {
        //use no control characters like ctl, alt, etc
        if (evt.getModifiers() != 0) {
            // Any key pressed with a modifier such as Ctrl or Alt is swallowed.
            evt.consume();
            return;
        }
        //allows some control keys and numeric values for the range of fileds specified
        if (!(evt.getKeyChar() == KeyEvent.VK_BACK_SPACE ||
                evt.getKeyChar() == KeyEvent.VK_DELETE ||
                evt.getKeyChar() == KeyEvent.VK_CLEAR ||
                evt.getKeyChar() == KeyEvent.VK_ENTER ||
                evt.getKeyChar() == KeyEvent.VK_TAB ||
                evt.getKeyChar() == KeyEvent.VK_ESCAPE)) {

            // Editing keys pass through, and any other key whose character is not a digit is
            // consumed. The filter also runs for pressed and released events, so keys with no
            // character, such as the arrows, report an undefined character and are consumed too.
            // Typing 7 passes; typing a is dropped.
            if (!Character.isDigit(evt.getKeyChar()))
                evt.consume();
        } else
            return;
    }

    /**
     * Creates the buttons, labels and icons of the recorder panel
     */
    private JPanel setupButtons(MapHistoryJob job) {
        // Creates the recorder widgets and icons as fields of the job; the returned panel is
        // empty, and makeMapHistoryPanel lays the widgets out itself.
        JPanel cps = new JPanel();

        // When a map is current, the widgets go to the current map's job rather than the one
        // passed in. A panel built for another map therefore needs that map to be current first.
        if (_currentCMap != null) {
            job = (MapHistoryJob) _MHJobs
                    .get(_currentCMap);
        }
        try {
            // All icons load inside one try. A missing image leaves that icon and every later icon
            // in this block null.
            job.iconSPOpen_CLEAR = ImageLoader.getImageAsImageIcon(this,
                    "recorderOffOpen.gif");

            job.iconSPClosed_CLEAR = ImageLoader.getImageAsImageIcon(this,
                    "recorderOffClosed.gif");

            job.iconSPOpen_RECORDING = ImageLoader.getImageAsImageIcon(this,
                    "recordingOpen.gif");

            job.iconSPClosed_RECORDING = ImageLoader.getImageAsImageIcon(this,
                    "recordingClosed.gif");

            job.iconSPClosed_PLAYING = ImageLoader.getImageAsImageIcon(this,
                    "playingClosed.gif");

            job.iconSPOpen_PLAYING = ImageLoader.getImageAsImageIcon(this,
                    "playingOpen.gif");

            job.iconSPClosed_STOPED = ImageLoader.getImageAsImageIcon(this,
                    "stopClosed.gif");

            job.iconSPOpen_STOPED = ImageLoader.getImageAsImageIcon(this,
                    "stopOpen.gif");

            job.iconRecord_REC = ImageLoader.getImageAsImageIcon(this,
                    "record.gif");

            job.iconRecord_REC_rollOver = ImageLoader.getImageAsImageIcon(this,
                    "recordRollover.gif");

            job.iconRecord_STOP = ImageLoader.getImageAsImageIcon(this,
                    "recording.gif");

            job.iconRecord_STOP_rollOver = ImageLoader.getImageAsImageIcon(this,
                    "recordingRollover.gif");

            job.iconRecord_PAUSE = ImageLoader.getImageAsImageIcon(this,
                    "pause.gif");

            job.iconRecord_PAUSE_rollover = ImageLoader.getImageAsImageIcon(this,
                    "pauseRollover.gif");

            job.iconPlay_PLAY_NORMAL = ImageLoader.getImageAsImageIcon(this,
                    "play.gif");
            job.iconPlay_PLAY_NORMAL_rollOver = ImageLoader.getImageAsImageIcon(
                    this,
                    "playRollover.gif");

            job.iconPlay_PAUSE_NORMAL = ImageLoader.getImageAsImageIcon(this,
                    "pause.gif");
            job.iconPlay_PAUSE_NORMAL_rollOver = ImageLoader
                    .getImageAsImageIcon(
                            this,
                            "pauseRollover.gif");

            job.iconPlay_STOP_NORMAL = ImageLoader.getImageAsImageIcon(this,
                    "stop.gif");
            job.iconPlay_STOP_NORMAL_rollOver = ImageLoader.getImageAsImageIcon(
                    this,
                    "stopRollover.gif");

            job.iconPlay_PLAY_SELECTED = ImageLoader.getImageAsImageIcon(this,
                    "playing.gif");
            job.iconPlay_PLAY_SELECTED_rollOver = ImageLoader
                    .getImageAsImageIcon(
                            this,
                            "playingRollover.gif");

            job.iconPlay_PAUSE_SELECTED = ImageLoader.getImageAsImageIcon(this,
                    "pausing.gif");
            job.iconPlay_PAUSE_SELECTED_rollOver = ImageLoader
                    .getImageAsImageIcon(
                            this,
                            "pausingRollover.gif");

        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        //build interface Elements
        try {
            // Each button has its own try, so a missing image only turns that one button into a
            // short text label.
            job.changeStateButton = buildButton(ImageLoader
                    .getImageAsImageIcon(this, "record.gif"), ImageLoader
                    .getImageAsImageIcon(this, "recordRollover.gif"),
                    _i18n.getString("change_Mode"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.changeStateButton = buildButton(" (o)");
        }

        //creates the lables for recording and playback
        job._statusArea = new JLabel();
        job.stepsRecorded = new JLabel();

        //stopsButton
        try {
            job.stopButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "stop.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "stopRollover.gif"), _i18n
                            .getString("stop"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.stopButton = buildButton("off");
        }
        // PlayButton
        try {
            job.playButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "play.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "playRollover.gif"), _i18n
                            .getString("play"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.playButton = buildButton(">");
        }
        // PauseButton
        try {
            job.pauseButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "pause.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "pauseRollover.gif"), _i18n
                            .getString("pause"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.pauseButton = buildButton("||");
        }

        //adds go first button
        try {
            job.goFirstButton = buildButton(ImageLoader.getImageAsImageIcon(
                    this, "gofirst.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "gofirstRollover.gif"), _i18n
                            .getString("gofirst"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.goFirstButton = buildButton("|<");
        }

        // adds the go Last button
        try {
            job.goLastButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "goLast.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "golastRollover.gif"), _i18n
                            .getString("GotoLast"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.goLastButton = buildButton(">|");
        }

        // adds an icon for prev action
        try {
            job.prevButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "back.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "backRollover.gif"), _i18n
                            .getString("previous"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.prevButton = buildButton("<<");
        }

        // adds an icon for next action
        try {
            job.nextButton = buildButton(ImageLoader.getImageAsImageIcon(this,
                    "forward.gif"),
                    ImageLoader.getImageAsImageIcon(this,
                            "forwardRollover.gif"), _i18n
                            .getString("next"));
        } catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            job.nextButton = buildButton(">>");
        }

        // adds componentes for vel and frame configuration
        try {
            job.velLabel = new JLabel(_i18n
                    .getString("vel"));

            job.velocity = new JComboBox();

            // The digit filter is attached to the combo's editor component, so the frame delay can
            // only be typed as digits.
            KeyListener listener = new KeyListener() {
                public void keyTyped(KeyEvent evt) {
                    handleKey(evt);
                }

                public void keyPressed(KeyEvent evt) {
                    handleKey(evt);
                }

                public void keyReleased(KeyEvent evt) {
                    handleKey(evt);
                }
            };
            ((JTextField) job.velocity.getEditor()
                    .getEditorComponent()).addKeyListener(listener);

            Dimension theSize = new Dimension(50, 22);
            job.velocity
                    .setBackground(new Color(255, 36, 83));
            job.velocity.setSize(new Dimension(theSize));
            job.velocity
                    .setPreferredSize(new Dimension(theSize));
            job.velocity
                    .setMaximumSize(new Dimension(theSize));
            job.velocity
                    .setMinimumSize(new Dimension(theSize));
            job.velocity.setSize(new Dimension(theSize));
            job.velocity.setForeground(new Color(255, 0, 0));
            job.velocity.setEditable(true);

            // Offers the values 1 to 4. getPlaybackRateMillis reads the selection as seconds
            // between playback steps.
            for (Integer i = new Integer(1); i.intValue() < 5; i = new Integer(
                    i.intValue() + 1))
                job.velocity.addItem(i.toString());

        } catch (Exception xcp) {
            xcp.printStackTrace();

        }
        // Text buttons also get a listener from buildButton and are routed by identity like the
        // icon buttons.
        job.enterButton = buildButton(_i18n
                .getString("go"));
        job.enterButton.setBackground(Color.WHITE);

        //Adds buttons for export and clear of the mapHistory
        job.exportButton = buildButton(_i18n
                .getString("ExporttoTabbedText"));
        job.clearButton = buildButton(_i18n
                .getString("Clear"));

        //Adds text box for the step to go to
        job.goToStep = new JTextField();
        Dimension theSize = new Dimension(28, 22);

        job.goToStep
                .setPreferredSize(new Dimension(theSize));
        job.goToStep
                .setMinimumSize(new Dimension(theSize));
        job.goToStep
                .setMaximumSize(new Dimension(theSize));

        job.numOfSteps = new JLabel("0");

        // Initial enabling only. enableButtons and setSelected adjust these flags once the map's
        // state is known.
        job.goFirstButton.setEnabled(true);
        job.stopButton.setEnabled(true);
        job.playButton.setEnabled(true);
        job.nextButton.setEnabled(true);
        job.prevButton.setEnabled(true);
        job.changeStateButton.setEnabled(true);
        job.goLastButton.setEnabled(true);

        return cps;
    }

    /**
     * Enable or disable the buttons added according to the state of
     * CmapRecording process and
     * set the config parameter according to each state
     */
    public void enableButtons(MapHistoryJob job, String newState, boolean clear) {
        //the process is in the state CLEAR: only recording is possible
        if (newState == CLEAR) {
            // enable the basic options for making a recording
            job.changeStateButton.setEnabled(true);
            // Sets the enabled flags, record icon, side-button icons and tooltip for one recorder
            // state, then posts the matching edit mode. States are matched with == against the
            // constants. In CLEAR only recording can be started.
            job.stepsRecorded.setEnabled(true);
            job._statusArea.setEnabled(true);
            job._recordLabel.setEnabled(true);
            job.numOfStepInRecording.setEnabled(true);

            //disable the options for playing a recording
            job.playButton.setEnabled(false);
            job.pauseButton.setEnabled(false);
            job.stopButton.setEnabled(false);
            job.velocity.setEnabled(false);
            job.goFirstButton.setEnabled(false);
            job.prevButton.setEnabled(false);
            job.nextButton.setEnabled(false);
            job.goLastButton.setEnabled(false);
            job.enterButton.setEnabled(false);
            job.goToStep.setEnabled(false);
            job.clearButton.setEnabled(false);
            job.exportButton.setEnabled(false);

            //changing the State buttons to recording mode
            job.changeStateButton.setIcon(job.iconRecord_REC);
            job.changeStateButton.setRolloverIcon(job.iconRecord_REC_rollOver);

            //change de Icon to normal mode (without recording)
            if (job._sidePanel.isExpanded()) {
                // The side button icon depends on whether the side panel is expanded.
                // handleCMapSidePanelEvt later swaps open and closed variants by comparing icon
                // references, so these exact job icon instances must be used.
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPOpen_CLEAR);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPOpen_CLEAR);
            } else {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPClosed_CLEAR);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPClosed_CLEAR);
            }

            job.stepsRecorded
                    .setText(_i18n
                            .getString("stepsRecorded:clear"));

            //Change the tipText to the sideButton accordimg to the state of the playback
            job._sidePanel
                    .getSidePanelButton(_i18n
                            .getString("Map_History")).setSideButtonTipText(_i18n
                    .getString("CMapRecorder"));

            //the process is in the NO_MAKING state this means that a
            //recording exists but is not making a new one
            //all possible buttons enabled
        } else if (newState == NO_MAKING) {
            // NO_MAKING: a recording exists and is idle, so every control is enabled and the side
            // button shows the stopped icons.
            job.changeStateButton.setEnabled(true);
            job.stepsRecorded.setEnabled(true);
            job._statusArea.setEnabled(true);
            job._recordLabel.setEnabled(true);
            job.numOfStepInRecording.setEnabled(true);

            job.playButton.setEnabled(true);
            job.pauseButton.setEnabled(true);
            job.stopButton.setEnabled(true);
            job.velocity.setEnabled(true);
            job.goFirstButton.setEnabled(true);
            job.prevButton.setEnabled(true);
            job.nextButton.setEnabled(true);
            job.goLastButton.setEnabled(true);
            job.enterButton.setEnabled(true);
            job.goToStep.setEnabled(true);
            job.clearButton.setEnabled(true);
            job.exportButton.setEnabled(true);

            //changing the State buttons to recording mode
            job.changeStateButton.setIcon(job.iconRecord_REC);
            job.changeStateButton.setRolloverIcon(job.iconRecord_REC_rollOver);

            //change de Icon to stopped mode
            if (job._sidePanel.isExpanded()) {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPOpen_STOPED);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPOpen_STOPED);
            } else {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPClosed_STOPED);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPClosed_STOPED);
            }

            job.stepsRecorded
                    .setText(_i18n
                            .getString("stepsRecorded:stop"));

            // change the tipText to the sideButton accordimg to the state of the playback
            job._sidePanel
                    .getSidePanelButton(_i18n
                            .getString("Map_History")).setSideButtonTipText(_i18n
                    .getString("CMapRecorder"));

            //the process is recording
        } else if (newState == MAKING) {
            // MAKING enables the controls here, but makeHistory calls setSelected(STATE_RECORD)
            // right after, which disables the playback group again.
            job.changeStateButton.setEnabled(true);
            job.stepsRecorded.setEnabled(true);
            job._statusArea.setEnabled(true);
            job._recordLabel.setEnabled(true);
            job.numOfStepInRecording.setEnabled(true);

            job.playButton.setEnabled(true);
            job.pauseButton.setEnabled(true);
            job.stopButton.setEnabled(true);
            job.velocity.setEnabled(true);
            job.goFirstButton.setEnabled(true);
            job.prevButton.setEnabled(true);
            job.nextButton.setEnabled(true);
            job.goLastButton.setEnabled(true);
            job.enterButton.setEnabled(true);
            job.goToStep.setEnabled(true);
            job.clearButton.setEnabled(true);
            job.exportButton.setEnabled(true);

            //changing the State buttons to recording mode
            job.changeStateButton.setIcon(job.iconRecord_STOP);
            job.changeStateButton
                    .setRolloverIcon(job.iconRecord_STOP_rollOver);

            //change de Icon to recording mode
            if (job._sidePanel.isExpanded()) {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPOpen_RECORDING);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPOpen_RECORDING);
            } else {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPClosed_RECORDING);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPClosed_RECORDING);
            }

            job.stepsRecorded
                    .setText(_i18n
                            .getString("stepsRecorded:rec"));

            //Change the tipText to the sideButton accordimg to the state of the playback
            job._sidePanel
                    .getSidePanelButton(_i18n
                            .getString("Map_History")).setSideButtonTipText(_i18n
                    .getString("CMapRecorder"));

            //set the process in a running state
        } else if (newState == RUNNING) {
            //changing to Recording mode is not allowed
            job.changeStateButton.setEnabled(false);
            // RUNNING disables the recording labels and the record and clear buttons. Navigation,
            // play, pause, stop and export stay usable.
            job.stepsRecorded.setEnabled(false);
            job._statusArea.setEnabled(false);
            job._recordLabel.setEnabled(false);
            job.numOfStepInRecording.setEnabled(false);

            job.playButton.setEnabled(true);
            job.pauseButton.setEnabled(true);
            job.stopButton.setEnabled(true);
            job.velocity.setEnabled(true);
            job.goFirstButton.setEnabled(true);
            job.prevButton.setEnabled(true);
            job.nextButton.setEnabled(true);
            job.goLastButton.setEnabled(true);
            job.enterButton.setEnabled(true);
            job.goToStep.setEnabled(true);
            job.clearButton.setEnabled(false);
            job.exportButton.setEnabled(true);

            //Changing the sate Button for Playback mode
            job.changeStateButton.setIcon(job.iconRecord_PAUSE);
            job.changeStateButton
                    .setRolloverIcon(job.iconRecord_PAUSE_rollover);

            //Change de Icon to playing mode
            if (job._sidePanel.isExpanded()) {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPOpen_PLAYING);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPOpen_PLAYING);
            } else {
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonNormalIcon(
                                job.iconSPClosed_PLAYING);
                job._sidePanel
                        .getSidePanelButton(_i18n
                                .getString("Map_History")).setSideButtonRolloverIcon(
                                job.iconSPClosed_PLAYING);
            }

            job.stepsRecorded
                    .setText(_i18n
                            .getString("stepsRecorded:play"));

            //Change the tipText to the sideButton accordimg to the state of the playback
            job._sidePanel
                    .getSidePanelButton(_i18n
                            .getString("Map_History")).setSideButtonTipText(_i18n
                    .getString("CMapRecorder"));
        }
        // outside of playback the map uses the default edit mode,
        // during playback only this module may edit the map
        if (newState
                .equals(MapHistoryMod.CLEAR)
                || newState
                        .equals(MapHistoryMod.MAKING)
                || newState
                        .equals(MapHistoryMod.NO_MAKING)) {
            try {
                CMapSetMapEditModeEvt evt = new CMapSetMapEditModeEvt(this);
                evt._cmapComp = job._cmc;
                // For CLEAR, MAKING and NO_MAKING, the map gets edit mode 0 with no module list.
                evt._editMode = 0;
                _core.postModuleEvt(evt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                CMapSetMapEditModeEvt evt = new CMapSetMapEditModeEvt(this);
                evt._cmapComp = job._cmc;

                // For RUNNING, or any other value, edit mode 3 is posted together with a module
                // list that holds only this module's name.
                evt._editMode = 3;

                Vector module = new Vector();
                module.addElement(this.getName());
                evt._moduleList = module;
                _core.postModuleEvt(evt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener of the sidePanel
     * Process the eventes triggered from the SidePanel of a Map and its
     * sideButton
     */

    public void handleCMapSidePanelEvt(CMapSidePanelEvt evt) {
        // Creates the jobs table here if initialize has not done so.
        if (_MHJobs == null)
            _MHJobs = new Hashtable();
        if (evt.getOwnerCMapWnd() != null) {
            try {
                // Events from a window with no focused map are ignored.
                if (evt.getOwnerCMapWnd().getCMapComponentInFocus() == null)
                    return;

                // The job can be null only before a created event has run handlCMapWndOpen; the
                // created branch below handles that case.
                MapHistoryJob job = (MapHistoryJob) _MHJobs
                        .get(evt
                                .getOwnerCMapWnd().getCMapComponentInFocus());

                if (evt instanceof CMapSidePanelButtonActivatedEvt) {

                    // Applies only when the activated button is the recorder button. The icon
                    // showing the current state is swapped from its closed to its open variant by
                    // reference comparison.
                    CMapSidePanelButtonActivatedEvt activatedEvt = (CMapSidePanelButtonActivatedEvt) evt;

                    //only if the activated button is the recorder button
                    if (job._sidePanel.getSidePanelButton(_i18n
                            .getString("Map_History")) != null &&
                            activatedEvt
                            .getActivatedCMapSidePanelButton() == job._sidePanel
                            .getSidePanelButton(_i18n
                                    .getString("Map_History"))) {
                        ImageIcon currentIcon = job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .getSideButtonNormalIcon();

                        if (job.iconSPClosed_CLEAR == currentIcon) {
                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(job.iconSPOpen_CLEAR);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(
                                            job.iconSPOpen_CLEAR);
                        } else if (job.iconSPClosed_STOPED == currentIcon) {
                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(
                                            job.iconSPOpen_STOPED);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(
                                            job.iconSPOpen_STOPED);
                        } else if (job.iconSPClosed_RECORDING == currentIcon) {
                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(
                                            job.iconSPOpen_RECORDING);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(
                                            job.iconSPOpen_RECORDING);
                        } else if (job.iconSPClosed_PLAYING == currentIcon) {
                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(
                                            job.iconSPOpen_PLAYING);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(
                                            job.iconSPOpen_PLAYING);
                        }

                        // After the icon swap, the slider is set to the step of the current
                        // playback index.
                        setupSlider(job,
                                job._mh
                                        .getStepNumberForActionIndex
                                        (job
                                        ._index));

                    }
                } else if (evt instanceof CMapSidePanelButtonDeactivatedEvt) {

                    // Deactivating a panel that has no recorder button is ignored.
                    if (job._sidePanel.getSidePanelButton(
                            _i18n.getString("Map_History")) == null)
                        return;

                    // Closing the panel during playback cancels it. The map is replaced with its
                    // snapshot from before playback, and the state returns to NO_MAKING.
                    if (getState(job._cmc).equalsIgnoreCase(RUNNING)) {
                        stop(job);
                        // A synthetic menu event supplies the window whose focused map is
                        // cancelled.
                        MenuItemChosenEvt e = new MenuItemChosenEvt();
                        e.menuContainer = evt.getOwnerCMapWnd();
                        e.menuSpec = _i18n.getString("Tools/History/Cancel_Reproduction");
                        cancelReproduction(e);
                    }
                    // The open icon for the current state is then swapped for its closed
                    // counterpart.
                    ImageIcon currentIcon = job._sidePanel
                            .getSidePanelButton(_i18n
                                    .getString("Map_History"))
                            .getSideButtonNormalIcon();

                    if (currentIcon == job.iconSPOpen_CLEAR) {
                        ImageIcon closeIcon = job.iconSPClosed_CLEAR;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_STOPED) {
                        ImageIcon closeIcon = job.iconSPClosed_STOPED;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_RECORDING) {
                        ImageIcon closeIcon = job.iconSPClosed_RECORDING;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_PLAYING) {
                        ImageIcon closeIcon = job.iconSPClosed_PLAYING;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    }

                    setupSlider(job,
                            job._mh.getStepNumberForActionIndex(job._index));

                } else if (evt instanceof CMapSidePanelCreatedEvt) {
                    // The created event registers a job through handlCMapWndOpen, which also loads
                    // any stored recording and may build the panel.
                    if (job == null) {
                        job = handlCMapWndOpen(evt);

                    } else {
                        handlCMapWndOpen(evt);
                    }

                    // Autostart and closing the icons apply only when the side panel is created
                    // collapsed.
                    if (!evt.getCMapSidePanel().isExpanded()) {

                        // with the AutoStart preference the recorder starts
                        // automatically
                        if (_autoStart) {
                            // The menu-spec form of makeHistory builds an empty history and panel
                            // when none exist. A map with a loaded history keeps it.
                            makeHistory(new MenuItemChosenEvt(
                                    "Tools/Start CmapRecorder", _currentCMapWnd));

                            // And if collab is running, if master set play. Otherwise, set stop
                            if (job._isCollaborationRunning) {
                                if (job._isSessionMaster) {
                                    System.out
                                            .println("MapHistoryMod:::: collab MASTER");
                                    setPlayButtons(false, job);

                                } else {
                                    System.out
                                            .println("MapHistoryMod:::: collab NOT MASTER");
                                    setAllButtons(false, job);
                                }
                            }

                            // If the presentation is not recording yet, the change-state key turns
                            // recording on. From CLEAR or NO_MAKING that goes through makeHistory.
                            if (!job._state.equals(STATE_RECORD))
                                selectChangeState();
                        }

                        // Without a recorder button there are no icons to close.
                        if (job._sidePanel.getSidePanelButton(
                                _i18n.getString("Map_History")) == null)
                            return;

                        ImageIcon currentIcon = job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .getSideButtonNormalIcon();

                        if (currentIcon == job.iconSPOpen_CLEAR) {
                            ImageIcon closeIcon = job.iconSPClosed_CLEAR;

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(closeIcon);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(closeIcon);

                        } else if (currentIcon == job.iconSPOpen_STOPED) {
                            ImageIcon closeIcon = job.iconSPClosed_STOPED;

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(closeIcon);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(closeIcon);
                        } else if (currentIcon == job.iconSPOpen_RECORDING) {
                            ImageIcon closeIcon = job.iconSPClosed_RECORDING;

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(closeIcon);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(closeIcon);
                        } else if (currentIcon == job.iconSPOpen_PLAYING) {
                            ImageIcon closeIcon = job.iconSPClosed_PLAYING;

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonNormalIcon(closeIcon);

                            job._sidePanel
                                    .getSidePanelButton(_i18n
                                            .getString("Map_History"))
                                    .setSideButtonRolloverIcon(closeIcon);
                        }
                    }
                } else if (evt instanceof CMapSidePanelHiddenEvt) {

                    // A hidden side panel switches to the closed icon variant and refreshes the
                    // slider, as deactivation does, but playback is not cancelled.
                    if (job._sidePanel.getSidePanelButton(
                            _i18n.getString("Map_History")) == null)
                        return;

                    ImageIcon currentIcon = job._sidePanel
                            .getSidePanelButton(_i18n
                                    .getString("Map_History"))
                            .getSideButtonNormalIcon();

                    if (currentIcon == job.iconSPOpen_CLEAR) {
                        ImageIcon closeIcon = job.iconSPClosed_CLEAR;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_STOPED) {
                        ImageIcon closeIcon = job.iconSPClosed_STOPED;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_RECORDING) {
                        ImageIcon closeIcon = job.iconSPClosed_RECORDING;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    } else if (currentIcon == job.iconSPOpen_PLAYING) {
                        ImageIcon closeIcon = job.iconSPClosed_PLAYING;

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonNormalIcon(closeIcon);

                        job._sidePanel
                                .getSidePanelButton(_i18n
                                        .getString("Map_History"))
                                .setSideButtonRolloverIcon(closeIcon);
                    }

                    setupSlider(job,
                            job._mh.getStepNumberForActionIndex(job._index));

                } else if (evt instanceof CMapSidePanelShownEvt) {

                    // Showing the panel only refreshes the slider, and only when a job with a
                    // recorder button exists.
                    if (job != null &&
                            job._sidePanel.getSidePanelButton(_i18n
                            .getString("Map_History")
                    ) !=
                            null) {
                        setupSlider(job, job._mh.getStepNumberForActionIndex(job._index));
                    }
                }
            } catch (Exception e) {
                // Any failure while handling side panel events is logged and swallowed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the sizes for the differents columns of the side panel
     * interface added.
     */
    public void setColumnSize(TableColumn theColumn, int theLength) {
        // Pins a table column to one width by setting minimum, maximum and preferred to the same
        // value. For example, 40 gives a column that stays 40 pixels wide.
        theColumn.setMaxWidth(theLength);
        theColumn.setMinWidth(theLength);
        theColumn.setPreferredWidth(theLength);
    }

    /**
     * Makes a small panel indicating that the map history uit is in audit mode
     * and therefore not available.
     */
    public JPanel makeAuditPanel() {
        // Shown instead of the recorder in audit mode: one label on the recorder background
        // explaining that the recorder is unavailable.
        JPanel outer = new JPanel(true);

        Color theColor = new Color(225, 231, 237);

        outer.setBackground(theColor);

        final JLabel blurb = new JLabel(_i18n.getString("auditModeDescription"));

        blurb.setBackground(theColor);

        outer.add(blurb);

        return outer;
    }

    /**
     * Makes a GUI to hold the components of the CmapRecorder
     */
    public JPanel makeMapHistoryPanel(MapHistoryJob job) {
        //background color to use
        Color historyBackground = new Color(225, 231, 237);

        //definition for the main grid
        JPanel outer = new JPanel(new BorderLayout());
        // Builds the recorder layout for the job: the vertical step slider on the left, record and
        // playback controls on the right, and export and clear in a footer.
        outer.setBackground(historyBackground);

        // The slider column spans both grid rows and takes all vertical weight. The right column
        // splits into the controls and a filler that absorbs extra height.
        JPanel chief = new JPanel(new GridBagLayout(), true);
        chief.setBackground(historyBackground);

        // adds the slider at the left margin
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBackground(Color.WHITE);

        // adds the right panel where the sections of the interface lies
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBackground(Color.WHITE);

        // adds the panel for the labels and changeStateButon
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBackground(Color.WHITE);

        //add a panel for playback parameters
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBackground(Color.WHITE);

        // filler below the right panel
        JPanel playLabelPanel1 = new JPanel();
        playLabelPanel1.setBackground(Color.WHITE);

        // adds the footer of the interface
        JPanel footerPanel = new JPanel(new GridBagLayout());
        footerPanel.setBackground(historyBackground);

        // Minimum size applied to each control row so that a narrow side panel does not squeeze
        // the rows away.
        int minComponentHeight = 20;
        int minComponentWidth = 180;
        //adds the principal panels
        chief.add(leftPanel,
                new GridBagConstraints(0, 0, 1, 2, 0.0, 2.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.VERTICAL,
                        new Insets(0, 0, 0, 1), 0, 0));
        chief.add(rightPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        chief.add(playLabelPanel1,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // adds the top and mid panels
        rightPanel.add(topPanel, BorderLayout.NORTH);
        rightPanel.add(buttonPanel, BorderLayout.CENTER);
        // Must run before any widget is added below, because it creates them on the job.
        setupButtons(job);

        Hashtable table = new Hashtable();
        table.put(new Integer(0), new JLabel(" Step 0"));
        // The slider covers steps 0 to the maximum step, with labels at both ends. For example, a
        // maximum step of 7 gives the range 0 to 7 with labels Step 0 and Step 7. With no steps
        // the range is 0 to 1.
        if (job._mh != null && job._mh.getMaxStepNumber() != 0) {
            job._slider = new JSlider(JSlider.VERTICAL, 0, job._mh.
                                      getMaxStepNumber(), 0);
            table.put(new Integer(job._mh.getMaxStepNumber()),
                    new JLabel(" Step " +
                            new Integer(job._mh.getMaxStepNumber()).
                            toString()));
        } else {
            job._slider = new JSlider(JSlider.VERTICAL, 0, 1, 0);
        }

        // The listener checks inSetupSlider, so later resets made by setupSlider do not step
        // playback.
        this.addChangeListenerToSlider(job);

        job._slider.setBackground(Color.WHITE);

        // Inverting the vertical slider puts step 0 at the top and the newest step at the bottom.
        job._slider.setInverted(true);

        //removes the slider focus
        job._slider.setFocusable(false);

        //define the painters need for the slider bar
        job._slider.setPaintTicks(false);
        job._slider.setPaintLabels(true);
        job._slider.setLabelTable(table);
        leftPanel.add(job._slider, BorderLayout.WEST);

        //adds the record label
        job._recordLabel = new JLabel(_i18n
                .getString("record"));
        topPanel.add(job._recordLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(13, 5, 0, 0), 0, 0));

        JPanel auxPanel = new JPanel(new GridBagLayout());
        auxPanel.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        auxPanel.setBackground(Color.WHITE);
        auxPanel.add(job.changeStateButton,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 10), 0, 0));

        auxPanel.add(job._statusArea,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
        job._statusArea.setFont(
                job._statusArea.getFont().deriveFont(Font.PLAIN));
        topPanel.add(auxPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(10, 13, 0, 0), 0, 0));

        //Add the number of steps in the reproduction
        JPanel auxPanel3 = new JPanel(new GridBagLayout());
        auxPanel3.setBackground(Color.WHITE);
        auxPanel3.add(job.stepsRecorded,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(3, 0, 0, 10), 0, 0));
        Dimension thePrefferedSize = new Dimension(30, 20);
        // Fixed at 30 by 20 pixels and laid out right to left. setupSlider writes the step count
        // into it.
        job.numOfStepInRecording = new JLabel();
        job.numOfStepInRecording.setSize(
                new Dimension(thePrefferedSize));
        job.numOfStepInRecording.setMinimumSize(
                new Dimension(thePrefferedSize));
        job.numOfStepInRecording.setMaximumSize(
                new Dimension(thePrefferedSize));
        job.numOfStepInRecording
                .setPreferredSize(new Dimension(thePrefferedSize));
        job.numOfStepInRecording.setFont(job.numOfStepInRecording.getFont().
                                         deriveFont(Font.PLAIN));
        job.numOfStepInRecording
                .setBorder(new LineBorder(historyBackground, 1));

        job.numOfStepInRecording
                .setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        auxPanel3.add(job.numOfStepInRecording,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 10), 0, 0));

        topPanel.add(auxPanel3,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(10, 13, 10, 0), 0, 0));

        //adds panel for the play butons
        JPanel auxPanel2 = new JPanel(new GridBagLayout());
        auxPanel2.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        auxPanel2.setBackground(Color.WHITE);
        JLabel playLabel = new JLabel(_i18n.getString("play"));
        playLabel.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        // The play label and the play, pause and stop row below it form the playback group of the
        // button panel.
        buttonPanel.add(playLabel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(13, 5, 0, 0), 0, 0));

        auxPanel2.add(job.playButton,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 10), 0, 0));

        auxPanel2.add(job.pauseButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 10), 0, 0));
        auxPanel2.add(job.stopButton,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(auxPanel2,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(10, 13, 0, 0), 0, 0));

        // adds the panel for the frame delay
        JPanel auxPanel4 = new JPanel(new GridBagLayout());
        auxPanel4.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        auxPanel4.setBackground(Color.WHITE);

        auxPanel4.add(new JLabel(_i18n.getString(
                "Frame_Delay")),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(3, 0, 0, 10), 0, 0));

        // The frame-delay combo sits between its label and a seconds label. Its editor was
        // restricted to digits in setupButtons.
        auxPanel4.add(job.velocity,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
        job.velocity.setForeground(new Color(255, 0, 0));
        auxPanel4.add(new JLabel(_i18n.getString(
                "seconds")),
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(3, 5, 0, 10), 0, 0));
        job.velocity
                .setBorder(new LineBorder(historyBackground, 1));

        buttonPanel.add(auxPanel4,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(10, 13, 0, 0), 0, 0));

        JLabel forward = new JLabel(_i18n
                .getString("Forward_and_Back"));
        forward.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        buttonPanel.add(forward,
                new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(26, 5, 0, 0), 0, 0));

        JPanel auxPanel5 = new JPanel(new GridBagLayout());
        auxPanel5.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        auxPanel5.setBackground(Color.WHITE);

        auxPanel5.add(job.goFirstButton,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 10), 0, 0));
        auxPanel5.add(job.prevButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 5), 0, 0));
        auxPanel5.add(job.nextButton,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 10), 0, 0));

        auxPanel5.add(job.goLastButton,
                new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

        buttonPanel.add(auxPanel5,
                new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(10, 13, 0, 0), 0, 0));

        //adds to the interface the components for going to a step
        JPanel auxPanel6 = new JPanel(new GridBagLayout());
        auxPanel6.setMinimumSize(
                new Dimension(minComponentWidth, minComponentHeight));
        auxPanel6.setBackground(Color.WHITE);

        auxPanel6.add(new JLabel(_i18n.getString(
                "GotoStep")),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 0, 0), 0, 0));

        // Step number entry. The go button posts the enter key, and handleMapHistoryEvt parses
        // this field.
        auxPanel6.add(job.goToStep,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(2, 0, 0, 0), 0, 0));
        job.goToStep
                .setBorder(new LineBorder(historyBackground, 1));
        auxPanel6.add(new JLabel(_i18n.getString("of")),
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 0, 0), 0, 0));

        job.numOfSteps.setFont(
                job.numOfSteps.getFont().deriveFont(Font.PLAIN));
        // Shows the maximum step number, kept up to date by setupSlider.
        auxPanel6.add(job.numOfSteps,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 0, 0), 0, 0));
        auxPanel6.add(job.enterButton,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 5, 0, 0), 0, 0));
        job.enterButton.setBackground(Color.WHITE);
        job.enterButton.setFocusable(false);
        buttonPanel.add(auxPanel6,
                new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(10, 13, 0, 0), 0, 0));

        //Adds an empty filler panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setBackground(Color.WHITE);
        buttonPanel.add(bottomPanel,
                new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        //adds export section
        footerPanel.add(job.exportButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets(14, 0, 5, 0), 0, 0));
        job.exportButton.setBackground(historyBackground);
        // Clear is disabled during playback and in CLEAR by enableButtons.
        footerPanel.add(job.clearButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.NONE,
                                       new Insets(14, 11, 5, 0), 0, 0));
        job.clearButton.setBackground(historyBackground);
        //adds the different panels
        outer.add(chief, BorderLayout.CENTER);
        outer.add(footerPanel, BorderLayout.SOUTH);

        return outer;
    }

    /**
     * Adds a change Listener to the slider
     */
    private void addChangeListenerToSlider(MapHistoryJob job) {
        // Dragging the slider during playback replays or undoes actions until the current step
        // matches the slider value. Outside playback the listener does nothing.
        job._slider
                .addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        // setupSlider sets this flag while it moves the slider itself, so those
                        // programmatic updates are not mistaken for user drags.
                        if (inSetupSlider)
                            return;

                        String status = getState(job._cmc);
                        // during playback moving the slider moves through the actions
                        if (status == RUNNING) {

                            if (job._slider.getValue() < job._mh
                                    .getStepNumberForActionIndex(job._index)) {
                                // Moving backward, prevAction undoes one action per pass until the
                                // step of the current index is at or below the slider value. For
                                // example, going from step 5 to step 3 undoes every action of
                                // steps 5 and 4.
                                while (job._mh
                                        .getStepNumberForActionIndex(job._index) >
                                        job._slider
                                        .getValue()) {
                                    // prevAction works on the current map's job, so this slider's
                                    // job needs to be the current map's job.
                                    prevAction(true);
                                }
                                organiceIcons(job);

                            } else if (job._slider.getValue() > job._mh
                                    .getStepNumberForActionIndex(job._index)) {
                                // Moving forward, nextAction posts actions until the step of the
                                // current index reaches the slider value. The affected entities
                                // are not selected.
                                while (job._slider.getValue() >
                                        job._mh
                                        .getStepNumberForActionIndex(job._index)) {
                                    organiceIcons(job);
                                    nextAction(job, true);
                                }
                                organiceIcons(job);
                            }

                        }
                    }
                });
    }

    /**
     * Builds the recorder panel and adds it as a button to the side panel
     * of the map.
     */
    public void addMapHistoryButtonsToCMapSidePanel(CMapSidePanel cmapSP, CMapWnd cmapWnd, MapHistoryJob job) {
        // Builds the panel for the job, adds it to the side panel under the Map_History button,
        // then sizes the slider to the full history and applies the map's current state. The
        // resize and show listeners read job._mh.
        JPanel bottomPanel = makeMapHistoryPanel(job);
        // Only digits and editing keys reach the go-to-step field.
        job.goToStep.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent evt) {
                handleKey(evt);
            }

            public void keyPressed(KeyEvent evt) {
                handleKey(evt);
            }

            public void keyReleased(KeyEvent evt) {
                handleKey(evt);
            }

        });

        try {
            bottomPanel.addComponentListener(new ComponentListener() {
                // The slider height follows the panel height; resizeSlider applies the limits.
                public void componentResized(ComponentEvent e) {
                    resizeSlider(job,
                            e.getComponent().getHeight());
                }

                public void componentShown(ComponentEvent e) {
                    setupSlider(job,
                            job._mh.getStepNumberForActionIndex(job._index));
                }

                public void componentMoved(ComponentEvent e) {}

                public void componentHidden(ComponentEvent e) {}
            });
            // The recorder panel asks for 290 by 350 pixels inside the side panel.
            bottomPanel.setPreferredSize(new Dimension(290, 350));

            // In audit mode the side button shows only the notice. The widgets and listeners
            // created above still exist on the job and keep receiving state updates.
            if (_auditMode)
                bottomPanel = makeAuditPanel();

            // The localized Map_History text is both the button label and the lookup key used by
            // every getSidePanelButton call in this class. The open icon for the clear state is
            // passed for all three icon slots.
            cmapSP
                    .addSidePanelButton(job.iconSPOpen_CLEAR, job.iconSPOpen_CLEAR,
                            job.iconSPOpen_CLEAR,
                            _i18n.getString("Map_History"),
                            _i18n.getString("Map_History"),
                            bottomPanel, this, 4000);

        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        // adds the stop and step control to the slider
        setupSlider(job, job._mh.getMaxStepNumber());
        // Applies the focused map's current state to the new widgets, so a freshly built panel
        // matches that state.
        enableButtons(job, getState(((CMapWnd) job._window).getCMapComponentInFocus()), true);
    }

    /**
     * Resize the slider acordly to the size of its parent panel
     * between the intended limits
     */
    public synchronized void resizeSlider(MapHistoryJob job, int height) {
        // The height is the panel height minus 60, with a minimum of 80. The width is 90 plus 12
        // for each digit of the maximum step. A 300-pixel panel with 125 steps gives 126 by 240,
        // and a 100-pixel panel gives a height of 80.
        int val = height - 60;
        int valLength;

        //adjust length

        if (val < 80)
            val = 80;

        //the width of the slider depends on the digits of the number of steps

        valLength = 90 + 12 *
                String.valueOf(job._mh.getMaxStepNumber()).length();

        Dimension possibleDim = new Dimension(valLength, val);
        job._slider.setPreferredSize(possibleDim);
        job._slider.setMinimumSize(new Dimension(possibleDim));

        // Only invalidates; the new preferred size takes effect at the next layout pass.
        job._slider.invalidate();

    }

    /**
     *  Returns the state of the process.
     */
    public synchronized String getState(CMapComponent cmap) {
        // Returns one of the four recorder constants, or null for a map that was never registered.
        // A null component throws, because Hashtable rejects null keys.
        return (String) _state.get(cmap);
    }

    /**
     * Personalizates the labels for the slider bar indicating the step that represend.
     */
    final void setSliderLabelTable(MapHistoryJob job, int selected) {
        if (job == null || job._mh == null || job._slider == null)
            return;

        // Labels step 0, the maximum step when it is above 0, and the selected step. A maximum of
        // 12 with step 5 selected gives labels at 0, 5 and 12; selecting 0 only relabels step 0.
        Hashtable table = new Hashtable();
        JLabel jlabel = new JLabel(" Step 0");
        table.put(new Integer(0), jlabel);
        if (job._mh != null) {
            int maxSteps = job._mh.getMaxStepNumber();
            if (maxSteps > 0) {
                Integer maxStep = new Integer(maxSteps);
                jlabel = new JLabel(" Step " + maxStep.toString());
                table.put(maxStep, jlabel);
            }
        }
        if (selected >= 0) {
            jlabel = new JLabel(" Step " +
                    new Integer(selected).toString());
            table.put(new Integer(selected), jlabel);
        }
        job._slider.setLabelTable(table);
    }

    /**
     * Shared by all jobs of this module. It is true while setupSlider changes a slider, and the
     * change listener checks it to ignore those changes.
     */
    boolean inSetupSlider = false;

    /**
     * Enables or disables the steps option of the CmapRecorder process indicating
     * the steps present in the map history that can be modified.
     *
     * params: currentValue the value of the slider this the actual step the slider is pointing to that need to be repainted.
     */
    public void setupSlider(MapHistoryJob job, int currentValue) {
        // Does nothing when the job or its slider is missing. Otherwise the step counters, slider
        // maximum, value and labels are rebuilt from the history while the flag below keeps the
        // change listener quiet.
        if (job == null || job._slider == null)
            return;

        inSetupSlider = true;
        // if the mapHistory does not exsist
        if (job._mh == null) {
            // Without a history, every counter and the slider read 0.
            job.numOfSteps.setText((new Integer(0)).toString());
            job.numOfStepInRecording
                    .setText(new Integer(0).toString());
            job._slider.setMaximum(0);
            job._slider.setValue(0);
            Hashtable table = new Hashtable();
            JLabel jlabel = new JLabel(" Step 0");
            table.put(new Integer(0), jlabel);
            job._slider.setLabelTable(table);
        }
        // the mapHistory exist and have a minimun number of actions recorded
        else if (job._mh.getActionCount() > 0) {
            // With actions, both counters show the maximum step and the slider range ends there.
            job.numOfSteps.setText(new Integer(job._mh.getMaxStepNumber()).toString());
            job.numOfStepInRecording.setText(new Integer(job._mh.getMaxStepNumber()).toString());
            job._slider.setMaximum(job._mh.getMaxStepNumber());

            //if we are recording, position at maximum value, else, at actual index position
            if (getState(job._cmc).equalsIgnoreCase(MAKING)) {
                // While recording, the slider always sits at the newest step, whatever value was
                // passed in.
                currentValue = job._mh.getMaxStepNumber();
            }
            job._slider.setValue(currentValue);
            setSliderLabelTable(job, currentValue);
        } else { // no recordings
            // A history with no actions is shown like a missing one, with a slider range of 0 to
            // 0.
            job.numOfSteps.setText((new Integer(0)).toString());
            job.numOfStepInRecording.setText(new Integer(0).toString());
            job._slider.setMaximum(0);
            job._slider.setValue(0);
            setSliderLabelTable(job, 0);
        }
        inSetupSlider = false;
    }

    /**
     * Method that makes a JButton
     */
    private JButton buildButton(String name) {
        // Each text button gets its own CMapRecorderActionListener. The listener picks the action
        // by comparing the source with the current job's fields, so the field a button is stored
        // in decides what it does.
        JButton button = new JButton(name);
        button.addActionListener(new CMapRecorderActionListener());
        return button;
    }

    /**
     * Methods that makes a JButton
     */
    private JButton buildButton(ImageIcon icon, ImageIcon iconRollOver,
                                String toolTip) {
        // Icon buttons are flat and never take focus. Their height is fixed at 18 pixels and their
        // width comes from the icon. The font is read from _currentCMapWnd when a window is
        // current.
        JButton button = new JButton(icon);
        button.setToolTipText(toolTip);
        button.setRolloverIcon(iconRollOver);
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setContentAreaFilled(false);

        button.setBorderPainted(false);

        if (_currentCMapWnd != null)
        button
                .setFont(_currentCMapWnd.getContentPane()
                        .getFont().deriveFont(Font.PLAIN));

        button.addActionListener(new CMapRecorderActionListener());
        // For example, a 24 by 24 icon gives a 24 by 18 button, fixed through size, minimum,
        // maximum and preferred size.
        int heightButton = 18;
        Dimension theSize = new Dimension(icon.getIconWidth(),
                icon.getIconHeight());

        theSize.height = heightButton;
        button.setSize(theSize);
        button.setMinimumSize(new Dimension(theSize));
        button.setMaximumSize(new Dimension(theSize));
        button.setPreferredSize(new Dimension(theSize));
        return button;
    }

    /**
     * Listener of the cmapWnd events that indicates someone beside the mapHistoryMod
     * did some modification over the map.
     * Generates the event according with the type of operation made
     */
    public synchronized void handlecmapChangedEvt(CMapEvt evt) {
        // get the cmap, if not discard the event
        CMapComponent cmap = evt._cmapComp;
        // Events with no component, or for a map with no history, are dropped, so nothing is
        // tracked for a map until it has a history.
        if (cmap == null)
            return;

        MapHistory mh = (MapHistory) _htMapHistories.get(cmap);
        if (mh == null)
            return;

        //get he job asociated tho the cmap
        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        //If is making a recording of the cmap, and
        //is not playing a recording (Running) record event
        if (job._recording && (getState(cmap) != RUNNING) &&
                (getState(cmap) != NO_MAKING)) {
            // Reached only while the job is recording and the state is neither RUNNING nor
            // NO_MAKING, so events posted during playback are never recorded.
            Action action = null;

            // An event type with no mapping yields null. Nothing is recorded, but the slider and
            // counters below are still refreshed.
            if ((action = getActionFromEvent(evt)) != null) {
                // Combining needs a previous action, non-null action and event ids, the same
                // action id as before, and that id in the composite list. Entity-modified actions
                // then compare their entity vectors, or a single entity id. Other actions compare
                // event ids.
                boolean combineAction = false;
                //if the lastAction recorded and the actual action are the same type
                //and are in composite list do composite
                if (job._lastAction != null &&
                        action.getActionId() != null &&
                        action.getEventId() != null &&
                        action.getActionId().equals(job._lastAction.getActionId()) &&
                        _compositeActions.contains(action.getActionId())) {

                    if (action instanceof EntityModifiedAction &&
                            job._lastAction instanceof EntityModifiedAction) {

                        //if the same ges where modified combine the action
                        if (action.getVectorOfEntities() != null &&
                                action.getVectorOfEntities().size() > 0) {
                            // Vector equality compares elements one by one in order, so the same
                            // entities listed in a different order are not combined.
                            if (action.getVectorOfEntities().equals(job._lastAction.getVectorOfEntities()))
                                combineAction = true;
                            // the case when we modify the same ge
                        } else if (((EntityModifiedAction) action).getEntityId() != null &&
                                ((EntityModifiedAction) action).getEntityId().equals(
                                        ((EntityModifiedAction) job._lastAction).getEntityId())) {

                            // for a style change only combine when the same style keys were set
                            if (action.getActionId().equals("607")) {
                                StyleSheet newStyle = ((EntityModifiedAction)
                                        action).getStyle();

                                StyleSheet oldStyle = ((EntityModifiedAction)
                                        job._lastAction).getStyle();

                                // Id 607 combines only when both style sheets carry the same key
                                // vector. Repeated changes to the same keys merge, while a change
                                // to a different key gets its own entry.
                                if (newStyle.getAllKeysVector().equals(oldStyle.getAllKeysVector()))
                                    combineAction = true;
                            } else
                                combineAction = true;
                        }
                    } else if (action.getEventId().equals(job._lastAction.getEventId()))
                        combineAction = true;
                }
                // if is action to combine use change for adding, otherwise, use add)
                if (combineAction) {
                    // changeLastAction overwrites the last entry instead of adding one, so
                    // combined edits occupy a single entry.
                    mh.changeLastAction(action,
                            evt);
                } else {
                    mh.appendAction(action, evt);
                }
                // Every recorded action, combined or not, becomes the base that the next action is
                // compared with.
                job._lastAction = action;
            }
            job._mh = mh;
            // The slider jumps to the newest step, so the panel follows the recording as it grows.
            setupSlider(job,
                    job._mh.getMaxStepNumber());
            organiceIcons(job);
            // Everything since the last snapshot has now been recorded.
            job._mh._hasUnrecordedChanges = false;
        } else {

            //  If is not generated by the mapHistory so is a event that modify a map
            if (!(evt.getOriginatingModule()).equals(_module)) {
                // An edit from another module while not recording breaks the combine chain and
                // marks unrecorded changes. makeHistory then takes a snapshot when recording
                // resumes. Events this module posts during playback are excluded by the check
                // above.
                job._lastAction = null;
                job._mh._hasUnrecordedChanges = true;
            }
        }
    }

    /**
     * Listener of wndActivated events
     */
    public void handleWndActivatedEvt(WndActivatedEvt evt) {
        // Keeps the current window and its focused map, which the recorder buttons, the select
        // methods, prevAction and handleMapHistoryEvt use to find their job. The cast matches the
        // registration, which is for CMapWnd only.
        _currentCMapWnd = (CMapWnd) evt._coreWnd;
        _currentCMap = _currentCMapWnd.getCMapComponentInFocus();
    }

    /**
     * Listener for MapHistory events.
     */
    public void handleMapHistoryEvt(MapHistoryEvt evt) {
        //if the cmapComp in the event is not null we need to
        //execute the operation over tha application running on that cmapComp
        CMapComponent cmap = evt._cmapComp;
        // When the event names no component, the current window's focused map is used; every event
        // built by the select methods is handled this way.
        if (cmap == null) {
            cmap = _currentCMapWnd.getCMapComponentInFocus();
        }
        if (cmap == null)
            return;

        //get the job asociated to the cmapComp
        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(cmap);

        //creates a menuItemChosenEvt to simulate the user clicked over some buttons
        MenuItemChosenEvt menuEvt = new MenuItemChosenEvt();
        // A synthetic menu event lets this method reuse makeHistory, runHistory and the others,
        // which read the map from the container's focused component.
        menuEvt.menuContainer = _currentCMapWnd;
        // Keys are compared with == against string literals. The select methods set them from the
        // same literals, which Java interns, so they match. The state is read once up front, so
        // every branch sees the state from before any call made here.
        try {

            // get the state of the process
            String state = getState(cmap);
            //start the process
            if (evt.key == "changeState") {
                //get the status
                if (state == CLEAR) {
                    // stops previos or ones that started earlier
                    stop(job);
                    // From CLEAR, the stop flag is raised, then makeHistory starts recording and
                    // creates the history if needed.
                    menuEvt.menuSpec = null;
                    // starts
                    makeHistory(menuEvt);

                } else if (state == MAKING) {
                    // stops the proccess and regains the state
                    menuEvt.menuSpec = null;
                    // From MAKING the same key stops recording, so the record button works as a
                    // toggle. RUNNING has no branch, so this key does nothing during playback.
                    stopHistory(menuEvt);

                } else if (state == NO_MAKING || state == null) {
                    // stops previos or ones that started earlier
                    stop(job);
                    // starts
                    menuEvt.menuSpec = null;
                    // From NO_MAKING, or for a map with no state, recording starts again and
                    // appends to the existing history.
                    makeHistory(menuEvt);
                }

            }
            // change the state of the process to play
            else if (evt.key == "play") {
                // stops previus play processes
                stop(job);

                // While already playing, the player restarts at the event's interval, or at one
                // second when the event carries none. In CLEAR there is nothing to play.
                if (state == RUNNING) {
                    if (evt.time == null) {
                        play(1000, job);
                    } else {
                        play(evt.time.intValue(), job);
                    }
                } else if (state == MAKING || state == NO_MAKING) {
                    // run the History process
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Run_History");
                    // From MAKING or NO_MAKING, playback begins: the map is reset to the first
                    // action, then played at the rate chosen in the frame-delay box.
                    runHistory(menuEvt);
                    // change the icon of play button
                    try {
                        // For example, a selected 3 gives 3000 ms, and a non-numeric entry falls
                        // back to 500 ms.
                        Integer time = getPlaybackRateMillis((String)
                                job.velocity.getSelectedItem());
                        // set playback buttons
                        setSelected(STATE_PLAY, job);
                        play(time.intValue(), job);
                    } catch (Exception xcp) {
                        xcp.printStackTrace();
                    }
                }
            }
            //change the state of the process to pause
            else if (evt.key == "pause") {
                //check if the process was not stoped
                if (!(job._stop)) {
                    // Pausing while the player runs only raises the stop flag. The player finishes
                    // its current wait and then leaves its loop.
                    stop(job);

                    // set playback buttons
                    setSelected(STATE_PAUSE, job);
                } else {
                    //lets check if the slider position is not at the end of
                    //its range
                    if (job._slider.getValue() !=
                            job._slider.getMaximum()) {
                        // set playback buttons
                        setSelected(STATE_PLAY, job);
                        // When already stopped and not at the last step, the pause button resumes
                        // playback from the current position.
                        if (evt.time == null) {
                            play(1000, job);
                        } else {
                            play(evt.time.intValue(), job);
                        }
                    }
                }

                // change the slider position according to the
                // action actually played
                setupSlider(job,
                        job._mh.getStepNumberForActionIndex(job._index));
                // Outside playback, the presentation goes back to recording or stopped to match
                // the recorder state.
                if (state == MAKING) {
                    // set selecting states
                    setSelected(STATE_RECORD, job);
                } else if (state == NO_MAKING) {
                    setSelected(STATE_STOP, job);
                }
            } else if (evt.key == "stop") {
                // stop both play and pause if active
                stop(job);

                // Stop acts only during playback. It restores the snapshot and moves the slider to
                // the last step.
                if (state == RUNNING) {
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Cancel_Reproduction");
                    cancelReproduction(menuEvt);
                    setupSlider(job,
                            job._mh.
                            getMaxStepNumber());
                }
            } //goFirst Action
            else if (evt.key == "goFirst") {
                // starts the playback if it was not running
                if (state != RUNNING) {
                    // The navigation keys enter playback when needed, then stop the player so
                    // stepping is not mixed with timed playback.
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Run_History");
                    runHistory(menuEvt);
                }

                //1). stop both play and pause if active
                stop(job);

                //call the method in charge of realizing this action
                goToAction(job, 0, false);
            } //prev Action
            else if (evt.key == "prev") {
                // Stepping back from a recording enters playback and jumps to the last action of
                // the step before the last one. For example, a slider maximum of 6 targets the
                // last action of step 5.
                if (state == MAKING || state == NO_MAKING) {
                    // run the History process
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Run_History");
                    runHistory(menuEvt);
                    goToAction(job,
                            job._mh.getLastActionIndexForStep(
                            job._slider.getMaximum() - 1), false);
                } //prev Action
                else if (state == RUNNING) {
                    stop(job);
                    // During playback the target is the last action of the previous step; at step
                    // 4 that is the last action of step 3. The affected entities are selected.
                    int currentStep = job._mh.getStepNumberForActionIndex(job._index) -
                            1;
                    goToAction(job,
                            job._mh.getLastActionIndexForStep(currentStep), true);
                }

            } //fordward Action
            else if (evt.key == "next") {
                // starts the playback if it was not running
                if (state != RUNNING) {
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Run_History");
                    runHistory(menuEvt);
                }

                //1). stop both play and pause if active
                job._stop = true;
                stop(job);
                // Next targets the last action of the following step; at step 4 that is the last
                // action of step 5, with entities selected.
                int currentStep = job._mh.getStepNumberForActionIndex(job._index) +
                        1;

                goToAction(job,
                        job._mh.getLastActionIndexForStep(currentStep), true);
            } //goLast Action
            else if (evt.key == "goLast") {
                // starts the playback if it was not running
                if (state != RUNNING) {
                    // goLast aims at the last action of the slider's maximum step, without
                    // selecting entities.
                    menuEvt.menuSpec = _i18n.getString("Tools/History/Run_History");
                    runHistory(menuEvt);
                }

                //1. stop both play and pause if active
                stop(job);

                //call the method in charge of realizing this action
                goToAction(job,
                        job._mh.getLastActionIndexForStep(
                        job._slider.getMaximum()), false);
            } //enter Action
            else if (evt.key == "enter") {
                try {
                    // The go-to-step field must hold an integer from 0 to one less than the step
                    // count. With 10 steps, 10 is ignored, and blank or non-numeric text throws
                    // and is logged.
                    int value = new Integer(job.goToStep.getText()).intValue();

                    if (value < 0 || value >= job._mh.getStepCount()) {
                        return;
                    } else {
                        // starts the playback if it was not running
                        if (state != RUNNING) {
                            MenuItemChosenEvt play = new MenuItemChosenEvt();
                            play.menuContainer = _currentCMapWnd;
                            play.menuSpec = _i18n.getString("Tools/History/Run_History");
                            runHistory(play);

                            //1). stop both play and pause if active
                            stop(job);
                        }

                        //stop both play and pause if active
                        stop(job);

                        //call the method in charge of realizing this action
                        goToAction(job,
                                job._mh
                                .getLastActionIndexForStep(value), false);

                    }
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            } //export strings
            else if (evt.key == "export") {
                // Export runs on its own thread so the file dialog and the writing do not block
                // this handler. Nothing is exported in CLEAR.
                if (state != CLEAR) {
                    menuEvt.menuSpec = _i18n.getString("Tools/History/export_history");
                    Thread t = new Thread("MapHistory-ExportToFile") {
                                public void run() {
                                    handleExportHistoryToFile(menuEvt);
                                }
                            };
                    t.start();
                }
                //clear recording
            } else if (evt.key == CLEAR) {
                // Clearing asks for confirmation first. The slider is reset to 0 whatever the
                // answer.
                menuEvt.menuSpec = _i18n.getString("Tools/History/Clear_History");

                clearMapHistory(menuEvt);

                setupSlider(job, 0);
            }

        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    private void clearMapHistory(MenuItemChosenEvt evt) {
        // Asks Yes or No. On Yes it drops the map's history, resets the job's history fields and
        // index, sets the state to CLEAR, and posts CMapDSChangedEvt for the map.
        String message = _i18n.getString("ereaseHistory");
        String title = _i18n.getString("DLG_TITLE_ereaseHistory");
        int opt = JOptionPane.showConfirmDialog(
                ((CMapWnd) evt.menuContainer).getCMapComponentInFocus(),
                message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (opt == JOptionPane.YES_OPTION) {
            CMapComponent cmap = ((CMapWnd) evt.menuContainer)
                    .getCMapComponentInFocus();
            MapHistoryJob job = (MapHistoryJob) _MHJobs
                    .get(cmap);

            MapHistory actions = null;
            if ((actions = (MapHistory) _htMapHistories.
                    get(cmap)) != null) {
                _htMapHistories.remove(cmap);
                // The job and the table are cleared together, because both refer to the same
                // MapHistory.
                job._mh = null;
                job._existHistory = false;
                job._lastAction = null;
                job._index = 0;
            }
            _state.put(cmap, CLEAR);
            setupSlider(job, 0);
            // STOP is applied before CLEAR. setSelected sees the CLEAR state and keeps play
            // disabled, and enableButtons then offers only recording.
            setSelected(STATE_STOP, job);
            enableButtons(job, CLEAR, false);
            try {
                CMapDSChangedEvt om = new CMapDSChangedEvt(_module);
                om._cmapComp = cmap;
                _core.postModuleEvt(om);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }

        }
    }

    /**
     * Check if there are nexts, prevs stuff over the mapHistory played.
     * According to the position of the index. Enable the buttons
     * (nextButton, firstButton, prevButton and last button)
     */
    public void organiceIcons(MapHistoryJob job) {
        // Enables the navigation buttons from the slider position alone. At the maximum only back
        // and first are on; at the minimum only next and last; in between all four. Play is always
        // on. When minimum equals maximum, as on a 0 to 0 slider, the maximum case applies.
        if (job == null)
            return;

        //nothing to do if the process was stopped and is not running
        if (job._stop && !(getState(job._cmc)).equalsIgnoreCase(RUNNING)) {
            // A stopped job outside playback keeps its buttons as they are.
            return;
        }
        //if we reach the end of the slider
        if (job._slider.getValue() == job._slider.getMaximum()) {
            //prev button enbled and next button disabled
            job.prevButton.setEnabled(true);
            job.nextButton.setEnabled(false);
            job.playButton.setEnabled(true);
            job.goFirstButton.setEnabled(true);
            job.goLastButton.setEnabled(false);
        }
        //if we reach the beginning of the slider
        else if (job._slider.getValue() == job._slider.getMinimum()) {
            //prev button disabled and next button enabled
            job.prevButton.setEnabled(false);
            job.nextButton.setEnabled(true);
            job.playButton.setEnabled(true);
            job.goFirstButton.setEnabled(false);
            job.goLastButton.setEnabled(true);
        } else {
            job.prevButton.setEnabled(true);
            job.nextButton.setEnabled(true);
            job.playButton.setEnabled(true);
            job.goFirstButton.setEnabled(true);
            job.goLastButton.setEnabled(true);
        }

    }

    /**
     * Goes to the specify action
     */
    final synchronized void goToAction(MapHistoryJob job, int index, boolean prevOrNext) {
        // Walks the playback index to the target action with one prevAction or nextAction per
        // action, then moves the slider to that action's step. Going from index 2 to 5 makes three
        // nextAction calls. A target of 0 or below replaces the map with the first action. Ignored
        // outside playback.
        if (!(getState(job._cmc)).equalsIgnoreCase(RUNNING))
            return;

        if (index <= 0) {
            gofirstAction(job);
        } else if (index < job._index) {
            for (int i = job._index; i > index; i--) {
                prevAction(prevOrNext);
            }
        } else {
            for (int i = job._index; i < index; i++) {
                nextAction(job, prevOrNext);
            }
        }

        // The slider shows the step of the requested index, then the buttons are updated from the
        // new position.
        int step = job._mh
                .getStepNumberForActionIndex(
                index);

        setupSlider(job, step);
        organiceIcons(job);
    }

    /**
     * Go to the first action of the reproduction
     * and set the button afected acordly
     */
    final synchronized void gofirstAction(MapHistoryJob job) {
        // get the first entry in the mh hash
        Action action = job._mh.getActionAtIndex(0);

        // make the event
        CMapReplaceVisibleMapEvt evt = (CMapReplaceVisibleMapEvt)
                _actionHandler.
                handleReplaceCMapAction(action, job._cmc);
        // The first action is turned into a replacement of the visible map, showing the map as
        // first recorded. The index returns to 0 only if the post succeeds.
        try {
            _core.postModuleEvt(evt);
            job._index = 0;
            organiceIcons(job);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * Method that indicates wich one will be the next action to perform
     */
    synchronized private ModuleEvt nextAction(MapHistoryJob job, boolean selectEnt) {
        //If the process was stoped and is not running
        if (job._stop &&
                !(getState(job._cmc)).equalsIgnoreCase(RUNNING))
        // nothing else to do
        {
            // Returns null without moving when the job is stopped outside playback.
            return null;

        }
        // The index is advanced before the action is looked up. A null return tells the player
        // loop in play to end.
        job._index++;

        ModuleEvt evt = null;
        try {
            organiceIcons(job);

            // Past the last action nothing is posted and null is returned.
            if (job._index >= job._mh.getActionCount()) {
                System.out.println("MapHistoryMod:::" +
                        "next() index out of range: " +
                        job._index + " of " + job._mh.getActionCount());
                return null;
            }

            if (job._mh.getActionAtIndex(job._index) == null) {
                System.out.println("MapHistoryMod:::" +
                        "next() missing Action at index: " +
                        job._index + " of " + job._mh.getActionCount());
                return null;
            }

            Action action = job._mh.getActionAtIndex(job._index);

            evt = getEventFromAction(action, job._cmc);

            if (evt != null) {
                // The rebuilt event is posted, and the affected entities are selected when
                // selectEnt is set.
                postMapHistoryEvt(evt, action, job._cmc, selectEnt);
                // Console trace of the export string for the new index.
                System.out.println("NEXT: " +
                        job._mh.getExportStrings().elementAt(job._index));
            }

        } catch (Exception xcp) {
            xcp.printStackTrace();
        }

        return evt;
    }

    /**
     *  Method that prepare the module to send to the map the module events
     */
    synchronized private void postMapHistoryEvt(ModuleEvt evt, Action action,
                                                CMapComponent cmap, boolean selectEnt) {
        // Replace and delete actions queue their entity selection before the event is posted. All
        // other actions queue it afterwards, using an add event's own entities when present, so
        // newly created entities are selected.
        if (selectEnt && needPreselect(action)) {
            selectEntities(action, action.getVectorOfEntities(), cmap);
        }
        try {
            // A failed post is logged, and the selection request still follows.
            _core.postModuleEvt(evt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // entities that need no preselection are selected after posting the event
        if (selectEnt && !needPreselect(action)) {
            Vector v = action.getVectorOfEntities();
            if (evt instanceof CMapAddVectorOfEntitiesEvt)
                v = ((CMapAddVectorOfEntitiesEvt) evt).getEntities();

            selectEntities(action, v, cmap);
        }

    }

    /**
     * Determines if the action need or not to be pre selected
     */
    private boolean needPreselect(Action action) {
        // Only these two action classes have their selection requested before the event is posted.
        return (action instanceof ReplaceCMapAction ||
                action instanceof EntityDeletedAction);
    }

    /**
     * Creates the action for the given event
     */
    private Action getActionFromEvent(ModuleEvt evt) {
        // Maps a change event to its action through the handler. Subclass checks come first, and
        // event types with no branch are logged and yield null.
        Action result = null;

        // Order of instanceof evaluation is very sensitive
        // always check for subclasses first
        if (evt instanceof CMapEntityStylesModifiedEvt) {
            // The styles event is handed over as its CMapEntityModifiedEvt supertype.
            result = _actionHandler.
                    handleCMapEntityStylesModifiedEvt(
                    (CMapEntityModifiedEvt) evt);
        } else if (evt instanceof CMapEntityReplacedEvt) {
            result = _actionHandler.
                    handleCMapEntityReplacedEvt(
                    (CMapEntityReplacedEvt) evt);
        } else if (evt instanceof CMapEntityCtrlPtModifiedEvt) {
            result = _actionHandler.
                    handleCMapEntityCtrlPtModifiedEvt(
                    (CMapEntityCtrlPtModifiedEvt) evt);
        } else if (evt instanceof CMapBigNodeExpandedStateChangedEvt) {
            result = _actionHandler.
                    handleCMapBigNodeExpandedStateChangedEvt(
                    (CMapBigNodeExpandedStateChangedEvt) evt);
        } else if (evt instanceof CMapBigNodeChildrenModifiedEvt) {
            result = _actionHandler.
                    handleCMapBigNodeChildrenModifiedEvt(
                    (CMapBigNodeChildrenModifiedEvt) evt);
        } else if (evt instanceof CMapEntityModifiedEvt) {
            result = _actionHandler.
                    handleCMapEntityModifiedEvt(
                    (CMapEntityModifiedEvt) evt);
        } else if (evt instanceof CMapEntityAddedEvt) {
            result = _actionHandler.
                    handleCMapEntityAddedEvt(
                    (CMapEntityAddedEvt) evt);
        } else if (evt instanceof CMapEntityDeletedEvt) {
            result = _actionHandler.
                    handleCMapEntityDeletedEvt(
                    (CMapEntityDeletedEvt) evt);
        } else if (evt instanceof CMapModifiedLayoutEvt) {
            result = _actionHandler.
                    handleCMapModifiedLayoutEvt(
                    (CMapModifiedLayoutEvt) evt);

        } else if (evt instanceof CMapConceptSelectedEvt) {
            // Both selection event types are turned into selection actions by
            // handleCMapEntitySelectedEvt overloads.
            result = _actionHandler.
                    handleCMapEntitySelectedEvt(
                    (CMapConceptSelectedEvt) evt);
        } else if (evt instanceof CMapVectorOfEntitiesSelectedEvt) {
            result = _actionHandler.
                    handleCMapEntitySelectedEvt(
                    (CMapVectorOfEntitiesSelectedEvt) evt);
        } else if (evt instanceof CMapConnectionDirectionModifiedEvt) {
            result = _actionHandler.
                    handleCMapConnectionDirectionModifiedEvt(
                    (CMapConnectionDirectionModifiedEvt) evt);
        } else if (evt instanceof CMapNodesMergedEvt) {
            result = _actionHandler.
                    handleCMapNodesMergedEvt(
                    (CMapNodesMergedEvt) evt);
        } else {
            System.out.println("MapHistoryMod::::" + evt.getClass() +
                    " Is not one of the actions");
        }
        return result;
    }

    /**
     * Method that returs the event that corresponds to the actualy action, acording to its type
     */
    private ModuleEvt getEventFromAction(Action action, CMapComponent cmap) {
        // The reverse of getActionFromEvent. The first matching action class decides which handler
        // rebuilds the event for the given map. An unknown action type yields null, which
        // nextAction and prevAction skip.
        ModuleEvt evt = null;

        if (action instanceof ReplaceCMapAction) {
            evt = _actionHandler.
                    handleReplaceCMapAction(
                    (ReplaceCMapAction) action, cmap);
        } else if (action instanceof EntityReplacedAction) {
            evt = _actionHandler.
                    handleEntityReplacedAction(
                    (EntityReplacedAction) action, cmap);
        } else if (action instanceof BigNodeAction) {
            evt = _actionHandler.
                    handleBigNodeAction((BigNodeAction) action,
                    cmap);
        } else if (action instanceof EntityAddedAction) {
            evt = _actionHandler.
                    handleEntityAddedAction(
                    (EntityAddedAction) action, cmap);
        } else if (action instanceof EntityModifiedAction) {
            evt = _actionHandler.
                    handleEntityModifiedAction(
                    (EntityModifiedAction) action, cmap);
        } else if (action instanceof EntityMergedAction) {
            evt = _actionHandler.handleEntityMergedAction(
                    (EntityMergedAction) action, cmap);
        } else if (action instanceof ConnectionDirectionModifiedAction) {
            evt = _actionHandler.
                    handleConnectionDirectionModifiedAction(
                    (ConnectionDirectionModifiedAction) action,
                    cmap);
        } else if (action instanceof EntityDeletedAction) {
            evt = _actionHandler.
                    handleEntityDeletedAction(
                    (EntityDeletedAction) action, cmap);
        } else if (action instanceof EntitySelectedAction) {
            evt = _actionHandler.
                    handleEntitySelectedAction(
                    (EntitySelectedAction) action, cmap);

        } else if (action instanceof ControlPointAction) {
            evt = _actionHandler.
                    handleControlPointAction(
                    (ControlPointAction) action, cmap);
        } else if (action instanceof EntityLayoutAction) { // Set Layout
            evt = _actionHandler.
                    handleEntityLayoutAction(
                    (EntityLayoutAction) action, cmap);
        } else {
            System.out.println("MapHistoryMod:::" +
                    "getEventFromAction() unknown action type: "
                    + action);
        }
        return evt;
    }

    // selection of the entities of an action, run on the event dispatch thread

    private static ObjectId _lastSelectEventId = null;

    /**
     * Passed to SwingUtilities.invokeLater as a Runnable, so run() executes on the event dispatch
     * thread. It clears the selection when the action belongs to a new event, then selects the
     * action's entities under that action's user name.
     */
    public static class SelectGEsThread extends Thread {
        private Vector vGEs;
        private CMapComponent cmc;
        private Action action;
        /**
         * The module whose core and selection methods run() uses.
         */
        private final MapHistoryMod mod;

        public SelectGEsThread(MapHistoryMod mod, Action a, Vector vGEs,
                               CMapComponent cmc) {
            super("MapHistoryMod GE Select");
            this.mod = mod;
            this.action = a;
            this.vGEs = vGEs;
            this.cmc = cmc;
        }

        /**
         * Consecutive actions of one event add to the current selection; a new or missing event id
         * clears it first. The last id is static and shared by every map.
         */
        public void run() {
            // a new sequence of selections deselects everything first
            if (_lastSelectEventId == null ||
                    this.action.getEventId() == null ||
                    !this.action.getEventId().equals(_lastSelectEventId)) {
                try {
                    CMapDeselectAllEntitiesEvt dese = new
                            CMapDeselectAllEntitiesEvt();
                    dese._cmapComp = cmc;
                    dese._name = this.action.getClientUserName();

                    mod._core.postModuleEvt(dese);
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }

            // Stored before selecting, so the next action of the same event skips the deselect.
            try {
                _lastSelectEventId = this.action.getEventId();
                // A non-empty entity list is selected as a group. With an empty list, modified and
                // control-point actions fall back to their single entity, and other action types
                // select nothing.
                if (vGEs.size() != 0) {
                    mod.selectVectorEntities(vGEs, cmc,
                            this.action.getClientUserName());
                } else {
                    // many actions don't generate a vectorOfIds action
                    if (this.action instanceof EntityModifiedAction) {
                        EntityModifiedAction action =
                                (EntityModifiedAction) this.action;

                        mod.selectEntity(action.getEntityId(), cmc,
                                this.action.getClientUserName());
                    } else if (this.action instanceof ControlPointAction) {
                        ControlPointAction action = (ControlPointAction) this.
                                action;
                        mod.selectEntity((GraphicalEntity) action.
                                getGraphicalEntity(), cmc,
                                this.action.getClientUserName());
                    }
                }
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
    }

    private void selectEntities(Action action, Vector entities,
                                CMapComponent cmap) {
        // Queues the selection on the Swing event thread instead of selecting inline.
        SelectGEsThread selectThread = new SelectGEsThread(this, action, entities,
                cmap);
        try {
            SwingUtilities.invokeLater(selectThread);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * Method that selects a specific entity on the map
     */
    public void selectEntity(ObjectId id, CMapComponent cmapComp, String name) {
        // Looks the id up on the map. An id no longer present gives null, which the overload below
        // logs and ignores.
        GraphicalEntity ge = cmapComp.getGraphicalEntity(id);
        selectEntity(ge, cmapComp, name);
    }

    /**
     * Method that selects a specific entity on the map
     */
    public void selectEntity(GraphicalEntity ge, CMapComponent cmapComp,
                             String userName) {
        // Needs both an entity and a component. A missing user name is only logged, and the
        // selection is still posted with it.
        if (ge == null || cmapComp == null) {
            System.out
                    .println("MapHistoryMod::::selectEntity() invalid parameter - ge or cmc is null: " +
                            ge + cmapComp);
            return;
        }
        if (userName == null || userName.length() == 0) {
            System.out
                    .println("MapHistoryMod::::selectEntity() invalid parameter - userName unknown: " +
                            userName);
        }
        // A resource link is replaced by its group's node before selection.
        ge = substituteGEForSelection(ge, cmapComp);

        CMapSelectEntityEvt evt = new CMapSelectEntityEvt();
        evt._cmapComp = cmapComp;
        evt._ge = ge;
        evt._name = userName;
        try {
            _core.postModuleEvt(evt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * Method that selects a vector of entities on the map
     */
    public void selectVectorEntities(Vector v, CMapComponent cmapComp,
                                     String userName) {
        if (v == null || cmapComp == null) {
            System.out
                    .println("MapHistoryMod::::selectVectorEntitites() invalid parameter - vector or cmc is null: " +
                            v + cmapComp);
            return;
        }
        if (userName == null || userName.length() == 0) {
            System.out
                    .println("MapHistoryMod::::selectEntity() invalid parameter - userName unknown: " +
                            userName);
        }
        // Each element may be an ObjectId or a GraphicalEntity. Entities are looked up again by
        // id, so the selection uses the instances now on the map. Unknown ids and other element
        // types are dropped, so a list holding an id, an entity and a string selects at most two
        // entities.
        Vector vSelect = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            GraphicalEntity g = null;
            Object o = v.elementAt(i);

            if (o instanceof ObjectId) {
                g = cmapComp.getGraphicalEntity(
                        (ObjectId) o);
            } else if (o instanceof GraphicalEntity) {
                g = cmapComp.getGraphicalEntity(
                        ((GraphicalEntity) o).getId());
            } else {
                System.out
                        .println("MapHistoryMod::::selectVectorEntities() vector element not objectid " +
                                "or entity: " + o);
            }
            g = substituteGEForSelection(g, cmapComp);
            if (g != null) {
                vSelect.add(g);
            }
        }

        CMapSelectVectorOfEntitiesEvt evt = new
                CMapSelectVectorOfEntitiesEvt(_module);
        evt._cmapComp = cmapComp;
        evt._name = userName;
        evt._vEntities = vSelect;
        try {
            _core.postModuleEvt(evt);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }

    }

    /**
     * Method that substitute the gre for selection
     */
    private GraphicalEntity substituteGEForSelection(GraphicalEntity g,
            CMapComponent cmapComp) {
        // A null entity gives null back, and a resource link whose group node cannot be found is
        // kept unchanged.
        GraphicalEntity gS = null;

        // a resource link is replaced by the node of its resource group
        if (g instanceof GraphicalResourceLink) {
            gS = cmapComp.getGraphicalEntity(
                    ((GraphicalResourceLink) g).
                    getGraphicalResourceGroupRef().
                    getGraphicalNodeRef().getId());
        }
        if (gS == null) {
            gS = g;
        } // make no substitution, send original g for selection
        return gS;
    }

    /**
     *  Stops the proccess
     */
    public synchronized void stop(MapHistoryJob job) {
        // Only raises the flag. The player loop checks it before each step, and nextAction checks
        // it outside playback. Nothing is interrupted, so a sleeping step finishes its wait.
        job._stop = true;

    }

    /**
     * Undo to the prev action of the actualy action
     * being playback
     */
    synchronized public void prevAction(boolean selectEnt) {
        // Undoes the action at the current index by posting its undo actions in stored order, then
        // lowers the index. The job comes from _currentCMap, not from a parameter. At index 3, the
        // undo actions of action 3 are posted and the index becomes 2.
        MapHistoryJob job = (MapHistoryJob) _MHJobs
                .get(_currentCMap);

        ModuleEvt evt = null;

        // The buttons are refreshed from the slider before stepping, so they reflect the position
        // before this undo.
        organiceIcons(job);

        //Get the undoActions
        Vector undoActions = job._mh.getActionAtIndex(
                job._index).getUndoActions();

        //Make all the events for the undoActions
        int sizeEvtVector = undoActions
                == null ? 0 : undoActions.size();

        // Undo actions that map to no event are skipped.
        for (int i = 0; i < sizeEvtVector; i++) {
            Action undo = (Action) undoActions
                    .elementAt(i);
            //use the undo action to find the required undo event.

            evt = getEventFromAction(undo, job._cmc);

            if (evt != null) {
                postMapHistoryEvt(evt, undo, job._cmc, selectEnt);
            }
        }

        job._index--;

    }

    /**
     * Makes the playback of the mapHistory
     */
    synchronized public void play(int millis, MapHistoryJob job) {
        // Starts a background player that posts the following actions one at a time, sleeping
        // millis between them. The slider is disabled during setup. If the map is not in playback
        // yet, runHistory first resets it to the first action.
        job._slider.setEnabled(false);
        if (getState(job._cmc) != RUNNING) {
            MenuItemChosenEvt e = new MenuItemChosenEvt();
            e.menuContainer = (CMapWnd) job._cmc.
                    getContainingCoreWnd();
            e.menuSpec = _i18n.getString("Tools/History/Run_History");
            runHistory(e);
            // The stop flag raised here is cleared again below, before the new thread starts.
            stop(job);
        }

        // A previous player is interrupted and dropped. On interruption its loop returns without
        // touching the presentation.
        if (job._reproductionThread != null) {
            try {
                job._reproductionThread.interrupt();
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
            job._reproductionThread = null;
        }

        job._stop = false;
        job._reproductionThread = new Thread("MapHistory-Player") {
                    public void run() {
                        // Loops at most once per action and ends when the flag is raised or the
                        // index reaches the last action. Five actions from index 0 at 1000 ms post
                        // actions 1 to 4 over roughly four seconds.
                        int i = 0;

                        //while there are actions left to play
                        while (!job._stop &&
                                i <
                                (job._mh.getActionCount()) &&
                                job._index + 1 <
                                job._mh.getActionCount()) {

                            //update the player
                            ModuleEvt playedEvt = nextAction(job, false);
                            // After each step the slider follows the step of the new index.
                            // setupSlider keeps the change listener from stepping again.
                            setupSlider(job,
                                    job._mh.getStepNumberForActionIndex(
                                    job._index));
                            // A null event means nothing was posted. It is turned into an
                            // exception so the generic catch below ends the loop.
                            try {
                                // nextAction has already posted the event
                                if (playedEvt == null)
                                    throw new NullPointerException();
                                //sleep the thread until the next event launch
                                Thread.sleep(millis);

                            } catch (InterruptedException xcp) {
                                // An interruption by a newer play call marks the job stopped and
                                // exits without resetting the presentation.
                                job._stop = true;
                                return;
                            } catch (Exception xcp) {
                                xcp.printStackTrace();
                                break;
                            }
                            i++;
                        }

                        //if your playback had finished without interruptions
                        if (job._reproductionThread != null &&
                                !job._reproductionThread.isInterrupted()) {
                            // When the loop ends without interruption, whether it finished, was
                            // paused or broke out, the buttons are refreshed and the stopped
                            // presentation is shown.
                            organiceIcons(job);
                            //if the reproduction finish entirely
                            setSelected(STATE_STOP, job);
                        }

                    }
                };

        job._reproductionThread.start();
        // Enabled again so the slider can be dragged during playback; the change listener handles
        // that case.
        job._slider.setEnabled(true);
    }

    /**
     * Listener of CMapSaveMapPreEvt
     */
    public void handleCMapSaveMapPreEvt(CMapSaveMapPreEvt evt) {
        // Same rule as closing: outside audit mode, every state except an active recording gets a
        // stop, which cancels playback on the current window's map before the save.
        CMapComponent cmap = evt._cmapComp;
        if (cmap == null)
            return;

        //check if is in the MAKING state or noMaking State
        String recState = getState(cmap);
        if (!_auditMode && (recState == null || !recState.equals(MAKING)))
            selectStop();

    }

    /**
     * Creates the job for a map whose side panel was created and loads
     * its stored recording
     */
    public MapHistoryJob handlCMapWndOpen(CMapSidePanelEvt evt) {
        // Creates and registers a job for the map of the new side panel, makes that window
        // current, then tries to load the stored recording. The early exits still return the
        // registered job. The panel is built here only when a usable history was loaded.
        try {
            //creates the job for the new cmap.
            MapHistoryJob job = new MapHistoryJob();
            job._sidePanel = evt.getCMapSidePanel();

            CMapComponent cmap = evt
                    .getOwnerCMapWnd().getCMapComponentInFocus();

            job._cmc = cmap;

            _currentCMapWnd = evt
                    .getOwnerCMapWnd();
            _currentCMap = evt
                    .getOwnerCMapWnd().getCMapComponentInFocus();
            job._window = _currentCMapWnd;

            _MHJobs.put(cmap,
                    job);

            ResourceInfo ri = cmap.getGraphicalConceptMapRef()
                    .getConceptMapRef().getResourceInfoRef();

            //check if is a new map or a empty map.
            // if is a new map the process is in clear state
            if (ri == null) {
                // A map with no resource info starts in CLEAR, and no panel is built for it here.
                _state.put(cmap, CLEAR);
                System.out.println("MapHistoryMod:::>>>>>" +
                        " handlCMapWndOpen() ri is null");
                return job;
            }

            MapHistory actions = null;

            try {

                job._existHistory =
                        false;

                // get the ResourceReader to retrieve the history
                // Readers are keyed by ConceptMap, so readData must have run for this map before
                // its side panel was created; otherwise the map opens in CLEAR.
                ResourceReader actionsReader = (ResourceReader)
                        _resourceReaders.get(cmap.
                        getGraphicalConceptMapRef().
                        getConceptMapRef());
                // A missing reader means readData stored no MapHistory part for this map, so it
                // opens in CLEAR.
                if (actionsReader == null) {
                    _state.put(cmap, CLEAR);
                    return job;
                } else {
                    try {
                        // The stored part is deserialized only now; readData just kept the reader.
                        actions = (MapHistory) actionsReader.
                                readResource();
                    } catch (Exception xcp) { //if there is a observed error don't use that recording
                        // A part that cannot be read is reported to the user and not used. The map
                        // opens in CLEAR.
                        System.out.println("MapHistoryMod::handleCmapWndOpen()  ERROR deserializing MapHistory part. " +
                                "Cmap Recording will not be shown.");
                        xcp.printStackTrace();
                        CoreOptionPane.showMessage(_currentCMapWnd,
                                _i18n.getString("History"),
                                _i18n.getString("errorReadingRecording"),
                                JOptionPane.ERROR_MESSAGE);
                        _state.put(cmap, CLEAR);
                        return job;
                    }
                }
                System.out
                        .println("MapHistoryMod:::handlCMapWndOpen()*****" +
                                " Number of action in the History: " +
                                actions.getActionCount());
                // check if there are Actions
                if (actions.getActionCount() <= 0) {
                    // A stored history with no actions is treated as no history.
                    _state.put(cmap, CLEAR);
                    return job;
                }
                // A usable history puts the map in NO_MAKING, where it can be played back or
                // extended.
                _state.put(cmap, NO_MAKING);

                // A history with export strings is used directly. Its flag for unrecorded changes
                // is cleared only when the map's last modification is before the recording's last
                // save. If the map changed at T1 and the recording was saved at T2 after T1,
                // nothing is missing; otherwise resuming snapshots the map first.
                if (actions.getExportStrings() != null) {
                    job._existHistory = true;
                    job._mh = actions;

                    // If the map was last modified before the recording was last saved, the
                    // recording already covers every change, so no snapshot is taken when
                    // recording resumes. Otherwise the map has unrecorded changes.
                    if (actions.getLastSavedRecordingDate() != null &&
                        ri.getTimeResourceModifiedRef().before(actions.getLastSavedRecordingDate())) {
                        actions._hasUnrecordedChanges = false;
                    } else {
                        actions._hasUnrecordedChanges = true;
                    }
                } else {
                    // A history without export strings brings up a dialog with two options. Choice
                    // 0, the first option, re-initializes the history and keeps it. Any other
                    // choice drops it and leaves the map in CLEAR.
                    String[] options = new String[2];
                    options[0] = _i18n.getString("cancel");
                    options[1] = _i18n.getString("Clear");

                    int choice = CoreOptionPane.showMessage(_currentCMapWnd,
                            _i18n.getString("History"),
                            _i18n.getString("betaRecordingIncompatible"),
                            options,
                            options[1]);

                    if (choice != 0) {
                        job._existHistory = false;
                        _state.put(cmap, CLEAR);
                        return job;
                    } else {
                        //re-initialize
                        job._existHistory = true;
                        actions.initialize();
                        job._mh = actions;
                    }
                }
                // The loaded history is registered for this component, and the job is stored again
                // under the same key.
                _htMapHistories.put(cmap, actions);
                _MHJobs.put(cmap, job);
            } catch (Exception xcp) {
                xcp.printStackTrace();
                return job;
            }

            // Builds the recorder panel and applies the loaded state; NO_MAKING enables all
            // controls and shows the stopped presentation.
            addMapHistoryButtonsToCMapSidePanel(job._sidePanel, (CMapWnd) job._window, job);
            //sets the slider acording to the state of the process
            if (getState(cmap).equalsIgnoreCase(MAKING)) {
                enableButtons(job, MAKING, false);
                setSelected(STATE_RECORD, job);

                return job;
            }
            else if (getState(cmap).equalsIgnoreCase(NO_MAKING)) {
                enableButtons(job, NO_MAKING, false);
                setSelected(STATE_STOP, job);
            }
            return job;
        } catch (Exception xcp) {
            // A failure outside the inner handling returns null, so the created branch in
            // handleCMapSidePanelEvt gets no job.
            xcp.printStackTrace();
        }
        return null;
    }

    /**
     * For a ConceptMap, the MapHistory reader is only remembered, keyed by the map;
     * handlCMapWndOpen deserializes it later. Other resource types and missing parts are ignored.
     */
    public void readData(Object rsrc, Hashtable parts) {
        if (rsrc instanceof ConceptMap) {
            ConceptMap conceptMap = (ConceptMap)
                    rsrc;

            ResourceReader historyReader = (ResourceReader)
                    parts.get("MapHistory");

            if (historyReader != null) {
                _resourceReaders.put(conceptMap,
                        historyReader);
            }

        }
    }


    /**
     *  Returns the MapHistory part to store with the given map
     */
    public Vector getData(Object rsrc, Hashtable parts) {
        // A non-map resource yields an empty vector, so no part is written for it.
        if (rsrc == null || !(rsrc instanceof ConceptMap)) {
            return new Vector();
        } else {
            Vector result = null;

            ConceptMap resourceCmap = (ConceptMap)
                    rsrc;

            // goes through the hash, if actual cmap has MapHistory stored, a Vector with that history is returned
            Enumeration cmapEnum = _htMapHistories.keys();
            // Finds the component whose ConceptMap is the very instance being saved, compared by
            // reference. The first one with a history supplies the part.
            while (cmapEnum.hasMoreElements()) {
                //Get the next key available
                CMapComponent c = (CMapComponent) cmapEnum.nextElement();
                //Compares the key (if is not null) with the cmap
                if ((c != null) && (c.getGraphicalConceptMapRef() != null) &&
                        resourceCmap ==
                        c.getGraphicalConceptMapRef().getConceptMapRef()) {
                    MapHistory toStore = (MapHistory) _htMapHistories.get(c);

                    if (toStore != null) {
                        result = new Vector();
                        // The history object itself goes to the writer under part name MapHistory
                        // with type x-mapHistory/x-storable.
                        result.add(new PartWriterData("MapHistory",
                                "x-mapHistory/x-storable", toStore));
                        break;
                    }
                }
            }

            //if the Map has no MapHistory, check if there is a SaveResourcEvt, if is the case, mark the
            //MapHistory for deletion
            if (result == null) {
                // With no history, a save started by a SaveResourceEvt writes a DeleteResourcePart
                // under the MapHistory name. After clearMapHistory followed by such a save, the
                // part written is that marker. Any other trigger returns null.
                Object savePart = parts.get("module.event");
                if (savePart != null && savePart instanceof SaveResourceEvt) {
                    System.out.println("MapHisitoryMod::::::>>>>> deleting MapHistory Part");
                    result = new Vector(1);
                    result.add(new PartWriterData("MapHistory", "x-mapHistory/x-storable",
                            new DeleteResourcePart()));
                }
            }

            System.out.println("MapHistoryMod:::***** SAVING MAPHISTORY PART ***** " + result);
            return result;

        }
    }

    int pixelsBeetwenTicks = 50;

    // entity control data
    private Hashtable _htMapHistories;
    /**
     * For each component, the ConceptMap captured by runHistory before playback, which
     * cancelReproduction shows again.
     */
    private Hashtable _CMapActual;
    /**
     * For each component, one of the four recorder constants.
     */
    private Hashtable _state;
    /**
     * For each component, the MapHistoryJob holding widgets, icons, flags, the playback index and
     * the player thread.
     */
    private Hashtable _MHJobs;
    /**
     * For each ConceptMap, the reader for its stored MapHistory part, set by readData and used by
     * handlCMapWndOpen.
     */
    private Hashtable _resourceReaders;
    private Core _core;
    private MapHistoryStorableEventHandler _actionHandler;
    /**
     * Set on window activation and by handlCMapWndOpen. The button listener and the select methods
     * find their job through it.
     */
    public CMapComponent _currentCMap;
    public CMapWnd _currentCMapWnd;
    /**
     * Application settings holding the recorder keys; the profile panel writes back through it.
     */
    public CMapSettings _cmapSettings;
    protected static I18N _i18n;
    /**
     * Set to this in initialize, used as the event source and to recognize the module's own
     * events.
     */
    MapHistoryMod _module;

    /**
     * Standalone preview of the recorder layout with an empty job and no core; only the
     * translations are set up. No map is current, so the button listener returns at once and the
     * buttons do nothing.
     */
    public static void main(String[] args) {
        MapHistoryMod mod = new MapHistoryMod();
        _i18n = new I18N("nlk.mapHistory.encodings.MapHistoryMod");
        JFrame frame = new JFrame();
        frame.add(mod.makeMapHistoryPanel(new MapHistoryJob()));
        frame.pack();
        frame.setVisible(true);

    }

    /**
     * ActionListener for the buttons on the JMapPanel
     */
    private class CMapRecorderActionListener
            implements ActionListener {

        /**
         * Returns without acting when no map is current, for example before any map window has
         * been activated.
         */
        public void actionPerformed(ActionEvent evt) {
            //check first for a bad configuration on automathic mode
            if (_currentCMap == null) {
                return;
            }
            // Buttons act on the current map's job, and each press is matched by identity against
            // that job's widgets.
            MapHistoryJob job = (MapHistoryJob) _MHJobs
                    .get(_currentCMap);

            if (!(evt.getSource() instanceof JButton)) {
                return;
            }
            JButton button = (JButton) evt.getSource();

            // ignore the play button while already playing
            if (job._state != null) {
                // A play press while the play presentation is already shown is ignored, so
                // playback is not restarted.
                if (button == job.playButton) {
                    if (job._state.equals(STATE_PLAY)) {
                        return;

                    }
                }
            }

            // record / stop recording
            if (button == job.changeStateButton) {
                selectChangeState();
            } // play button
            else if (button == job.playButton) {
                selectPlay();
            } // pause button
            else if (button == job.pauseButton) {
                selectPause();
            } // stop button
            else if (button == job.stopButton) {
                selectStop();
            } // go first button
            else if (button == job.goFirstButton) {
                selectGofirst();
            } // previous action button
            else if (button == job.prevButton) {
                selectPrev();
            } // next action button
            else if (button == job.nextButton) {
                selectNext();
            } // go to last button
            else if (button == job.goLastButton) {
                selectGoLast();
            } // Enter button
            else if (button == job.enterButton) {
                selectEnter();
            } // Export button
            else if (button == job.exportButton) {
                selectExport();
            } // Clear button
            else if (button == job.clearButton) {
                selectClear();
            }
        }
    }

    public synchronized void selectPause() {
        MapHistoryEvt pause = new MapHistoryEvt(_module);
        // The current frame delay is attached, so a pause press from a stopped position resumes at
        // that rate.
        pause.time =
                getPlaybackRateMillis((String) ((MapHistoryJob)
                _MHJobs.get(_currentCMap)).velocity.
                getSelectedItem());
        pause.key = "pause";
        handleMapHistoryEvt(pause);

    }

    /**
     * Method that will get the playback rate in millis from the playbackField
     */
    private Integer getPlaybackRateMillis(String playbackString) {

        // value has to be numeric use the default in other case
        int millisPlaybackRate = 500;
        // Converts whole seconds to milliseconds: 2 gives 2000, while 0, a non-number or no
        // selection gives 500.
        try {
            // value has to be grater than 0
            millisPlaybackRate = (Integer.valueOf(playbackString).intValue()) * 1000;

            if (millisPlaybackRate == 0)
                millisPlaybackRate = 500;
        } catch (Exception xcp) {
            millisPlaybackRate = 500;
        }
        return new Integer(millisPlaybackRate);
    }

    public synchronized void selectEnter() {
        MapHistoryEvt enter = new MapHistoryEvt(_module);
        enter.key = "enter";
        try {
            // Posted through the core instead of handled inline, so it reaches handleMapHistoryEvt
            // through the registration in addEvtHandlers. selectGoLast, selectNext and selectPrev
            // do the same.
            _core.postModuleEvt(enter);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public synchronized void selectExport() {
        MapHistoryEvt ex = new MapHistoryEvt(_module);
        ex.key = "export";
        handleMapHistoryEvt(ex);
    }

    public synchronized void selectGoLast() {
        MapHistoryEvt goLast = new MapHistoryEvt(_module);
        goLast.key = "goLast";

        // The paused presentation is set before the step is requested.
        setSelected(STATE_PAUSE, (MapHistoryJob)
                _MHJobs.get(_currentCMap));
        try {
            _core.postModuleEvt(goLast);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public synchronized void selectClear() {
        MapHistoryEvt clear = new MapHistoryEvt(_module);
        // Uses the CLEAR constant as the key, so the == comparison in handleMapHistoryEvt matches.
        clear.key = CLEAR;
        handleMapHistoryEvt(clear);
    }

    public synchronized void selectChangeState() {
        MapHistoryEvt change = new MapHistoryEvt(_module);
        // Toggles recording: it starts from CLEAR or NO_MAKING and stops from MAKING.
        change.key = "changeState";
        handleMapHistoryEvt(change);
    }

    public synchronized void selectRunHistory() {
        MapHistoryEvt run = new MapHistoryEvt(_module);
        run.key = "runHistory";
        handleMapHistoryEvt(run);
    }

    public synchronized void selectNext() {
        MapHistoryEvt next = new MapHistoryEvt(_module);
        next.key = "next";
        setSelected(STATE_PAUSE, (MapHistoryJob)
                _MHJobs.get(_currentCMap));
        try {
            _core.postModuleEvt(next);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public synchronized void selectPrev() {
        MapHistoryEvt prev = new MapHistoryEvt();
        prev.key = "prev";
        setSelected(STATE_PAUSE, (MapHistoryJob)
                _MHJobs.get(_currentCMap));
        try {
            _core.postModuleEvt(prev);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public synchronized void selectStop() {
        MapHistoryEvt stop = new MapHistoryEvt(_module);
        stop.key = "stop";
        // Handled directly. It only has an effect during playback, where it cancels the
        // reproduction.
        handleMapHistoryEvt(stop);
    }

    public synchronized void selectPlay() {
        MapHistoryJob job = (MapHistoryJob)
                _MHJobs.get(_currentCMap);
        MapHistoryEvt play = new MapHistoryEvt(_module);
        play.key = "play";
        // The play presentation is set first, so the button listener ignores further play presses
        // until playback ends.
        setSelected(STATE_PLAY, job);

        play.time = getPlaybackRateMillis((String)
                job.velocity.getSelectedItem());
        try {
            handleMapHistoryEvt(play);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }

    }

    public synchronized void selectGofirst() {
        MapHistoryEvt first = new MapHistoryEvt(_module);
        first.key = "goFirst";
        // Handled directly, unlike the navigation keys that are posted through the core.
        setSelected(STATE_PAUSE, (MapHistoryJob)
                _MHJobs.get(_currentCMap));
        handleMapHistoryEvt(first);
    }


    /**
     * Creates a simple profilePanel for the dialog
     */
    public static class AutoRecordProfilePanel
            extends ProfilePanel {

        /**
         * The module whose autostart flag and settings this panel reads and writes.
         */
        private final MapHistoryMod mod;

        public AutoRecordProfilePanel(MapHistoryMod mod) {
            this.mod = mod;
            initPanel();
        }

        public void initPanel() {
            this.setBorder(BorderFactory.createTitledBorder(_i18n.getString("AutoRecord_Enable")));
            // The checkbox starts from the module's current flag. In audit mode it shows checked
            // and disabled.
            _chkEnabled = new JCheckBox("", mod._autoStart);
            String desc = _i18n.getString("AutoRecord_Description");
            JLabel desctag = new JLabel(desc);
            desctag.setHorizontalAlignment(SwingConstants.RIGHT);

            // layout
            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.LINE_START;
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = new Insets(0, 10, 5, 0);
            // gridx goes to 1 and then 2, so the checkbox and the description fill columns 1 and 2
            // and column 0 stays empty. The description takes the extra width.
            c.gridx++;
            this.add(_chkEnabled, c);
            c.insets = new Insets(0, 3, 5, 10);
            c.gridx++;
            c.weightx = 1;
            this.add(desctag, c);

            if (mod._auditMode)
                _chkEnabled.setEnabled(false);
        }

        public void initializeValues(CoreDialog parentDialog) {
            // Resets the checkbox from the module's flag.
            _chkEnabled.setSelected(mod._autoStart);
        }

        public ModuleEvt okSelected(CoreDialog parentDialog) throws Exception {
            // OK updates the flag at once and stores yes or no in settings. No event is returned.
            mod._autoStart = _chkEnabled.isSelected();

            mod._cmapSettings.put(AUTOSTART_CONFIG_KEY,
                    mod._autoStart ? "yes" : "no");
            return null;
        }

        protected JCheckBox _chkEnabled;
    }

    /**
     * Simple file filter for export part
     */
    private static class HistoryFileFilter
            extends FileFilter {
        public boolean accept(File f) {

            // Directories are accepted so the chooser can navigate into them.
            if (f.isDirectory()) {
                return true;
            }

            String extension =
                    getFileExtension(f);
            if (extension != null) {
                // The comparison ignores case in effect, because getFileExtension lowercases the
                // extension.
                if (extension
                        .equals("txt")) {
                    return true;
                }
            }
            return false;
        }

        public String getDescription() {
            return _i18n.getString("filterDescription");
        }

        public String getFileExtension(File f) {
            String fileExt = null;

            // Takes the text after the last dot, lowercased, only when that dot is neither the
            // first nor the last character. notes.TXT gives txt, a.b.txt gives txt, and both .txt
            // and notes. give null.
            int ind = f.getName().lastIndexOf(".");

            if ((ind > 0) &&
                    (ind < f.getName().length() - 1)) {
                fileExt = f.getName().substring(ind + 1).toLowerCase();
            }

            return fileExt;
        }
    }

}
