package nlk.event.drawing;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.util.CMapComponent;

/**
 * A drawing made over the map of _cmapComp; _image is the drawing's serializable data.
 */
public class DrawingUpdateEvent extends ModuleEvt
{
    public DrawingUpdateEvent()
    {
    }

    public DrawingUpdateEvent(Module mod, Object image, CMapComponent cmapComp)
    {
        super(mod);
        _image = image;
        _cmapComp = cmapComp;
    }

    public Object _image;
    public transient CMapComponent _cmapComp;
}
