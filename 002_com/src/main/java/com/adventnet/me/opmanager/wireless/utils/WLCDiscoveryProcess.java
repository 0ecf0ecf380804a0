/*
 * Holds a lazily created singleton that is refused on server role 1. Calling
 * initWLCDiscoveryProcess starts one scheduler thread, and on each tick it reads the stored
 * controllers and asks WLCThreadDispatcher to start AP and rogue AP discovery for each one. Client
 * discovery is not scheduled here; it is passed straight to WLCAPClientDiscovery on request.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCAPClientDiscovery;
import com.adventnet.me.opmanager.wireless.discovery.WLCDiscoveryUtils;
import com.adventnet.nms.util.NmsUtil;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The periodic wireless discovery of a probe: every WLC_DISCOVERY_INTERVAL the access points and
 * rogue access points of each stored controller are discovered again. There is none on the central
 * server (role 1).
 */
public class WLCDiscoveryProcess {

	private static WLCDiscoveryProcess wlcDiscoveryProcess = null;
	private ScheduledExecutorService scheduler = null;

	private WLCDiscoveryProcess() { }

	/**
	 * @return null on the central server
	 */
	public static synchronized WLCDiscoveryProcess getInstance() {
		if (NmsUtil.getServerRole() == 1) {
			return null;
		}
		if (wlcDiscoveryProcess == null) {
			wlcDiscoveryProcess = new WLCDiscoveryProcess();
		}
		return wlcDiscoveryProcess;
	}

	public synchronized void initWLCDiscoveryProcess() {
		// A second call is ignored, so discovery is never scheduled twice on the one instance.
		if (scheduler != null) {
			OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryProcess.initWLCDiscoveryProcess :: already started", 1);
			return;
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		long interval = WLCConstants.WLC_DISCOVERY_INTERVAL;
		// The fixed delay is counted from the end of one discoverAll, and the first run waits a
		// full interval instead of starting at once.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				discoverAll();
			}
		}, interval, interval, TimeUnit.MILLISECONDS);
		OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryProcess.initWLCDiscoveryProcess :: scheduled every " + interval + " ms", 1);
	}

	private void discoverAll() {
		// Exceptions are caught and logged here because an exception escaping the scheduled task
		// would stop every later run of it.
		try {
			Map<String, String> wlcList = WLCDiscoveryUtils.getWLCListForAPDiscovery();
			for (String wlcMoName : wlcList.keySet()) {
				WLCThreadDispatcher.getInstance().initateAPDiscovery(wlcMoName);
				WLCThreadDispatcher.getInstance().initateRogueAPDiscovery(wlcMoName);
			}
		} catch (Exception e) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCDiscoveryProcess : Exception while scheduling discovery", e);
		}
	}

	public boolean initateClientDiscovery(String apMoName, String apMoInstance) {
		return WLCAPClientDiscovery.initDiscovery(apMoName, apMoInstance);
	}
}
