/*
 * A job queue worked by daemon threads, at most maxThreads of them (default 4, never below 1). A
 * thread is started only when jobs outnumber idle threads. Idle threads wait on the pool's monitor
 * and take jobs in FIFO order. Each finished job increments the done count and is reported to the
 * IndexListeners, together with the total set by setTotalResources.
 */
package nlk.indexer;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * A queue worked off by up to maxThreads daemon threads (properties maxThreads, minThreads,
 * name). Threads are made as jobs come and stay for later jobs.
 */
public class ThreadPoolImpl implements ThreadPool {
	private final LinkedList _jobs = new LinkedList();
	private final Vector _listeners;
	private final String _name;
	private final int _maxThreads;
	private int _threads = 0;
	/**
	 * Threads currently waiting for a job; addJob compares it with the queue length.
	 */
	private int _idle = 0;
	private int _active = 0;
	private int _done = 0;
	private int _total = 0;

	public ThreadPoolImpl(Properties p) {
		this(p, new Vector());
	}

	public ThreadPoolImpl(Properties p, Vector listeners) {
		_listeners = listeners;
		_name = p.getProperty("name", "ThreadPool");
		_maxThreads = Math.max(1, Integer.parseInt(p.getProperty("maxThreads", "4")));
	}

	public synchronized void addJob(Runnable job) {
		_jobs.add(job);
		// Example: with maxThreads 4, two threads both busy and _idle 0, one queued job gives 1 >
		// 0, so a third thread starts; if both were idle, 1 > 2 fails and notifyAll wakes one of
		// them.
		if (_jobs.size() > _idle && _threads < _maxThreads) {
			_threads++;
			Thread t = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, _name + "-" + _threads);
			t.setDaemon(true);
			t.start();
		}
		notifyAll();
	}

	public synchronized void addPendingJobs(Vector jobs) {
		for (int i = 0; i < jobs.size(); i++) {
			addJob((Runnable) jobs.get(i));
		}
	}

	public synchronized void clearJobs() {
		_jobs.clear();
	}

	public synchronized String getStats() {
		return "Pool " + _name + ": " + _threads + " threads, " + _active + " running, " + _jobs.size()
				+ " waiting, " + _done + " done of " + _total + "\n";
	}

	public synchronized void setTotalResources(int total) {
		_total = total;
		_done = 0;
	}

	public synchronized boolean poolEmpty() {
		return _jobs.isEmpty() && _active == 0;
	}

	/** Jobs running or waiting besides the caller's own (used by the end job). */
	public synchronized int otherJobs() {
		// Subtracts 1 for the caller's own job, which is itself counted in _active, so MarkEndJob
		// sees 0 when only it remains.
		return _jobs.size() + _active - 1;
	}

	private void work() {
		while (true) {
			Runnable job;
			synchronized (this) {
				// The loop re-checks the queue after each wake-up, because notifyAll wakes every
				// waiting thread and another may take the job first.
				while (_jobs.isEmpty()) {
					_idle++;
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					} finally {
						_idle--;
					}
				}
				job = (Runnable) _jobs.removeFirst();
				_active++;
			}
			try {
				// A failing job is only logged, so the thread lives on for the next job.
				job.run();
			} catch (Throwable t) {
				System.out.println("Job of pool " + _name + " failed: " + t);
				t.printStackTrace();
			}
			int done;
			synchronized (this) {
				_active--;
				done = ++_done;
				notifyAll();
			}
			// Listeners are called outside the lock with the count taken inside it, so a slow
			// listener does not block other threads.
			for (int i = 0; i < _listeners.size(); i++) {
				((IndexListener) _listeners.get(i)).indexProgress(_name, done, _total);
			}
		}
	}
}
