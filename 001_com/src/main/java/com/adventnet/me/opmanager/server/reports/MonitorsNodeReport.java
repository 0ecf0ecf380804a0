/*
 * Builds a per-device table of minimum, maximum and average values for the one graph linked to a
 * report or widget over a chosen time range. generateReport and generateWidget both call getData.
 * getData first calls getGraphNameBlock, which resolves the graph, adds the average column header
 * and replaces the response's additional data. It then builds one SQL template containing a
 * $tableName placeholder, repeats it as a UNION ALL across the statistics tables covering the
 * range, wraps it in an outer per-device aggregation with database-specific ordering and limits,
 * and runs it. Widget results are looked up in and registered with OpmanagerReportCache, and
 * saveEdit evicts a widget's cache entry after saving its settings.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorsNodeReport extends DefaultWidgetDataSource implements ReportDataSource {
    /**
     * View definition name copied into every report response; protected so subclasses can supply
     * their own.
     */
    protected String pageDef = "deviceList";
    /**
     * Forward target set on freshly built widget responses; empty by default.
     */
    protected String widgetForward = "";

    /**
     * Base headers for device name, minimum and maximum. getGraphNameBlock appends the average
     * column, so the final header order matches the query's DISPLAYNAME, min, max and val columns.
     */
    protected String[] localisedColumnNames = {NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue")};

    /**
     * Used by the per-table subquery when the period is not "lastpolled", so each table
     * contributes one aggregated row per device, display name and numeric type.
     */
    private static final String GROUP_BY_BLOCK = " group by PARENTOBJ, DISPLAYNAME, NUMERICTYPE";
    
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        // The headers are copied into a growable ArrayList because getGraphNameBlock adds to them;
        // a list from Arrays.asList alone is fixed-size and would throw on add.
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        toRet.pageDef = pageDef;
        toRet.reportData = getData(params, toRet);
        return toRet;
    }
    
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        try {
            Row monRow = new Row("MonitorReport");
            monRow.set("REPORTID", toCopyID);
            // Reuses the original report's GRAPHID for the copy. The row is only added to the
            // caller's DataObject and is written when the caller persists it.
            monRow.set("GRAPHID", (DataAccess.get("MonitorReport", new Criteria(new Column("MonitorReport", "REPORTID"), originalID, QueryConstants.EQUAL)).getRow("MonitorReport")).get("GRAPHID"));
            toWrite.addRow(monRow);
            return true;
        } catch(DataAccessException dae) {
            throw new ReportException(dae);
        }
    }
    
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {        
    	 OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
    	 // The cache is keyed by report ID, and a hit is returned as is without running any query.
    	 WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID);
    	 if(cachedRep != null)	
    	   {
    		 OpManagerLogger.printLog(1,"[MonitorsNodeReport]"+"::"+params.reportID+"::"+"cache response is "+cachedRep.reportData);
			 return cachedRep;
    	   }
        WidgetResponse toRet = new WidgetResponse();
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        toRet.reportData = getData(params, toRet);
        // Takes the "tableNames" entry out of the additional data so it is not part of the
        // response, and passes it to the cache registration.
        List tableNames = (List)toRet.additionalRespData.remove("tableNames");
        OpManagerLogger.printLog(1,"[MonitorsNodeReport]"+"::"+params.reportID+"::"+"Before putting to cache the response is "+toRet.reportData);
        OpManagerUtil.getInstance().addWidgetIDAssociatedWithTable(params.reportID,reportCache,toRet,tableNames);
        OpManagerLogger.printLog(1,"[MonitorsNodeReport]"+"::"+params.reportID+"::"+"After putting to cache the response is "+toRet.reportData);
        toRet.forward = widgetForward;
        return toRet;
    }
    
    /**
     * Builds and runs the SQL for the requested range. On a daily-table miss it retries once
     * against the hourly tables. Returns rows in the form produced by getTopNData or ReportUtil,
     * depending on the API version.
     */
    private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        
        // custom time windows are limited to 45 days
      	if (params.time.timeWindow) {
			// 3888000000 ms is 45 × 86,400,000 ms, or 45 days. A custom window exactly 45 days
			// long passes; anything longer sets an error message on the request and fails.
			if ((endTime - startTime) > 3888000000L) {
				params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
				throw new DataNotFoundException(); // No I18N
			}
		}
        // An empty table list means no stored data covers the range.
        List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);
        if(tableList.isEmpty()) {
        	throw new DataNotFoundException();
        }
        Iterator it = tableList.iterator();
        String tableName = (String)it.next();
        // Only the first table's name decides the table kind for the whole union. A table that is
        // neither daily nor hourly gets MINVALUE and MAXVALUE rewritten to VAL in the final query.
        boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
        boolean isTodaysTable = !(isDailyTable || tableName.startsWith("STATSDATA_HOURLY"));
        
    	OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String dbType = PureServerUtils.getDatabaseName();
        
        // Row cap passed to ReportUtil.getOrderBy for the MSSQL per-table ordering.
        final int MAX_ROWS = 10;
        String selPrefix = "", qryPrefix = "";
        boolean isIncludeOrderBy = false;        
        // Must run before the query is built. It throws DataNotFoundException when no monitor is
        // linked to the report, and it also changes the response's headers and additional data.
        StringBuffer graphNameBlock = getGraphNameBlock(params, resp);
        
        String timeBlock = ReportUtil.getTimeBlock(params);
        StringBuffer selQueryBuf = new StringBuffer();
        	
    	// For "lastpolled", the inner subquery finds each poll ID's latest TTIME, then joins back
    	// to the same table to fetch VAL at that time. The joins and WHERE appended below fall
    	// inside this subquery, which is closed after the WHERE clause.
    	if (params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")) {	
    		selQueryBuf.append("(select statsOut.POLLID,DISPLAYNAME,statsSub.PARENTOBJ,VAL,TTIME,NUMERICTYPE from $tableName as statsOut inner join (select POLLID,DISPLAYNAME,PolledData.PARENTOBJ,max(TTIME) as maxtime,PolledData.NUMERICTYPE from $tableName as statsD");
    	} else {
    		// Only MYSQL, POSTGRESQL and MSSQL set a select prefix here.
    		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
    			selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
    		} else if (dbType.equals("MSSQL")) {
    			String topStr = "";
    			// MSSQL has no LIMIT, so each per-table subquery is capped with TOP at ten times
    			// the requested count, e.g. showOnly 5 gives "Top 50". The ORDER BY is then
    			// enabled so that TOP keeps the highest or lowest rows.
    			if (params.range.type != 0 && params.range.showOnly > 0) {
    				topStr = "Top "+(params.range.showOnly * 10);
    				isIncludeOrderBy = true;
    			}
    			selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,min(";
    		}
    		// Per-table aggregates. The rounding precision comes from ReportUtil.
    		selQueryBuf.append("(").append(selPrefix).append("MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL)," + ReportUtil.getInstance().getRoundOffVal() + ") as val,PolledData.NUMERICTYPE from $tableName as statsD");
    	}
    	
    	// The GRAPHTOPOLLMAP join limits rows to polls mapped to this report's graph. The
    	// ManagedObject join gives the device filters below something to attach to.
    	selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID").append(graphNameBlock).append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
    	
    	String customerId = params.customerId != null ? params.customerId.toString():null;
    	// The site filter is appended to the ManagedObject join's ON clause, using whatever
    	// params.customerId.toString() yields.
    	if(customerId != null){
	    	selQueryBuf.append(" and mo.SITEID in(").append(customerId).append(")");
    	}
    	if (params.category != null) {
    		String catBlock =  " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'";
    		// Single quotes are doubled before substitution so the category value stays inside its
    		// quoted SQL literal.
    		catBlock = OpManagerUtil.getInstance().findAndReplaceAll(catBlock,"\\$CATEGORY",params.category.replace("'", "''"));
    		selQueryBuf.append(catBlock);
    	}
        
        // Only one scope filter applies, in this order: selected logical groups, then a business
        // view, then the business views mapped to the user.
        if (params.logicalGroupId != 0) {
            String lgBlock = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )";
            // toIdList rebuilds the ID string from parsed longs, so only digits and commas reach
            // the IN list.
            lgBlock = OpManagerUtil.getInstance().findAndReplaceAll(lgBlock, "\\$LOGICALGROUP", toIdList(params.selectedGroupIds));
            selQueryBuf.append(lgBlock);
        }
        else if (params.bview != null) {
            String bName = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'";
            bName = OpManagerUtil.getInstance().findAndReplaceAll(bName, "\\$BVIEW", params.bview.replace("'", "''"));
            selQueryBuf.append(bName);
        }
        else if (params.userName != null) {
        	String userName_block	= " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME='$USERNAME'";
        	userName_block	= OpManagerUtil.getInstance().findAndReplaceAll(userName_block,"\\$USERNAME",params.userName.replace("'", "''"));
        	selQueryBuf.append(userName_block);
        }         
        
        // ReportUtil supplies the time condition for the range, applied to each table.
        selQueryBuf.append(" WHERE ").append(timeBlock);	
    	if (params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")) {	
    		// Closes the "lastpolled" subquery and keeps only the row of each poll ID whose TTIME
    		// equals its latest time.
    		selQueryBuf.append(" group by POLLID,DISPLAYNAME,PARENTOBJ,NUMERICTYPE ) as statsSub on statsSub.POLLID=statsOut.POLLID and statsSub.maxtime=statsOut.TTIME");
    	} else {
    		selQueryBuf.append(GROUP_BY_BLOCK);
    	}
    	
    	if (isIncludeOrderBy) {
    		selQueryBuf.append(ReportUtil.getOrderBy(params, MAX_ROWS, dbType, "val"));
    	}
    	// Closes the parenthesis opened at the start of the template, so each table's query is a
    	// parenthesised UNION member.
    	selQueryBuf.append(")");
    	
    	// The same template is substituted once per table. For a range spanning two daily tables,
    	// that gives two members joined by UNION ALL, which keeps every row for the outer
    	// aggregation.
    	StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
        while(it.hasNext()) {
        	unionSelQuery.append(" UNION ALL ");
        	unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String)it.next()));
        }
    	
        // The outer select merges per-table rows. For "lastpolled" it aggregates the latest VALs
        // directly. Otherwise it takes the minimum of minimums, the maximum of maximums and the
        // average of the per-table averages; for example, tables averaging 10 and 20 give 15
        // whatever their row counts.
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
        	if (params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")) {	
        		qryPrefix = "select DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, ROUND(avg(VAL)," + ReportUtil.getInstance().getRoundOffVal() + ") as val,NUMERICTYPE ";
        	} else {
        		qryPrefix = "select DISPLAYNAME,PARENTOBJ,min(min),max(max),ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val,NUMERICTYPE ";	
        	}
        } else if (dbType.equals("MSSQL")) {
        	String topStr = "";
        	// The outer MSSQL TOP uses the plain requested count, since the final ordering is
        	// added after the grouping.
        	if(params.range.type != 0 && params.range.showOnly > 0)
        		topStr = "Top "+params.range.showOnly;
        	if(params.time.timePeriod != null && params.time.timePeriod.equals("lastpolled")){	
        		qryPrefix ="select "+ topStr + " DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, avg(VAL) as val,NUMERICTYPE ";	
        	}
        	else
        	qryPrefix ="select "+ topStr + " DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val,NUMERICTYPE ";
        }
        // getOrderBy adds the final sort and, for MySQL and PostgreSQL, the row limit.
        String query = qryPrefix+"from ( "+unionSelQuery.toString()+" ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE "+getOrderBy(params, dbType);
        // The rewrite applies to the whole query text, so every MINVALUE and MAXVALUE column
        // reference in each union member reads VAL instead.
        if(isTodaysTable) {
        	query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");
        	query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");
        }
        // Subclasses may return a clause that is appended after the "root" alias. The default null
        // leaves the query unwrapped.
        String thresholdVal = getThresholdValue(params);
        if(thresholdVal != null) {
        	query = "select * from ("+query+") as root"+thresholdVal;
        }
        OpManagerLogger.printLog(1,"WidgetID/ReportID : "+params.reportID+" : "+params.name+" Widget/Report Query : \n"+query);
        List data = new ArrayList();
        // The "v2" API gets Properties rows built by getTopNData; other versions use ReportUtil's
        // result format.
        if ("v2".equals(params.apiVersion)) {
            data = getTopNData(query);
        } else {
            data = ReportUtil.getResultWithNumericType(query);
        }
        // An empty result from daily tables triggers one retry over the hourly tables for the same
        // range. The retry reuses the already built template and outer prefix and rebuilds the
        // union in the same way.
        if (data.isEmpty() && isDailyTable) {
        	tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
        	if(tableList.isEmpty()) {
        		throw new DataNotFoundException();
        	}
            it = tableList.iterator();
            tableName = (String)it.next();
        	unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
            while(it.hasNext()) {
            	unionSelQuery.append(" UNION ALL ");
            	unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String)it.next()));
            }

            query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE " + getOrderBy(params, dbType);
            OpManagerLogger.printLog(4,
                            "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Widget/Report Query : \n" + query);
            if ("v2".equals(params.apiVersion)) {
                data = getTopNData(query);
            } else {
                data = ReportUtil.getResultWithNumericType(query);
            }
        }
        return data;
    }
    
    /**
     * Reads columns by position, so the select lists built in getData must keep this order:
     * display name, parent object, min, max, average, numeric type. Numeric type 3 is formatted as
     * a decimal; any other type is truncated to a long, e.g. 42.9 becomes "42". If an exception
     * occurs, it is printed and the rows read so far are returned.
     */
    protected List getTopNData(String query) {
        List dataList = new ArrayList();
        ResultSet rs = null;
        Statement stmt = null;
        Properties prop = null;
        try {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                prop = new Properties();
                prop.setProperty("displayName", rs.getString(1));
                prop.setProperty("name", rs.getString(2));
                if (rs.getInt(6) == 3) {
                    prop.setProperty("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(3)));
                    prop.setProperty("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(4)));
                    prop.setProperty("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                } else {
                    prop.setProperty("min", "" + (long)rs.getDouble(3));
                    prop.setProperty("max", "" + (long)rs.getDouble(4));
                    prop.setProperty("value", "" + (long)rs.getDouble(5));
                }
                dataList.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(stmt !=null){stmt.close();}
                if(rs !=null){rs.close();}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataList;
    }
    /**
     * Returns the join fragment ending in the report's GRAPHID. As side effects it replaces
     * resp.additionalRespData with a map holding only MonitorName, and it appends the average
     * header with the graph's y-axis text, so resp.headers must be a growable list.
     */
    protected StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException {
        StringBuffer sb = new StringBuffer();
        sb.append(" INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=");

        SelectQuery sqi = new SelectQueryImpl(new Table("MonitorReport"));
        sqi.addSelectColumn(new Column("MonitorReport", "*"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.addJoin(new Join("MonitorReport", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        // MonitorReport is joined to GRAPHDETAILS on GRAPHID, so a report whose graph has no
        // details row yields no MonitorReport row either.
        sqi.setCriteria(new Criteria(new Column("MonitorReport", "REPORTID"), params.reportID, QueryConstants.EQUAL));
        
        try {
            DataObject monDO = DataAccess.get(sqi);
            Row monRow = monDO.getRow("MonitorReport");
            if(monRow == null) {
                throw new DataNotFoundException("Monitor not associated.");
            }
            else {
                sb.append(monRow.get("GRAPHID"));
                Map graphMap = new HashMap();
                graphMap.put("MonitorName", monDO.getRow("GRAPHDETAILS").get("GRAPHNAME"));
                resp.additionalRespData = graphMap;
                ((List)resp.headers).add(NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")+" - "+monDO.getRow("GRAPHDETAILS", monRow).get("YAXISTEXT"));
            }
        } catch(DataAccessException dae) {
            throw new DataNotFoundException(dae);
        }
        return sb;
    }
    
    /**
     * Hook for subclasses to add a filter on the aggregated rows; see its use in getData.
     */
    protected String getThresholdValue(ReportParams params) {
        return null;
    }

    /**
     * Turns a comma-separated ID string into a list of parsed longs. For example, " 3, ,7" becomes
     * "3,7": blank entries are skipped, any non-numeric entry raises DataNotFoundException, and
     * null input returns null.
     */
    private static String toIdList(String ids) throws DataNotFoundException {
        if (ids == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            long value;
            try {
                value = Long.parseLong(trimmed);
            } catch (NumberFormatException nfe) {
                throw new DataNotFoundException();
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Range type 1 sorts by value descending and type 2 ascending, with ties broken by name; any
     * other type sorts by name only. MySQL and PostgreSQL express the row limit in their own
     * syntax, MSSQL relies on the TOP already in the select, and any other database gets no
     * clause.
     */
    private String getOrderBy(ReportParams params, String dbType) {
    	if(dbType.equals("MYSQL")) {
    		switch (params.range.type) {
	    		case 1: return " order by VAL DESC,DISPLAYNAME LIMIT 0, "+params.range.showOnly;
	    		case 2: return " order by VAL,DISPLAYNAME LIMIT 0, "+params.range.showOnly;
	    		default: return " order by DISPLAYNAME";
			}
    	}
    	else if(dbType.equals("MSSQL")) {
    		switch (params.range.type) {
	    		case 1: return " order by VAL DESC, DISPLAYNAME";
	    		case 2: return " order by VAL, DISPLAYNAME";
	    		default: return " order by DISPLAYNAME";
			}
    	}
    	else if(dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1: return " order by VAL DESC,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";
                case 2: return " order by VAL,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";
                default: return " order by DISPLAYNAME";
            }
        }
    	return "";
    }
    
    @Override
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request);
            if(NmsUtil.getServerRole()!=1) {
            	addLastPolledTimeInterval(request, response);
            }
            return "editTimeRangeColor";
        } catch(DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Loads the widget's rows, overwrites them from the request and persists them.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
            try
            {
             // Evicting the widget makes the next generateWidget rebuild it with the new settings.
             // An eviction failure is only logged, so the save itself still succeeds.
             OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            }
            catch(Exception exception)
            {
             OpManagerLogger.printLog(1,"WidgetID/ReportID : "+widgetAssocID+" could not delete this widgetID from the cache :"+exception.getMessage());
            }
            
        } catch(DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }
    
    /**
     * Prepends the localized "last polled" label to timeListValues and the "lastpolled" key to
     * timeLists, keeping both arrays aligned by index. If either attribute is missing,
     * Arrays.asList throws, and the exception is wrapped in a WidgetException.
     */
    public void addLastPolledTimeInterval(HttpServletRequest request, HttpServletResponse response) throws WidgetException {
    	try {
    		String[] timeListValue = (String[])request.getAttribute("timeListValues");
    		LinkedList<String> timeListValueLL = new LinkedList<>(Arrays.asList(timeListValue));
    		timeListValueLL.addFirst(NmsUtil.GetString("webclient.reports.timeframe.lastpolled"));
            request.setAttribute("timeListValues",timeListValueLL.toArray(new String[(timeListValueLL.size())]));
    		String[] timeList = (String[])request.getAttribute("timeLists");
    		LinkedList<String> timeListLL = new LinkedList<>(Arrays.asList(timeList));
    		timeListLL.addFirst("lastpolled");
    		request.setAttribute("timeLists",timeListLL.toArray(new String[(timeListLL.size())]));
    	} catch(Exception e) {
    		throw new WidgetException(e);
    	}
    }
}
