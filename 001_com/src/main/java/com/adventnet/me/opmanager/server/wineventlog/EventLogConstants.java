/*
 * Shared numbers and query fragments for event log rules. Each combined event type equals the sum
 * of its single types, as INFO_CRITICAL_WARNING 40 = 5 + 24 + 11, which matches how event types
 * are summed when rules are read. 0 stands for no restriction.
 */
package com.adventnet.me.opmanager.server.wineventlog;

public interface EventLogConstants {
	public static final int NO_RESTRICTION_ON_EVENTTYPE = 0;
	public static final int AUDIT_SUCCESS = 1;
	public static final int AUDIT_FAILURE = 2;
	public static final int SECURITY_ALL = 3;
	public static final int INFORMATION = 5;
	public static final int ERROR = 7;
	public static final int WARNING = 11;
	public static final int CRITICAL = 24;
	public static final int INFO_AND_ERROR = 12;
	public static final int ERROR_AND_WARNING = 18;
	public static final int WARNING_AND_INFO = 16;
	public static final int OTHERS_ALL = 47;
	public static final int INFO_AND_CRITICAL = 29;
	public static final int ERROR_AND_CRITICAL = 31;
	public static final int CRITICAL_AND_WARNING = 35;
	public static final int INFO_CRITICAL_WARNING = 40;
	public static final int INFO_CRITICAL_ERROR = 36;
	public static final int CRITICAL_ERROR_WARNING = 42;
	public static final int INFO_ERROR_WARNING = 23;

	/**
	 * Status stored for a rule whose status attribute reads Ignore.
	 */
	public static final int IGNORE = -2;

	public static final String IGNORE_STRING = "Or, ignore the event";

	/**
	 * Text pieces for building filter conditions, with spaces around the operators so that they
	 * can be joined directly.
	 */
	public static final String LOG_FILE = "Logfile";
	public static final String EVENT_CODE = "EventCode";
	public static final String OPEN_BRACES = "(";
	public static final String CLOSE_BRACES = ")";
	public static final String AND = " AND ";
	public static final String OR = " OR ";
	public static final String EQUAL = " = ";
	public static final String NOR_EQUAL = " <> ";
	public static final String SINGLE_QUOT = "'";
	public static final String ALL = "ALL";
}
