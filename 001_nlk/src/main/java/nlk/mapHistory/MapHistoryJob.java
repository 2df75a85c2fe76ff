/*
 * A plain holder for the recorder state of one map: it has no behaviour of its own, only public
 * fields with a default constructor, so any code holding the instance reads and writes the state
 * directly. The fields group into the recording and playback bookkeeping (history, current index,
 * flags, last action, player thread), the window and side panel it belongs to, and the panel's
 * widgets and their icon sets, which are all null until assigned from outside.
 */
package nlk.mapHistory;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import core.base.CoreWnd;

import nlk.cmapSidePanel.CMapSidePanel;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;

/**
 * The recorder state of one map: its history, the playback position and player thread, and
 * the widgets and icons of its recorder panel.
 */
public class MapHistoryJob
{
    public MapHistoryJob()
    {
    }

    public CMapComponent _cmc;
    public MapHistory _mh;
    /**
     * Starts at 0 and is never bounded here; whoever moves the playback position must keep it
     * within the history's action count.
     */
    public int _index = 0;
    public boolean _existHistory = false;
    public boolean _isCollaborationRunning = false;
    public boolean _isSessionMaster = false;
    public boolean _recording = false;
    /**
     * Volatile, so a change made on one thread is visible without locking to any other thread that
     * polls it.
     */
    public volatile boolean _stop = false;
    public Action _lastAction;
    public Thread _reproductionThread;
    public CMapSidePanel _sidePanel;
    public CoreWnd _window;
    public String _state;

    public JSlider _slider;
    public JLabel _statusArea, _recordLabel, stepsRecorded, numOfStepInRecording, numOfSteps, velLabel;
    public JButton changeStateButton, playButton, pauseButton, stopButton, goFirstButton, prevButton,
            nextButton, goLastButton, enterButton, exportButton, clearButton;
    public JTextField goToStep;
    public JComboBox velocity;

    public ImageIcon iconSPOpen_CLEAR, iconSPClosed_CLEAR, iconSPOpen_RECORDING, iconSPClosed_RECORDING,
            iconSPOpen_PLAYING, iconSPClosed_PLAYING, iconSPOpen_STOPED, iconSPClosed_STOPED;
    public ImageIcon iconRecord_REC, iconRecord_REC_rollOver, iconRecord_STOP, iconRecord_STOP_rollOver,
            iconRecord_PAUSE, iconRecord_PAUSE_rollover;
    public ImageIcon iconPlay_PLAY_NORMAL, iconPlay_PLAY_NORMAL_rollOver, iconPlay_PAUSE_NORMAL,
            iconPlay_PAUSE_NORMAL_rollOver, iconPlay_STOP_NORMAL, iconPlay_STOP_NORMAL_rollOver;
    public ImageIcon iconPlay_PLAY_SELECTED, iconPlay_PLAY_SELECTED_rollOver, iconPlay_PAUSE_SELECTED,
            iconPlay_PAUSE_SELECTED_rollOver;
}
