package nlk.serverManager.util;

import java.util.Hashtable;
import java.util.Timer;

/**
 * Runs the tasks of one kind on its own timer thread. A service type has at most one periodic
 * task: scheduling another replaces it. Tasks run now (scheduleNow) leave it alone.
 */
public class TaskManager
{
    private Timer _timer = new Timer("SLM_TaskManager", true);
    private Hashtable _periodic = new Hashtable();

    public synchronized void schedule(SLMTask task, long delay, long period)
    {
        SLMTask old = (SLMTask) _periodic.put(task.getServiceType(), task);
        if (old != null)
            old.cancel();
        _timer.schedule(task, delay, period);
    }

    public void scheduleNow(SLMTask task)
    {
        _timer.schedule(task, 0);
    }

    public synchronized void cancelTask(String serviceType)
    {
        SLMTask old = (SLMTask) _periodic.remove(serviceType);
        if (old != null)
            old.cancel();
    }
}
