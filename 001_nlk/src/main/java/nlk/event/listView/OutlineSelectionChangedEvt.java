/*
 * Event holding the outline's selection in a Vector shared by setList and getList.
 */
package nlk.event.listView;

import java.util.Vector;

/** Carries the distinct nodes selected in the outline. */
public class OutlineSelectionChangedEvt extends ListViewPanelEvt
{
    public OutlineSelectionChangedEvt(Object source)
    {
        super(source);
    }

    /**
     * A null list becomes a new empty Vector, so getList never returns null; any other list is
     * kept by reference.
     */
    public void setList(Vector list)
    {
        _list = (list == null) ? new Vector() : list;
    }

    public Vector getList()
    {
        return _list;
    }

    private Vector _list = new Vector();
}
