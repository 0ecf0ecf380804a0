package com.adventnet.me.opmanager.server.reports;

/**
 * The disk space reports (device lists of disk utilization): the reports API lists their rows' disk details
 * as it does for the CPU/memory pages.
 */
public abstract class DiskSpaceReports extends MonitorsNodeReport {
}
