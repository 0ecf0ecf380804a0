package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Timestamp;

/**
 * Builds the availability reports' time windows: the bounds of a report's period, its captions,
 * and the availability tables (daily, or hourly for short periods and business hours) that hold it.
 */
public class AvailRepGenerator {

    static final String DAILY_TABLE = "ElementAvailabilityDaily";
    static final String HOURLY_TABLE = "ElementAvailabilityHourly";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static AvailRepGenerator availRepGen = null;

    private AvailRepGenerator() {
    }

    public static synchronized AvailRepGenerator getInstance() {
        if (availRepGen == null) {
            availRepGen = new AvailRepGenerator();
        }
        return availRepGen;
    }

    /**
     * The report's period (its time object, or its "time" parameter) as a time window: periods over
     * two days are read from the daily table, shorter ones from the hourly table.
     */
    public TimeObject constructTimeQuery(ReportParams params) {
        if (params.time == null) {
            ReportUtil.getTimeBlock(params);
        }
        TimeObject tObj = new TimeObject();
        tObj.params = params;
        tObj.startTime = new Timestamp(params.time.startTime);
        tObj.endTime = new Timestamp(params.time.endTime);
        String start = ReportUtil.getInstance().formatDefaultTime(tObj.startTime);
        String end = ReportUtil.getInstance().formatDefaultTime(tObj.endTime);
        tObj.timeRange = params.time.timePeriod != null ? params.time.timePeriod : start + " - " + end;
        tObj.subTitle = NmsUtil.GetString("From") + " " + start + " " + NmsUtil.GetString("To") + " " + end;
        if (params.time.endTime - params.time.startTime > 2 * DAY) {
            tObj.tableName = DAILY_TABLE;
            tObj.xAxisLabel = NmsUtil.GetString("Days");
        } else {
            tObj.tableName = HOURLY_TABLE;
            tObj.xAxisLabel = NmsUtil.GetString("Hours");
        }
        tObj.tablesList = DynamicTableHandler.getInstance().getTables(tObj.tableName, params.time.startTime, params.time.endTime);
        return tObj;
    }

    /** The same window read from the hourly table (business hours need hours). */
    public TimeObject changeDailyToHourlyTable(TimeObject tObj) {
        tObj.tableName = HOURLY_TABLE;
        tObj.xAxisLabel = NmsUtil.GetString("Hours");
        tObj.tablesList = DynamicTableHandler.getInstance().getTables(HOURLY_TABLE, tObj.startTime.getTime(), tObj.endTime.getTime());
        return tObj;
    }
}
