package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the trap-based discoveries one at a time on the single thread of the TrapDiscovery scheduler;
 * a discovery handed in while another is waiting or running is refused.
 */
public class TrapDiscoveryScheduler extends Scheduler
{
    private static TrapDiscoveryScheduler handle = null;
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public static synchronized TrapDiscoveryScheduler getInstance()
    {
        if (handle == null)
        {
            handle = new TrapDiscoveryScheduler("TrapDiscovery");
            handle.start();
            OpManagerLogger.printLog(4, "Instantiated the TrapDiscovery scheduler");
        }
        return handle;
    }

    private TrapDiscoveryScheduler(String name)
    {
        super(name, 1);
    }

    /** Queues the task to run now; false when another discovery is waiting or running. */
    public boolean scheduleNow(final Runnable task)
    {
        if (!busy.compareAndSet(false, true))
        {
            return false;
        }
        scheduleTask(new Runnable() {
            public void run()
            {
                try
                {
                    task.run();
                }
                finally
                {
                    busy.set(false);
                }
            }
        }, System.currentTimeMillis());
        return true;
    }
}
