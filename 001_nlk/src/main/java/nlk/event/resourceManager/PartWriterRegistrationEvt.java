package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.PartWriter;

/**
 * Asks the resource manager to call _partWriter for the extra parts of each resource of
 * MIME type _mimeType that it writes.
 */
public class PartWriterRegistrationEvt extends ModuleEvt
{
    public PartWriterRegistrationEvt()
    {
    }

    public PartWriterRegistrationEvt(Module mod, String mimeType, String name, PartWriter partWriter, int order)
    {
        super(mod);
        _mimeType = mimeType;
        _name = name;
        _partWriter = partWriter;
        _order = order;
    }

    public String _mimeType;
    public String _name;
    public transient PartWriter _partWriter;
    public int _order;
}
