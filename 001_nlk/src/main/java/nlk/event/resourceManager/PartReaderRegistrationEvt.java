package nlk.event.resourceManager;

import java.util.Vector;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.PartReader;

/**
 * Asks the resource manager to hand _partReader the readers of the parts named in _partNames
 * of each resource of MIME type _mimeType that it reads.
 */
public class PartReaderRegistrationEvt extends ModuleEvt
{
    public PartReaderRegistrationEvt()
    {
    }

    public PartReaderRegistrationEvt(Module mod, String mimeType, String name, PartReader partReader,
                                     Vector partNames, int order)
    {
        super(mod);
        _mimeType = mimeType;
        _name = name;
        _partReader = partReader;
        _partNames = partNames;
        _order = order;
    }

    public String _mimeType;
    public String _name;
    public transient PartReader _partReader;
    public Vector _partNames;
    public int _order;
}
