package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;

/**
 * Class to Generate the Report for the Simplified Storage Management
 * It initially gets the Current Utilization of the Monitors and then Calculates
 * the Future utilization with the help of Regression calculations
 */
public class StorageForecastReport implements ReportDataSource{

	/*
	The Result of the Prediction will have the following order
	1. Storage device
	2. Monitor name
	3. Used percentage
	4. Time to reach 80
	5. Time to reach 90
	6. Time to reach 100*/
	private String[] localisedColumnNames =
    {
                    NmsUtil.GetString("dashboard.desc.opstor"),
                    NmsUtil.GetString("webclient.reports.tags.monitorname"),
                    NmsUtil.GetString("webclient.widget.usedpercen"),
                    NmsUtil.GetString("webclient.reports.diskforecast.eighty"),
                    NmsUtil.GetString("webclient.reports.diskforecast.ninety"),
                    NmsUtil.GetString("webclient.reports.diskforecast.hundred")
    };


   
   

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		final ReportResponse toRet = new ReportResponse();
		final String queryString = getQueryStringForCurVal(params);
		OpManagerLogger.printLog(4, "StorageForecastReport:: qry: " + queryString);
		toRet.reportData = this.getUsageData(queryString, params);
		if (toRet.reportData != null) {
			HashMap addnlMap = new HashMap();
			ArrayList skipCol = new ArrayList();
			skipCol.add(new Integer(0));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			ArrayList skipHeaders = new ArrayList();
			skipHeaders.add(new Integer(0));
			addnlMap.put("SKIPHEADERS", skipHeaders);
			toRet.additionalRespData = addnlMap;
		}
		toRet.pageDef = "StorageForecast";
		toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
		return toRet;
	}

	/**
	 * @param params ReportParams containing the starttime, endtime and other metadata.
	 * @return String the appropriate query to fetch the latest polled value for every monitor during the startTime and endtime.
	 */
	public String getQueryStringForCurVal(final ReportParams params) throws DataNotFoundException {
		
		if (params.category != null) {
			OpManagerLogger.printLog(1, "StorageForecastReport:: category parameter is not supported for this report");
			return null;
		}

		
		if (params.bview != null) {
			OpManagerLogger.printLog(1, "StorageForecastReport:: bview parameter is not supported for this report");
			return null;
		}

		
		if (params.logicalGroupId != 0) {
			OpManagerLogger.printLog(1, "StorageForecastReport:: logicalGroup parameter is not supported for this report");
			return null;
		}

		final long startTime = params.time.startTime;
		final long endTime = params.time.endTime;
		final String pdName = (String) params.addnlParams.get("graphName");

		// currently supports reports till 45 days.

		if (params.time.timeWindow && (endTime - startTime) > 3888000000L) {
			params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
			throw new DataNotFoundException();
		}

		List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);
		List tableList = new ArrayList();
		String tableName = ReportUtil.getInstance().getStatsTable(startTime, endTime, params.time.timeWindow);

		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
		
		//Calculating the tablelist depending upon the specified TableName
		if (isDailyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		} else if (isHourlyTable) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		}

		if (tableList.isEmpty()) {
			return null;
		}

		OpManagerLogger.printLog(4, "StorageForecastReport:: Table list:: " + tableList);

		final StringBuilder queryBuf = new StringBuilder("SELECT  LASTTIME.AGENT,DISPLAYNAME,LASTTIME.Name,st.val,LastPolled,st.POLLID FROM ");
		final Iterator it = tableList.iterator();

		// For the first table added to the list.
		if (it.hasNext()) {
			tableName = (String) it.next();
			queryBuf.append(" (");
			queryBuf.append(this.getSubQueryForCurVal(params, tableName,pdName));
		}

		while (it.hasNext()) {
			queryBuf.append(" UNION ALL ");
			tableName = (String) it.next();
			queryBuf.append(this.getSubQueryForCurVal(params, tableName,pdName));
		}

		queryBuf.append(") AS LASTTIME   ");
		queryBuf.append(" INNER JOIN  ");
		queryBuf.append(tableName);
		queryBuf.append(" st ON LASTTIME.POLLID=st.POLLID AND LASTTIME.LastPolled=st.TTIME ");
		queryBuf.append(getOrderBy(params));

		return queryBuf.toString();

	}

	private StringBuffer getSubQueryForCurVal(final ReportParams params, final String tableName,String pdName) {
		final StringBuffer queryBuf = new StringBuffer();
		queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.AGENT,PolledData.NAME,DISPLAYNAME FROM ");
		queryBuf.append(tableName);
		// quotes in the policy name are doubled for the SQL literal
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like  '%").append(pdName == null ? null : pdName.replace("'", "''"))
		.append("' INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");

		if (params.userName != null) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName));
		}
		queryBuf.append(" WHERE ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		// If customization is present, then add another clause of fetching
		// records for customers.
		if (params.customerId != null) {
			queryBuf.append(" and mo.SITEID = ").append(params.customerId);
        }
		
		queryBuf.append(" GROUP BY POLLID,PolledData.NAME,PolledData.AGENT,DISPLAYNAME)");

		return queryBuf;
	}



	public List getUsageData(final String query, final ReportParams params) {
		LinkedList<Integer> list = new LinkedList<Integer>();
		PreparedStatement ps = null;
        PreparedStatement prepstat = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		List dataList = new ArrayList();
		try {
			ps = NmsUtil.relapi.getPreparedStatement(query);
			rs = ps.executeQuery();
			DataPoint dp = null;
			//An Instance of DataSet for every poll Id 
			DataSet observedData = null;
			//Collection of Datasets for each Poll Id
			HashMap<String, DataSet> pollKeys = new LinkedHashMap<String, DataSet>();
			//store the the current values along with poll Ids
			HashMap<String, List> dataMap = new HashMap<String, List>();

			while (rs.next()) {
				List row = new ArrayList();
				String pollId = rs.getString(6);
				observedData = new DataSet();

				for (int i = 1; i < 5; i++) {
					row.add(rs.getString(i));
				}
				dataMap.put(pollId, row);
			}
			
			Set set = dataMap.keySet();
			String str = set.toString();
			str = str.replace("[", "");
			str = str.replace("]", "");
			String queryString = this.getQueryString(params,str);
			
			//Iterating resultset and adding every row on to the respective DataSet
			prepstat = NmsUtil.relapi.getPreparedStatement(queryString);			
			rs1 = prepstat.executeQuery();
			
			while(rs1.next()){
				String pollId = rs1.getString(6);
			
				// If DataSet is not created for pollId initialize new Dataset and add value to the respective DataSet and put the dataset along with poll IDs
				if(!pollKeys.containsKey(pollId)){
					observedData = new DataSet(); 
				}else{
					observedData = pollKeys.get(pollId);
				}
				
				dp = new Observation(rs1.getDouble(5));
				dp.setIndependentValue("x", rs1.getInt(4));
				observedData.add(dp);
				pollKeys.put(pollId, observedData);
			}
			//Iterating DataSets for regression
			Iterator it =  pollKeys.entrySet().iterator();
		
			while(it.hasNext()){
				Map.Entry dataSets = (Map.Entry)it.next();
				observedData = (DataSet) dataSets.getValue();
		
			/*While Calculating regression a List will be initialized with the
				combination {80,90,100}
				Routine will be performed regressions for these value if the	current utilization < Values in the List*/
			List row = dataMap.get(dataSets.getKey()); 
				int curVal = (int) Double.parseDouble(row.get(3).toString());
				list.addFirst(80);
			list.add(Integer.valueOf(90));
				list.addLast(100);
				if(curVal >= 80){
					if(curVal == 100 ){
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.clear();
					}else if(curVal >= 90 && curVal < 100){
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.removeFirst();
						list.remove(0);
					}else{
						row.add(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.removeFirst();
					}
				}
				Iterator iterator = list.iterator();
				 MultipleLinearRegressionModel forecaster =  new MultipleLinearRegressionModel(new String[] { "x" });
			 forecaster.init(observedData);
				 while(iterator.hasNext()){
					int i = ((Integer)iterator.next()).intValue();
					DataPoint dpt =  new Observation(0.0);
					dpt.setIndependentValue("x", i);
					Double forecastedValue = forecaster.forecast(dpt);
					 row.add(forecastedValue.isNaN()  ? NmsUtil.GetString("webclient.reports.diskforecast.na") :  Double.parseDouble(row.get(3)+"") < i ? forecastedValue.doubleValue() < System.currentTimeMillis() ? NmsUtil.GetString("webclient.reports.diskforecast.datashrinking")  :ReportUtil.getInstance().formatDefaultTime(new Date(Math.round(forecastedValue.doubleValue()))) : NmsUtil.GetString("webclient.reports.alreadyreached") );
					
				}
				dataList.add(row);
				list.clear();
			}		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if (rs != null) {
					rs.close();
				}
				if (rs1 != null) {
					rs1.close();
				}
			} catch (Exception e) {
			}
		}
		return dataList;
	}

	private String getQueryString(final ReportParams params, String pollIds) throws DataNotFoundException {
		final long startTime = params.time.startTime;
		final long endTime = params.time.endTime;
		final String pdName = (String) params.addnlParams.get("graphName");

		// currently supports reports till 45 days.
		if (params.time.timeWindow && (endTime - startTime) > 3888000000L) {
			params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
			throw new DataNotFoundException();
		}

		List<String> statsTables = ReportUtil.getInstance().getStatsTables(pdName);
        List tableList = new ArrayList();
        String tableName = ReportUtil.getInstance().getStatsTable(startTime, endTime, params.time.timeWindow);

        boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
        boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
        if(isDailyTable){
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
              tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
              }
        else if(isHourlyTable){
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
            tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
        }
       
        if (tableList.isEmpty()) {
            throw new DataNotFoundException();
        }

        final StringBuilder queryBuf = new StringBuilder("SELECT * from (");
        final Iterator it = tableList.iterator();

        
        // For the first table added to the list.
        if (it.hasNext()) {
            tableName = (String) it.next();
            queryBuf.append(this.getSubQuery(params, tableName, pollIds, pdName));
        }

        while (it.hasNext()) {
            queryBuf.append(" UNION ALL ");
            tableName = (String) it.next();
            queryBuf.append(this.getSubQuery(params, tableName, pollIds, pdName));
        }

        queryBuf.append(") AS temp ");
       queryBuf.append(getOrderBy(params));

        return queryBuf.toString();
	}

	private String getOrderBy(ReportParams params) {

		switch (params.range.type) {
		case 1:
			return " order by val DESC ";
		case 2:
			return " order by val ";
		case 0:
		default:
			return " order by DISPLAYNAME";

		}
	}

	private StringBuffer getSubQuery(final ReportParams params, final String tableName, String pollIds, String pdName) {
		final StringBuffer queryBuf = new StringBuffer();
 
		//Query to retrive the data with the DISPLAYNAME for the PollId between the the specified times
		queryBuf.append(" SELECT DISPLAYNAME,PolledData.AGENT,PolledData.Name,val,TTIME,POLLID FROM ");
		queryBuf.append(tableName);
		// quotes in the policy name are doubled for the SQL literal
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME like '%").append(pdName == null ? null : pdName.replace("'", "''"))
				.append("' INNER JOIN ManagedObject AS mo ON PolledData.PARENTOBJ=mo.NAME ");

		if (params.userName != null) {
			queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName));
		}
		queryBuf.append(" WHERE ");
		queryBuf.append(ReportUtil.getTimeBlock(params));
		// If customization is present, then add another clause of fetching
		// records for customers.
		if (params.customerId != null) {
            queryBuf.append(" and mo.SITEID = ").append(params.customerId);
        }
		if(pollIds != null && pollIds.length() != 0) {
            queryBuf.append(" AND POLLID IN (").append(pollIds).append(")");
		}
		return queryBuf;
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}
}
