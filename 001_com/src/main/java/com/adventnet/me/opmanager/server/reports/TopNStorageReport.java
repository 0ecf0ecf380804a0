/*
 * Builds the Top N storage query and runs it: one aggregate subquery per statistics table of the
 * period is joined by UNION ALL, then re-aggregated per device and instance and ordered on the
 * average. generateReport wraps these rows with the headers and the storageList page. getData
 * needs params.reportID and the time of params, and throws DataNotFoundException when no table
 * covers the period. copyAs writes nothing and reports success.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Top N report of a storage monitor: for the graph of the report's MonitorReport row, each storage
 * device and instance with its minimum, maximum and average value over the period.
 */
public class TopNStorageReport implements ReportDataSource {

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.headers = new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.reports.tags.instance"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")));
        toRet.pageDef = "storageList";
        toRet.reportData = getData(params);
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        return true;
    }

    /** Rows of name, display name, instance, min, max and average, top N by the average. */
    public List getData(ReportParams params) throws DataNotFoundException {
        if (params.time == null) {
            ReportUtil.getTimeBlock(params);
        }
        List tableList = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        if (tableList == null || tableList.isEmpty()) {
            throw new DataNotFoundException();
        }
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = tableList.iterator();
        String tableName = (String) it.next();
        // Only the first table's name is tested. When it is neither a daily nor an hourly table,
        // MINVALUE and MAXVALUE are later renamed to VAL throughout the whole unioned query, for
        // every table in it.
        boolean isTodaysTable = !(tableName.startsWith("STATSDATA_DAILY") || tableName.startsWith("STATSDATA_HOURLY"));
        StringBuffer selQueryBuf = new StringBuffer("(select mo.NAME as NAME,mo.DISPLAYNAME as DISPLAYNAME,PolledData.INSTANCE as INSTANCE,min(MINVALUE) as min,max(MAXVALUE) as max,avg(VAL) as val from $tableName as statsD");
        // The joins keep only polled data mapped to a graph of this report's MonitorReport rows.
        // reportID must be non-null, as longValue is called on it.
        selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID INNER JOIN MonitorReport ON MonitorReport.GRAPHID=GRAPHTOPOLLMAP.GRAPHID AND MonitorReport.REPORTID=").append(params.reportID.longValue());
        selQueryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
        StringBuffer scope = params.logicalGroupId != 0 ? ReportUtil.getCategoryAndLogicalGroupBlock(params) : ReportUtil.getCategoryAndBVBlock(params);
        if (scope.length() > 0) {
            selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME").append(scope);
        }
        selQueryBuf.append(" WHERE ").append(ReportUtil.getTimeBlock(params));
        // Each table is aggregated on its own. The outer query then takes the min of the mins, the
        // max of the maxes and the average of the per-table averages. So a table with 100 polls
        // averaging 10 and one with a single poll of 20 give 15.
        selQueryBuf.append(" group by mo.NAME,mo.DISPLAYNAME,PolledData.INSTANCE)");
        StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
        while (it.hasNext()) {
            unionSelQuery.append(" UNION ALL ").append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
        }
        // Without a range, ten rows are asked for; with one, its showOnly is passed as given.
        int count = params.range == null ? 10 : params.range.showOnly;
        String query = "select NAME,DISPLAYNAME,INSTANCE,min(min),max(max),ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val from (" + unionSelQuery + ") as temp group by NAME,DISPLAYNAME,INSTANCE" + ReportUtil.getOrderBy(params, count, dbType, "val");
        if (isTodaysTable) {
            query = opmUtil.findAndReplaceAll(query, "MINVALUE", "VAL");
            query = opmUtil.findAndReplaceAll(query, "MAXVALUE", "VAL");
        }
        OpManagerLogger.printLog(1, "[TopNStorageReport] ReportID : " + params.reportID + " Query : \n" + query);
        return ReportUtil.getResultWithOutNumericType(query);
    }
}
