package com.adventnet.me.opmanager.server.discovery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs background work (device polls started by discovery and the layer 2 poller) on a small pool
 * of daemon threads, so the caller does not wait for it. Tasks beyond the pool size queue up.
 */
public class LazyScheduler
{
	private static LazyScheduler scheduler = null;
	private ExecutorService executor = null;

	private LazyScheduler()
	{
		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			private int count = 0;

			public synchronized Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "LazyScheduler-" + (++count));
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized LazyScheduler getInstance()
	{
		if(scheduler == null)
		{
			scheduler = new LazyScheduler();
		}
		return scheduler;
	}

	public void scheduleNow(Runnable task) throws Exception
	{
		executor.execute(task);
	}
}
