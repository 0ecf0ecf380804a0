/*
 * Reports 'DataCollection Down' events as a paged table of device, monitor, instance, message and
 * time. generateReport calls getData, and getData first gets the total count. getCountQuery builds
 * that count by making one copy of getCountSQLQuery per event table, joining the copies with UNION
 * ALL and summing them. getData then runs the page query from getQuery and turns each result row
 * into six display values. The count travels as the first element of the list; generateReport
 * moves it into additionalRespData under RECORDS and removes it, so only rows are left. Page
 * bounds come from FROM_INDEX, TO_INDEX and viewLength in the parameter map, and getData
 * overwrites FROM_INDEX and viewLength when viewAs is present.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PerfMonLogReports implements ReportDataSource {

    /**
     * Maps each column title to its width. The LinkedHashMap keeps insertion order, which is the
     * column order.
     */
    Map headers = null;
    /**
     * Policy names of the interface traffic templates. getData shows these as "Interface Traffic"
     * when the graph has no display name.
     */
    List intfPDs = null;
    
    public PerfMonLogReports() {
    	headers =  new LinkedHashMap();
        headers.put(NmsUtil.GetString("Device/Interface"),"20%");
        headers.put(NmsUtil.GetString("Monitor"),"15%");
        headers.put(NmsUtil.GetString("Instance"),"15%");
        headers.put(NmsUtil.GetString("Message"),"25%");
        headers.put(NmsUtil.GetString("Collection Time"),"15%");
        
    	intfPDs = new ArrayList();
    	intfPDs.add("IntfTemplate_PortTraffic");
    	intfPDs.add("IntfTemplate_PortHcTraffic");
    	intfPDs.add("IntfTemplate_InterfaceTraffic");
    	intfPDs.add("IntfTemplate_InterfaceHcTraffic");
    }

    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        List repData = getData(params);
        toRet.reportData = repData;
        toRet.pageDef = "eventList";
        toRet.headers = headers;
        // getData always puts the count string at index 0, even when its queries fail, so get(0)
        // is safe here. Removing that element leaves only data rows.
        if (repData != null) {
            Map addnlMap = new HashMap();
            addnlMap.put("RECORDS", repData.get(0));
            repData.remove(0);
            toRet.additionalRespData = addnlMap;
        }
        return toRet;
    }

    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        // Reports success without writing anything to toWrite.
        return true;
    }

    
    private List getData(ReportParams params) {
        List reportData = new ArrayList();
        List dataList = null;
        // Returns 0 if the count query fails or returns no row.
        long totalCnt = getTotalCount(params);
        System.out.println("tot cnt:"+totalCnt);

        /* when viewAs is set, fetch all records in a single page */
        String viewAs = (String) params.parameterMap.get("viewAs");
        if (viewAs != null) {
            // With viewAs set, the page starts at the first record and is as long as the total.
            // For example, a total of 137 gives FROM_INDEX "1" and viewLength "137", so all rows
            // come back on one page.
            params.parameterMap.put("FROM_INDEX", "1");
            params.parameterMap.put("viewLength", totalCnt + "");
        }
        reportData.add(totalCnt + "");

        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(getQuery(params));
            while (rs.next()) {
                dataList = new ArrayList();

                // The query selects these columns in order: 1 device display name, 2 device name,
                // 3 TTIME, 4 TEXT, 5 graph display name, 6 policy name, 7 poll name.
                dataList.add(rs.getString(1));
                dataList.add(rs.getString(2));
                String policyName = rs.getString(6);
                String pdName = rs.getString(7);
                String dispName = null;
                // Monitor column: the graph display name if there is one. Otherwise it is
                // "Interface Traffic" for a policy in intfPDs, or else the policy name itself.
                dataList.add(((dispName = rs.getString(5)) == null) ? (intfPDs.contains(policyName)?"Interface Traffic":policyName): dispName);
                // Instance column: "-" when the poll name equals the policy name, meaning there is
                // no separate instance; otherwise the poll name.
                dataList.add(pdName.equals(policyName)?"-":pdName);
                dataList.add(rs.getString(4));
                // TTIME is read as a long and formatted by ReportUtil.
                dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(3)));
                reportData.add(dataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return reportData;
    }

    private String getQuery(ReportParams params) throws DataNotFoundException {
        String dbType = PureServerUtils.getDatabaseName();
        System.out.println("params map:" + params.parameterMap);
        String viewLength = (String) params.parameterMap.get("viewLength");
        System.out.println("view lennnnnnnn:" + viewLength);
        String startIndex = (String) params.parameterMap.get("FROM_INDEX");
        String endIndex = (String) params.parameterMap.get("TO_INDEX");
        System.out.println("start indexxxxxxxxxxx:" + startIndex);

        StringBuilder queryBuf = new StringBuilder();
        queryBuf.append("select ");
        String range = "";
        // Defaults when no paging is given: start at record 1, page length 50.
        if (startIndex == null) {
            startIndex = "1";
        }
        if (viewLength == null) {
            viewLength = "50";
        }
        int stInd = Integer.parseInt(startIndex);

        // On MSSQL the range is TO_INDEX when given, else viewLength, and a literal limitPrefix
        // token is written right after select.
        if (dbType.equals("MSSQL")) {
            if (endIndex != null) {
                range = " Top " + endIndex;
            } else {
                range = " Top " + viewLength;
            }
            queryBuf.append("limitPrefix");
        }
        queryBuf.append(" ManagedObject.DISPLAYNAME as MODISPLAYNAME,ManagedObject.NAME as MONAME,TTIME,TEXT,GRAPHDETAILS.DISPLAYNAME,POLICYNAME,PolledData.NAME from ManagedObject ");
        
        // Only one scope filter is applied, in this order of precedence: logical group, then
        // business view membership through GroupTable, then the user's view filter. In the view
        // name, single quotes are doubled.
        if( params.logicalGroupId != 0 ){
        	queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params));
        } else if(params.bview != null) {
        	queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME='").append(String.valueOf(params.bview).replace("'", "''")).append("'");
        }else if(params.userName != null) {
        	queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",params.userName));
        }
        
        // PolledData.ID is cast to CHAR(20) so it can be compared with EventTable.ENTITY as text.
        queryBuf.append("INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON cast(PolledData.ID as CHAR(20))=EventTable.ENTITY ");

        if (params.category != null) {
            // The category condition is added to the PolledData join's ON clause, not to the WHERE
            // clause.
            queryBuf.append(" AND EventTable.CATEGORY='").append(String.valueOf(params.category).replace("'", "''")).append("'");
        }

        queryBuf.append(" LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where EventType = 'DataCollection Down' ");

        queryBuf.append(" AND " + ReportUtil.getTimeBlock(params));
        // The end bound is TO_INDEX if present, else viewLength. For example, FROM_INDEX 51 with
        // no TO_INDEX and the default length gives stInd 51 and endIdx 50.
        int endIdx = 0;
        if (endIndex != null) {
            endIdx = Integer.parseInt(endIndex);
        } else {
            endIdx = Integer.parseInt(viewLength);
        }
        String finalCntQry = getCountSQLQuery(params);

        // The select text still names the table EventTable. It is passed to
        // ReportUtil.getDynamicEventTableQuery together with the count query and the bounds.
        return ReportUtil.getDynamicEventTableQuery(finalCntQry,EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, stInd, endIdx, params, queryBuf.toString(), null,null);
    }
    
    private long getTotalCount(ReportParams params) {
        long cnt = 0;
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(getCountQuery(params));
            // The count query sums into one row, so the loop keeps that single value. With no row,
            // the count stays 0.
            while (rs.next()) {
                cnt = rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return cnt;
    }
    
    private String getCountQuery(ReportParams params) throws DataNotFoundException {

        String evtCntQuery = getCountSQLQuery(params);

        List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, params);
        StringBuffer eventQry = new StringBuffer();
        String subQry;
        try {
        if (eventTables != null && eventTables.size() > 0) {
            subQry = Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String) eventTables.get(0));
            eventQry.append(" (" + subQry + ") ");
            // The first table is taken off the list, so the loop starts again at index 0 with the
            // remaining tables.
            eventTables.remove(0);
            for (int i = 0; i < eventTables.size(); i++) {
                subQry = Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String) eventTables.get(i));
                eventQry.append(" UNION ALL (" + subQry + ") ");
            }
        }
      } catch(Exception exp)
      {
         exp.printStackTrace();
      }
        String finalQry = "select SUM(count) from (" + eventQry.toString() + ") as events";
        System.out.println(" queryBuf.toString() in PerfMonLogReports "+finalQry);
        return finalQry;
    }
    
    private String getCountSQLQuery(ReportParams params) {
        StringBuffer queryBuf = new StringBuffer();
        String dbType = PureServerUtils.getDatabaseName();
        // The three branches differ only in the PolledData join: PostgreSQL casts the ID to
        // CHAR(20), while MySQL and MSSQL compare it directly. Any other database name leaves the
        // prefix empty.
        if (dbType.equals("MYSQL")) {
            queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        } else if (dbType.equals("MSSQL")) {
            queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        } else if (dbType.equals("POSTGRESQL")) {
            queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON cast(PolledData.ID as CHAR(20))=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");
        }
        
        StringBuffer criteriaBuf = new StringBuffer();
        if (params.category != null) {
            criteriaBuf.append(" AND OpManagerObject.CATEGORY='").append(String.valueOf(params.category).replace("'", "''")).append("'");
        }
        if (params.bview != null) {
            criteriaBuf.append(" INNER JOIN GroupTable as GT ON PolledData.AGENT=GT.MEMBERNAME AND GT.NAME='").append(String.valueOf(params.bview).replace("'", "''")).append("'");
        }
        
        // A logical group filter goes straight into the main query and takes precedence over the
        // user filter.
        if( params.logicalGroupId != 0 ){
        	queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params));
        } else if( params.userName != null ){
        	criteriaBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("PolledData.AGENT",params.userName));
        }
        
        if (criteriaBuf.length() > 0) {
            queryBuf.append(" INNER JOIN OpManagerObject ON PolledData.AGENT=OpManagerObject.NAME").append(criteriaBuf);
        }
        // This event type and time window match the page query in getQuery, so the count and the
        // rows describe the same set.
        queryBuf.append(" where EventType = 'DataCollection Down' AND " + ReportUtil.getTimeBlock(params));
        return queryBuf.toString();
    }
}
