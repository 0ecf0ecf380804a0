/*
 * Creates and starts a single named scheduler on the first getInstance call and hands it tasks to
 * run right away. If the scheduler cannot be created, getInstance throws, and a later call tries
 * again.
 */
package com.adventnet.me.opmanager.wireless.meraki.discovery;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;

/**
 * The scheduler the Meraki discoveries (networks and devices of a controller, clients of an access
 * point) run on.
 */
public class MerakiDiscoveryScheduler {

	private static MerakiDiscoveryScheduler discoveryScheduler = null;

	private Scheduler scheduler = null;

	public static synchronized MerakiDiscoveryScheduler getInstance() throws BadInitializeException {
		if (discoveryScheduler == null) {
			Scheduler scheduler = Scheduler.createScheduler("MerakiDiscovery", 2);
			if (scheduler == null) {
				throw new BadInitializeException("Meraki discovery scheduler not created");
			}
			scheduler.start();
			discoveryScheduler = new MerakiDiscoveryScheduler();
			discoveryScheduler.scheduler = scheduler;
		}
		return discoveryScheduler;
	}

	public void scheduleNow(Runnable discovery) {
		// Scheduling at the current time asks for the task to run as soon as the scheduler can
		// pick it up.
		scheduler.scheduleTask(discovery, System.currentTimeMillis());
	}
}
