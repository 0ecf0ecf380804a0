/*
 * Supplies pool threads as VIPollThread instances, so each thread is named poolName-N, with N
 * taken from a creation counter shared by all VIPollThreads.
 */
package com.calvodex.opmanager.vservers.poll.threadpool;

import java.util.concurrent.ThreadFactory;

/**
 * Creates VIPollThread instances named after the pool.
 */
public class VMMonitorThreadFactory implements ThreadFactory {

    private final String poolName;

    public VMMonitorThreadFactory(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new VIPollThread(runnable,poolName);
    }
}
