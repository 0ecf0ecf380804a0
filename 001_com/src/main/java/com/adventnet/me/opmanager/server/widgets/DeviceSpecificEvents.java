/*
 * Shows one device's recent events by reusing the alarm widget's flow against EventTable. The
 * constructor switches type to events, and the column, criteria and time-block hooks use TTIME.
 * getQuery hands a count query and a row query, both built by getSQLQuery, to
 * ReportUtil.getDynamicEventTableQuery.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.Properties;

public class DeviceSpecificEvents extends DeviceSpecificAlarms
{
    public DeviceSpecificEvents()
    {
        type = "events"; // No I18N
        count = 4;
    }
    
    /**
     * TTIME is converted from milliseconds to a timestamp aliased time, as in the alarm query, and
     * is also selected raw.
     */
    protected String getColumnsToQuery(String dbType)
    {
        String toRet = "";
        if (dbType.equals("MSSQL")) {
            toRet = "SEVERITY,ENTITY,TEXT,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,TTIME/1000,'1970-01-01')) as time, EventTable.TTIME from EventTable";
        } else if (dbType.equals("MYSQL")) {
            toRet = "SEVERITY,ENTITY,TEXT,from_unixtime(TTIME/1000) as time, TTIME from EventTable";
        } else if (dbType.equals("POSTGRESQL")) {
            toRet = "SEVERITY,ENTITY,TEXT,to_timestamp(TTIME/1000) as time, TTIME from EventTable";
        }
        return toRet;
    }
    
    /**
     * No ordering clause is added after the SOURCE match.
     */
    protected String getCriteria(WidgetParams params){
            return "";
    }
    private static String escapeLiteral(String value, String dbType) {
        String escaped = value.replace("'", "''");
        if ("MYSQL".equals(dbType)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }
    protected String getTimeBlock(WidgetParams params){
            return ReportUtil.getTimeBlock(params, "TTIME");
    }
    /**
     * For a count query, the select list becomes count(*) from EventTable and no marker is added;
     * otherwise MSSQL gets the literal limitPrefix right after select. SOURCE comes from the
     * request attribute name, so getQuery must set it first, or String.valueOf writes the text
     * null.
     */
    protected String getSQLQuery(boolean isCountQry,WidgetParams params){
            String dbType = PureServerUtils.getDatabaseName();
            StringBuffer queryBuf = new StringBuffer("select ");
            if (dbType.equals("MSSQL") && !isCountQry) {
                queryBuf.append("limitPrefix");
            }
            String selQuery = getColumnsToQuery(dbType);
            if(isCountQry){
                selQuery=" count(*) from EventTable ";
            }
            queryBuf.append(selQuery);
            queryBuf.append(" WHERE ");
            queryBuf.append(getTimeBlock(params));
            queryBuf.append(" AND SOURCE = '").append(escapeLiteral(String.valueOf(params.request.getAttribute("name")), dbType)).append("' ");
            queryBuf.append(getCriteria(params));
            return queryBuf.toString();
    }
    
    protected String getQuery(WidgetParams params, Properties data) throws WidgetException {
            
            try {
                String source = data.getProperty("source");
                params.request.setAttribute("name", source);
                params.request.setAttribute("displayName", data.getProperty("displayName"));
                // A showOnly of 0 falls back to 10 rows, which are passed with 0 to
                // getDynamicEventTableQuery.
                int range=10;
                if (params.range.showOnly !=0) {
                    range=params.range.showOnly;
                }
                String finalQry = ReportUtil.getDynamicEventTableQuery(getSQLQuery(true, params), EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, 0, range, params, getSQLQuery(false, params), null, null);
                System.out.println(" DeviceSpecificEvents Query  : " + finalQry);
                return finalQry;
            } catch (Exception e) {
                throw new WidgetException(e);
            }
    }
}
