package com.calvodex.opmanager.server.coordinates;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one "CoordinatesLocation" thread that asks devices for their coordinates, one job after another. A job
 * that finds the thread's queue full is refused.
 */
public class CoordinatesScheduler {

    private static final int MAX_PENDING_JOBS = 100;
    private static CoordinatesScheduler scheduler = null;
    private final ThreadPoolExecutor executor;

    private CoordinatesScheduler() {
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(MAX_PENDING_JOBS), r -> {
            Thread t = new Thread(r, CoordinatesUtil.COORDINATES_THREAD_NAME);
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized CoordinatesScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new CoordinatesScheduler();
        }
        return scheduler;
    }

    /** Queues the job on the coordinates thread; false when the thread is too busy to take it. */
    public boolean scheduleNow(Runnable job) {
        try {
            executor.execute(job);
            return true;
        } catch (RejectedExecutionException e) {
            OpManagerLogger.printLog(1, "CoordinatesScheduler: job refused, " + executor.getQueue().size() + " jobs pending");
            return false;
        }
    }
}
