/*
 * Runs polling tasks on a standard thread pool but drops a status poll for a device that already
 * has one recorded as waiting. execute records the target device of each VIStatusPollRequest in a
 * static list and returns early for a device already listed. beforeExecute removes the device when
 * a worker picks the task up, so the next request for that device is accepted. afterExecute only
 * logs the queue size and the thread counts kept by VIPollThread.
 */
package com.calvodex.opmanager.vservers.poll.threadpool;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.poll.vmware.VIStatusPollRequest;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Has checks to prevent queueing a status poll for a device that already has one waiting
 *
 */
public class VMMonitorThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Static, so it is shared by every executor instance; it holds the device names of status
     * polls that were accepted but not yet started.
     */
    private static Vector<String> viStatusPollQueue = new Vector<String>();

    public VMMonitorThreadPoolExecutor(final int corePoolSize ,
                                       final int maximumPoolSize ,
                                       final long keepAliveTime ,
                                       final TimeUnit unit ,
                                       final BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(final Thread t , final Runnable r) {
        if (r instanceof VIStatusPollRequest) {
            VIStatusPollRequest viPollReq = ((VIStatusPollRequest) r);
            // Removing the name here rather than in afterExecute lets a new request for the device
            // queue while this one is still running; Vector.remove drops only the first matching
            // entry.
            viStatusPollQueue.remove(viPollReq.getTargetDevice());
        }
        OpManagerLogger.printLog(4, "[vimonitor.info] threadpool -> going to execute task : " + r);
        super.beforeExecute(t , r);
    }


    @Override
    public void execute(final Runnable r) {
        if (r instanceof VIStatusPollRequest) {
            VIStatusPollRequest viSpollReq = (VIStatusPollRequest) r;
            String targetDevice = viSpollReq.getTargetDevice();
            // Example: two status polls for host A are submitted before a worker starts the first;
            // the second finds A listed, is logged and is returned without being queued. Other
            // task types skip this check.
            if (viStatusPollQueue.contains(targetDevice)) {
                OpManagerLogger.printLog(1, "[vimonitor.info] VI STATUS POLL old request still alive in queue, discarding this request for device : "+targetDevice);
                return;
            }
            viStatusPollQueue.add(targetDevice);
        }
        super.execute(r);
    }

    @Override
    protected void afterExecute(final Runnable r , final Throwable t) {
        super.afterExecute(r , t);

        OpManagerLogger.printLog(4, "[vimonitor.info] threadpool -> after execute task : " + r);
        // The cast requires the pool to have been built with an ArrayBlockingQueue; any other
        // queue type makes this throw ClassCastException after each task.
        final ArrayBlockingQueue queue = (ArrayBlockingQueue) getQueue();
        OpManagerLogger.printLog(4, "[vimonitor.info] threadpool -> current queue size : " + queue.size());
        OpManagerLogger.printLog(4, "[vimonitor.info] threadpool -> totalThreadCount:" + VIPollThread.getThreadsCreated() + " alive: " + VIPollThread.getThreadsAlive());
    }
}
