/*
 * Mutable holder of one event log rule with a getter and setter per field. The setters store
 * values as given, with no checks; fields never set keep Java's defaults of 0 and null.
 */
package com.adventnet.me.opmanager.server.wineventlog;

/**
 * A Windows event log rule (EventLogRule table): the log file, the event id, source, category,
 * user, message and event type that an event must match, its status and the failure threshold
 * within the threshold interval.
 */
public class EventLogRule
{
	private int ruleID;
	private String name;
	private int logFile;
	/**
	 * Kept as text, unlike the int logFile and eventType, so it is neither converted nor
	 * range-checked here.
	 */
	private String eventID;
	private String source;
	private String category;
	private String user;
	private String message;
	private int eventType;
	private int status;
	/**
	 * An int count, paired with thresholdInterval below, which is a long.
	 */
	private int failureThreshold;
	private long thresholdInterval;

	public int getRuleID() { return ruleID; }
	public void setRuleID(int ruleID) { this.ruleID = ruleID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getLogFile() { return logFile; }
	public void setLogFile(int logFile) { this.logFile = logFile; }
	public String getEventID() { return eventID; }
	public void setEventID(String eventID) { this.eventID = eventID; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public int getEventType() { return eventType; }
	public void setEventType(int eventType) { this.eventType = eventType; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getFailureThreshold() { return failureThreshold; }
	public void setFailureThreshold(int failureThreshold) { this.failureThreshold = failureThreshold; }
	public long getThresholdInterval() { return thresholdInterval; }
	public void setThresholdInterval(long thresholdInterval) { this.thresholdInterval = thresholdInterval; }
}
