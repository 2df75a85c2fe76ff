package nlk.event.cmap;

import core.base.Module;
import nlk.base.ConceptMap;

/** Command: show map _cmap in the component. */
public class CMapReplaceVisibleMapEvt extends CMapEvt
{
    public ConceptMap _cmap;

    public CMapReplaceVisibleMapEvt()
    {
        super();
    }

    public CMapReplaceVisibleMapEvt(Module mod)
    {
        super(mod);
    }
}
