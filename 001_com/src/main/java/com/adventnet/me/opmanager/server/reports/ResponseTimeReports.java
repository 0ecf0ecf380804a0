package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;


/**
 * Response time report and widget: each device's minimum, maximum and average response time (ms),
 * or packet loss (%) when the parameter "instance" is Packet_Loss, over the period, read from the
 * device's polled values of that instance in the statistics tables, top or
 * bottom N by the average. Subclasses narrow it to one device (includeMoID), change the outer
 * select (getMasterQuery), the order, or filter the rows (getThresholdValue).
 */
public class ResponseTimeReports extends DefaultWidgetDataSource implements ReportDataSource {

    protected String pageDef = "deviceList";
    protected String widgetForward = "ResponseTime";
    protected String[] localisedColumnNames = {NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " - ms"};

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        toRet.pageDef = pageDef;
        toRet.reportData = getData(params);
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        return true;
    }

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse toRet = new WidgetResponse();
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        toRet.reportData = getData(params);
        if (params.request != null) {
            params.request.setAttribute("ReportObject", toRet.reportData);
        }
        toRet.forward = widgetForward;
        return toRet;
    }

    /** An extra condition (starting with AND) that narrows the rows to some devices; none here. */
    protected String includeMoID(ReportParams params) throws DataNotFoundException {
        return "";
    }

    /** The outer select over the unioned per-table rows; instanceSuffix follows the pObj column. */
    protected String getMasterQuery(ReportParams params, String instanceSuffix, String dbType) {
        String topStr = "";
        if (dbType.equals("MSSQL") && params.range != null && params.range.type != 0 && params.range.showOnly > 0) {
            topStr = "Top " + params.range.showOnly + " ";
        }
        return "select " + topStr + "DISPLAYNAME,pObj" + instanceSuffix + ",min(min),max(max),ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val ";
    }

    /** Top N (highest average first) or bottom N, as the report's range says. */
    protected String getOrderBy(ReportParams params, String dbType) {
        int count = params.range == null ? 0 : params.range.showOnly;
        return ReportUtil.getOrderBy(params, count, dbType, "val");
    }

    /** A trailing clause (e.g. " where val>10") that filters the averaged rows; none here. */
    protected String getThresholdValue(ReportParams params) {
        return null;
    }

    protected List getData(ReportParams params) throws DataNotFoundException {
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        if (params.time.timeWindow && (endTime - startTime) > 3888000000L) {
            if (params.request != null) {
                params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
            }
            throw new DataNotFoundException();
        }
        List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);
        if (tableList == null || tableList.isEmpty()) {
            throw new DataNotFoundException();
        }
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String dbType = PureServerUtils.getDatabaseName();
        Iterator it = tableList.iterator();
        String tableName = (String) it.next();
        boolean isTodaysTable = !(tableName.startsWith("STATSDATA_DAILY") || tableName.startsWith("STATSDATA_HOURLY"));

        StringBuffer selQueryBuf = new StringBuffer("(select DISPLAYNAME,PolledData.PARENTOBJ as pObj,min(MINVALUE) as min,max(MAXVALUE) as max,avg(VAL) as val from $tableName as statsD");
        // the instance of the device's polled data: its response time (Device) or its packet loss (Packet_Loss)
        Object instance = params.parameterMap != null ? params.parameterMap.get("instance") : null;
        selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.INSTANCE='").append(instance == null ? "Device" : instance.toString().replace("'", "''")).append("' AND VAL>=0");
        selQueryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
        StringBuffer scope;
        if (params.logicalGroupId != 0) {
            scope = ReportUtil.getCategoryAndLogicalGroupBlockResponse(params);
        } else {
            scope = ReportUtil.getCategoryAndBVBlock(params);
        }
        if (scope.length() > 0) {
            selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME").append(scope);
        }
        selQueryBuf.append(" WHERE ").append(ReportUtil.getTimeBlock(params));
        selQueryBuf.append(includeMoID(params));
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
        String query = getMasterQuery(params, "", dbType) + "from ( " + unionSelQuery.toString() + " ) as temp group by DISPLAYNAME,pObj " + getOrderBy(params, dbType);
        // today's raw table keeps only VAL
        if (isTodaysTable) {
            query = opmUtil.findAndReplaceAll(query, "MINVALUE", "VAL");
            query = opmUtil.findAndReplaceAll(query, "MAXVALUE", "VAL");
        }
        String thresholdVal = getThresholdValue(params);
        if (thresholdVal != null) {
            query = "select * from (" + query + ") as root" + thresholdVal;
        }
        OpManagerLogger.printLog(4, "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Response time Query : \n" + query);
        return ReportUtil.getResultWithOutNumericType(query);
    }
}
