package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Command: set the edit mode of the map. */
public class CMapSetMapEditModeEvt extends CMapEvt
{
    public static final int EDIT_MODE_DEFAULT = 0;
    /** Only the modules of _moduleList may change the map. */
    public static final int EDIT_MODE_MODULES_ONLY = 3;
    public int _editMode = EDIT_MODE_DEFAULT;
    /** Names (Module.getName()) of the modules allowed in EDIT_MODE_MODULES_ONLY. */
    public Vector _moduleList;

    public CMapSetMapEditModeEvt()
    {
        super();
    }

    public CMapSetMapEditModeEvt(Module mod)
    {
        super(mod);
    }
}
