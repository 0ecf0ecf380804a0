package com.adventnet.me.opmanager.server.wineventlog;

/**
 * Windows event log helpers.
 */
public class EventLogUtil
{
	/** Event logs are read through WMI, which only a server running on Windows can reach. */
	public static boolean doesOpMSupportWinEvtLogMgmt()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
