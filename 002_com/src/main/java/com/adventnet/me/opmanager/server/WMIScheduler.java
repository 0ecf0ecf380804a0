package com.adventnet.me.opmanager.server;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Runs the WMI data-collection tasks on the threads of the WMI_EXEC scheduler,
 * refusing new ones while MAX_TASKS are waiting.
 */
public class WMIScheduler extends Scheduler
{
    private static WMIScheduler handle = null;
    static final int MAX_TASKS = 10000;
    private final AtomicInteger waiting = new AtomicInteger();

    public static synchronized WMIScheduler getInstance() throws BadInitializeException
    {
        if (handle == null)
        {
            handle = startScheduler("WMI_EXEC", WMIScheduler::new);
        }
        return handle;
    }

    /** Makes the scheduler of the name and starts it; refused when a scheduler of that name exists. */
    static <T extends WMIScheduler> T startScheduler(String name, Function<String, T> create) throws BadInitializeException
    {
        if (Scheduler.getScheduler(name) != null)
        {
            throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + name + " already exists");
        }
        T scheduler = create.apply(name);
        scheduler.start();
        OpManagerLogger.printLog(4, "Instantiated " + name + " scheduler with " + scheduler.getNumThreads() + " threads ");
        return scheduler;
    }

    WMIScheduler(String name)
    {
        super(name);
    }

    /** Queues the task to run now; false when MAX_TASKS tasks are already waiting. */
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
