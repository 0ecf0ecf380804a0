/*
 * Forecasts how full each disk partition will be 90, 120 and 360 days ahead by fitting a straight
 * line of usage against time. generateReport runs the current-value query, which reads the newest
 * hourly stats table and returns, per poll ID, the device, agent, partition name and latest value.
 * getData collects those poll IDs and queries every daily stats table in the report period for
 * them. It then fits one openforecast regression per poll ID and appends three forecasts to each
 * row. Each query builder binds placeholders through an ordered index that must follow the order
 * in which its SQL text emits them.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;

/**
 * Class for Disk forecasting
 * Uses OpenForecasting library for linear regression analysis
 */

public class DiskForecastByTime implements ReportDataSource 
{
	/**
	 * Column headers, resolved once per instance from the localized resource strings.
	 */
	private String[] localisedColumnNames =  {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.reports.tags.Partition"), NmsUtil.GetString("webclient.widget.usedpercen")};
	/**
	 * Forecast horizons in days; each one adds an extra column to every row, in this order.
	 */
	private final int[]  period = {90, 120, 360}; //Days
	/**
	 * Method called from the engine to generate the report.
	 * @param params ReportParam to be used for generating the report
	 * @return <code>ReportResponse</code> object which contains report details
	 * @throws DataNotFoundException Thrown when report could not be generated
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
	
		// In the standard edition the report is empty: no headers, page or data are set.
		if(NmsUtil.isOPMStandardEdition){
			return new ReportResponse();
		}
		ReportResponse toRet =  new ReportResponse();
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));

		toRet.pageDef = getPageReturn();
        // The current-value statement drives the rows; getData closes it along with its own.
        PreparedStatement queryString = getQueryStringForCurVal(params);
        toRet.reportData = (List)getData(queryString, params);
        return toRet;
}

	protected String getPageReturn() {
        return "diskForecastByTime";
    }

    /**
     * Copying keeps no state of its own, so it reports success and writes nothing to toWrite.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }
    
	/**
	 * Builds a UNION ALL of one subquery per daily stats table in the report period. Placeholder
	 * indexes are assigned in the same order as the SQL text: category, bview, each poll ID,
	 * then each customer id, repeated for every table. Example: two tables, a category and two
	 * names give indexes 1 to 3 for the first table and 4 to 6 for the second.
	 */
	protected PreparedStatement getQueryString(ReportParams params, String policyNames) throws DataNotFoundException
    {
		long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        //to get the daily stats tables of the report period
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY", startTime, endTime);               
        // With no daily table in the period there is nothing to fit, so the report fails with
        // DataNotFoundException.
        if(tableList.isEmpty()) {
            throw new DataNotFoundException();
        }
        String tableName = "";
        
        StringBuffer queryBuf= new StringBuffer("SELECT * from ("); 
        Iterator it = tableList.iterator();

        LinkedHashMap<Integer, String> stringQueryParams = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, Long> longQueryParams = new LinkedHashMap<Integer, Long>();
		int queryParamsKey = 1;
        boolean firstTime = true;
        String customerId = params.customerId != null ? params.customerId.toString() : null ;
		while (it.hasNext()) { 
            if(!firstTime){
                queryBuf.append(" UNION ALL ");    
            }
            firstTime = false;
            tableName = (String)it.next();
            queryBuf.append(getSubQuery(params, tableName, policyNames));
			queryParamsKey = updateQueryParamsMapFromSubQuery(params, stringQueryParams, queryParamsKey);
			
			// Entries such as "12, 15" carry spaces from the key set's text, which is why each one
			// is trimmed before being parsed as a long.
			if(policyNames != null && policyNames.length() != 0){
				String[] policyNamesArray = policyNames.split(",");
				for (int i = 0; i < policyNamesArray.length; i++) {
					 longQueryParams.put(queryParamsKey,Long.valueOf(policyNamesArray[i].trim()));
						queryParamsKey++;
					}
			}
        	
        	// Each customer ID gets its own placeholder, e.g. "3,7" adds " AND mo.SITEID in (?,?)
        	// " and two longs. The AND continues the WHERE clause that getSubQuery left open.
        	if(customerId!=null){
	        	  String[] customerIdArray = customerId.split(",");
			      String queryParams = "";
			      for(int i=0;i<customerIdArray.length;i++){
			       if(i==0){
			        queryParams="?";
			       }else{
			        queryParams += ",?";
			       }
			          longQueryParams.put(queryParamsKey, Long.parseLong(customerIdArray[i]));
					queryParamsKey++;
      		 	}
      		 	queryBuf.append(" AND mo.SITEID in (").append(queryParams).append(") ");
        	}
			// Grouping inside each table gives one averaged row per poll ID and TTIME; these are
			// the points the regression later fits.
			queryBuf.append(" GROUP By DISPLAYNAME,PolledData.AGENT,PolledData.Name,TTIME,POLLID");
        }
        queryBuf.append(") AS temp ");
        // The ordering sits outside the derived table, so val refers to the union's averaged
        // column.
        queryBuf.append(getOrderBy(params));
		PreparedStatement stmt = null;
		try{
		 stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
		 for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
			 stmt.setString(entry.getKey(),entry.getValue());
			}
		
		for (Map.Entry<Integer, Long> entry : longQueryParams.entrySet()) {
		 stmt.setLong(entry.getKey(),entry.getValue());
			}
		}catch(Exception e ){e.printStackTrace();}
	return stmt; 
	}
	
	/**
	 * Range type 1 sorts by value descending, type 2 ascending, and any other type by device name.
	 */
	protected String getOrderBy(ReportParams params) {
        switch(params.range.type) {
            case 1:
                return " order by val DESC ";
            case 2:
                return " order by val ";
        }
        return " order by DISPLAYNAME";
    }

	protected List getData(PreparedStatement ps, ReportParams params) 
	{
		PreparedStatement prepstat = null;
		ResultSet rs = null,rs1=null;
		List dataList =  new ArrayList();
		try {
			 rs = ps.executeQuery();            
			DataPoint dp = null;
			DataSet observedData = null;
			HashMap<String,DataSet> pollKeys = new LinkedHashMap<String,DataSet> (); 
			HashMap<String,Vector> dataMap = new HashMap<String,Vector> ();
			
			// First pass, over current values: columns 1 to 4 (device, agent, partition, value)
			// form the output row, keyed by the poll ID in column 6. A later row with the same
			// poll ID replaces the earlier one.
			while (rs.next()) {
                Vector row = new Vector();
				String pollId = rs.getString(6);      	
   				observedData = new DataSet();
				for(int i = 1;i < 5;i++){
					row.addElement(rs.getString(i));
				}	
				dataMap.put(pollId, row);
			}
			// The key set prints as "[12, 15]", and stripping the brackets leaves "12, 15" for
			// getQueryString. With no current rows the string is empty and no POLLID filter is
			// added.
			Set set = dataMap.keySet();
			String str = set.toString();
			str = str.replace("[", "");
			str = str.replace("]", "");
			//Passing the pollIds of the dataset obtained for which forecast has to be calculated	
			prepstat = getQueryString(params,str); 
			rs1 = prepstat.executeQuery();
			// Second pass: each daily row becomes one observation, with its value read as an int
			// (dependent) and TTIME as x. Observations are grouped into one DataSet per poll ID,
			// and the linked map keeps the query's sort order.
			while (rs1.next()) {
				String pollId = rs1.getString(6);
				
				if(!pollKeys.containsKey(pollId)) {	
					observedData = new DataSet();
				} else {
					observedData = pollKeys.get(pollId);
					}
				dp = new Observation(rs1.getInt(4));
				dp.setIndependentValue("x", rs1.getDouble(5));  
				observedData.add(dp);      
				pollKeys.put(pollId, observedData);
			 }
			 Iterator it=pollKeys.entrySet().iterator(); 
			 // Range type 0 emits every poll ID; any other type stops once showOnly rows are
			 // built.
			 while(it.hasNext() && (params.range.type == 0 || dataList.size() < params.range.showOnly)) {
				 Map.Entry dataSets =(Map.Entry)it.next();
				 observedData = (DataSet) dataSets.getValue();
				 Vector row = (Vector) dataMap.get((String)dataSets.getKey());
				 MultipleLinearRegressionModel forecaster = new MultipleLinearRegressionModel(new String[] {"x"});
				 forecaster.init(observedData);

					for(int i:period) {
						DataPoint dpt = new Observation(0);
						// The L suffix keeps the product long, since 360 days is 31,104,000,000
						// ms, beyond int range. For 90 days x is now plus 7,776,000,000 ms.
						dpt.setIndependentValue("x", System.currentTimeMillis() + (i * 24L * 60 * 60 * 1000));
						Double forecastedValue = forecaster.forecast(dpt);
						DecimalFormat df = new DecimalFormat("#.##");
						// A NaN forecast shows the localized not-available text, and a negative
						// one shows as 0. All others keep at most two decimals.
						row.addElement(forecastedValue.isNaN() ? NmsUtil.GetString("webclient.reports.diskforecast.na"):df.format(forecastedValue < 0 ? 0 : forecastedValue));
					}
					dataList.add(row);
			}
		}catch(Exception e){
			e.printStackTrace();
			
		}
		finally{
			// Close errors are ignored; both the statement passed in and the one created here are
			// closed.
			try{
				if (rs != null) {
					rs.close();
				}
				if (rs1 != null) {
					rs1.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (prepstat != null) {
					prepstat.close();
				}

			}
			catch(Exception e){

			}
		}
		return dataList;
	}
	
	/**
	 * pollIds is matched against POLLID, one placeholder per comma-separated entry. The category and bview placeholders come first and must match
	 * updateQueryParamsMapFromSubQuery.
	 */
	private StringBuffer getSubQuery(ReportParams params, String tableName, String pollIds) {
        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append(" SELECT DISPLAYNAME,PolledData.AGENT,PolledData.Name,avg(val) as val,TTIME,POLLID FROM ");
        queryBuf.append(tableName);
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		// Each optional join adds one string placeholder, category first and then bview, matching
		// updateQueryParamsMapFromSubQuery. The BV-user filter applies only when no bview is
		// given.
		if(params.category != null){
            queryBuf.append(" INNER JOIN OpManagerObject as obj ON  obj.NAME=mo.NAME AND obj.CATEGORY=?");
        }
        if(params.bview != null){
            queryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
        } else {
            if(params.userName != null){
				queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName));
			}
        }
        queryBuf.append(" WHERE ");
        queryBuf.append(ReportUtil.getTimeBlock(params));
		if(pollIds != null && pollIds.length() != 0){
		    String queryParams ="";
		 	String[] pollIDsArray = pollIds.split(",");
			for(int i=0;i<pollIDsArray.length;i++){
				if(i == 0){
					queryParams += "?";
				}else{
					queryParams += ",?";
				}
			}
			queryBuf.append(" AND POLLID IN (").append(queryParams).append(")");
		}
        return queryBuf;
    }
	
	protected PreparedStatement getQueryStringForCurVal(ReportParams  params) throws DataNotFoundException{
		return getQueryStringForCurVal(params,null);
	}
	
	//returns query for current disk usage..
	protected PreparedStatement getQueryStringForCurVal(ReportParams  params, String graphNameStr) throws DataNotFoundException{
                        
		long startTime = params.time.startTime;
        long endTime = params.time.endTime;
		// This is to get the STATSDATA_HOURLY table name
        List tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", endTime - (60 * 60 * 1000 * 48), endTime);
        
        if(tableList.isEmpty()) 
		{
            throw new DataNotFoundException();
        }
		int tableIndex = tableList.size();
		
		//To take the last STATSDATA_HOURLY table
		String tableName = (String)tableList.get(tableIndex - 1);
        StringBuffer queryBuf= new StringBuffer("SELECT  DISPLAYNAME,LASTTIME.AGENT,LASTTIME.Name,st.val,LastPolled,st.POLLID FROM ");
		// With graph names the select takes PROTOCOL instead of Name and averages val, which needs
		// the GROUP BY added below.
		if(graphNameStr != null){
            queryBuf= new StringBuffer("SELECT DISPLAYNAME,LASTTIME.AGENT,LASTTIME.PROTOCOL,avg(st.val) as val,LastPolled,st.POLLID FROM ");
        }
		
		LinkedHashMap<Integer, String> stringQueryParams = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, Long> longQueryParams = new LinkedHashMap<Integer, Long>();
		int queryParamsKey = 1;
		queryBuf.append(getSubQueryForCurVal(params, tableName, graphNameStr));
		// Binding order is category, bview, then logical group IDs, the order in which
		// getSubQueryForCurVal emits placeholders.
		queryParamsKey = updateQueryParamsMapFromSubQueryCurVal(params, stringQueryParams,longQueryParams,queryParamsKey);
		queryBuf.append("AS LASTTIME   ");
		// Joining back on poll ID and LastPolled = TTIME fetches the value recorded at each poll's
		// latest time.
		queryBuf.append(" INNER JOIN  ").append(tableName).append(" st ON LASTTIME.POLLID=st.POLLID AND LASTTIME.LastPolled=st.TTIME");
		if(graphNameStr != null){
            queryBuf.append(" group by st.POLLID,LASTTIME.AGENT,displayname,LASTTIME.PROTOCOL,LASTTIME.LastPolled ");
        }
		
		queryBuf.append(getOrderBy(params));
		OpManagerLogger.printLog(4,"[::Forecast::] Query for finding current value is::: " + queryBuf.toString());
		PreparedStatement stmt = null;
		try{
		 stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
		for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
			 stmt.setString(entry.getKey(),entry.getValue());
			}
		for (Map.Entry<Integer, Long> entry : longQueryParams.entrySet()) {
		 stmt.setLong(entry.getKey(),entry.getValue());
			}	
		}catch(Exception e ){e.printStackTrace();}
		return stmt;
	}
		
	private StringBuffer getSubQueryForCurVal(ReportParams params, String tableName,String graphNameStr) {
        StringBuffer queryBuf = new StringBuffer();
		
		// Without graph names the filter is the four partition policies. Otherwise graphNameStr
		// goes verbatim inside IN (...), so it must already be a list of quoted names such as
		// 'A','B'.
		if(graphNameStr == null){
            queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.NAME,DISPLAYNAME FROM ");
        } else {
            queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.PROTOCOL,DISPLAYNAME FROM ");
        }
		queryBuf.append(tableName);
		if(graphNameStr == null){
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME IN ('PartitionWiseDiskDetails','WMI-PartitionDetails','CLI-PartitionDetails','WMI-MountedPartition') INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		}else{
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME IN (").append(graphNameStr).append(") INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");
		}
		if(params.category != null){
            queryBuf.append(" INNER JOIN OpManagerObject as obj ON  obj.NAME=mo.NAME AND obj.CATEGORY=?");
			
        }
        if(params.bview != null){
            queryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
        }

        // A logical group filter adds group ID placeholders from ReportUtil and replaces the
        // BV-user filter. The bindings come from populateQueryParamsMapFromIdsList in
        // updateQueryParamsMapFromSubQueryCurVal.
        if(params.logicalGroupId != 0) 
		{
            queryBuf.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject ").
                append("INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP ").
                append("LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds)).append(")) as GroupMO ").
                append("ON mo.MOID=GroupMO.MANAGEDID");	
        } 
		else {
            if(params.userName != null){
				queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName));
			}
        }

        queryBuf.append(" WHERE ");
        queryBuf.append(ReportUtil.getTimeBlock(params));
		// The closing parenthesis ends the derived table, and the caller then appends its alias
		// LASTTIME.
		if(graphNameStr == null){
		queryBuf.append(" GROUP BY POLLID,PolledData.NAME,PolledData.AGENT,DISPLAYNAME)");
		} else {
             queryBuf.append(" GROUP BY POLLID,PolledData.PROTOCOL,PolledData.AGENT,DISPLAYNAME)");

        }
        return queryBuf;
    }

	/**
	 * Returns the next free placeholder index: starting at 4 with both category and bview set, it
	 * puts 4 and 5 and returns 6.
	 */
	private int updateQueryParamsMapFromSubQuery( ReportParams params, LinkedHashMap<Integer, String> stringQueryParams ,  int queryParamsKey ) {

		if(params.category != null) {
            stringQueryParams.put(queryParamsKey,  params.category);
			queryParamsKey++;
        }
        if(params.bview != null) {
            stringQueryParams.put(queryParamsKey, params.bview);
			queryParamsKey++;
       }
		return queryParamsKey;
	}
	
	/**
	 * Works like updateQueryParamsMapFromSubQuery, then passes the index to ReportUtil to add the
	 * logical group IDs as longs when logicalGroupId is nonzero.
	 */
	private int updateQueryParamsMapFromSubQueryCurVal( ReportParams params, LinkedHashMap<Integer, String> stringQueryParams ,LinkedHashMap<Integer, Long> longQueryParams,  int queryParamsKey ) {

	if(params.category != null) {
            stringQueryParams.put(queryParamsKey,  params.category);
			queryParamsKey++;
        }
        if(params.bview != null) {
            stringQueryParams.put(queryParamsKey, params.bview);
			queryParamsKey++;
       }
	if(params.logicalGroupId != 0) 
		{
			queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, longQueryParams ,  queryParamsKey); 
        }
	
		return queryParamsKey;
	}
}
