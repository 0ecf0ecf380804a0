package com.adventnet.me.opmanager.server;

/**
 * Runs the Windows-service polls (NTServicesPoller) on the threads of the WMI_SERVICES scheduler,
 * refusing new ones while MAX_TASKS are waiting.
 */
public class WMIServicesScheduler extends WMIScheduler
{
    private static WMIServicesScheduler handle = null;

    public static synchronized WMIServicesScheduler getInstance() throws BadInitializeException
    {
        if (handle == null)
        {
            handle = startScheduler("WMI_SERVICES", WMIServicesScheduler::new);
        }
        return handle;
    }

    private WMIServicesScheduler(String name)
    {
        super(name);
    }
}
