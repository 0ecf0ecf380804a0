/*
 * Holds one syslog rule as plain fields that callers fill through the setters and read through the
 * getters, with no checks on the values. Only the rule id takes part in equals and hashCode, so
 * sets and map keys of rules match on id alone, whatever the other settings are.
 */
package com.adventnet.me.opmanager.server.syslog;

import java.util.ArrayList;

/**
 * One syslog rule: the facility, severities and text a message must match to raise an alarm of
 * the rule's severity (after ConsecutiveTime matches within TimeInterval seconds), and the rearm
 * criteria that clear it. Two rules are the same rule when their rule ids are equal.
 */
public class SysLogObject
{
	private Long ruleID = null;
	private String ruleName = null;
	private String description = null;
	private String facilityID = null;
	/**
	 * Starts as an empty list, so its getter gives null only after a caller sets null; the rearm
	 * severity list below starts null instead.
	 */
	private ArrayList severityList = new ArrayList();
	private String matchString = null;
	/**
	 * Stays 1 unless a setter changes it.
	 */
	private int alertSeverity = 1;
	private String alarmMessage = null;
	private String rearmFacilityID = null;
	private ArrayList rearmSeverityList = null;
	private String rearmMatchString = null;
	private int timeInterval = 0;
	/**
	 * Defaults to one, so with no setting a single matching message is enough.
	 */
	private int consecutiveTime = 1;

	public Long getRuleID() { return ruleID; }
	public void setRuleID(Long ruleID) { this.ruleID = ruleID; }
	public String getRuleName() { return ruleName; }
	public void setRuleName(String ruleName) { this.ruleName = ruleName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getFacilityID() { return facilityID; }
	public void setFacilityID(String facilityID) { this.facilityID = facilityID; }
	public ArrayList getSeverityList() { return severityList; }
	public void setSeverityList(ArrayList severityList) { this.severityList = severityList; }
	public String getMatchString() { return matchString; }
	public void setMatchString(String matchString) { this.matchString = matchString; }
	public int getAlertSeverity() { return alertSeverity; }
	public void setAlertSeverity(int alertSeverity) { this.alertSeverity = alertSeverity; }
	public String getAlarmMessage() { return alarmMessage; }
	public void setAlarmMessage(String alarmMessage) { this.alarmMessage = alarmMessage; }
	public String getRearmFacilityID() { return rearmFacilityID; }
	public void setRearmFacilityID(String rearmFacilityID) { this.rearmFacilityID = rearmFacilityID; }
	public ArrayList getRearmSeverityList() { return rearmSeverityList; }
	public void setRearmSeverityList(ArrayList rearmSeverityList) { this.rearmSeverityList = rearmSeverityList; }
	public String getRearmMatchString() { return rearmMatchString; }
	public void setRearmMatchString(String rearmMatchString) { this.rearmMatchString = rearmMatchString; }
	public int getTimeInterval() { return timeInterval; }
	public void setTimeInterval(int timeInterval) { this.timeInterval = timeInterval; }
	public int getConsecutiveTime() { return consecutiveTime; }
	public void setConsecutiveTime(int consecutiveTime) { this.consecutiveTime = consecutiveTime; }

	public boolean equals(Object obj)
	{
		// False for null, for other types and whenever this rule has no id; the name, the criteria
		// and the message are not compared.
		return (obj instanceof SysLogObject) && ruleID != null && ruleID.equals(((SysLogObject) obj).ruleID);
	}

	public int hashCode()
	{
		// Uses the id alone to agree with equals; every rule without an id hashes to 0.
		return ruleID == null ? 0 : ruleID.hashCode();
	}

	public String toString()
	{
		// Shows only the id and the name, so two rules with different criteria can print alike.
		return "SysLogObject[" + ruleID + "," + ruleName + "]";	//No I18N
	}
}
