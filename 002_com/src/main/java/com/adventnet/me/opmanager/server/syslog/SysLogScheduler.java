package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.management.scheduler.Scheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads that process received syslog packets. The number of threads is the server setting
 * "SysLogScheduler" (the scheduler default when unset); packets wait in a bounded queue, and a
 * packet that finds the queue full is refused.
 */
public class SysLogScheduler
{
	private static SysLogScheduler handle = null;
	private static final int QUEUE_SIZE = 10000;
	private ThreadPoolExecutor executor = null;

	private SysLogScheduler()
	{
		int threads = Scheduler.getNoOfThreadsSpecified("SysLogScheduler");	//No I18N
		executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_SIZE), r -> {
			Thread t = new Thread(r, "SysLogScheduler");	//No I18N
			t.setDaemon(true);
			return t;
		});
	}

	public static synchronized SysLogScheduler getInstance()
	{
		if(handle == null)
		{
			handle = new SysLogScheduler();
		}
		return handle;
	}

	/** Hands the task to a free thread or the queue; false when the queue is full. */
	public boolean scheduleNow(Runnable task)
	{
		try
		{
			executor.execute(task);
			return true;
		}
		catch(RejectedExecutionException e)
		{
			return false;
		}
	}
}
