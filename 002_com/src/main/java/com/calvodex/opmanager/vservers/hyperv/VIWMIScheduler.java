/*
 * Runs queued WMI Runnable tasks on the worker threads of one scheduler named VI_WMI_EXEC, shared
 * process-wide. getInstance builds it lazily, sets its control count and wait time, and starts it.
 * scheduleNow queues work up to MAX_TASKS and getTheWork hands tasks out oldest first.
 * releaseResources stops the instance and clears it so the next getInstance builds another.
 */
package com.calvodex.opmanager.vservers.hyperv;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.calvodex.opmanager.vservers.util.HyperVLogger;

import java.util.Vector;

/*
 * This scheduler class is used to execute the WMI tasks.
 * The scheduler class will queue up the tasks (up to MAX_TASKS) and run them on a limited number of threads.
 */
public class VIWMIScheduler extends Scheduler {
    
    /**
     * Null until the first getInstance and again after releaseResources.
     */
    private static VIWMIScheduler handle = null;
    final static int MAX_TASKS = 10000;
    Vector runnableList = new Vector();
    
    /**
     * Synchronized so concurrent first callers create and start only one scheduler.
     */
    public synchronized static VIWMIScheduler getInstance() throws BadInitializeException {
        if (handle == null) {
            handle = createScheduler();
            handle.initialize();
            handle.start();
        }
        return handle;
    }

    private static VIWMIScheduler createScheduler() throws BadInitializeException {
        String nam = "VI_WMI_EXEC";
        // An existing scheduler under this name is reused only if it is a VIWMIScheduler; any
        // other type throws.
        Scheduler sch = Scheduler.getScheduler(nam);

        if (sch != null) {
            if (sch instanceof VIWMIScheduler) {
                return (VIWMIScheduler) sch;
            } else {
                throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
            }
        }
        VIWMIScheduler weSch = null;

        // A result of -1 leaves the thread count to the base class; any other value is passed as
        // the maximum.
        int maxThreadNo = getNoOfThreadsSpecified(nam);
        if (maxThreadNo != -1) {
            weSch = new VIWMIScheduler(nam, maxThreadNo);
        } else {
            weSch = new VIWMIScheduler(nam);
        }
        return weSch;
    }

    private void initialize() {
        // maximum number of tasks that can be scheduled simultaneously within one invocation
        this.setRunnableControlCount(10);

        // time delay if all threads have been used up
        this.setWaitTime(5L);

        HyperVLogger.printLog(4, "Instantiated " + this.getName() + " scheduler with " + this.getNumThreads() + " threads ");
    }

    private VIWMIScheduler(String nam) {
        super(nam);
    }

    private VIWMIScheduler(String nam, int maxThreads) {
        super(nam, maxThreads);
    }

    @Override
    protected synchronized Runnable getTheWork() {
        // Returns null instead of waiting when the queue is empty.
        if (this.runnableList.isEmpty()) {
            return null;
        } else {
            return (Runnable) this.runnableList.remove(0);
        }
    }

    public boolean scheduleNow(Runnable task) {
        // Callers must handle false: once 10000 tasks are waiting, new ones are refused rather
        // than queued.
        if (this.runnableList.size() >= MAX_TASKS) {
            return false;
        } else {
            return this.runnableList.add(task);
        }
    }

    public void releaseResources() {
        try {
            if (handle != null) {
                handle.stopThis();
                handle.cleanUp();
            }
            handle = null;
        } catch (Exception ex) {
            // The handle is cleared even when stopThis or cleanUp throws, so getInstance can start
            // over.
            handle = null;
            ex.printStackTrace();
        }
    }
    
}
