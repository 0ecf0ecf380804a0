/*
 * Lists "DataCollection Down" events for the "eventList" page, joining each event with its managed
 * object, polled data and optional graph details. Data is only produced when the request has no
 * bview, customer, user name or logical group. In that case getData first runs a count query
 * summed over all event tables and then a paged row query. It puts the total as a string at index
 * 0, and generateReport moves that string into additionalRespData under "RECORDS" before returning
 * the rows.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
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

public class PerfMonLogReports implements ReportDataSource{
    
	/**
	 * Ordered map from localised column label to column width.
	 */
	Map headers = null;
	/**
	 * Policy names whose rows are labelled "Interface Traffic" when no graph display name exists.
	 */
	List intfPDs = null;
	
	public PerfMonLogReports(){
		headers = new LinkedHashMap();
		headers.put(NmsUtil.GetString("Device/Interface"), "20%");
		headers.put(NmsUtil.GetString("Monitor"), "15%");
		headers.put(NmsUtil.GetString("Instance"), "15%");
		headers.put(NmsUtil.GetString("Message"),"25%");
		headers.put(NmsUtil.GetString("Collection Time"), "15%");
		intfPDs = new ArrayList();
		intfPDs.add("IntfTemplate_PortTraffic");
		intfPDs.add("IntfTemplate_PortHcTraffic");
		intfPDs.add("IntfTemplate_InterfaceTraffic");
		intfPDs.add("IntfTemplate_InterfaceHcTraffic");
	}
	
    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
            String customerId = (params.customerId != null) ? params.customerId.toString() : null;//For Global Report
            // Any scoping value (bview, customer, user or logical group) leaves the response with
            // no data, headers or pageDef.
            if ((params.bview == null && customerId == null) && (params.userName == null) && params.logicalGroupId == 0){
			List repData = getData(params);
            		toRet.reportData = repData;
			toRet.pageDef = "eventList";
            		toRet.headers = headers; 
		    	if (repData != null) {
            			Map addnlMap = new HashMap();
            			// Element 0 of getData's list is always the total-count string; removing
            			// it leaves only event rows in reportData.
            			addnlMap.put("RECORDS", repData.get(0));
		    		repData.remove(0);
            			toRet.additionalRespData = addnlMap;
		    	}
	    }    
        return toRet; 
    }
    
  
    public boolean copyAs(Object originalID , Object toCopyID, DataObject toWrite){
        return true;
    }
    
    private List getData(ReportParams params){
        List reportData = new ArrayList();
	List dataList = null;
	// The total is needed first, because an export request below uses it as the page length.
	long totalCnt  = this.getTotalCount(params);
	System.out.println("tot cnt:"+totalCnt);
	String viewAs = null;
	// When "viewAs" is present, all rows are fetched from index 1 up to the total count instead of
	// one page.
	if((viewAs = (String)params.parameterMap.get("viewAs")) != null){
		params.parameterMap.put("FROM_INDEX","1");
		params.parameterMap.put("viewLength",totalCnt+"");
	}
	reportData.add(totalCnt+"");
        ResultSet rs = null;
        try{
            rs = NmsUtil.relapi.query(getQuery(params));
	    while(rs.next()){
		dataList = new ArrayList();     
		dataList.add(rs.getString(1));
		dataList.add(rs.getString(2));
		String policyName = rs.getString(6);
		String pdName = rs.getString(7);
		String dispName = rs.getString(5);
		// Monitor column: graph display name if present, else "Interface Traffic" for the four
		// interface templates, else the policy name; e.g. null and "IntfTemplate_PortTraffic"
		// gives "Interface Traffic".
		dataList.add(dispName == null ? intfPDs.contains(policyName) ? "Interface Traffic" : policyName : dispName);
		// Instance column shows "-" when the polled data name equals its policy name.
		dataList.add(pdName.equals(policyName) ? "-" : pdName);
		dataList.add(rs.getString(4));
		// Row order is display name, object name, monitor, instance, message text, then TTIME
		// formatted as a time.
		dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(3)));
		reportData.add(dataList);
	    }
        }catch(Exception e){
            e.printStackTrace();
        }
	finally{
		try{
			if(rs != null)
				rs.close();
		}catch (Exception e){}

	}
	return reportData;
    }
    
    private String getQuery(ReportParams params) throws DataNotFoundException
    {
     String dbType = PureServerUtils.getDatabaseName();
	 System.out.println("params map:"+params.parameterMap);
	 String viewLength = (String)params.parameterMap.get("viewLength");
	 System.out.println("view lennnnnnnn:"+viewLength);
	 String startIndex = (String)params.parameterMap.get("FROM_INDEX");
	 String endIndex   = (String)params.parameterMap.get("TO_INDEX");
	 System.out.println("start indexxxxxxxxxxx:"+startIndex);
     StringBuilder queryBuf = new StringBuilder();
     queryBuf.append("select ");
     String range = "";
     // Missing paging values default to start 1 and length 50.
     int stInd = Integer.parseInt(startIndex == null ? "1" : startIndex);
     if(viewLength == null)viewLength = "50";
     // For MSSQL a Top clause is computed and the literal token "limitPrefix" is written directly
     // after "select ".
     if(dbType.equals("MSSQL")){
		 if(endIndex != null){
			range = " Top "+endIndex;
		 }else{
			range = " Top "+viewLength;
		 }	
		queryBuf.append("limitPrefix");
     }
     
     queryBuf.append(" ManagedObject.DISPLAYNAME as MODISPLAYNAME,ManagedObject.NAME as MONAME,TTIME,TEXT,GRAPHDETAILS.DISPLAYNAME,POLICYNAME,PolledData.NAME from ManagedObject ");
     queryBuf.append("INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON cast(PolledData.ID as CHAR)=EventTable.ENTITY ");
     queryBuf.append(" LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID where EventType = 'DataCollection Down' ");
     queryBuf.append(" AND "+ReportUtil.getTimeBlock(params));
     int endIdx = 0;
     // The end index is TO_INDEX when given, else the page length; with no paging values this
     // yields rows 1 to 50.
     if(endIndex != null){
		endIdx = Integer.parseInt(endIndex);
     }else{
		endIdx = Integer.parseInt(viewLength);
     }
	 
	 String finalCntQry = getCountSQLQuery(params);
     // ReportUtil receives the base row query, the count query and the index bounds and returns
     // the final SQL that is executed.
     return ReportUtil.getDynamicEventTableQuery(finalCntQry,EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,stInd,endIdx,params,queryBuf.toString(),null,null);
         
        
    }
	
	private long getTotalCount(ReportParams params){
		long cnt = 0;
		ResultSet rs = null;
		try{
			rs = NmsUtil.relapi.query(getCountQuery(params));
									// The count query returns a single summed row, and only the
									// last row's value is kept.
									while(rs.next())
										cnt = rs.getLong(1);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(rs != null)
					rs.close();
			}catch (Exception e){}

		}
		return cnt;
	}
	
	private String getCountQuery(ReportParams params) throws  DataNotFoundException{
		String evtCntQuery = getCountSQLQuery(params);
		List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,params);
		StringBuffer eventQry = new StringBuffer();
		try {
			if(eventTables != null && eventTables.size() > 0) {
				// Every occurrence of "EventTable", join conditions included, is replaced by the
				// table name; the first table is removed after use, so the loop covers the rest,
				// e.g. tables T1 and T2 give " (q1)  UNION ALL (q2) ".
				String subQry = Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String)eventTables.get(0));
				eventQry.append(" ("+subQry+") ");
				eventTables.remove(0);
				for(int i=0;i< eventTables.size();i++) {
					subQry = Pattern.compile("EventTable").matcher(evtCntQuery).replaceAll((String)eventTables.get(i));
					eventQry.append(" UNION ALL ("+subQry+") ");
				}
			}
		}
		catch(Exception exp) {
			exp.printStackTrace();
		}
		// The per-table counts are added into one total.
		String finalQry = "select SUM(count) from ("+eventQry.toString()+") as events"; 
		System.out.println(" queryBuf.toString() in PerfMonLogReports "+finalQry);
		return finalQry;	
	}

	private String getCountSQLQuery(ReportParams params){
		StringBuffer queryBuf = new StringBuffer();
		String dbType = PureServerUtils.getDatabaseName();
		// Only the PostgreSQL variant casts PolledData.ID to CHAR for the join; any other database
		// name appends no select or join text.
		if(dbType.equals("MYSQL")){
			queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");	
		}
		else if(dbType.equals("MSSQL")){
			queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON PolledData.ID=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");	
		}
		else if(dbType.equals("POSTGRESQL")){
			queryBuf.append("select count(*) as count from ManagedObject INNER JOIN EventTable ON  EventTable.SOURCE=ManagedObject.NAME INNER JOIN PolledData ON cast(PolledData.ID as CHAR)=EventTable.ENTITY LEFT JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID LEFT JOIN GRAPHDETAILS ON GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID ");	
		}
		
		StringBuffer criteriaBuf = new StringBuffer();
		if(criteriaBuf.length() > 0) {
			queryBuf.append(" INNER JOIN OpManagerObject ON PolledData.AGENT=OpManagerObject.NAME").append(criteriaBuf);
		}
		// The count uses the same event type and time block as the row query so the total matches
		// the rows paged through.
		queryBuf.append(" where EventType = 'DataCollection Down' AND "+ReportUtil.getTimeBlock(params));
		return queryBuf.toString();
	}  
}
