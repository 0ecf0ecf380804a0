package com.adventnet.me.metracker;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Whether product usage tracking is on; switched by the "metrackupload" benchmark upload setting.
 */
public class METrackerHandler {

	private static boolean trackingEnabled = false;

	public static void enableTracking() {
		trackingEnabled = true;
		OpManagerLogger.printLog(2, "METrackerHandler: usage tracking enabled");
	}

	public static void disableTracking() {
		trackingEnabled = false;
		OpManagerLogger.printLog(2, "METrackerHandler: usage tracking disabled");
	}

}
