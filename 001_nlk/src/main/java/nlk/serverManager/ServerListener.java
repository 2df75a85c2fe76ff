package nlk.serverManager;

/**
 * Told of servers added (event type 1), updated (2) and removed (3) by ServerListManager.
 */
public interface ServerListener
{
    public void handleServerEvent(ServerEvent serverEvent);
}
