/*
 * Builds a URL response-time report and dashboard widget that gives, for each monitored URL, the
 * minimum, maximum and average of its polled values over a time range. getData builds one
 * aggregate SELECT per statistics table returned by DynamicTableHandler, joins these with UNION
 * ALL, and then aggregates the union again per URL. The ordering and row limit use
 * database-specific syntax from getOrderBy. generateReport and generateWidget both wrap getData's
 * rows with localised headers, while showEdit and saveEdit load and store the widget's settings
 * through DataAccess. When the first table is a daily table and returns no rows, the query is
 * rebuilt over the hourly tables.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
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
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLResponseTimeReports extends DefaultWidgetDataSource implements ReportDataSource{

        /**
         * Five localised column headers, shared by the report and the widget; only the average
         * header carries the ms unit.
         */
        private String[] localisedColumnNames = new String[] {
                NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),NmsUtil.GetString("webclient.reports.tags.DeviceName"),
                NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),
                NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"),
                NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")+" (ms)"
        };

        /**
         * Any DataNotFoundException from getData propagates unchanged; on success the rows are
         * tagged with ResponseType URL in the additional data.
         */
        public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
            ReportResponse toRet = new ReportResponse();
            toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
            toRet.pageDef = "deviceList";
            toRet.reportData = getData(params);
            Map addtnlData = new HashMap();
            addtnlData.put("ResponseType", "URL");
            toRet.additionalRespData = addtnlData;
            return toRet;
        }

        /**
         * Copying needs no extra rows for this report, so it reports success without writing to
         * toWrite.
         */
        public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
            return true;
        }

        public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
            WidgetResponse response = new WidgetResponse();
            List data = getData(params);
            response.reportData = data;
            params.request.setAttribute("headersList", new ArrayList<String>(Arrays.asList(localisedColumnNames)));
            // UrlData is set only when rows exist, so the attribute is absent from the request
            // when there is no data.
            if(!data.isEmpty())
                params.request.setAttribute("UrlData", data);
            response.forward = "UrlRes";
            return response;
        }

        public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException{
            DataObject widgetDO;
            try {
                widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
                // categoryList and categoryDispList are parallel lists: ID "0" pairs with the
                // all-devices label, "1" with Server, and "6" with DomainController.
                request.setAttribute("categoryList", new ArrayList<String>(Arrays.asList(new String[]{"0", "1",  "6"})));
                request.setAttribute("categoryDispList", new ArrayList<String>(Arrays.asList(new String[]{NmsUtil.GetString("webclient.reports.alldevices.id"), "Server", "DomainController"})));
                // The ReportDefaultCategory row is looked up through the WidgetAssociation row; if
                // present, its CategoryDefinition supplies the preselected CATEGORYID, otherwise
                // "0" (all devices) is preselected.
                Row tempRow = widgetDO.getRow("ReportDefaultCategory",widgetDO.getRow("WidgetAssociation"));
                if (tempRow != null) {
                    request.setAttribute("category",widgetDO.getRow("CategoryDefinition",tempRow).get("CATEGORYID").toString());
                }else{
                    request.setAttribute("category","0");
                }
                WidgetUtil.setBVInRequest(widgetDO, request); 
                WidgetUtil.setTimeRangeInRequest(widgetDO, request);
                return "editTimeRange";
            } catch (DataAccessException e) {
                throw new WidgetException(e);
            }
        }

        /**
         * Reloads the widget's data object, copies the request's form values into it, and writes
         * it back in one update; a DataAccessException is rethrown as WidgetException.
         */
        public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException{
            DataObject toUpdate;
            try {
                toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
                WidgetUtil.setValuesinDO(toUpdate, request);
                DataAccess.update(toUpdate);
           } catch (DataAccessException e) {
                throw new WidgetException(e);
            }
        }

        private List getData(ReportParams params) throws DataNotFoundException {
            long startTime = params.time.startTime;
            long endTime = params.time.endTime;
            // Raw time windows longer than 45 days are refused: 45 * 86400000 ms is 3,888,000,000
            // ms, and the long suffix keeps this product from overflowing int. The error message
            // is placed on the request before the exception is thrown.
            if(params.time.timeWindow &&  endTime - startTime > 45 * 86400000L){
                params.request.setAttribute("errorMessage",NmsUtil.GetString("webclient.reports.tags.changePeriod"));
                throw new DataNotFoundException();
            }
            // If no statistics table covers the range, there is nothing to query.
            List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime,params.time.timeWindow);
            if(tableList.isEmpty()){
                throw new DataNotFoundException();
            }
            OpManagerUtil opmUtil = OpManagerUtil.getInstance();
            String dbType = PureServerUtils.getDatabaseName();
            String selPrefix = "";
            // MySQL and PostgreSQL limit rows with a trailing LIMIT from getOrderBy, but MSSQL
            // needs TOP right after SELECT. TOP is added only when range.type is nonzero and
            // showOnly is positive; for example, type 1 with showOnly 10 gives "select Top 10
            // DISPLAYNAME,...". For any other database name, selPrefix stays empty.
            if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
                selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
            }else if(dbType.equals("MSSQL")){
                String topStr = "";
                if(params.range.type != 0 && params.range.showOnly > 0){
                    topStr = "Top "+params.range.showOnly;
                }
                selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,min(";
            }
            String timeBlock = ReportUtil.getTimeBlock(params);
            StringBuffer categoryBlock = new StringBuffer();
            // A nonzero logical group chooses the logical-group filter; otherwise the
            // category-and-BV block is used.
            if(params.logicalGroupId!=0) {
            	    categoryBlock=ReportUtil.getCategoryAndLogicalGroupBlockResponse(params);			
            }else{
        		 categoryBlock = ReportUtil.getCategoryAndBVBlock(params);
        	 }
            Iterator it = tableList.iterator();
            String tableName = (String)it.next();
            // Only the first table's name decides whether the tables are daily or today's raw
            // table, and that choice applies to every table in the union.
            boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
            // Today's raw table has no MINVALUE/MAXVALUE columns, only VAL
            boolean isTodaysTable = !isDailyTable && !tableName.startsWith("STATSDATA_HOURLY");
            StringBuffer selQueryBuf = new StringBuffer(selPrefix);
            // Per-table template: only OpManagerUrlStatusPoll polls with non-negative VAL are
            // counted, the average is rounded to two decimals, and $tableName is the placeholder
            // replaced for each table below.
            selQueryBuf.append("MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),2) as val,PROTOCOL,PARENTKEY from $tableName as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME = 'OpManagerUrlStatusPoll' AND VAL>=0 INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
            String customerId = params.customerId != null ? params.customerId.toString(): null;
            // The customer ID goes into the ON clause of the ManagedObject join, which limits rows
            // to that SITEID.
            if(customerId != null) {
            	selQueryBuf.append(" and mo.SITEID in(").append(customerId).append(")");
            }
            StringBuffer addBuf = categoryBlock;
            // OpManagerObject is joined only when there is a filter block, because the block's
            // conditions are appended to this join.
            if(addBuf.length() > 0){
                selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.PARENTKEY=OpManagerObject.NAME").append(addBuf);
            }

            selQueryBuf.append(" WHERE ");
            selQueryBuf.append(timeBlock);
            selQueryBuf.append(" group by PARENTOBJ,DISPLAYNAME,PROTOCOL,PARENTKEY");

            // Each table gets its own copy of the template with $tableName replaced, and the
            // copies are joined with UNION ALL so that every per-table row reaches the outer
            // aggregate. For example, tables A and B give "...from A as statsD ... UNION ALL
            // ...from B as statsD ...".
            StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
            while(it.hasNext()){
                unionSelQuery.append(" "+"UNION ALL"+" ");
                unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String)it.next()));
            }
            String qryPrefix = "";
            if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){
            	 qryPrefix = "select DISPLAYNAME,DNSNAME,min(min) as min,max(max) as max,ROUND(avg(val),2) as val,PROTOCOL,PARENTOBJ ";
            }else if(dbType.equals("MSSQL")){
                String topStr = "";
                if(params.range.type != 0 && params.range.showOnly > 0){
                    topStr = "Top "+params.range.showOnly;
                }
            	 qryPrefix = "select "+topStr+" DISPLAYNAME,DNSNAME,min(min) as min,max(max) as max,ROUND(avg(val),2) as val,PROTOCOL,PARENTOBJ ";
            }
            // The outer query aggregates again: the min of the minimums, the max of the maximums,
            // and a plain average of the per-table averages, which is not weighted by sample
            // count. The left join to Node adds DNSNAME through PARENTKEY, so a URL without a Node
            // row keeps a null DNSNAME.
            String query = qryPrefix+"from ( "+unionSelQuery.toString()+" ) as temp left join Node on temp.PARENTKEY=Node.NAME group by PARENTOBJ,DISPLAYNAME,PROTOCOL,DNSNAME "+getOrderBy(params, dbType);
            // Replacing MINVALUE and MAXVALUE with VAL lets the same template run against today's
            // raw table as min(VAL) and max(VAL).
            if(isTodaysTable) {
            	query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");
            	query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");
            }
            OpManagerLogger.printLog(4,"WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);
            List data = null;
            // v2 callers receive the maps from getV2Data; all other callers receive ReportUtil's
            // rows.
            if("v2".equals(params.apiVersion)){
                data = getV2Data(query);
            }else{
                data = ReportUtil.getResultWithOutNumericType(query);
            }
            // No daily data yet: fall back to the hourly tables
            if(data.isEmpty() && isDailyTable){
                // The fallback reuses the same template, so all filters stay the same, over the
                // hourly tables for the same range; the MINVALUE/MAXVALUE replacement is not
                // applied here.
                tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
                 if(tableList.isEmpty()){
                     throw new DataNotFoundException();
                 }
                it = tableList.iterator();
                tableName = (String)it.next();//No i18N
                unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));//No i18N
                while(it.hasNext()){
                    unionSelQuery.append(" "+"UNION ALL"+" ");//No I18N
                    unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String)it.next()));//No I18N
                }
                query = qryPrefix+"from ( "+unionSelQuery.toString()+" ) as temp left join Node on temp.PARENTKEY=Node.NAME group by PARENTOBJ,DISPLAYNAME,PROTOCOL,DNSNAME "+getOrderBy(params,dbType);//No I18N
                OpManagerLogger.printLog(4,"WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);//No i18N
                if("v2".equals(params.apiVersion)){//No I18N
                    data = getV2Data(query);
                }else{
                    data = ReportUtil.getResultWithOutNumericType(query);
                }
            }
            return data ;
        }
    /**
     * Runs the query on a pooled connection and maps each row by column position: 1 is the display
     * name, 3 is min, 4 is max, 5 is the formatted average, and 7 (PARENTOBJ) is stored as name.
     * Any exception is printed and the rows read so far are returned, so a failure gives a partial
     * or empty list instead of an exception.
     */
    protected List getV2Data(String query){
        List dataList = new ArrayList();
        ResultSet rs = null;
        Statement stmt = null;
        HashMap hMap = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            while(rs.next()){
                hMap = new HashMap();
                hMap.put("displayName", rs.getString(1));
                // min and max are read as long, so fractional values are truncated and SQL NULL
                // becomes "0".
                hMap.put("min","" + rs.getLong(3));
                hMap.put("max","" + rs.getLong(4));
                hMap.put("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                hMap.put("name",rs.getString(7));//No i18N
                dataList.add(hMap);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                // The statement and result set are closed in finally, so they are closed on both
                // success and failure.
                if(stmt != null){
                    stmt.close();
                }
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){
               e.printStackTrace();
            }
        }
        return dataList;
    }

       /**
        * Orders by val descending for type 1 and ascending for type 2, and otherwise by
        * DISPLAYNAME. For type 1 with showOnly 5, MySQL gets " order by val DESC LIMIT 0, 5" and
        * PostgreSQL gets " order by val DESC LIMIT 5 OFFSET 0". MSSQL gets no limit here because
        * TOP is already in its select prefix. An unknown database gets an empty string, so no
        * ordering is applied.
        */
       private String getOrderBy(ReportParams params,String dbType){
            if(dbType.equals("MYSQL")){
                switch(params.range.type){
                    case  1:
                        return " order by val DESC LIMIT 0, " + params.range.showOnly;
                    case  2:
                        return " order by val LIMIT 0, " + params.range.showOnly;
                    default:
                        return " order by DISPLAYNAME";
                }
            }else if(dbType.equals("MSSQL")){
                switch(params.range.type){
                    case  1:
                        return " order by val DESC";
                    case  2:
                        return " order by val";
                    default:
                        return " order by DISPLAYNAME";
                }
            }else if(dbType.equals("POSTGRESQL")){
                switch(params.range.type){
                    case  1:
                        return " order by val DESC LIMIT "+ params.range.showOnly+" OFFSET 0";
                    case  2:
                        return " order by val LIMIT "+ params.range.showOnly+" OFFSET 0";
                    default:
                        return " order by DISPLAYNAME";
                }
            }
            return "";
        }
    }
