package com.adventnet.me.opmanager.server.syslog;

/**
 * Splits the priority of a syslog message ("&lt;PRI&gt;", PRI = facility * 8 + severity) and names
 * its parts: the facility as its id in SYSLOGFACILITIES (the facility code plus one, 0 standing for
 * any facility in a rule) and the severity in upper case as the rules keep it.
 */
public class SysLogMesgUtil
{
	private static final String[] SEVERITIES = {"EMERGENCY", "ALERT", "CRITICAL", "ERROR", "WARNING", "NOTICE", "INFORMATION", "DEBUG"};	//No I18N

	public static int computeFacility(int priCode)
	{
		return priCode >> 3;
	}

	public static int computePriority(int priCode)
	{
		return priCode & 7;
	}

	public static String getFacilityString(int facility)
	{
		if(facility < 0 || facility > 23)
		{
			throw new IllegalArgumentException("Invalid syslog facility " + facility);	//No I18N
		}
		return String.valueOf(facility + 1);
	}

	public static String getPriorityString(int priority)
	{
		if(priority < 0 || priority >= SEVERITIES.length)
		{
			throw new IllegalArgumentException("Invalid syslog severity " + priority);	//No I18N
		}
		return SEVERITIES[priority];
	}
}
