package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.CMapComponent;

/**
 * Asks the resource manager to save the map of _cmapComp under _name (the map's own name when
 * null) into the folder _folderId (the root of "My CMaps" when null). The part writers find
 * this event in their parts table under "module.event". After the save _resourceInfo holds
 * the saved resource, or _xcp the failure.
 */
public class SaveResourceEvt extends ModuleEvt
{
    public SaveResourceEvt()
    {
    }

    public SaveResourceEvt(Module mod, CMapComponent cmapComp, String name)
    {
        super(mod);
        _cmapComp = cmapComp;
        _name = name;
    }

    public transient CMapComponent _cmapComp;
    public String _name;
    public ObjectId _folderId;
    public ResourceInfo _resourceInfo;
    public Exception _xcp;
}
