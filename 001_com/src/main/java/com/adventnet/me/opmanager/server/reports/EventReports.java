/*
 * Builds event-log reports and dashboard widgets by composing SQL over the event table joined to
 * managed objects, running it through NmsUtil.relapi and shaping the rows into lists or maps.
 * generateReport and the older widget path both use getData, which in report mode puts a total
 * from getTotalCount in front of the rows; the v2 widget path uses getV2Data, which also tallies
 * rows by severity name. getQuery and getCountSQLQuery apply the same kinds of filters: category,
 * site, group or user view, event type, time block and saved widget criteria. Both read the
 * evtType field, which getData and getV2Data set from the request parameters before any query is
 * built. The column header map is built once in the constructor and reused by every response.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.RecentAlarmWidget;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventReports extends DefaultWidgetDataSource implements ReportDataSource {

    SeverityInfo sevInfo = SeverityInfo.getInstance();
    /**
     * Maps each localized column title to its width; the LinkedHashMap keeps insertion order, so
     * the headers line up with the row values in getData.
     */
    Map headers = null;
    /**
     * Set from parameterMap at the start of each getData or getV2Data call and read later by
     * getQuery and getCountSQLQuery, so it has to be assigned before any query text is built.
     */
    String evtType = null;
	/**
	 * Used only for the v2 widget named widget.name.ncmtrapalarms.
	 */
	RecentAlarmWidget recentAlarms = new RecentAlarmWidget();

    public EventReports() {
        headers = new LinkedHashMap();
        headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"), "20%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "40%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.severity"), "10%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.category"), "10%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.eventtime"),"20%");
    }

    /**
     * Report rows come from getData in report mode, so index 0 holds the total-count string, not a
     * row. It is moved into RECORDS and removed, leaving only data rows. The blank header key is
     * always the same "", so repeated calls replace its entry rather than adding columns.
     */
    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        List repData = getData(params,true);
        toRet.reportData = repData;
        toRet.pageDef = "eventList";
        headers.put("","10%");
        toRet.headers   = headers;
        if(repData != null) {
            Map addnlMap = new HashMap();
            addnlMap.put("RECORDS",repData.get(0));
            ArrayList skipCol = new ArrayList();
            skipCol.add(new Integer(1));
            skipCol.add(new Integer(6));
            skipCol.add(new Integer(7));
            addnlMap.put("SKIPCOLUMNS",skipCol);
            repData.remove(0);
            toRet.additionalRespData = addnlMap;
        }
        return toRet;
    }

    /**
     * Returns true without writing anything into toWrite.
     */
    public boolean copyAs(Object originalID, Object toCopyID,DataObject toWrite) {
         return true;
    }

    /**
     * For apiVersion v2, reportData becomes the map from getV2Data, or recent-alarm data for the
     * ncmtrapalarms widget. Any exception is printed and reportData stays unset. Otherwise the
     * widget rows from getData are used, and the request attributes are set only when there is at
     * least one row. The forward target is EventLogs in every case.
     */
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse response = new WidgetResponse();
		if("v2".equals(params.apiVersion)){
			try {
				if(params.widgetName.equalsIgnoreCase("widget.name.ncmtrapalarms")) {
					response.reportData = recentAlarms.getViewDataDetails(params);
				} else {
					response.reportData = getV2Data(params, false);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			List data = getData(params, false);
			if (!data.isEmpty()) {
				response.reportData = data;
				params.request.setAttribute("viewData",data);
				params.request.setAttribute("headerList",headers);
				params.request.setAttribute("eventLogs",data);
			}
		}
        WidgetUtil.updateHideDial(params, response);
        response.forward = "EventLogs";
        return response;
    }

    /**
     * Loads the hide-dial flag and the saved widget values into the request before returning the
     * edit view name. DataAccessException is wrapped in WidgetException.
     */
    public String showEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException
    {
        try {
            WidgetUtil.getHideDialValue(widgetAssocID,request);
            WidgetUtil.setValuesInRequest(widgetAssocID,request);
           return "editLogsPage";
        }
        catch(DataAccessException e){ throw new WidgetException(e);
        }
    }

    /**
     * The widget's DataObject is read, filled from the request and updated before the hide-dial
     * value is saved. A DataAccessException at any step stops the remaining steps.
     */
    public void saveEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate,request);
            DataAccess.update(toUpdate);
            WidgetUtil.saveHideDialValue(widgetAssocID,request);
        }
        catch(DataAccessException e){
          throw new WidgetException(e);
        }
    }

    /**
     * Returns a map whose Details entry counts rows per severity name and whose List entry holds
     * one map per row. For example, rows with severities Critical, Critical and Major give Details
     * {Critical=2, Major=1}. If the query fails partway, the rows read so far are still returned.
     */
    private HashMap getV2Data(ReportParams params,boolean isReport) {
        HashMap propObj = new HashMap();
        List reportData = new ArrayList();
        List dataList = new ArrayList();
        evtType = (String)params.parameterMap.get("eventType");
        // When viewAs is present, FROM_INDEX 1 and a viewLength equal to the total count are
        // written back into parameterMap for getQuery to read.
        if(isReport) {                          //recordcount in first row..
            long  totalCnt = getTotalCount(params);
            if(params.parameterMap != null) {
                String viewAs = (String)params.parameterMap.get("viewAs");
                if(viewAs != null) {
                    params.parameterMap.put("FROM_INDEX", "1");
                    params.parameterMap.put("viewLength", totalCnt+"");
                }
            }

            reportData.add(totalCnt+"");
        }
        ResultSet rs = null;
        try
        {

            String query  = getQuery(params,isReport);
			OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+params.name+(isReport?" Report":" Widget") +" Query : \n"+query);
            rs = NmsUtil.relapi.query(query);
            while(rs.next())
            {
                Map dataMap = new HashMap();

                dataMap.put("displayName", rs.getString(1));
                dataMap.put("source",rs.getString(2));
                dataMap.put("message",OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
                // Details is keyed by severity name, while the row map keeps the numeric severity.
                String severity = sevInfo.getName(rs.getInt(4));
                dataMap.put("severity", rs.getInt(4));
                if (propObj.containsKey(severity)) {
                    propObj.put(severity, Integer.parseInt(propObj.get(severity).toString())+1);
                } else {
                    propObj.put(severity, 1);
                }

                dataMap.put("category",NmsUtil.GetString(rs.getString(5)));
                dataMap.put("ttime",ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
                dataMap.put("entity", rs.getString(7));

                dataList.add(dataMap);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null)
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }
        HashMap toRet = new HashMap();
        toRet.put("Details", propObj);
        toRet.put("List", dataList);
        return toRet;
    }

    /**
     * Each row is an eight-element list. Widget rows hold display name, name, trimmed message,
     * full message, severity name, category, formatted time and entity. Report rows hold display
     * name, name, full message, severity name, category, formatted time, entity and the raw time
     * as a long. In report mode, element 0 of the result is the total count as a string. On a
     * query error the exception is printed and the rows collected so far are returned.
     */
    private List getData(ReportParams params,boolean isReport)
    {
    	   List reportData = new ArrayList();
    	   List dataList = null;
           // Assigned before getTotalCount runs, because the count query built by getCountSQLQuery
           // filters on this field.
           evtType = (String)params.parameterMap.get("eventType");
           if(isReport) {                          //recordcount in first row..
                long  totalCnt = getTotalCount(params);
                if(params.parameterMap != null) {
                    String viewAs = (String)params.parameterMap.get("viewAs");
                    if(viewAs != null) {
                    	params.parameterMap.put("FROM_INDEX", "1");
                    	params.parameterMap.put("viewLength", totalCnt+"");
                    }
                }
                System.out.println("tot cnt:" + totalCnt);
                reportData.add(totalCnt+"");
           }
           ResultSet rs = null;
    	   try{
               String query  = getQuery(params,isReport);
               OpManagerLogger.printLog(4,"WidgetID : "+params.reportID +" : "+params.name +(isReport?" Report":" Widget") +" Query : \n"+query);
		    	rs = NmsUtil.relapi.query(query);
		    	while(rs.next()) {
	    		// The new row list is added first and then filled, so every completed row is
	    		// already in reportData.
	    		reportData.add(dataList=new ArrayList());
	    		dataList.add(rs.getObject(1));
	    		dataList.add(rs.getObject(2));
	    		
	    		if(!isReport) {
	    			dataList.add(OpManagerServerUtil.trimAlarmMessage(rs.getObject(3).toString()));
	    			dataList.add(rs.getObject(3).toString());
	    		}	else {
	    			dataList.add((rs.getObject(3).toString()));
	    		}
	    		
	    		dataList.add(sevInfo.getName(rs.getInt(4)));
                dataList.add(NmsUtil.GetString(rs.getString(5)));
                dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getLong(6)));
                dataList.add(rs.getObject(7));
                if(isReport)		
                	dataList.add(rs.getLong(6));
	    	}
    	}
    	catch(Exception e){
			e.printStackTrace();  	
    	}
    	finally{
    			if(rs != null) {
    				try {
    				rs.close();
    			 }catch(Exception e){}
    			}
    	}
	return reportData;
    }
    
	/**
	 * Returns the value in the last row read, which for the single SUM row from getCountQuery is
	 * the total. JDBC getLong yields 0 for an SQL NULL. Without any event tables the count query
	 * is null and the result stays 0, and errors also leave it at 0.
	 */
	private long getTotalCount(ReportParams params) {
	    	 long cnt = 0;
	    	 ResultSet rs = null;
	    	 try {
	    		
	    		 String query = getCountQuery(params);
	    		 if(query != null) {
	    		 rs = NmsUtil.relapi.query(query);
	    		 while(rs.next()) {
	    			 
	    			cnt = rs.getLong(1);
	    			
	    		 }
	    		 }
	    	 }
	    	 catch(Exception e) {
	    				e.printStackTrace();
	    	 }
	    	 finally {
	         		if(rs != null) {
	         			try{
	        		    		rs.close(); 
	        		     	}catch(Exception ex){}
	        		}
 	     	}
		return cnt;
	 }

	// Doubles single quotes so a value stays inside its SQL string literal
	private String escapeSqlValue(String value) {
		// Callers check for null before calling this, since replace on a null value would throw.
		// For example, a'b becomes a''b.
		return value.replace("'", "''");
	}

	/**
	 * Indexes are resolved as follows. FROM_INDEX defaults to 0. In report mode TO_INDEX is
	 * replaced by 1000 unless showRecordsType is "0". In widget mode viewLength is range.showOnly,
	 * or 10 when that is 0. The end index is TO_INDEX when set, otherwise viewLength. For example,
	 * a widget with showOnly 0 and no FROM_INDEX or TO_INDEX gives start 0 and end 10. The
	 * assembled SELECT text, the count query and these bounds then go to
	 * ReportUtil.getDynamicEventTableQuery, which returns the SQL that is run.
	 */
	private String getQuery(ReportParams params,boolean isReport)
	  {     
		
	      String dbType = PureServerUtils.getDatabaseName();
	      String viewLength = (String)params.parameterMap.get("viewLength");
		  String startIndex = (String)params.parameterMap.get("FROM_INDEX");
		  String endIndex   = (String)params.parameterMap.get("TO_INDEX");
		  String range =  "";
		  String widgetName = null;
		  
		  if(startIndex == null)
			  startIndex = "0";
		  if(isReport) {
                  String showRecordsType = (String)params.parameterMap.get("showRecordsType");
                  if(showRecordsType==null || !"0".equalsIgnoreCase(showRecordsType)){
                	  endIndex = "1000";
                  }
		  }
		  else if(!isReport) {
			  if(params.range.showOnly != 0) {
				  viewLength = new Integer(params.range.showOnly).toString();
		     }
			  else 
				  viewLength = "10";
		  }
		  int stInd =  Integer.parseInt(startIndex);	  
		  StringBuilder queryBuf;
		
		queryBuf = new StringBuilder();    
	    queryBuf.append("select ");
	    if(dbType.equals("MSSQL")) {
	    	if(endIndex != null) {
	    			range = " Top "+endIndex;
	    	}else {
	    		range = " Top "+viewLength;
	    	}

	        queryBuf.append("limitPrefix"); 
	    }
	    // The order of these seven columns fixes the indexes 1 to 7 read by getData and getV2Data.
	    // COALESCE shows the category's display name when a CategoryDefinition row matches and the
	    // raw category otherwise.
	    queryBuf.append(" ManagedObject.DISPLAYNAME,ManagedObject.NAME, EventTable.TEXT, EventTable.SEVERITY, COALESCE(CategoryDefinition.MAPDISPLAY,EventTable.CATEGORY) AS CATEGORY, EventTable.TTIME, EventTable.ENTITY from  EventTable LEFT JOIN CategoryDefinition on CategoryDefinition.CATEGORYNAME=EventTable.CATEGORY INNER JOIN ManagedObject ON EventTable.SOURCE=ManagedObject.NAME ");
	    // This condition and the site condition below come before WHERE, so they extend the ON
	    // clause of the ManagedObject join.
	    if(params.category != null && !params.category.equals(""))
	    	queryBuf.append(" AND EventTable.CATEGORY='").append(escapeSqlValue(params.category)).append("'");
            String customerId = params.customerId!=null?params.customerId.toString() : null;  
            // The string form of customerId is placed directly inside IN ( ).
            if ( customerId != null ) { // No I18N
             queryBuf.append(" AND ManagedObject.SITEID in (")    
             .append(customerId)    
             .append(")");    
         }    
	    // Only one of these three is applied, with the logical group first, then the business-view
	    // join, then the per-user filter.
	    if(params.logicalGroupId != 0)	
	    		queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params));
	    else if(params.bview != null && !params.bview.equals(""))
		    queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME='" )
		    .append(escapeSqlValue(params.bview)).append("'");
		else if(params.userName != null && !params.userName.equals("")) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",params.userName));
		}
	    queryBuf.append(" WHERE ");
	    if(dbType.equals("MSSQL")) {}
	    // The trailing AND leaves the time block from getTimeBlock as the expression that
	    // completes the WHERE clause.
	    if(evtType != null && !evtType.equals("")){
	    	queryBuf.append("EventTable.EVENTTYPE ='").append(escapeSqlValue(evtType)).append("' AND ");
	    }
            queryBuf.append(ReportUtil.getTimeBlock(params));
            try {
                String additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
                if(additionalCriteria != null) {
                    // Saved criteria name the table as Event, so every occurrence of the text
                    // Event is replaced. For example, Event.SEVERITY=1 becomes
                    // EventTable.SEVERITY=1.
                    additionalCriteria = Pattern.compile("Event").matcher(additionalCriteria).replaceAll("EventTable");
                    queryBuf.append(" AND " ).append(additionalCriteria);
                }
            }catch(DataAccessException dae){dae.printStackTrace();}
            // Uses TO_INDEX, or 1000 in report mode, when present; otherwise it parses viewLength.
            int endIdx=0;
            if(endIndex!=null){
                endIdx=Integer.parseInt(endIndex);
            }else{
                endIdx=Integer.parseInt(viewLength);
            }
            String finalCntQry=getCountSQLQuery(params);
            return ReportUtil.getDynamicEventTableQuery(finalCntQry,EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,stInd,endIdx,params,queryBuf.toString(),null,null);
	  }
	
	/**
	 * Builds one count query per table from ReportUtil.getEventTableList by replacing each
	 * EventTable occurrence with that table's name. The per-table queries are joined with UNION
	 * ALL and wrapped in SUM. For example, tables A and B give select SUM(count) from ( (count on
	 * A) UNION ALL (count on B) ) as events. When the list is null or empty it returns null, which
	 * getTotalCount treats as a count of 0.
	 */
	private String getCountQuery(final ReportParams params) {
        final String eventCntQuery=getCountSQLQuery(params);
        final List eventTables=ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY,params);
        final StringBuffer eventQry=new StringBuffer();
        try{
            if(eventTables!=null && eventTables.size()>0){
                String subQry=Pattern.compile("EventTable").matcher(eventCntQuery).replaceAll((String)eventTables.get(0));
                eventQry.append(" (").append(subQry).append(") ");
                // After the first table is removed, the loop from index 0 covers every remaining
                // table exactly once.
                eventTables.remove(0);
                for(int i=0;i<eventTables.size();i++){
                    subQry=Pattern.compile("EventTable").matcher(eventCntQuery).replaceAll((String)eventTables.get(i));
                    eventQry.append(" UNION ALL (").append(subQry).append(") ");
                }
            }else{
                return null;
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
        final String finalQry="select SUM(count) from ("+eventQry.toString()+") as events";
        return finalQry;
    }

    /**
     * Applies the same category, site, view, event-type, time and saved-criteria filters as
     * getQuery, without the CategoryDefinition join, which the count does not need. It reads
     * evtType, so it has to run after getData or getV2Data has set that field.
     */
    private String getCountSQLQuery(final ReportParams params){
        final StringBuffer queryBuf=new StringBuffer("select count(*) as count from EventTable INNER JOIN ManagedObject ON EventTable.SOURCE=ManagedObject.NAME ");
        if(params.category!=null&&!params.category.equals(""))
            queryBuf.append(" AND EventTable.CATEGORY='").append(escapeSqlValue(params.category)).append("'");
        
        
        String customerId = params.customerId!=null?params.customerId.toString() : null;           
        if ( customerId != null ) {    								    							
        	queryBuf.append(" AND ManagedObject.SITEID in(")
        	.append(customerId)    							
        	.append(")");    
        }    
        // Unlike getQuery, this business-view join is added independently of the logical-group and
        // user checks below it.
        if(params.bview!=null&&!params.bview.equals(""))
            queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME='" )
                    .append(escapeSqlValue(params.bview)).append("'");
        
        if(params.logicalGroupId != 0)	
    		queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params));
        else if(params.userName != null && !params.userName.equals("")) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",params.userName));
		}
        
        queryBuf.append(" WHERE ");
        if(evtType!=null && !evtType.equals("")){
            queryBuf.append("EventTable.EVENTTYPE ='").append(escapeSqlValue(evtType)).append("' AND ");
        }
        queryBuf.append(ReportUtil.getTimeBlock(params));
        try{
            String additionalCriteria=WidgetUtil.getAdditionalCriteria(params.reportID);
            if(additionalCriteria!=null){
                additionalCriteria=Pattern.compile("Event").matcher(additionalCriteria).replaceAll("EventTable");
                queryBuf.append(" AND " ).append(additionalCriteria);
            }
        }catch(DataAccessException dae){dae.printStackTrace();}
        return queryBuf.toString();
    }
}
