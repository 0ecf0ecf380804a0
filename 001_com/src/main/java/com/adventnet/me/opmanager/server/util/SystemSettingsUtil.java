package com.adventnet.me.opmanager.server.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * System settings: the debug logs (DebugLoggingSettings LOG_NAME) the settings API may turn on
 * for a number of days, as OpManagerServerUtil.updateDebugLoggingToLoggers applies them.
 */
public class SystemSettingsUtil {

	private static SystemSettingsUtil systemSettingsUtil = null;
	public final List<String> loggingAPIParams = Collections.unmodifiableList(Arrays.asList("WMILOG", "CLILOG", "DEBUGPRINTS", "HTTPClientLOG", "MONSTATS"));

	public static synchronized SystemSettingsUtil getInstance() {
		if (systemSettingsUtil == null) {
			systemSettingsUtil = new SystemSettingsUtil();
		}
		return systemSettingsUtil;
	}
}
