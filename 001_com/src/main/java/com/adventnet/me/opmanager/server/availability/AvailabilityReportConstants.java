package com.adventnet.me.opmanager.server.availability;

/**
 * Constants of the availability reports and of the time windows they share with notification
 * profiles.
 */
public interface AvailabilityReportConstants
{
    /** The days of the week, in the order of the time window columns (SUNDAY .. SATURDAY). */
    public static final String[] DAYS_VALUES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /** The names of the interface availability reports: a logical group's report takes its interface groups. */
    public static final String[] INTERFACE_REPORTS = {"Interface Availability Report", "Interface Outage Report", "Interface Downtime Report"};

    /** The availability lookup tables whose archives are named by the lookup name followed by the archive suffix. */
    public static final String[] TO_BE_CLEANEDUP_TABLES = {"ElementAvailabilityHourly", "ElementAvailabilityDaily"};
}
