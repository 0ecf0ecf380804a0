package com.adventnet.me.opmanager.server.wineventlog;

/**
 * The event log poll schedule: active while devices wait in the event log runnables, so that
 * the poll thread waiting on it wakes up when a device is added. Each run of the poll thread polls
 * the devices whose scheduled time (EventLogRunnable) has come, one EventLogMonitor each.
 */
public class EventLogScheduler implements Runnable
{
	/** Whether the event log monitor records poll statistics. */
	public static boolean isStatsEnabled = false;

	private static EventLogScheduler scheduler = null;

	private boolean active = false;

	public static synchronized EventLogScheduler getInstance()
	{
		if (scheduler == null) {
			scheduler = new EventLogScheduler();
		}
		return scheduler;
	}

	public synchronized void setActive(boolean active)
	{
		this.active = active;
		if (active) {
			notifyAll();
		}
	}

	public synchronized boolean isActive()
	{
		return active;
	}

	public void run()
	{
		java.util.ArrayList devices = EventLogDBUtil.getInstance().getScheduledDevicesInRange(0, System.currentTimeMillis());
		for (Object device : devices) {
			new EventLogMonitor((String) device).run();
		}
	}
}
