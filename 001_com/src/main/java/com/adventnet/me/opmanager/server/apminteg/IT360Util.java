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

	/** The suite's devices of a filter (e.g. "SER" servers, "5"): device id to display name. */
	public static java.util.Properties getFilteredDevices(String filter) {
		return com.adventnet.it360.api.IT360DeviceAPI.getFilteredDevices(filter);
	}

	/** The API key of the suite's application manager. */
	public static String getAPMAPIKey() {
		return com.adventnet.it360.api.IT360DeviceAPI.getAPIKey();
	}

	/** Calls the suite's device API with the parameters (ACTION, ...): its answer. */
	public static String apiCall(org.apache.commons.httpclient.NameValuePair[] params) {
		return com.adventnet.it360.api.IT360DeviceAPI.apiCall(params);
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
