package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Matches the events collected from a device's event logs against the event log rules associated to
 * the device. An event of the rule's log that meets all of the rule's criteria (event IDs, source,
 * category, user, message text, event types) counts for the rule; when it has counted its failure
 * threshold of times within the threshold interval, the rule's alarm is raised on the device with
 * the rule's severity (alarm code EVENTLOG-ALARM-DOWN_ruleid). Rules whose status is Ignore raise nothing.
 */
public class EventLogParser implements EventLogConstants
{
	private static EventLogParser parser = null;

	/** The event type codes of the rules (see EventLogConstants) by the WMI event type of an event. */
	private static final int[] RULE_TYPE_OF_EVENT = {0, ERROR, WARNING, INFORMATION, AUDIT_SUCCESS, AUDIT_FAILURE, CRITICAL};
	private static final int[] SINGLE_TYPES = {INFORMATION, ERROR, WARNING, CRITICAL};

	/** The times of the matches still inside the threshold interval, by device and rule. */
	private final Map<String, LinkedList<Long>> matches = new HashMap<String, LinkedList<Long>>();

	public static synchronized EventLogParser getInstance()
	{
		if (parser == null) {
			parser = new EventLogParser();
		}
		return parser;
	}

	private EventLogParser()
	{
	}

	/** events: the event properties (eventID, source, category, user, eventType, message) by lower-cased log file name. */
	public void filterEvents(String deviceName, Hashtable events)
	{
		EventLogDBUtil dbUtil = EventLogDBUtil.getInstance();
		Properties logFiles = dbUtil.getLogFileProperties();
		ArrayList ruleIDs = dbUtil.getRulesForDevice(deviceName);
		for (Iterator it = ruleIDs.iterator(); it.hasNext();) {
			EventLogRule rule = dbUtil.getRuleObject(Integer.parseInt(it.next().toString().trim()));
			if (rule == null || rule.getStatus() == IGNORE) {
				continue;
			}
			String logFile = logFiles.getProperty(String.valueOf(rule.getLogFile()));
			ArrayList logEvents = logFile == null ? null : (ArrayList) events.get(logFile.toLowerCase());
			if (logEvents == null) {
				continue;
			}
			for (Object evt : logEvents) {
				Properties event = (Properties) evt;
				if (matches(rule, event) && thresholdReached(deviceName, rule)) {
					String entity = deviceName + "_" + rule.getRuleID();
					OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLogParser :: " + deviceName + " - rule " + rule.getName() + " matched event " + event.getProperty("eventID"), 3);
					OpManagerServerUtil.generateEvent(deviceName, rule.getStatus(), entity, dbUtil.getCategoryForDevice(deviceName), event.getProperty("message"), "EVENTLOG-ALARM-DOWN_" + rule.getRuleID(), MODBUtil.getInstance().getDisplayName(deviceName), rule.getName());
				}
			}
		}
	}

	private boolean matches(EventLogRule rule, Properties event)
	{
		if (!isEmpty(rule.getEventID())) {
			boolean found = false;
			for (String id : rule.getEventID().split(",")) {
				found = found || id.trim().equals(event.getProperty("eventID"));
			}
			if (!found) {
				return false;
			}
		}
		return contains(event.getProperty("source"), rule.getSource()) && contains(event.getProperty("category"), rule.getCategory())
				&& contains(event.getProperty("user"), rule.getUser()) && contains(event.getProperty("message"), rule.getMessage())
				&& typeMatches(rule.getEventType(), event.getProperty("eventType"));
	}

	/** A rule's type is one event type code, or the sum of several (each sum of the codes stands for one set). */
	private boolean typeMatches(int ruleType, String eventType)
	{
		if (ruleType == NO_RESTRICTION_ON_EVENTTYPE) {
			return true;
		}
		int code;
		try {
			int type = Integer.parseInt(eventType.trim());
			code = type > 0 && type < RULE_TYPE_OF_EVENT.length ? RULE_TYPE_OF_EVENT[type] : -1;
		} catch (Exception e) {
			return false;
		}
		if (ruleType == SECURITY_ALL) {
			return code == AUDIT_SUCCESS || code == AUDIT_FAILURE;
		}
		if (ruleType == code) {
			return true;
		}
		for (int set = 1; set < (1 << SINGLE_TYPES.length); set++) {
			int sum = 0;
			boolean hasCode = false;
			for (int i = 0; i < SINGLE_TYPES.length; i++) {
				if ((set & (1 << i)) != 0) {
					sum += SINGLE_TYPES[i];
					hasCode = hasCode || SINGLE_TYPES[i] == code;
				}
			}
			if (sum == ruleType) {
				return hasCode;
			}
		}
		return false;
	}

	private synchronized boolean thresholdReached(String deviceName, EventLogRule rule)
	{
		int threshold = Math.max(1, rule.getFailureThreshold());
		if (threshold == 1) {
			return true;
		}
		long now = System.currentTimeMillis();
		String key = deviceName + "_" + rule.getRuleID();
		LinkedList<Long> times = matches.get(key);
		if (times == null) {
			times = new LinkedList<Long>();
			matches.put(key, times);
		}
		times.add(now);
		while (!times.isEmpty() && now - times.getFirst() > rule.getThresholdInterval() * 1000L) {
			times.removeFirst();
		}
		if (times.size() >= threshold) {
			times.clear();
			return true;
		}
		return false;
	}

	private static boolean contains(String value, String criteria)
	{
		return isEmpty(criteria) || (value != null && value.toLowerCase().contains(criteria.trim().toLowerCase()));
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
