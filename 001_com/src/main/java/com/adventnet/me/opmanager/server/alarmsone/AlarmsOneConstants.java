package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the cloud alert service integration: the service's base URLs (server parameters
 * ALARMSONE_URL for alarm posts and syncs, ALARMSONE_WEB_URL for the rest; none when the service is
 * not set up), the request paths by type for org keys (new version) and auth tokens (old
 * version), the messages of the service's error codes, and the integration's state.
 */
public class AlarmsOneConstants {

	public static String aLARMSONE_URL = value(NmsUtil.getParameter("ALARMSONE_URL"));
	public static String aLARMSONE_URL1 = value(NmsUtil.getParameter("ALARMSONE_WEB_URL"));

	public static final Map<String, String> URL_NEW_VERSION = new HashMap<String, String>();
	public static final Map<String, String> URL_OLD_VERSION = new HashMap<String, String>();
	public static final Map<String, String> AOERR_MAP = new HashMap<String, String>();

	public static boolean isAOIntegEnabled = false;
	public static boolean isAOMailSent = false;
	public static boolean isOAuthSupported = false;

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	static {
		String[] types = {"SYNC", "POST", "INTEG", "DEL"};
		for (String type : types) {
			URL_NEW_VERSION.put(type, "/api/v2/" + type.toLowerCase());
			URL_OLD_VERSION.put(type, "/api/" + type.toLowerCase());
		}
		AOERR_MAP.put("AOERR001", "webclient.admin.alarmsone.connection.failure");
	}

	private static String value(String parameter) {
		return parameter == null ? "" : parameter;
	}
}
