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

	/**
	 * The monitor name of an alert entity ("source_pollId": the PolledData NAME of that poll id); an
	 * entity without a numeric poll id is given back as it is, null as null.
	 */
	public static String getAttrName(String entity) {
		if (entity == null) {
			return null;
		}
		String pollId = entity.substring(entity.lastIndexOf("_") + 1);
		if (!pollId.matches("\\d+")) {
			return entity;
		}
		return com.adventnet.me.opmanager.server.util.OpManagerServerUtil.getAttrName(Integer.parseInt(pollId));
	}

	/**
	 * The site id of the device named sourceName, null when the device is not known.
	 */
	public static String getSiteID(String sourceName) {
		com.me.opmanager.server.cache.DeviceCache dev = com.me.opmanager.server.cache.DeviceCacheHandler.getInstance().getDevice(sourceName);
		if (dev == null || dev.getSiteID() == null) {
			return null;
		}
		return String.valueOf(dev.getSiteID());
	}
}
