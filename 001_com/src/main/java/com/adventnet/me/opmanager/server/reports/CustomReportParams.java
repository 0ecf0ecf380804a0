/*
 * Carries the settings of one custom report as open mutable fields, with defaults of "instance"
 * table view, "graph" view, "false" for the combined table and a data count of zero.
 */
package com.adventnet.me.opmanager.server.reports;

import java.util.HashMap;
import java.util.Map;

public class CustomReportParams {
    public String reportName;
    public String disclaimer;
    public String timePeriod;
    public String timeWindow;
    public String startHour;
    public String endHour;
    public String startTime;
    public String endTime;
    boolean advancedReports;
    public String inventorysnapType;
    /**
     * Starts as an empty map, so callers can put entries without a null check.
     */
    public Map advancedReportsData = new HashMap();
    public String tableview = "instance";
    public String view ="graph";
    public String combinedTable="false";
    public String tabletypetoView;
    public String tableType;
    public String reportCategory;
    public String graphType;
    public String timeToDisplay;
    public String monitorList;
    public String policyName;
    public String devicelist;
    public String timeKey;
    public String reportType;
    public int dataCount = 0;
    
}
