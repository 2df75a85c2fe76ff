package nlk.event.listView;

import java.util.EventObject;

/** Base of the events a ListViewPanel sends to its listeners; the source is the panel. */
public class ListViewPanelEvt extends EventObject
{
    public ListViewPanelEvt(Object source)
    {
        super(source);
    }
}
