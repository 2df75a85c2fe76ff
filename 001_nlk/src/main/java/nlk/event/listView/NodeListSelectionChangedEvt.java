package nlk.event.listView;

import java.util.Vector;

/** Carries the nodes (Concept or LinkingPhrase) selected in a node list. */
public class NodeListSelectionChangedEvt extends ListViewPanelEvt
{
    public NodeListSelectionChangedEvt(Object source)
    {
        super(source);
    }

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
