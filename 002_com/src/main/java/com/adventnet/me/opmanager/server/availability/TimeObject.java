package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.reports.ReportParams;

import java.sql.Timestamp;
import java.util.List;

/**
 * The time window of an availability or performance report: its bounds, the captions the
 * charts and tables show for it, and the data tables that hold its rows.
 */
public class TimeObject {

    public Timestamp startTime = null;
    public Timestamp endTime = null;

    public String subTitle = "";
    public String xAxisLabel = "";
    public String timeRange = null;

    public String tableName = null;
    public List tablesList = null;

    public ReportParams params = null;

    public TimeObject() {
    }
}
