/*
 * Keeps one shared pool of five daemon threads for Hyper-V poll tasks, created lazily by
 * getInstance, and scheduleNow hands each task to it.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the Hyper-V polls on their own pool of threads, so a slow WMI query holds up only other
 * Hyper-V polls.
 */
public class HyperVPollingScheduler {

    /**
     * Created on the first getInstance call, which is synchronized so that only one pool is ever
     * made.
     */
    private static HyperVPollingScheduler pollingScheduler = null;

    private static final int POOL_SIZE = 5;

    private final ExecutorService executor;

    private HyperVPollingScheduler() {
        final AtomicInteger count = new AtomicInteger();
        // At most POOL_SIZE tasks run at once, and the rest wait in the executor's queue. Threads
        // are named HyperVPoll-1, HyperVPoll-2 and so on, and as daemons they do not keep the JVM
        // running.
        executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "HyperVPoll-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized HyperVPollingScheduler getInstance() {
        if (pollingScheduler == null) {
            pollingScheduler = new HyperVPollingScheduler();
        }
        return pollingScheduler;
    }

    /**
     * Runs the task once as soon as a thread is free, with no delay and no repeat.
     */
    public void scheduleNow(Runnable task) {
        VirtualLogger.logHyperVOut(4, "Hyper-V poll scheduled : " + task);
        executor.execute(task);
    }
}
