package com.adventnet.me.opmanager.server.apminteg;

import java.util.Vector;

/**
 * The last router/switch Manage Update seen on this thread, as APMIntegTopoObserver tracks it: slot 0
 * the new object, slot 1 the old object, slot 2 the last step seen ("Manage Update", then "Status Update").
 */
public class LatestTopoObjectThreadLocal {

	public static ThreadLocal<Vector> latestTopoObjInTL = new ThreadLocal<Vector>();
}
