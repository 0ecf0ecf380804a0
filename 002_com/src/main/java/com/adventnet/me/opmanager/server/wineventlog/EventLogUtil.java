package com.adventnet.me.opmanager.server.wineventlog;

/**
 * Windows event log helpers.
 */
public class EventLogUtil implements EventLogConstants
{
	private static EventLogUtil util = null;

	/** Devices whose last event log poll found the RPC server unavailable: their next poll looks back twice as far. */
	public java.util.List<String> serverDownDuringPollDeviceList = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

	public static synchronized EventLogUtil getInstance()
	{
		if (util == null) {
			util = new EventLogUtil();
		}
		return util;
	}

	/**
	 * The WQL condition selecting the events of the monitored logs: for each log file its event
	 * codes, or every event of the log when one of its rules takes all events (ALL), e.g.
	 * (Logfile = 'System' AND (EventCode = 7036 OR EventCode = 7040)) OR (Logfile = 'Application').
	 */
	public String getQueryConditonForRules(java.util.Map<String, java.util.Set<String>> logsAndEventIDs)
	{
		StringBuilder condition = new StringBuilder();
		for (java.util.Map.Entry<String, java.util.Set<String>> entry : logsAndEventIDs.entrySet()) {
			if (condition.length() > 0) {
				condition.append(OR);
			}
			condition.append(OPEN_BRACES).append(LOG_FILE).append(EQUAL).append(SINGLE_QUOT).append(entry.getKey().replace("'", "''")).append(SINGLE_QUOT);
			java.util.Set<String> ids = entry.getValue();
			if (!ids.contains(ALL)) {
				StringBuilder codes = new StringBuilder();
				for (String id : ids) {
					for (String code : id.split(",")) {
						if (code.trim().matches("\\d+")) {
							codes.append(codes.length() > 0 ? OR : "").append(EVENT_CODE).append(EQUAL).append(code.trim());
						}
					}
				}
				if (codes.length() > 0) {
					condition.append(AND).append(OPEN_BRACES).append(codes).append(CLOSE_BRACES);
				}
			}
			condition.append(CLOSE_BRACES);
		}
		return condition.toString();
	}
	/** Event logs are read through WMI, which only a server running on Windows can reach. */
	public static boolean doesOpMSupportWinEvtLogMgmt()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
