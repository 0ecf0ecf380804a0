package com.adventnet.me.opmanager.server.apminteg;

/**
 * Whether this server runs inside the integrated suite (isIT360) or as its service-provider edition
 * (isSPEdition). A standalone server is neither; the suite sets these when it starts the server.
 */
public class IT360Util {

	public static boolean isIT360 = false;
	public static boolean isSPEdition = false;

	public static boolean isIT360() {
		return isIT360;
	}
}
