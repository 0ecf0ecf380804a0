/*
 * Builds the settings for an advanced report query, kept in public fields that callers fill and
 * read. setSelectedColumnsData must run before processPerformanceData, which also needs moduleId
 * set. processPerformanceData takes the performance and availability monitor arrays out of the
 * column JSON, fills params with the time range, time window and business-hour options, and then
 * decides moidAsCriteria. setSubQueryMoid puts as much of criteriaMoid into the query as fits, and
 * leaves the rest in criteriaMoid for a later call.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to process and build final query for generating the advanced report.
 */
public class AdvancedReportBuilder {

	public StringBuffer inventoryDataQuery = new StringBuffer("");
	public Map<String, String> monitorColumnHeaders = new HashMap<String,String>();
	public List<String> headerList = new ArrayList<String>();
	public List<String> orderByList = new ArrayList<String>();
	public List<String> responseMonitorsList = new ArrayList<String>();
	public List<String> availMonitorsList = new ArrayList<String>();
	public List<String> perfMonitorsList = new ArrayList<String>();
	public boolean isScheduleReport;
	public boolean hasAvailablityFilter = false;
	public boolean isPerfNeeded = false;
	public boolean moidAsCriteria = false;
	public String moduleId;
	public String criteria;
	public String groupBy;
	public String repName;
	public String repID;
	public String userName;
	public String headerSequence;
	public String timePeriod = null;
	public String timeWindow = null;
	public String criteriaMoid = null;
	public JSONObject selectedColumnData;
	public int tablesSize = 0;
	/**
	 * Contains no regex metacharacters, so replaceAll in setSubQueryMoid matches it literally.
	 */
	public final String moidPlaceHolderPattern = "#moidToReplace#";
	public ReportParams params = new ReportParams();
	public boolean isPGSQL  = true;
	
	public AdvancedReportBuilder()
	{
		// Compares the database name with "POSTGRESQL", ignoring case.
		isPGSQL = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
	}
	
	public List inventoryList = new ArrayList();

	/**
	 * Throws on malformed JSON. Must run before processPerformanceData, which reads
	 * selectedColumnData without a null check.
	 */
	public void setSelectedColumnsData(String selectedColumns)
	{
		selectedColumnData = new JSONObject(selectedColumns);
	}

	/**
	 * Moves "ResponseTime" and "Packet_Loss" from the availability list to the response list.
	 * remove(Object) drops only the first match. processPerformanceData replaces
	 * availMonitorsList, so this must run after it to act on the new list.
	 */
	public void loadResponseMonitorsList(){

		if(availMonitorsList.contains("ResponseTime")){
			responseMonitorsList.add("ResponseTime");
			availMonitorsList.remove("ResponseTime");
		}
		if(availMonitorsList.contains("Packet_Loss")){
			responseMonitorsList.add("Packet_Loss");
			availMonitorsList.remove("Packet_Loss");
		}

	}
	
	public void setMoidAsCriteria()
	{
		// Needs both a performance or response side and an availability side. For example,
		// isPerfNeeded true with availMonitorsList ["Availability"] gives true. The flag is never
		// set back to false.
		if((isPerfNeeded||!responseMonitorsList.isEmpty())&&(hasAvailablityFilter||!availMonitorsList.isEmpty()))
		{
			moidAsCriteria = true;
		}
	}
	// Process performance data based on report filters
	public void processPerformanceData(JSONObject filters) throws Exception
	{
		params.parameterMap = new HashMap();
		// Arrays are skipped when moduleId is "5". Removing them leaves only the other column
		// groups in selectedColumnData.
		if(selectedColumnData.has(AdvReportsConstants.PERFORMANCE_MONITORS_ID) && !moduleId.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())){
			perfMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumnData.get(AdvReportsConstants.PERFORMANCE_MONITORS_ID));
			selectedColumnData.remove(AdvReportsConstants.PERFORMANCE_MONITORS_ID);
		}
		if(selectedColumnData.has(AdvReportsConstants.AVAILABILTY_MONITORS_ID) && !moduleId.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())){
			availMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumnData.get(AdvReportsConstants.AVAILABILTY_MONITORS_ID));
			selectedColumnData.remove(AdvReportsConstants.AVAILABILTY_MONITORS_ID);
		}
		// Set without a condition, so the first half of the test in setMoidAsCriteria always
		// passes after this method.
		isPerfNeeded = true;

		if(filters.has("timePeriod")){
			timePeriod = filters.get("timePeriod").toString();
		}

		if(filters.has("hasAvailability")){
			hasAvailablityFilter = Boolean.valueOf(filters.get("hasAvailability").toString());
			// "Availability" is added once whenever the key is present, even if its value is
			// false.
			if(!availMonitorsList.contains("Availability"))
			availMonitorsList.add("Availability");
		}
		
		if(filters.has("timeWindow")){
			timeWindow = filters.get("timeWindow").toString();
		}
		
		if(filters.has("businessRuleID")){
			params.parameterMap.put("isBusinessHour", "true");
			params.businessRuleID = filters.get("businessRuleID").toString();
		}
		
		if(filters.has("excludedDays")){
			params.parameterMap.put("excludedDays",filters.get("excludedDays"));
		}
		
		// Runs before the params.time fields are assigned below.
		params.initializeTimeObject();

		params.parameterMap.put("inventoryData", true);

		// "custom" reads startDate, startHour, endDate and endHour with get, which throws if any
		// is missing. Any other value, including null, goes to getDates.
		if ("custom".equals(timePeriod)) 
		{
			Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),filters.get("startDate").toString(),filters.get("startHour").toString());
			Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),filters.get("endDate").toString(),filters.get("endHour").toString());
			params.time.startTime = dt1.getTime();
			params.time.endTime = dt2.getTime();
		}else{

			Map timeMap = ReportUtil.getInstance().getDates(timePeriod);
			params.time.startTime = new Long(timeMap.get("StartTime").toString());
			params.time.endTime = new Long(timeMap.get("EndTime").toString());
		}

		params.initializeRange();
		
		// Expects "start-end" hours. For example, "9-17" gives startHour 9 and endHour 17. An
		// empty value or "0-24" leaves the window off. A non-numeric start is printed by the catch
		// block, then throws again at the parse below.
		if (null != timeWindow && !timeWindow.equals("") && !timeWindow.equals("0-24"))
				{
					try{
					Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
						params.time.timeWindow = true;
						params.time.startHour  = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
						params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
				}
		

		setMoidAsCriteria();
	}



	public String setSubQueryMoid(String finalQuery)
	{
		// 64000 caps the query length. Each of the tablesSize tables gets its own copy of the moid
		// list.
		int availableLength = 64000 - finalQuery.length();
		if(finalQuery.contains(moidPlaceHolderPattern))
		{
			int totalLengthRequired = tablesSize*criteriaMoid.length();
			if(totalLengthRequired<availableLength)
			{
				finalQuery = finalQuery.replaceAll(moidPlaceHolderPattern, criteriaMoid);
				// null tells the caller that no moids remain.
				criteriaMoid = null;
			}
			else
			{
				String temp = criteriaMoid;
				// For example, with 1000 chars free, tablesSize 4 and a 300-char list, 1200 is too
				// long. The cut at the last comma before char 150 gives about 149 chars, and 596
				// fits.
				while(totalLengthRequired>availableLength)
				{
					int index = criteriaMoid.substring(0,(int)temp.length()/2).lastIndexOf(",");
					temp = criteriaMoid.substring(0,index);
					totalLengthRequired = tablesSize*temp.length();
				}
				finalQuery = finalQuery.replaceAll(moidPlaceHolderPattern, temp);
				criteriaMoid = criteriaMoid.substring(temp.length());
				// Drops the comma left at the split point, so the remainder starts with an id.
				if(criteriaMoid.startsWith(",")){criteriaMoid = criteriaMoid.replaceFirst(",", "");}
			}
		}
		else
		{
			// With no placeholder in the query, the list is cleared rather than carried over.
			criteriaMoid=null;
		}
		return finalQuery;
	}
}
