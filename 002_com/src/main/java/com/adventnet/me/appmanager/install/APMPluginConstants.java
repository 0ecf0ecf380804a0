package com.adventnet.me.appmanager.install;

import java.util.HashMap;
import java.util.Map;

/**
 * States of the silent download and installation of the Applications Manager plugin and the status
 * ids shown for them; ids of 20 and above are failures.
 */
public class APMPluginConstants
{
	public enum STATUS
	{
		NOT_STARTED, DOWNLOAD_INPROGRESS, INSTALLATION_INPROGRESS, INSTALLATION_COMPLETED, DOWNLOAD_FAILED, INSTALLATION_FAILED, INSTALLATION_INTERRUPTED
	}

	public static final Map<STATUS, Integer> statusMap = new HashMap<STATUS, Integer>();

	static
	{
		statusMap.put(STATUS.NOT_STARTED, 0);
		statusMap.put(STATUS.DOWNLOAD_INPROGRESS, 1);
		statusMap.put(STATUS.INSTALLATION_INPROGRESS, 2);
		statusMap.put(STATUS.INSTALLATION_COMPLETED, 10);
		statusMap.put(STATUS.DOWNLOAD_FAILED, 20);
		statusMap.put(STATUS.INSTALLATION_FAILED, 21);
		statusMap.put(STATUS.INSTALLATION_INTERRUPTED, 24);
	}

	public static final int ERROR_ALREADY_INSTALLED = 4001;
	public static final int ERROR_INSTALLATION_RUNNING = 4002;
	public static final int ERROR_DOWNLOAD = 4003;
	public static final int ERROR_INSTALLATION = 4004;
	public static final int ERROR_INTERRUPTED = 4005;
}
