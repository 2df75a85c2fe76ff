package nlk.serverManager;

import java.util.Vector;

/**
 * Keys of the servers used most recently, newest first (at most MAX_SIZE).
 */
public class ServerStats
{
    public static final int MAX_SIZE = 20;

    private static Vector _mostUsed = new Vector();

    public static synchronized void addToMostUsedList(ServerEntry serverEntry)
    {
        _mostUsed.remove(serverEntry.getKey());
        _mostUsed.add(0, serverEntry.getKey());
        if (_mostUsed.size() > MAX_SIZE)
            _mostUsed.setSize(MAX_SIZE);
    }
}
