// Stands in for the ThreadPool of the outside library us.ihmc.util (not served by any registry):
// a named pool of worker threads running queued Runnables; only the members the project calls.
package us.ihmc.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
    /**
     * @param name      prefix of the worker thread names
     * @param minSize   threads kept alive when idle
     * @param maxSize   most threads running at once; further tasks wait in the queue
     * @param idleTime  ms an idle thread above minSize lives
     * @param daemon    whether the workers are daemon threads
     * @param priority  priority of the workers
     */
    public ThreadPool(final String name, int minSize, int maxSize, int idleTime, final boolean daemon, final int priority)
    {
        _minSize = Math.max(0, minSize);
        ThreadFactory factory = new ThreadFactory() {
            AtomicInteger _count = new AtomicInteger();
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, name + "-" + _count.incrementAndGet());
                t.setDaemon(daemon);
                t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
                return(t);
            }
        };
        int max = Math.max(1, maxSize);
        // With an unbounded queue the executor never grows past its core size, so the core size
        // is the maximum and idle threads time out.
        _executor = new ThreadPoolExecutor(max, max, Math.max(1, idleTime), TimeUnit.MILLISECONDS,
                                           new LinkedBlockingQueue<Runnable>(), factory);
        _executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task)
    {
        _executor.execute(task);
    }

    /** Changes the most threads running at once. */
    public synchronized void setSize(int size)
    {
        size = Math.max(1, size);
        if(size > _executor.getMaximumPoolSize())
        {
            _executor.setMaximumPoolSize(size);
            _executor.setCorePoolSize(size);
        }
        else
        {
            _executor.setCorePoolSize(size);
            _executor.setMaximumPoolSize(size);
        }
    }

    /** Drops the tasks still waiting; running ones finish. */
    public void clear()
    {
        _executor.getQueue().clear();
    }

    protected int _minSize;
    protected ThreadPoolExecutor _executor;
}
