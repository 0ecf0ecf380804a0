package com.adventnet.me.opmanager.server.report;

/**
 * One report definition as the reports cache keeps it: its ID, name, type name and the class name
 * of its data source.
 */
public class ReportData {

    public Long reportId = null;
    public String reportName = null;
    public String reportType = null;
    public String dataSourceName = null;
}
