/*
 * Holds fixed lists of report names, message keys, report types and data source class names. These
 * lists decide which reports each edition, module or user kind may see or schedule. The lists are
 * matched against report data by exact string equality, so each entry must match the stored name,
 * key or class name character for character.
 */
package com.adventnet.me.opmanager.server.report;

import java.util.Arrays;
import java.util.List;

public class ReportConstants
{
	/**
	 * Entries mix literal report names and message keys, so an entry must be written in whichever
	 * form the report is stored.
	 */
	public static final String[] STANDARD_EDITION_RESTRICTED_REPORTS =new String[]{"Workflow Logs","Schedule Reports Log","webclient.reports.hardwareinfo.title","DCs by CPU Utilization","DCs by Memory Utilization","DCs by Disk Utilization","DCs Availability Report"};
	public static final String[] CENTRAL_EDITION_RESTRICTED_REPORTS = new String[]{"Workflow Logs","webclient.suppress.devices.reports","webclient.credential.devices.report","widget.name.devicesdown","webclient.opm.reports.meraki.down"};
        public static final String[] MSP_EDITION_RESTRICTED_REPORTS = new String[]{"URLs Availability","URLs by Response Time","webclient.url.monitors.report","webclient.opm.reports.meraki.down"};
	public static final String[] LITE_EDITION_RESTRICTED_REPORTS=new String[]{"Workflow Logs","SNMP Trap Log", "Windows Event Log","Syslog Events", "webclient.top.trap.reports","webclient.top.eventlog.reports","webclient.top.syslog.reports","webclient.opm.reports.vpnSummary"};
        public static final String[] FREE_EDITION_RESTRICTED_REPORTS = new String[]{"webclient.opm.reports.vpnSummary"};
	/**
	 * Report categories that the lite edition is allowed to show, as opposed to the restriction
	 * lists above, which name the reports it must hide.
	 */
	public static final String[] LITE_EDITION_ALLOWED_REPORT_TYPES = new String[]{"System","Health and Performance","Availability and Response","Inventory","Custom Reports","Advanced Reports"};
	public static final String[] ALLOWED_REPORTS_IN_NCM = new String[]{"Workflow Logs"};
	/**
	 * Compared with a report's data source name to identify the scheduled-report log.
	 */
	public static final String SCHEDULE_REPORT_LOG_DATASOURCE = "com.adventnet.me.opmanager.server.reports.ReportsLog"; //No I18N
	public static final String ALERT_HISTORY_DATASOURCE = "com.adventnet.me.opmanager.server.reports.AlertHistoryDataSource";
	public static final String CUSTOM_REPORTS_DATASOURCE = "com.adventnet.me.opmanager.server.reports.CustomReports"; //No I18N
	public static final String WORKFLOW_LOG_DATASOURCE = "com.adventnet.me.opmanager.server.reports.RunBookLogs"; //No I18N
	public static final String ADVANCED_REPORT_TYPE = "Advanced Reports";
	public static final String INTEGRATED_REPORT_TYPE = "Custom Reports";
	/**
	 * Data sources left out when a report is requested with isSchedule=true;
	 * ReportDataUtil.validateReportPermissions rejects them.
	 */
	public static final List HIDE_REPORTS_DATASOURCE_IN_SCHEDULE = Arrays.asList("com.adventnet.me.opmanager.server.reports.DataCollectionFailureReport", "com.calvodex.opmanager.hardwaremonitoring.reports.HardwareReport", "com.adventnet.me.opmanager.server.reports.RunBookLogs");
	/**
	 * An interface group user may open a report only if its data source is in this list or its
	 * name is in the next one, and only when no bview or category parameter is sent.
	 */
	public static final List ALLOWED_DATASOURCES_FOR_INTERFACE_USER = Arrays.asList("com.adventnet.me.opmanager.server.reports.IntfUtilisation","com.adventnet.me.opmanager.server.reports.IntfTraffic","com.adventnet.me.opmanager.server.reports.TotalBytesTransferedReport","com.adventnet.me.opmanager.server.reports.InterfaceInventory","com.adventnet.me.opmanager.server.reports.InterfaceTrafficReports","com.adventnet.me.opmanager.server.reports.InterfaceTrafficUtilReports","com.adventnet.me.opmanager.server.reports.InterfaceReports");
	public static final List ALLOWED_REPORTS_FOR_INTERFACE_USER = Arrays.asList("All Interfaces Availability");
	public static final String[] ALLOWED_REPORT_TYPES_FOR_INTERFACE_USER = new String[]{"Health and Performance","Availability and Response","Inventory"};
}
