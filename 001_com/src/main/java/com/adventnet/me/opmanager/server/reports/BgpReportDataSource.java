/*
 * Builds BGP peer-flap reports and dashboard widgets from the flap archive tables, as a "flap
 * count" view (flaps and total down time per device and peer) or a "flap summary" view (one row
 * per flap with its start, end and length). generateReport and generateWidget both go through
 * processRequest, which reads the "Type" entry from addnlParams, sets headers and the page name,
 * has getPSForFlapCount build and prepare the SQL, binds the queued values with
 * setPreparedStatementValue and turns each result row into a list (reports) or a keyed map
 * (widgets). generateWidget first loads the stored "Type" for the widget so processRequest can
 * pick the view. showEdit, setValuesInRequest and saveEdit carry the widget's edit form settings
 * (business view, logical group, range, time period and top limit) between the stored widget data
 * and the request.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.dynamictables.BgpFlapsTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BgpReportDataSource extends DefaultWidgetDataSource implements ReportDataSource {
    
    /**
     * Shared handler that getPSForFlapCount asks for the archive table names covering a time
     * window.
     */
    private BgpFlapsTableHandler handler = BgpFlapsTableHandler.getInstance();
    /**
     * Used only to turn formatted flap start and end times into localized text in the summary
     * views.
     */
    private PDFUtil pdfUtil = new PDFUtil();

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        return (ReportResponse)processRequest(params, true);
    }
    
    /**
     * Reports nothing to copy and always answers true, so a copy of this report never fails here.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
        return true;
    }
        
    /**
     * Returns a WidgetResponse when isReport is false, so widget callers can cast the result; any
     * exception is printed and the response is still returned with whatever was filled in before
     * the failure.
     */
    private Object processRequest(ReportParams params, boolean isReport)
    {
        final ReportResponse toRet = isReport ? new ReportResponse() : new WidgetResponse();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // True for MSSQL, false for any other named database, and null when no database name
            // is known; a null makes getPSForFlapCount return no statement.
            Boolean dbType = (PureServerUtils.getDatabaseName() == null) ? null : (PureServerUtils.getDatabaseName().equals("MSSQL"));
            // Without a "Type" entry nothing is queried and the caller gets an empty response.
            if (params.addnlParams!=null && params.addnlParams.containsKey("Type"))
            {
                // Only 1 (flap count) and 3 (flap summary) are handled; any other number leaves
                // headers, data and skip lists unset.
                int reportType = Integer.parseInt(""+params.addnlParams.get("Type"));
                List<Integer> skipColumns = null;
                List<Integer> skipHeaders = null;
                Queue queue = new LinkedList<>();
                switch(reportType)
                {
                    case 1:
                        // Clearing the category keeps the category block from ReportUtil out of
                        // the SQL built for this report.
                        params.category = null;
                        toRet.headers = new ArrayList<String>(){{
                                add(NmsUtil.GetString("webclient.reports.name"));
                                add(NmsUtil.GetString("webclient.bgp.peeraddress"));
                                add(NmsUtil.GetString("webclient.bgp.flapCount"));
                                add(NmsUtil.GetString("webclient.reports.tags.TotalDownTime"));
                                // Blank header entries pad the header list so it lines up with the
                                // extra raw-value entries at the end of each data row.
                                add("");
                        }};
                        toRet.pageDef = "flapCountReport";
                        // The queue is filled here in the same order as the ? marks appear in the
                        // SQL, so the binding on the next line matches each value to its
                        // placeholder.
                        stmt = getPSForFlapCount(params, queue, isReport, dbType, reportType);
                        setPreparedStatementValue(stmt, queue);
                        rs = stmt.executeQuery();
                        if(isReport)
                        {
                            toRet.reportData = getReportDataForFlapCount(rs);
                        }
                        else
                        {
                            ((WidgetResponse)toRet).forward = "flapCountReport";
                            toRet.reportData = getWidgetDataForFlapCount(rs);
                        }
                        // An empty list is turned into null so the caller sees "no data" the same
                        // way as when the helpers return null for an empty result.
                        if (toRet.reportData!=null && ((List)toRet.reportData).isEmpty())
                        {
                            toRet.reportData=null;
                        }
                        // Positions refer to the row lists built by getReportDataForFlapCount,
                        // where position 1 counting from zero holds the device NAME and position 5
                        // the raw millisecond duration.
                        skipColumns= new ArrayList();
                        skipColumns.add(1);
                        skipColumns.add(5);
                        skipHeaders= new ArrayList();
                        skipHeaders.add(5);
                        break;
                    case 3 :
                        params.category = null;
                        toRet.headers = new ArrayList<String>(){{
                            add(NmsUtil.GetString("webclient.reports.name"));
                            add(NmsUtil.GetString("webclient.bgp.peeraddress"));
                            add(NmsUtil.GetString("webclient.fwa.widget.col.start.time"));
                            add(NmsUtil.GetString("webclient.admin.archive.endtime"));
                            add(NmsUtil.GetString("webclient.reports.tags.TotalDownTime"));
                            add("");
                            add("");
                            add("");
                    }};
                        toRet.pageDef = "flapSummaryReport";
                        stmt = getPSForFlapCount(params, queue, isReport, dbType, reportType);
                        setPreparedStatementValue(stmt, queue);
                        rs = stmt.executeQuery();
                        if(isReport)
                        {
                            toRet.reportData = getReportDataForFlapSummary(rs);
                        }
                        else
                        {
                            ((WidgetResponse)toRet).forward = "flapSummaryReport";
                            toRet.reportData = getWidgetForFlapSummary(rs);
                        }
                        if (toRet.reportData!=null && ((List)toRet.reportData).isEmpty())
                        {
                            toRet.reportData=null;
                        }
                        // In the summary rows, position 1 counting from zero holds the device NAME
                        // and positions 6 to 8 hold the raw start, end and duration in
                        // milliseconds.
                        skipColumns= new ArrayList();
                        skipColumns.add(1);
                        skipColumns.add(6);
                        skipColumns.add(7);
                        skipColumns.add(8);
                        skipHeaders= new ArrayList();
                        skipHeaders.add(6);
                        skipHeaders.add(7);
                        skipHeaders.add(8);
                        break;
                }
                // The skip lists are only created inside a handled case, so an unknown Type adds
                // no additionalRespData.
                if (skipColumns!=null)
                {
                    if (toRet.additionalRespData==null)
                    {
                        toRet.additionalRespData=new HashMap();
                    }
                    toRet.additionalRespData.put("SKIPCOLUMNS", skipColumns);
                }
                if (skipHeaders!=null)
                {
                    if (toRet.additionalRespData==null)
                    {
                        toRet.additionalRespData=new HashMap();
                    }
                    toRet.additionalRespData.put("SKIPHEADERS", skipHeaders);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Runs on success and on failure so the result set and statement from either case are
            // closed.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, stmt);
        }
        return toRet;
    }
    
    /**
     * Returns null when the database is unknown or no archive table covers the time window;
     * otherwise the statement is prepared but its parameters are bound later by the caller.
     */
    private PreparedStatement getPSForFlapCount(ReportParams params, Queue queue, boolean isReport, Boolean dbType, int reportType) throws Exception
    {
        // Starts with "(" so the union of archive selects can be dropped straight in as a derived
        // table; a length above 1 means a select is already present and needs a UNION ALL before
        // the next one.
        StringBuilder toRet = new StringBuilder("(");
        if (dbType!=null)
        {
            int showType=0;
            // Descending order by default; showRecordsType 2 flips to ascending, any other value
            // keeps descending but a non-zero value still turns on the row limit below.
            String order=" DESC ";
            if(params.parameterMap!=null && params.parameterMap.containsKey("showRecordsType"))
            {
                showType = Integer.parseInt((String)params.parameterMap.get("showRecordsType"));
                if (showType==2)
                {
                    order =" ASC ";
                }
            }
            // For example, two archive tables T1 and T2 give "( SELECT ... from T1 where ... UNION
            // ALL SELECT ... from T2 where ...", each keeping only flaps that started at or after
            // startTime and ended, with a positive end time, no later than endTime.
            List<String> tableNames=handler.getArchiveTables(params.time.startTime, params.time.endTime);
            for(String tableName :tableNames)
            {
                if(toRet.length() > 1)
                {
                    toRet.append(" UNION ALL ");
                }
                if(reportType == 1)
                {
                    // The duration column is end minus start, later summed per device and peer as
                    // the total down time.
                    toRet.append(" SELECT MOID,PeerAddress,(FlapEndTime-FlapStartTime) as duration from ").append(tableName).append(" where FlapStartTime >= ").append(params.time.startTime);
                    toRet.append(" AND FlapEndTime > 0 AND FlapEndTime <= ").append(params.time.endTime);
                }
                else if(reportType == 3)
                {
                    toRet.append(" SELECT MOID,PeerAddress,FlapStartTime,FlapEndTime from ").append(tableName).append(" where FlapStartTime >= ").append(params.time.startTime);
                    toRet.append(" AND FlapEndTime > 0 AND FlapEndTime <= ").append(params.time.endTime);
                }
            }
            // Still only "(" means no archive table matched, so there is nothing to query.
            if(toRet.toString().equals("(")){
                return null;
            }
            // Reports take the range count when it is positive and default to 10; widgets then
            // replace this with their "toplimit" entry, and a missing or non-numeric value falls
            // back to 10.
            int limit = (params.range != null && params.range.showOnly > 0 && isReport) ? params.range.showOnly : 10;
            if (!isReport)
            {
                String topStr="";
                try
                {
                    // The empty catch lets a missing toplimit leave topStr empty, which then fails
                    // the parse and gives the default 10.
                    topStr=""+params.addnlParams.get("toplimit").toString();
                }catch(Exception e){}
                try
                {
                    limit = Integer.parseInt( topStr );
                }
                catch(Exception e)
                {
                    limit = 10;
                }
            }
            String pRange=null;
            StringBuilder queryBuf = new StringBuilder();
            queryBuf.append("SELECT ");
            // MSSQL puts the limit as "Top n" right after SELECT, other databases get "LIMIT n
            // OFFSET 0" at the very end; a report with showType 0 gets no limit at all.
            if(dbType && (showType!=0 || !isReport))
            {
                queryBuf.append(" Top ").append(limit);
            }
            else
            {
                // pRange is only set here, and the matching append near the end runs only for
                // non-MSSQL databases, so it is never appended while still null.
                pRange=" LIMIT "+ limit + " OFFSET 0 ";
            }
            if(reportType == 1){
                queryBuf.append(" mo.DISPLAYNAME, mo.NAME,flapTable.PeerAddress,count(PeerAddress) as FlapCount,sum(flapTable.duration) as FlapDuration  from ManagedObject mo INNER JOIN ");
            }
            else if(reportType == 3)
            {
                queryBuf.append(" mo.DISPLAYNAME, mo.NAME,flapTable.PeerAddress,flapTable.FlapStartTime,flapTable.FlapEndTime from ManagedObject mo INNER JOIN ");
            }
            // The inner union becomes the flapTable derived table joined to ManagedObject by MOID
            // and to OpManagerObject by NAME; toRet now refers to the full query held in queryBuf.
            toRet=queryBuf.append(toRet).append(" ) as flapTable on mo.MOID=flapTable.MOID INNER JOIN OpManagerObject on OpManagerObject.NAME=mo.NAME");

            // A device name narrows the result to one device and is the first value queued for
            // binding.
            if(params.deviceName != null){
                toRet.append(" WHERE mo.NAME=?");
                queue.add(params.deviceName);
            }
            // A logical group id selects ReportUtil's logical group block, otherwise the business
            // view block is used; the user name or business view value is queued after the device
            // name to match the placeholders those blocks add.
            if(params.logicalGroupId !=0l)
            {
                toRet.append(ReportUtil.getCategoryAndLogicalGroupBlockDevForPreparedStmt(params));
                if(params.userName != null)
                {
                    queue.add(params.userName);
                }
            }
            else
            {
                toRet.append(ReportUtil.getCategoryAndBVBlockForPreparedStmt(params));
                if(params.bview != null)
                {
                    queue.add(params.bview);
                }
                else if (params.userName != null)
                {
                    queue.add(params.userName);
                }
            }
            // The flap count view groups by device and peer and sorts by flap count; the summary
            // view keeps single flaps and sorts by end time, both in the direction chosen above.
            if(reportType == 1)
            {
                toRet.append(" group by mo.DISPLAYNAME,mo.NAME,flapTable.PeerAddress ORDER BY FlapCount ");
            }
            else if(reportType == 3)
            {
                toRet.append(" ORDER BY flapTable.FlapEndTime ");
            }
            toRet.append(order);
            if(!dbType && (showType!=0 || !isReport))
            {
                toRet.append(pRange);
            }
            // The statement comes from the connection returned by NmsUtil.relapi; the caller
            // closes only the statement and result set.
            PreparedStatement stmt = NmsUtil.relapi.getConnection().prepareStatement(toRet.toString());
            return stmt;
        }
        return null;
    }
    
    
    /**
     * Returns null for an empty result, otherwise one six-entry list per row: display name, NAME,
     * peer address, flap count, formatted down time and the raw down time in milliseconds.
     */
    private List getReportDataForFlapCount(ResultSet rs) throws Exception
    {
        List reportData = null;
        while (rs.next()) {
            List dataList = new ArrayList();
            dataList.add(rs.getObject(1));
            dataList.add(rs.getObject(2));
            dataList.add(rs.getObject(3));
            dataList.add(rs.getObject(4));
            // The summed duration is read as a double and truncated to whole milliseconds before
            // formatting.
            Long duration = (long)rs.getDouble(5);
            dataList.add(diffTime(duration));
            dataList.add(duration);
            if(reportData == null)
            {
                reportData = new ArrayList();
            }
            reportData.add(dataList);
        }
        return reportData;
    }
    /**
     * Same columns as the report version but keyed by name for the widget page; the raw total is
     * stored under "modTimeLong".
     */
    private List getWidgetDataForFlapCount(ResultSet rs) throws Exception
    {
        List reportData = null;
        while (rs.next()) {
            Map dataList = new HashMap<>();
            dataList.put("displayName",rs.getObject(1));
            dataList.put("moname",rs.getObject(2));
            dataList.put("peerAddress",rs.getObject(3));
            dataList.put("flapCount",rs.getObject(4));
            Long duration = (long)rs.getDouble(5);
            dataList.put("downTime",diffTime(duration));
            dataList.put("modTimeLong",duration);
            if(reportData == null)
            {
                reportData = new ArrayList();
            }
            reportData.add(dataList);
        }
        return reportData;
    }
    /**
     * Each row becomes nine entries: display name, NAME, peer address, localized start and end
     * times, formatted length, then start, end and length in milliseconds.
     */
    private List getReportDataForFlapSummary(ResultSet rs) throws Exception
    {
        List reportData = null;
        while (rs.next()) {
            List dataMap = new ArrayList<>();
            dataMap.add(rs.getObject(1));
            dataMap.add(rs.getObject(2));
            dataMap.add(rs.getObject(3));
            // The casts expect the driver to return the flap time columns as Long values.
            Long startTime = (Long)rs.getObject(4);
            Long endTime = (Long)rs.getObject(5);
            // For example, start 1000 and end 61500 give 60500 ms, which diffTime shows as 1
            // minute and 500 ms.
            Long duration = endTime - startTime;
            dataMap.add(pdfUtil.I18nDataAndTime (ReportUtil.getInstance().formatDefaultTime(startTime)));
            dataMap.add(pdfUtil.I18nDataAndTime(ReportUtil.getInstance().formatDefaultTime(endTime)));
            dataMap.add(diffTime(duration));
            dataMap.add(startTime);
            dataMap.add(endTime);
            dataMap.add(duration);
            if(reportData == null)
            {
                reportData = new ArrayList();
            }
            reportData.add(dataMap);
        }
        return reportData;
    }
    /**
     * Widget form of the summary rows, keyed by name, with the raw values under "startTimems",
     * "endTimems" and "diffTimems".
     */
    private List getWidgetForFlapSummary(ResultSet rs) throws Exception
    {
        List reportData = null;
        while (rs.next()) {
            Map dataMap = new HashMap<>();
            dataMap.put("displayName",rs.getObject(1));
            dataMap.put("moname",rs.getObject(2));
            dataMap.put("peerAddress",rs.getObject(3));
            Long startTime = (Long)rs.getObject(4);
            Long endTime = (Long)rs.getObject(5);
            Long duration = endTime - startTime;
            dataMap.put("startTime",pdfUtil.I18nDataAndTime (ReportUtil.getInstance().formatDefaultTime(startTime)));
            dataMap.put("endTime",pdfUtil.I18nDataAndTime(ReportUtil.getInstance().formatDefaultTime(endTime)));
            dataMap.put("downTime",diffTime(duration));
            dataMap.put("startTimems",startTime);
            dataMap.put("endTimems",endTime);
            dataMap.put("diffTimems",duration);
            if(reportData == null)
            {
                reportData = new ArrayList();
            }
            reportData.add(dataMap);
        }
        return reportData;
    }

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("WidgetAssociation"));
            sq.addSelectColumn(new Column("WidgetAssociation", "*"));
            sq.addSelectColumn(new Column("AddnlReportParams", "*"));
            // Each association's extra parameters are joined in through WIDGETID, and the criteria
            // keep only the "Type" key for the requested association.
            sq.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[]{"WIDGETID"},new String[]{"ID"}, 2));
            Criteria crit = new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), params.reportID, 0);
            crit = crit.and(new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "Type", 0));
            sq.setCriteria(crit);

            DataObject dObj = DataAccess.get(sq);
            Row row = dObj.getFirstRow("AddnlReportParams");
            // When no "Type" row is stored, addnlParams is left alone, so processRequest only
            // builds a view if the caller already supplied a Type.
            if(row != null){
                if (params.addnlParams==null)
                {
                    params.addnlParams=new HashMap();
                }
                params.addnlParams.put("Type", row.get("VALUECOLUMN").toString());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return (WidgetResponse)processRequest(params, false);
    }
    
    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try
        {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setBVInDO(widgetDO, request);
            WidgetUtil.setLogicalGroupInDO(widgetDO, request);
            Row widgetAssocRow = widgetDO.getRow("WidgetAssociation");
            Row widgetRow = widgetDO.getRow("Widget");
            // Range settings are saved only for range-based widgets and only when both "showOnly"
            // and "show" arrive in the request; a missing row is created under the REPORTID taken
            // from the "widgetID" parameter.
            if((Boolean)widgetRow.get("RANGEBASED")){
                Row repDefRangeRow = widgetDO.getRow("ReportDefaultRange", widgetAssocRow);
                if(request.getParameter("showOnly") != null && request.getParameter("show") != null){
                    if(repDefRangeRow != null){
                        repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                        repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                        widgetDO.updateRow(repDefRangeRow);
                    }
                    else{
                        repDefRangeRow = new Row("ReportDefaultRange");
                        repDefRangeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                        repDefRangeRow.set("RANGETYPE", Integer.valueOf(request.getParameter("showOnly")));
                        repDefRangeRow.set("RANGEVALUE", Integer.valueOf(request.getParameter("show")));
                        widgetDO.addRow(repDefRangeRow);
                    }
                }
            }
            // For time-based widgets the "time" parameter updates the stored period, or a new
            // period row is added under the "widgetID" report id.
            if((Boolean)widgetRow.get("TIMEBASED")){
                Row repDefTimeRow = widgetDO.getRow("ReportDefaultTimePeriod", widgetAssocRow);
                if(repDefTimeRow != null){
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.updateRow(repDefTimeRow);
                }
                else{
                    repDefTimeRow = new Row("ReportDefaultTimePeriod");
                    repDefTimeRow.set("REPORTID", Long.valueOf(request.getParameter("widgetID")));
                    repDefTimeRow.set("TIMEPERIOD", request.getParameter("time"));
                    widgetDO.addRow(repDefTimeRow);
                }
            }
            // The top limit is put in the same widget data so it is saved by the single update
            // that follows.
            setTopListsInDO(widgetDO, request);
            DataAccess.update(widgetDO);
        }
        catch (Exception e) {
            throw new WidgetException(e);
        }
    }
    /**
     * Binds values in queue order starting at index 1: Long and Integer keep their types and
     * anything else is bound as its text.
     */
    private void setPreparedStatementValue(PreparedStatement stmt, Queue queue) throws SQLException {
        int i=1;
        for(Object obj : queue) {
            if(obj instanceof Long) {
                stmt.setLong(i, (Long)obj);
            } else if (obj instanceof Integer) {
                stmt.setInt(i, (int)obj);
            } else {
                stmt.setString(i, obj.toString());
            }
            i++;
        }
    }
    /**
     * Formats a millisecond count as days, hours, minutes, seconds and milliseconds with localized
     * unit words; negative input gives "0 ms" and zero gives an empty string.
     */
    private static String diffTime(long duration)
    { 
        String toRet="";
        if (duration<0) return "0 ms";     
        long day = 1000L * 60 * 60 * 24;
        long hour = 1000L * 60 * 60;
        long minute = 1000L * 60;
        long sec = 1000L;
        
        // Each unit is used only when the remainder is strictly larger than it, and the remainder
        // carries on; 93784005 ms gives 1 day, 2 hours, 3 minutes, 4 seconds and 5 ms, while
        // exactly 60000 ms gives 60 seconds with a trailing ", ".
        if(duration >day){
            
            toRet = toRet+(duration/day)+" "+NmsUtil.GetString("webclient.discovery.reports.day")+", ";
            duration = duration%day;
        }
        if(duration >hour){
            
            toRet = toRet+(duration/hour)+" "+NmsUtil.GetString("webclient.discovery.reports.hour")+", ";
            duration = duration%hour;
        }
        if(duration >minute){
            
            toRet = toRet+(duration/minute)+" "+NmsUtil.GetString("webclient.discovery.reports.minute")+", ";
            duration = duration%minute;
        }
        if(duration >sec){
            
            toRet = toRet+(duration/sec)+" "+NmsUtil.GetString("webclient.discovery.reports.second")+", ";
            duration = duration%sec;
        }
        if(duration >0){
            
            // Milliseconds close the text without a separator; when none remain the text keeps the
            // trailing ", " from the last unit.
            toRet=toRet+ duration + " " +NmsUtil.GetString("webclient.bgp.milliSeconds");
        }
        
        
        return toRet;
    }
    
    /**
     * Fills the request with the current settings and returns the view name used for the edit
     * form.
     */
    public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        setValuesInRequest(widgetAssocID, request);
        return "editWidget";
    }

    /**
     * Errors are printed rather than thrown, so the edit form still opens with whatever values
     * were set before the failure.
     */
    public void setValuesInRequest(Long widgetAssocID, HttpServletRequest request)
    {
        try{
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            String name = (String)widgetDO.getFirstValue("WidgetAssociation", "NAME");
            // Group-listing widgets, matched case-insensitively by display name or resource key,
            // get an empty business view list instead of the real one.
            if(!name.equalsIgnoreCase("Devices in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupDevices") && !name.equalsIgnoreCase("All Groups") &&
                    !name.equalsIgnoreCase("widget.name.alllogicalgroup") && !name.equalsIgnoreCase("Interfaces in Group") && !name.equalsIgnoreCase("widget.name.logicalGroupInterfaces"))
            {
                WidgetUtil.setBVInRequest(widgetDO, request);
            }
            else
            {
                request.setAttribute("bviewValList", new ArrayList());
            }
            setTimeRangeInRequest(widgetDO, request);
            // The inner try keeps a logical group failure from skipping the top limit lists that
            // follow.
            try {
                // Only admin users see logical group choices, and never on business-view widgets.
                if(UserUtil.getInstance().isAdminUser() && !name.equalsIgnoreCase("Business View") && !name.equalsIgnoreCase("widget.name.bv") && !name.equalsIgnoreCase("Devices in Business View") && !name.equalsIgnoreCase("widget.name.bvdevices"))
                {
                    WidgetUtil.setLogicalGroupInRequest(widgetDO, request);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            setTopListsInRequest(widgetDO, request);

            }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Puts the range choices, the stored range or the defaults 10 and "1", and for time-based
     * widgets the time period options with the stored or default period into the request.
     */
    public void setTimeRangeInRequest(DataObject widgetDO, HttpServletRequest request) throws DataAccessException{
        Row widgetRow = widgetDO.getRow("Widget");
        Row tempRow = null;


        // The first element of the show-type vector holds the labels and the second the matching
        // values.
        Vector showTypes = (Vector)WidgetUtil.getShowTypes();
        request.setAttribute("showTypeList",showTypes.get(0));
        request.setAttribute("showTypeValues", showTypes.get(1));

        ReportUtil reputil = ReportUtil.getInstance();
        request.setAttribute("topLists", reputil.topList);


        tempRow = widgetDO.getRow("ReportDefaultRange");
        if (tempRow != null){
            request.setAttribute("show", tempRow.get("RANGETYPE").toString());
            request.setAttribute("showOnly",  tempRow.get("RANGEVALUE").toString());
        }
        else{
            request.setAttribute("show",10);
            request.setAttribute("showOnly", "1");
        }

        if((Boolean)widgetRow.get("TIMEBASED")) {

            // The label array and the key array below both hold fourteen entries and are matched
            // by position, so adding a period means adding to both in the same place.
            String[] timeListValue =  {NmsUtil.GetString("webclient.reports.timeframe.last1hr"), NmsUtil.GetString("webclient.reports.timeframe.last2hrs"),NmsUtil.GetString("webclient.reports.timeframe.last4hrs"),NmsUtil.GetString("webclient.reports.timeframe.last6hrs"),NmsUtil.GetString("webclient.reports.timeframe.last12hrs"),
                    NmsUtil.GetString("webclient.reports.timeframe.last24hrs") ,NmsUtil.GetString("webclient.reports.topN.today"),NmsUtil.GetString("webclient.reports.topN.yesterday"),NmsUtil.GetString("webclient.reports.timeframe.thisweek"),NmsUtil.GetString("webclient.reports.timeframe.lastweek"),NmsUtil.GetString("webclient.reports.timeframe.thismonth") ,
                    NmsUtil.GetString("webclient.reports.topN.last7days"), NmsUtil.GetString("webclient.reports.topN.last30days"),NmsUtil.GetString("webclient.reports.timeframe.lastmonth")};
            String[] timeList = {"onehour", "twohours", "fourhours", "sixhours","twelvehours", "twfourhours", "Today", "Yesterday", "thisweek","lastweek", "thismonth", "Last_7_Days","Last_30_Days","Last_Month"};
            request.setAttribute("timeLists", timeList);
            request.setAttribute("timeListValues", timeListValue);
            tempRow = widgetDO.getRow("ReportDefaultTimePeriod");
            if (tempRow != null){
                request.setAttribute("time", tempRow.get("TIMEPERIOD").toString());

            }
            else{
                // A widget without a stored period defaults to the last 24 hours key.
                request.setAttribute("time", "twfourhours");
            }
        }
    }
    /**
     * Offers top limits of 10, 25, 50 and 100, preselecting the stored "toplimit" value or 10 when
     * none is stored; only the first matching row is read.
     */
    private void setTopListsInRequest(DataObject widgetDo,HttpServletRequest request)throws DataAccessException{
         java.util.List typeList = new java.util.ArrayList();
         typeList.add("10");
         typeList.add("25");
         typeList.add("50");
         typeList.add("100");

         request.setAttribute("toplimit", "10");
         java.util.Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit", 0));
         if(typeItr.hasNext())
         {
             Row typeValRow = (Row)typeItr.next();
             request.setAttribute("toplimit", typeValRow.get("VALUECOLUMN").toString());
         }
         request.setAttribute("toplimitList", typeList);
    }
    /**
     * A missing or empty "toplimit" parameter leaves the stored value unchanged; otherwise the
     * first stored row is updated or a new row is added.
     */
    private void setTopListsInDO(DataObject widgetDo,HttpServletRequest request)throws DataAccessException{
        String toplimit=request.getParameter("toplimit");
        if(toplimit!=null && !"".equals(toplimit))
        {
            java.util.Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "toplimit", 0));
            if(typeItr.hasNext())
            {
                Row typeRow = (Row)typeItr.next();
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.updateRow(typeRow);
            }
            else
            {
                Row widgetRow = widgetDo.getRow("WidgetAssociation");
                Row typeRow=new Row("AddnlReportParams");
    
                // The new row is keyed by the widget association id so it belongs to this widget
                // association.
                typeRow.set("ID",widgetRow.get("ASSOCIATIONID"));
                typeRow.set("KEYCOLUMN","toplimit");
                typeRow.set("VALUECOLUMN",toplimit);
                widgetDo.addRow(typeRow);
            }
        }
    }


}
