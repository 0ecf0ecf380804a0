package com.adventnet.me.opmanager.server;

import java.util.concurrent.atomic.AtomicInteger;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Runs the Windows-service polls (NTServicesPoller) on the threads of the WMI_SERVICES scheduler,
 * refusing new ones while MAX_TASKS are waiting.
 */
public class WMIServicesScheduler extends Scheduler
{
    private static WMIServicesScheduler handle = null;
    static final int MAX_TASKS = 10000;
    private final AtomicInteger waiting = new AtomicInteger();

    public static synchronized WMIServicesScheduler getInstance() throws BadInitializeException
    {
        if (handle == null)
        {
            String name = "WMI_SERVICES";
            if (Scheduler.getScheduler(name) != null)
            {
                throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + name + " already exists");
            }
            handle = new WMIServicesScheduler(name);
            handle.start();
            OpManagerLogger.printLog(4, "Instantiated " + name + " scheduler with " + handle.getNumThreads() + " threads ");
        }
        return handle;
    }

    private WMIServicesScheduler(String name)
    {
        super(name);
    }

    /** Queues the poll to run now; false when MAX_TASKS polls are already waiting. */
    public boolean scheduleNow(final Runnable task)
    {
        if (waiting.incrementAndGet() > MAX_TASKS)
        {
            waiting.decrementAndGet();
            return false;
        }
        scheduleTask(new Runnable() {
            public void run()
            {
                waiting.decrementAndGet();
                task.run();
            }
        }, System.currentTimeMillis());
        return true;
    }
}
