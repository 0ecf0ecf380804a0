/*
 * Builds a dashboard widget listing devices that currently have alarms, one row per alarm group,
 * by running a single SQL query assembled in two layers. `getSubQuery` builds a grouped, filtered
 * alarm table named `MiniAlert`, and `getMainQuery` wraps it with a join to `ManagedObject` for
 * display names and a final sort. While the SQL is built, bind values and their types are appended
 * to two parallel lists in the same order as the `?` placeholders, and
 * `ReportUtil.addPreparedStatementValues` later binds them in that order. `generateWidget` returns
 * either the flat v2 list from `getV2Data` or the inherited view data, and always forwards to the
 * `RecentAlarms` view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public  class DevicesWithAlarms extends RecentAlarmWidget {
     public DevicesWithAlarms(){
        super();
        // Sets the inherited `opClear` and `type` fields right after the superclass constructor
        // runs.
        opClear = "false";
        this.type = "DevicesWithAlarms";
    }
     
     /**
      * Any exception from data loading is printed and swallowed, so the caller still gets a
      * response that forwards to `RecentAlarms` with `DevicesWithAlarms` set, just without report
      * data.
      */
     public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException{

        WidgetResponse response = new WidgetResponse();
        try{
        	if("v2".equals(params.apiVersion)) {
        		
        		 response.reportData = getV2Data( params);
        		
        	}else {
        		Vector viewData = getViewData(params);
        		
        		// Request attributes and report data are set only when there are rows, so an empty
        		// result leaves `reportData` unset.
        		if (!viewData.isEmpty()) {
                    params.request.setAttribute("viewData", viewData);
                    Vector headerVec = null;
                    headerVec = getHeaderList();
                    response.reportData = viewData;
                    params.request.setAttribute("headerList", headerVec);
                }	
        		
        	}
        	
        
        
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        params.request.setAttribute("DevicesWithAlarms", "true");
        response.forward = "RecentAlarms";
        return response;
    }
    
    /**
     * Returns one `Properties` per result row, in the query's sort order, keeping duplicate
     * sources as separate entries; SQL errors are rethrown as `WidgetException` after the result
     * set and statement are closed.
     */
    private   List getV2Data(WidgetParams params)throws WidgetException{
    	List list = new ArrayList<>();
    	
    	 Properties prop = null;
         java.sql.ResultSet rs = null;
         java.sql.PreparedStatement stmt = null;
         ArrayList stmtValues = new ArrayList();
         ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
         try {
             // `getMainQuery` fills `stmtValues` and `stmtTypes` as a side effect, so it must run
             // before the values are bound on the next lines.
             String query = getMainQuery(params, stmtValues, stmtTypes);
             OpManagerLogger.printLog(4,"WidgetID : " + params.reportID + " : " + params.name  + " Widget Query : \n"+query);
             stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
             ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
             rs = stmt.executeQuery();
             while (rs.next()) {

                 prop = new Properties();

                 prop.setProperty("source", rs.getString(1));
                 prop.setProperty("displayName", rs.getString(2));
                 org.apache.commons.lang3.StringEscapeUtils stringEscapeUtils = new org.apache.commons.lang3.StringEscapeUtils();
                 // The alarm text is first trimmed for display, then HTML-escaped so it can be
                 // inserted into markup.
                 prop.setProperty("message", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(OpManagerServerUtil.trimAlarmMessage(rs.getString(3))));
                 // The status icon path is built from the integer severity column, e.g. severity 2
                 // gives `/webclient/devices/images/status2.gif`.
                 prop.setProperty("imgsrc", "/webclient/devices/images/status" + rs.getInt(4) + ".gif");
                 prop.setProperty("entity", rs.getString(5));
                 list.add(prop);
             }
         } catch (SQLException e) {
                 throw new WidgetException(e);
         } finally {
                 OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
         }
    	
    	return list;
    	
    }
    
    /**
     * Same query and row mapping as `getV2Data`, but keyed by source in insertion order, adding
     * the unescaped full message as `tooltipmessage`.
     */
    private Map getData(WidgetParams params) throws WidgetException {
        LinkedHashMap viewData = new LinkedHashMap();
        Properties prop = null;
        java.sql.ResultSet rs = null;
        java.sql.PreparedStatement stmt = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            String query = getMainQuery(params, stmtValues, stmtTypes);
            OpManagerLogger.printLog(4,"WidgetID : " + params.reportID + " : " + params.name  + " Widget Query : \n"+query);
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String source = rs.getString(1);
                prop = new Properties();
                prop.setProperty("displayName", rs.getString(2));
                org.apache.commons.lang3.StringEscapeUtils stringEscapeUtils = new org.apache.commons.lang3.StringEscapeUtils();
                prop.setProperty("message", org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(OpManagerServerUtil.trimAlarmMessage(rs.getString(3))));
                prop.setProperty("tooltipmessage", rs.getString(3));
                prop.setProperty("imgsrc", "/webclient/devices/images/status" + rs.getInt(4) + ".gif");
                prop.setProperty("entity", rs.getString(5));
                // For a source with several rows, each later row replaces the earlier value while
                // the key keeps its first position in the map. The last row in the `DISPLAYNAME`,
                // `seve desc`, `MODTIME` order is the one that remains.
                viewData.put(source, prop);
            }
        } catch (SQLException e) {
                throw new WidgetException(e);
        } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return viewData;
    }
    
    private String getMainQuery(WidgetParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        String subQuery = "";
        String it360SPCondition = "";
        StringBuffer queryBuf = new StringBuffer("select ");
        try {
            subQuery = getSubQuery(params, stmtValues, stmtTypes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Column positions here match the indexes 1–5 read from the result set in `getV2Data` and
        // `getData`.
        queryBuf.append(" SOURCE,DISPLAYNAME,MMESSAGE,seve,ENTITY from ");
        queryBuf.append(subQuery);
        queryBuf.append(" INNER JOIN ManagedObject mo ON MiniAlert.source=mo.NAME ORDER BY DISPLAYNAME,seve desc,MODTIME");
        return queryBuf.toString();
    }
    
    private String getSubQuery(WidgetParams params, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append("(select ");
        // SQL Server rejects `ORDER BY` inside a derived table unless `TOP` is present, and the
        // subquery below ends with an `ORDER BY`.
        if (dbType.equals("MSSQL")) {
                queryBuf.append("Top 10000 ");
        }
        queryBuf.append("SOURCE,ENTITY,MMESSAGE,min(AL.SEVERITY) as seve,MODTIME from Alert AL");
        // `&&` binds tighter than `||`, so this reads as: a customer ID is given, or the SP
        // edition is active and site IDs are given. In the SP edition the site ID list takes
        // precedence over the customer ID.
        if (params.customerId != null || IT360Util.isSPEdition && params.siteIds!=null) {
        	String tempSiteId=params.customerId+"";
        	if(IT360Util.isSPEdition){
        		tempSiteId = params.siteIds;
        	}
            queryBuf.append(" INNER JOIN ManagedObject MO ON AL.SOURCE=MO.NAME AND MO.SITEID in ("+ReportUtil.inQueryFormation(tempSiteId, stmtValues, stmtTypes)+") ");
        }
        if (params.bview != null) {
            queryBuf.append(" INNER JOIN GroupTable GT ON AL.SOURCE=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        }
        // The logical-group join and the per-user filter are mutually exclusive: a non-zero group
        // ID skips the user restriction.
        if (params.logicalGroupId != 0) {
            queryBuf.append(" INNER JOIN ManagedObject MO ON MO.NAME=AL.SOURCE INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (" + ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes) + ")) as GroupMO ON MO.MOID=GroupMO.MANAGEDID");
        } else if (params.userName != null) {
            queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AL.SOURCE", params.userName, stmtValues, stmtTypes) + " ");
        }
        // If the widget has rows in `WidgetAlarmSeverity`, only those severities are kept. A
        // `DataAccessException` is printed and the query continues without that filter.
        try{
            DataObject dObj = getDataObject(params.reportID);
            Iterator it = dObj.getRows("WidgetAlarmSeverity", dObj.getRow("WidgetAssociation"));
            if(it.hasNext()){
                queryBuf.append(" INNER JOIN WidgetAlarmSeverity ws ON AL.SEVERITY=ws.SEVERITY AND ws.ID=? ");
                stmtValues.add(params.reportID);
                stmtTypes.add(ReportUtil.LONG);
            }
        }catch(DataAccessException dae){dae.printStackTrace();}
        // Placeholder order in the finished query is: site IDs, business view, group IDs or user
        // filter, widget ID, category. This is the same order in which values are appended to
        // `stmtValues`.
        queryBuf.append(" where AL.SEVERITY<5 AND CATEGORY NOT IN('URL','OpManager') ");
        if (params.category != null) {
            queryBuf.append(" AND AL.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Grouping keeps the lowest severity number per source/entity/message/time combination as
        // `seve`.
        queryBuf.append(" group by SOURCE,ENTITY,MMESSAGE,MODTIME order by MODTIME desc) as MiniAlert");
        return queryBuf.toString();
    }
}
