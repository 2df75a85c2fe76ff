package nlk.event.listView;

/** Receives the events of a ListViewPanel. */
public interface ListViewPanelListener
{
    public void eventDispatched(ListViewPanelEvt evt);
}
