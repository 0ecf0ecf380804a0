/*
 * Builds the per-interface utilization widget for one device. generateWidget reads the device's
 * properties, gets SQL from getQuery, runs it through getResult and forwards the rows to the
 * DeviceIntfUtilization view. getQuery joins the device's interfaces to each interface-data table
 * for the time range, unions one aggregated branch per table and averages across them, with
 * dialect-specific ordering and limits from getOrderBy. showEdit and saveEdit load and store the
 * widget's device, time range and coloring through getDataObject.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceIntfUtilization extends DefaultWidgetDataSource {

    /**
     * When true, generateWidget sets the request attribute trafficUtil and showEdit returns the
     * colored edit view.
     */
    protected boolean trafficUtil = true;
    /**
     * Receive utilization in percent: 8 bits per octet, times 100 for percent, times the same 1000
     * that RCVTRAFFIC applies to DELTATIME gives 800000; the 0.0001 keeps the divisor nonzero at
     * speed 0. Example: INOCTETS 1250000, DELTATIME 10000, IFSPEEDIN 10000000 gives 1e12 over
     * about 1e11, which is 10.
     */
    private static final String RCVUTIL = "((INOCTETS*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))"; // No I18N
    private static final String TRANSUTIL = "((OUTOCTETS*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))"; // No I18N

    /**
     * Octets times 8 times 1000 over DELTATIME, which is bits per second when DELTATIME counts
     * milliseconds.
     */
    protected static final String RCVTRAFFIC = "(INOCTETS*8*1000)/DELTATIME";
    protected static final String TRANSTRAFFIC = "(OUTOCTETS*8*1000)/DELTATIME";

    OpManagerUtil opmUtil=OpManagerUtil.getInstance();
    
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse response = new WidgetResponse();

        try
        {
            Properties prop = WidgetUtil.getMO(params);

            // When IT360Util.isSPEdition is set, a device outside the currently selected customer
            // site ends in DataNotFoundException, so no data is shown.
            if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))) {
                throw new DataNotFoundException();
            }

            // An empty property set skips the query, so the response has no report data or
            // forward; the trafficUtil attribute is still set.
            if (!prop.isEmpty()) {

                String query = getQuery(params,prop);

                OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
                response.reportData = getResult(query,params);
                response.additionalRespData = new HashMap<String, String>((Map) prop);
                response.additionalRespData.put("type", "Device");
                response.forward = "DeviceIntfUtilization";
                
                WidgetUtil.setColoringValuesInMap(params, response);
            }
            if(trafficUtil){
                 params.request.setAttribute("trafficUtil", "true");
            }
        }
        catch(Exception e)
        {
            throw new DataNotFoundException(e);
        }
        return response;
    }
    
    /**
     * Builds SQL in two levels. Each inner branch, one per data table, sums utilization and counts
     * samples per interface, and the branches are joined with UNION ALL. The outer select divides
     * the summed sums by the summed counts, so the average is weighted by samples. Example: 10
     * samples summing 300 in one table and 30 summing 300 in another give 600/40 = 15, not the
     * mean of 30 and 10.
     */
    public String getQuery(WidgetParams params,Properties prop) throws DataNotFoundException {

            String dbType = PureServerUtils.getDatabaseName();
            String range = "";
            
            // On MSSQL a ranked widget writes TOP N into the branch select, because getOrderBy
            // adds no limit clause for that database.
            if( dbType.equals("MSSQL") && params.range.type != 0){
                   range = "Top " + params.range.showOnly;
            }


            StringBuffer timeWindowBuf = new StringBuffer();
            // Built once and appended to every branch's join condition.
            if (params.time.timeWindow) {
                timeWindowBuf = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
            }

            // The derived table ParentMO looks up the device NAME for the moID, and joining
            // PARENTNODE to it keeps only that device's interfaces.
            String query = "select "+range+" ParentMO.pName DeviceName,ParentMO.pDispName DivDisplayName,MOID,mo.NAME IFNAME,DISPLAYNAME, "+getColumnsToQuery()
            +",IFSPEEDIN,IFSPEEDOUT from ManagedObject mo"
            +" inner join IpAddress ipa on mo.NAME=ipa.NAME "
            +" inner join SnmpInterface si on si.NAME=mo.NAME "
            +" inner join (select NAME as pName,DISPLAYNAME as pDispName from ManagedObject where MOID = '" + escapeLiteral(String.valueOf(prop.get("moID")), dbType) + "') as ParentMO on ";

            query = query + " (ipa.PARENTNODE=pName )";

            // Selects the tables holding samples between startTime and endTime; if there are none
            // the range has no data.
            Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, params.time.timeWindow, false);
            
            if (tables.isEmpty()) {
                throw new DataNotFoundException();
            }

            List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);//Intf table
            System.out.println("tableNamesList ::"+tableNamesList);
            StringBuffer queryBuf = new StringBuffer();
            Iterator it = tableNamesList.iterator();
            // The first table opens the union, and the loop adds a branch for each remaining
            // table.
            String tableName = it.next().toString();

            queryBuf.append(query);
            // Putting the time range in the ON clause of a left join keeps interfaces without
            // samples, with count(ID) of 0, instead of dropping them.
            queryBuf.append(" left join " + tableName + " on " + tableName + ".ID = MOID and COLLECTIONTIME between '" + new OpManagerTimeStamp(params.time.startTime) + "' and '" + new OpManagerTimeStamp(params.time.endTime) + "'");
            if (params.time.timeWindow) {
                queryBuf.append(" and " + timeWindowBuf.toString());
            }
            while (it.hasNext()) {
                    // Each branch is an aggregate, so its group by must close it before UNION ALL
                    // starts the next one.
                    queryBuf.append(" group by MOID,mo.NAME,displayname,si.NAME,ParentMO.pName,ParentMO.pDispName,IFSPEEDIN,IFSPEEDOUT ");
                    queryBuf.append(" UNION ALL "+query);
                    tableName = it.next().toString();
                    queryBuf.append(" left join " + tableName + " on " + tableName + ".ID = MOID and COLLECTIONTIME between '" + new OpManagerTimeStamp(params.time.startTime) + "' and '" + new OpManagerTimeStamp(params.time.endTime) + "'");
                    if (params.time.timeWindow) {
                        queryBuf.append(" and " + timeWindowBuf.toString());
                    }
            }
            queryBuf.append(" group by MOID,mo.NAME,displayname,si.NAME,ParentMO.pName,ParentMO.pDispName,IFSPEEDIN,IFSPEEDOUT ");
                // Ordering and any MySQL or PostgreSQL limit act on the outer rows, so top N ranks
                // by AVGG across all tables.
                String finalQry = "select DeviceName,DivDisplayName,MOID,IFNAME,DISPLAYNAME,round(sum(TOTAL)/sum(COUNTT),2) AVGG,round(sum(RCV)/sum(COUNTT),2),round(sum(TRANS)/sum(COUNTT),2),IFSPEEDIN,IFSPEEDOUT "+" from ("+queryBuf.toString()+") as temp group by DeviceName,DivDisplayName,MOID,IFNAME,DISPLAYNAME,IFSPEEDIN,IFSPEEDOUT "+getOrderBy(params,dbType);
                return finalQry;
    }

    /**
     * Doubles single quotes so the value stays inside the quoted literal, and on MySQL also
     * doubles backslashes, which MySQL reads as escapes.
     */
    private static String escapeLiteral(String value, String dbType) {
        String escaped = value.replace("'", "''");
        if ("MYSQL".equals(dbType)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }

    /**
     * TOTAL adds receive and transmit percentages per sample, so it can exceed 100. A subclass
     * supplying other expressions must keep the aliases TOTAL, RCV, TRANS and COUNTT, which the
     * outer query reads.
     */
    protected String getColumnsToQuery() { 
       return " sum(((INOCTETS*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))+((OUTOCTETS*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))) AS TOTAL,sum(((INOCTETS*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))) as RCV ,sum(((OUTOCTETS*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))) as TRANS,count(ID) as COUNTT ";
    }
    /**
     * Type 1 orders by AVGG descending, type 2 ascending, and any other type by DISPLAYNAME
     * without a limit. MySQL writes LIMIT 0, N; PostgreSQL writes LIMIT N OFFSET 0; MSSQL only
     * orders. An unrecognised database gets no clause.
     */
    private String getOrderBy(WidgetParams params,String dbType) {

        if (dbType.equals("MYSQL")) {

            switch (params.range.type) {

                case 1: // top N
                    return " order by AVGG DESC LIMIT 0, " + params.range.showOnly;
                case 2: // bottom N
                    return " order by AVGG LIMIT 0, " + params.range.showOnly;
                default:
                    return " order by DISPLAYNAME";
            }
        } else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {

                case 1: // top N
                    return " order by AVGG DESC";
                case 2: // bottom N
                    return " order by AVGG";
                default:
                    return " order by DISPLAYNAME";
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {

                case 1: // top N
                    return " order by AVGG DESC LIMIT " + params.range.showOnly + " OFFSET 0";
                case 2: // bottom N
                    return " order by AVGG LIMIT " + params.range.showOnly + " OFFSET 0";
                default:
                    return " order by DISPLAYNAME";
            }
        }
        return "";
    }
   private List getResult(String unionQuery,WidgetParams params){
        System.out.println(" DeviceIntfUtil--> " + unionQuery);
        List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection conn = null;
        
    // NmsUtil.leeEnabled selects the report connection; otherwise the regular pooled connection is
    // used.
    if (!NmsUtil.leeEnabled) {
                NmsUtil.relapi.getConnectionPool();
                conn = ConnectionPool.getInstance().getConnection();
            } else {
                NmsUtil.relapi.getConnectionPool();
                conn = ConnectionPool.getInstance().getReportConnection();
            }
            try {
            ps=conn.prepareStatement(unionQuery);
            rs=ps.executeQuery();
            rs.getMetaData().getColumnCount();
            List row = null;
            String source=null;
            String displayName=null;
            // Columns 1 and 2 name the same device on every row, so only the last row's values are
            // kept for the request. With no rows both attributes are null.
            while(rs.next()){
                source=rs.getString(1);
                displayName=rs.getString(2);
                row=new ArrayList();
                row.add(rs.getObject(3));
                row.add(rs.getObject(4));
                row.add(rs.getString(5));
                row.add(round(rs.getFloat(6)));
                row.add(round(rs.getFloat(7)));
                row.add(round(rs.getFloat(8)));
                String speed = opmUtil.getFormattedIfSpeed(rs.getLong(9));
                row.add(speed+"/"+opmUtil.getFormattedIfSpeed(rs.getLong(10)));// converts the speed in Mbps and Gbps also
                toRet.add(row);
            }                                            
           params.request.setAttribute("source",source);
           params.request.setAttribute("displayName",displayName);
        } catch (Exception e) {
            // A failure is only printed, and the caller gets the rows read before it, possibly
            // none.
            e.printStackTrace();
        }

 finally{
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ee) {}

                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception ee) {}

            }
        
        
        return toRet;
    }

    /**
     * Caps at 100 without rounding: 42.5 stays 42.5, while a TOTAL of 60 + 70 = 130 becomes 100.
     */
    protected Object round(float utilVal) {
        return new Float((utilVal < 100)?utilVal:100);
    }
    
    /**
     * Loads the association for widgetAssocID together with its WidgetMOIDDetails row, joined on
     * ASSOCIATIONID to ID. Both showEdit and saveEdit start from this object.
     */
    private DataObject getDataObject(Long widgetAssocID) throws DataAccessException {

        SelectQuery sqi = WidgetUtil.getWidgetSQ(widgetAssocID);
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));

        return DataAccess.get(sqi);
    }

    /**
     * A customer user sees only their own devices and any other user sees all. The saved device,
     * settings and coloring are then copied onto the request.
     */
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try {
            String userName = WidgetUtil.getUserNameIfCustomer(request);
            if(userName != null){
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
            }
            else{
                request.setAttribute("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
            }
            DataObject widgetDO = getDataObject(widgetAssocID);

            WidgetUtil.setMoIDInRequest(widgetAssocID, request);
            WidgetUtil.setValuesInRequest(widgetDO, request);
            WidgetUtil.setColoringValuesInRequest(widgetDO, request);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return (trafficUtil)?"editDeviceIntfColor":"editDeviceIntf";
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try
        {
            DataObject widgetDO = getDataObject(widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            // A missing or non-numeric deviceID makes new Long throw NumberFormatException, which
            // this catch does not wrap.
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long((String)request.getParameter("deviceID")));
            WidgetUtil.setColoringValuesInDO(widgetDO, request);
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
}
