/*
 * Builds the rows of the per-device utilization report: generateReport sets the column headers and
 * page, then asks getData for the rows. getData writes one aggregate query as a template with a
 * $tableName placeholder and fills it in once per statistics table of the period. It joins the
 * copies with UNION ALL and aggregates the union again per device before ReportUtil runs it.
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
 * Utilization per device: each device's minimum, maximum and average value over the period of the polled data
 * the parameter "graphNameBlock" selects (a condition on PolledData, e.g. its policy names), top or bottom N by
 * the average. Rows: display name, device name, min, max, average.
 */
public class UtilizationNodeReport implements ReportDataSource {

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.headers = new ArrayList(Arrays.asList(new String[]{NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")}));
        toRet.pageDef = "deviceList";
        toRet.reportData = getData(params);
        return toRet;
    }

    /**
     * Nothing is written for a copy; true is returned for any IDs.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        return true;
    }

    private List getData(ReportParams params) throws DataNotFoundException {
        List tableList = DynamicTableHandler.getInstance().getTables(params.time.startTime, params.time.endTime, params.time.timeWindow);
        // No statistics table for the period is reported as DataNotFoundException rather than as
        // an empty list.
        if (tableList == null || tableList.isEmpty()) {
            throw new DataNotFoundException();
        }
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = tableList.iterator();
        String tableName = (String) it.next();
        // Only the first table's name is checked. If it is neither a daily nor an hourly table,
        // MINVALUE and MAXVALUE are replaced by VAL in the whole query, every union part included.
        boolean isTodaysTable = !(tableName.startsWith("STATSDATA_DAILY") || tableName.startsWith("STATSDATA_HOURLY"));

        StringBuffer selQueryBuf = new StringBuffer("(select DISPLAYNAME,PolledData.PARENTOBJ as pObj,min(MINVALUE) as min,max(MAXVALUE) as max,avg(VAL) as val from $tableName as statsD");
        // Rows with a negative VAL are dropped in the join, before any aggregate sees them.
        selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND VAL>=0");
        Object graphNameBlock = params.parameterMap != null ? params.parameterMap.get("graphNameBlock") : null;
        if (graphNameBlock != null) {
            // The block lands inside the PolledData join condition, so it can only use statsD and
            // PolledData columns.
            selQueryBuf.append(" AND ").append(graphNameBlock);
        }
        selQueryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
        // A logical group, when its id is non-zero, takes the place of the category and
        // business-view scope.
        StringBuffer scope = params.logicalGroupId != 0 ? ReportUtil.getCategoryAndLogicalGroupBlockResponse(params) : ReportUtil.getCategoryAndBVBlock(params);
        if (scope.length() > 0) {
            selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME").append(scope);
        }
        selQueryBuf.append(" WHERE ").append(ReportUtil.getTimeBlock(params));
        StringBuffer timeWindowBlock = ReportUtil.getTimeWindowBlock(params, "TTIME", dbType);
        if (timeWindowBlock.length() > 0) {
            selQueryBuf.append(" AND").append(timeWindowBlock);
        }
        selQueryBuf.append(" group by DISPLAYNAME,PolledData.PARENTOBJ)");

        StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
        while (it.hasNext()) {
            unionSelQuery.append(" UNION ALL ");
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
        }
        // The outer query takes the min of the per-table minimums and the max of the maximums, but
        // averages the per-table averages with equal weight. For example, a device averaging 10
        // over many rows of one table and 20 over one row of another gets 15. showOnly is 0 when
        // no range is given.
        String query = "select DISPLAYNAME,pObj,min(min),max(max),ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val from ( " + unionSelQuery + " ) as temp group by DISPLAYNAME,pObj " + ReportUtil.getOrderBy(params, params.range == null ? 0 : params.range.showOnly, dbType, "val");
        // today's raw table keeps only VAL
        if (isTodaysTable) {
            query = opmUtil.findAndReplaceAll(query, "MINVALUE", "VAL");
            query = opmUtil.findAndReplaceAll(query, "MAXVALUE", "VAL");
        }
        OpManagerLogger.printLog(4, "ReportID : " + params.reportID + " Utilization Query : \n" + query);
        return ReportUtil.getResultWithOutNumericType(query);
    }
}
