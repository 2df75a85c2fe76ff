/*
 * Creates PingerTasks from a manager, a server entry and a list of ping timeouts.
 */
package nlk.serverManager;

public class PingerTaskFactory
{
    public static PingerTask createPingerTask(ServerListManager slm, ServerEntry serverEntry, int[] timeouts)
    {
        return new PingerTask(slm, serverEntry, timeouts);
    }
}
