package com.calvodex.opmanager.vservers.poll.threadpool;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Poll thread that keeps counts of created and alive threads and logs uncaught exceptions.
 */
public class VIPollThread extends Thread {

    public static final String DEFAULT_NAME = "vmMonPollThread";
    private static final AtomicInteger CREATED = new AtomicInteger();
    private static final AtomicInteger ALIVE = new AtomicInteger();

    public VIPollThread(Runnable r) {
        this(r, DEFAULT_NAME);
    }

    /**
     * Caller is responsible for making sure name contains the thread name to use.
     *
     * @param runnable
     * @param name     Will have the sequential number added
     */
    public VIPollThread(Runnable runnable, String name) {
        // The shared counter makes each name unique across all pools; with two pools named
        // "vmPool", the first threads are "vmPool-1" and "vmPool-2" because the sequence is
        // global.
        super(runnable, name + "-" + CREATED.incrementAndGet());
        // Uncaught exceptions from the task are logged here instead of going only to the default
        // handler.
        setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                OpManagerLogger.printErr(1,"[vimonitor.exception] VIPollThread UNCAUGHT exception in thread : " + t.getName(), e);
            }
        });

    }


    @Override
    public void run() {
        OpManagerLogger.printLog(4, "[vimonitor.info] New Thread Created " + getName());
        try {
            // ALIVE counts only threads that are running, not threads that are merely constructed,
            // and the finally block decrements it even when the task throws.
            ALIVE.incrementAndGet();
            super.run();
        } finally {
            ALIVE.decrementAndGet();
            OpManagerLogger.printLog(4, "[vimonitor.info] Exiting new thread " + getName());
        }
    }

    /**
     * This is a running total that never decreases, so it does not show how many threads are
     * alive.
     */
    public static int getThreadsCreated() {
        return CREATED.get();
    }

    public static int getThreadsAlive() {
        return ALIVE.get();
    }
}
