/*
 * Defines int codes for scheduled report categories, numbered 1 to 13, and for chart styles,
 * numbered 101 to 104. The two ranges do not overlap, so one int can carry either kind without
 * ambiguity.
 */
package com.adventnet.me.opmanager.server.util;

/**
 * This class handles the constants utilized in the creation
 * and designing the schedule reports.
 *
 */

public class ScheduleReportConstants {

	public static final int DEVICES_AVAILABILITY = 1;
	public static final int ALL_REPORTS = 2;
	public static final int AVAILABILITY_REPORTS = 3;
	public static final int PROCESS_MONITORING = 4;
	public static final int GRAPHS = 5;
	public static final int INTERFACE_REPORTS = 6;
	public static final int AT_A_GLANCE_REPORTS = 7;
	public static final int RESPONSE_PACKETLOSS = 8;
	public static final int INTERFACE_BANDWIDTH = 9;
	public static final int CUSTOM_REPORTS = 10;
	public static final int VMWARE_REPORTS = 11;
	public static final int BUILDER_REPORTS = 12;
	public static final int ADVANCED_REPORTS = 13;
	public static final int ZOOM = 101;
	public static final int BAR = 102;
	public static final int LINE = 103;
	public static final int AREA = 104;
}
