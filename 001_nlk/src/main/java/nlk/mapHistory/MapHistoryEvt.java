package nlk.mapHistory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.util.CMapComponent;

/**
 * A recorder command (key "changeState", "play", "pause", "stop", "goFirst", "prev", "next",
 * "goLast", "enter", "export" or "clear") for the map of _cmapComp, or for the map in focus
 * when that is null; time is the playback rate in milliseconds.
 */
public class MapHistoryEvt extends ModuleEvt
{
    public MapHistoryEvt()
    {
    }

    public MapHistoryEvt(Module mod)
    {
        super(mod);
    }

    public String key;
    public Integer time;
    public transient CMapComponent _cmapComp;
}
