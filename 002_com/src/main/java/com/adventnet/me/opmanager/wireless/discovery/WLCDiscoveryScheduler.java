/*
 * Runs submitted tasks on one shared pool of five threads behind a bounded queue, and the pool is
 * created lazily as a singleton. A task that arrives while all five threads are busy and the queue
 * is full is logged and dropped, not run and not blocked on.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the discovery threads of access points, SSIDs and clients on a few worker threads, with at
 * most SCHEDULER_MAX_TASKS waiting.
 */
public class WLCDiscoveryScheduler {

	private static final int WORKER_COUNT = 5;
	private static WLCDiscoveryScheduler discoveryScheduler = null;
	private ThreadPoolExecutor executor;

	private WLCDiscoveryScheduler() {
		// Core and maximum sizes are equal, so the pool never grows past five and the 60 second
		// keep-alive never retires a thread. A queue capacity below one makes this constructor
		// throw.
		executor = new ThreadPoolExecutor(WORKER_COUNT, WORKER_COUNT, 60L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(WLCConstants.SCHEDULER_MAX_TASKS));
	}

	public static synchronized WLCDiscoveryScheduler getInstance() throws BadInitializeException {
		if (discoveryScheduler == null) {
			try {
				discoveryScheduler = new WLCDiscoveryScheduler();
			} catch (Exception e) {
				throw new BadInitializeException("WLCDiscoveryScheduler not initialized : " + e.getMessage());
			}
		}
		return discoveryScheduler;
	}

	public void scheduleNow(Runnable task) {
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryScheduler.scheduleNow : task queue is full, task dropped : " + task, 1);
		}
	}
}
