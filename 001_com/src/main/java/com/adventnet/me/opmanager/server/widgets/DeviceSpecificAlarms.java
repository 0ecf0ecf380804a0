/*
 * Lists the most recent alarms for one device. generateWidget gets SQL from getQuery, which
 * assembles it from the overridable getColumnsToQuery, getTimeBlock and getCriteria. It runs the
 * SQL and turns each row into a Hashtable of severity, entity, message, time and who, stored both
 * in the response and in the viewData request attribute. The type field tells the DeviceAlarms
 * view which kind of list it shows. showEdit and saveEdit read and store the chosen device and
 * time range.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceSpecificAlarms extends DefaultWidgetDataSource
{
    /**
     * Written to the request attribute type on each successful run; DeviceSpecificEvents sets it
     * to events.
     */
    protected String type = "alarms"; // No I18N
    protected int count = 5;

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException 
    {
        WidgetResponse response = new WidgetResponse();

        try
        {
            Properties prop = WidgetUtil.getMO(params);

            String source=prop.getProperty("source");
            // Under IT360Util.isSPEdition, a device outside the selected customer site gives
            // DataNotFoundException.
            if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(source)) {
                throw new DataNotFoundException();
            }

            List data = new ArrayList();
            Hashtable viewData=null;
            ResultSet rs=null;
            Statement stmt=null;
            String query=getQuery(params,prop);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
                if(query!=null){
                    try{
                        stmt = ConnectionPool.getInstance().getConnection().createStatement();
                         rs=stmt.executeQuery(query);
                             List row=null;
                             // Columns are read by position, in the order getColumnsToQuery
                             // selects them.
                             while(rs.next()){
                                 viewData=new Hashtable();
                                 viewData.put("severity", rs.getObject(1));
                                 viewData.put("entity", rs.getObject(2));
                                 viewData.put("message", OpManagerServerUtil.trimAlarmMessage(rs.getObject(3).toString()));
                                 viewData.put("time", formatValue(rs.getObject(4)));
                                 String ackByStr=rs.getObject(5).toString();
                                 // An unacknowledged alarm shows the localized text for
                                 // webclient.admin.customgraphs.association.unassigned instead of
                                 // the raw marker.
                                 if("Unacknowledge".equals(ackByStr)){
                                    ackByStr =  NmsUtil.GetString("webclient.admin.customgraphs.association.unassigned");
                                 }
                                 viewData.put("who", ackByStr);
                                 data.add(viewData);
                             }
                             response.reportData = data;
                             response.additionalRespData = new HashMap<String, String>((Map) prop);
                             response.additionalRespData.put("type", "Device");
                             params.request.setAttribute("viewData", data);
                    }catch(SQLException e){
                        // The outer catch then rewraps this WidgetException as
                        // DataNotFoundException.
                        throw new WidgetException(e);
                    }finally{
                         OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
                    }
                }
                params.request.setAttribute("type", type);
        }
        catch(Exception e)
        {
            throw new DataNotFoundException(e);

        }
        // Any failure throws before this line, so only returned responses carry this forward.
        response.forward = "DeviceAlarms";
        return response;
    }
    /**
     * Formats a Date for display. Because java.sql.Timestamp extends java.util.Date, database
     * timestamps are formatted too, and other values pass through unchanged.
     */
    public Object formatValue(Object val){
        if (val instanceof java.util.Date) {
            val = ReportUtil.getInstance().formatDefaultTime((Date) val);
        }
        return val;
    }
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException 
    {
        try {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            String userName = WidgetUtil.getUserNameIfCustomer(request);

            Row row = widgetDO.getRow("Widget");
            String widgetName = (String)row.get("WIDGETNAME");

            // For the device event log widget, the device list comes from getMicrosoftDevicesOnly;
            // for other widgets it is the devices visible to userName.
            if("widget.name.deviceeventlogs".equals(widgetName)){
                request.setAttribute("devices", getMicrosoftDevicesOnly(userName));
            }
            else{
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
            }

            WidgetUtil.setMoIDInRequest(widgetAssocID, request);
            WidgetUtil.setValuesInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return "editDeviceAlarmsView";
    }

    /**
     * Passes the filter string "1" to getFilteredDevices, and userName is not used.
     */
    protected Map getMicrosoftDevicesOnly(String userName) {
        return OpmCommonUtil.getInstance().getFilteredDevices(String.valueOf(1));
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try
        {
            DataObject widgetDO = WidgetUtil.getDeviceSpecificDO(widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            // A missing or non-numeric deviceID throws NumberFormatException, which this catch
            // does not wrap.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long((String)request.getParameter("deviceID")));
            DataAccess.update(widgetDO);
        }
        catch(DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }

    public boolean checkUserAccess(Long widgetAssocID, String userName)
    {
        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
        

        /**
         * Builds the query in a fixed order: select, optional TOP, columns with FROM, WHERE with
         * the time block, the SOURCE match, the criteria, then the limit. A MySQL or PostgreSQL
         * limit must follow the order by. A showOnly of 0 means 10 rows, so on PostgreSQL the
         * query ends with order by AL.MODTIME DESC limit 10.
         */
        protected String getQuery(WidgetParams params, Properties data)
                        throws WidgetException {
                
                try {
                        String source = data.getProperty("source");
                        params.request.setAttribute("name", source);
                        params.request.setAttribute("displayName", data.getProperty("displayName"));
                        String dbType = PureServerUtils.getDatabaseName();

                        StringBuffer queryBuf = new StringBuffer("select ");

                        if (dbType.equals("MSSQL")) {
                                if (params.range.showOnly != 0) {
                                        queryBuf.append(" TOP ").append(params.range.showOnly);
                                } else {
                                        queryBuf.append(" TOP 10 ");
                                }
                        }

                        String selQuery = getColumnsToQuery(dbType);
                        queryBuf.append(selQuery);
                        queryBuf.append(" WHERE ");
                        queryBuf.append(getTimeBlock(params));
                        // String.valueOf turns a missing source into the text null before
                        // escaping.
                        queryBuf.append(" AND SOURCE = '").append(escapeLiteral(String.valueOf(source), dbType)).
                                        append("' ");
                        queryBuf.append(getCriteria(params));

                        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {

                                if (params.range.showOnly != 0) {
                                        queryBuf.append(" limit ").append(params.range.showOnly);
                                } else {
                                        queryBuf.append(" limit 10");
                                }
                        }
            
                        return queryBuf.toString();
                } catch (Exception e) {

                        throw new WidgetException(e);
                }
        }
    private static String escapeLiteral(String value, String dbType) {
        String escaped = value.replace("'", "''");
        if ("MYSQL".equals(dbType)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }
    /**
     * Treats MODTIME as milliseconds since 1970-01-01 and divides by 1000 to get a timestamp.
     * MSSQL also shifts by the gap between GETDATE and GETUTCDATE to show server local time. Other
     * databases get an empty string.
     */
    protected String getColumnsToQuery(String dbType){
        String toRet = "";
        if (dbType.equals("MSSQL")) {
            toRet = " AL.SEVERITY,ENTITY,MMESSAGE,DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,MODTIME/1000,'1970-01-01')),WHO from Alert AL ";
        } else if (dbType.equals("MYSQL")) {
            toRet = " AL.SEVERITY,ENTITY,MMESSAGE,from_unixtime(MODTIME/1000),WHO from Alert AL ";
        } else if (dbType.equals("POSTGRESQL")) {
            toRet = " AL.SEVERITY,ENTITY,MMESSAGE,to_timestamp(MODTIME/1000),WHO from Alert AL ";
        }
        return toRet;
    }
    /**
     * Newest first, so the row limit keeps the most recent alarms.
     */
    protected String getCriteria(WidgetParams params){
            String criteria = " order by AL.MODTIME DESC ";
                 return criteria;
    }
    /**
     * Restricts MODTIME to the widget's time range.
     */
    protected String getTimeBlock(WidgetParams params){
            return ReportUtil.getTimeBlock(params, "MODTIME");
    }
}
