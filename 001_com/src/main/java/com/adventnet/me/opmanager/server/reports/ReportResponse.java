package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * What a report data source returns: the rows (reportData), the column headers, additional data
 * for the view, the page to show and the view to forward to.
 */
public class ReportResponse {

    public Object reportData = null;
    public Object headers = null;
    public Map additionalRespData = null;
    public String pageDef = null;
    public String pageHeader = null;
    public String forward = null;
    public int reportType = 0;

    public ReportResponse() {
    }
}
