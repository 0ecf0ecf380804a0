/*
 * Checks whether each dashboard widget's data API returns usable data by calling its URL on the
 * local web server over HTTP, deciding a Y/N status, and storing the raw body and status in
 * APIREPORTS. Every row from one run shares a single creation timestamp. Shared static state (base
 * URL, API key, the prepared insert, per-association and global match strings) is set up by init
 * on the first construction, so an instance must exist before generateReport runs. getReport
 * pivots the stored rows into one map per association keyed by formatted run time. A separate
 * batch helper runs SQL lists and retries failed statements one by one depending on the database
 * type.
 */
package com.calvodex.opmanager.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIReport {
	
	/**
	 * Set by the constructor after it runs init, so only the first instance triggers setup;
	 * calling init directly leaves it false.
	 */
	private static boolean isInitialised = false; 
	/**
	 * Read by getDashboardList and walked by generateReportFromMap.
	 */
	private static ArrayList<HashMap<String, Object>> dashBoardList = null;
	/**
	 * Turns epoch millis into the text used as column header, as the per-run key inside each
	 * report map, and as the key of dateVsMillisMap, so all three must come from this one pattern.
	 */
	private SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm:ss",Locale.getDefault()); 
	/**
	 * Formatted run time to CREATION_TIME millis as a decimal string; filled by getHeaders and
	 * getMiilisFromDate so a header chosen by a caller can be turned back into a timestamp.
	 */
	private static Map<String,String> dateVsMillisMap=new HashMap<String,String>();
	/**
	 * Association id as a decimal string mapped to a substring that a widget's WidgetData text
	 * must contain to pass; loaded at init and kept current by createAssociationVsCondition.
	 */
	private static Map<String,String> associationVsCondition = new HashMap<String,String>();
	/**
	 * One insert shared by every row; generateReport sets its seven parameters, executes it and
	 * clears it for each widget.
	 */
	private static PreparedStatement stmt = null;
	/**
	 * Substrings that, when found anywhere in a raw response body, mark the widget as passing
	 * without any JSON checks.
	 */
	private static ArrayList<String> globalConditions = new ArrayList<String>();
	private static Timer timer = null;
	/**
	 * Scheme, host and port with no trailing slash, so relative widget paths beginning with "/"
	 * are appended directly; checkServerReachability may replace it for all later calls.
	 */
	private static String opmUrl = null;
	private static String apikey = null;



    /**
     * Product tag used to filter DASHBOARD rows; left empty, every dashboard is included.
     */
    private static String productCheck = "";

	
	public APIReport() 
	{
		// Later instances reuse the static state built by the first one.
		if(!isInitialised)
		{
			init();
			isInitialised = true;
		}
	}

	public static void init() {
		// Base URL comes from the server protocol, a local IP address and the webserver.port
		// system property.
		String protocol = NmsUtil.getProtocolName();
		String hostName=getIPAddress();
		opmUrl = protocol + "://" + hostName + ":" + System.getProperty("webserver.port");
		OpManagerLogger.printLog(3, "OPMURL FOR APIREPORT IS "+opmUrl);
		apikey = getAPIKey();


        // The first flag that is set wins; with none set the tag stays empty and getWidgetList
        // does not filter.
        if(NmsUtil.isNetFlow){
            productCheck = "NFA";
        }
        else if (NmsUtil.isNCM)
        {
            productCheck="NCM";
        }
        else if (NmsUtil.isOpUtils)
        {
            productCheck="OPUTILS";
        }
        else if (NmsUtil.isFWA || NmsUtil.isFWADistributed)
        {
            productCheck="FWA";
        }

		try {
			// Placeholders are filled in generateReport in this order: run time, display name,
			// full URL, response body, Y/N status, association id, condition.
			stmt = NmsUtil.relapi.getPreparedStatement("insert into APIREPORTS values (?,?,?,?,?,?,?)");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs in finally, so the timer is scheduled even if preparing the insert fails; the
			// first run is 60000 ms after init, then every 43200000 ms (12 hours).
			timer = new Timer();
			TimerTask task = new APIReportCleaner();
			timer.scheduleAtFixedRate(task,new Date(System.currentTimeMillis()+60000),43200000);
		}
		// The condition caches load after the statement and timer, whatever the outcome of the
		// prepare.
		populateAssociationVsCondition();
		populateGlobalConditions();
	}
	
	
	// Prefers the first non-loopback IPv4 address when the local host resolves to a loopback address.
	private static String getIPAddress() {
        // Stays "localhost" only if getLocalHost throws before any assignment.
        String ipAddress = "localhost";
        try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
			// The interface scan runs only when the host resolves to one of these two loopback
			// forms; IPv6 addresses are skipped.
			if (ipAddress.equals("127.0.0.1") || ipAddress.equals("127.0.1.1")) {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				// The label lets the inner loop leave both loops at the first other IPv4 address;
				// if none exists, the value ends as the last loopback IPv4 seen, or the original
				// if no IPv4 address is found.
				interfaces:
				while (en.hasMoreElements()) {
					NetworkInterface ni = en.nextElement();
					Enumeration<InetAddress> ee = ni.getInetAddresses();
					while (ee.hasMoreElements()) {
						InetAddress ia = ee.nextElement();
						if (ia instanceof Inet4Address) {
							ipAddress = ia.getHostAddress();
							if (ipAddress.equals("127.0.0.1") || ipAddress.equals("127.0.1.1")) {
								continue;
							} else {
								break interfaces;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ipAddress;
	}
	
	private static void populateAssociationVsCondition(){

        String getConditionQuery = "select * from APIREPORTCONDITION";
		ResultSet rs = null;
		try{
			rs = APIDBUtil.getInstance().getResultSet(getConditionQuery); 
			while(rs.next()){
				// The id is read as a long and rewritten as a decimal string so keys match the
				// ASSOCIATIONID strings read elsewhere, e.g. 305 becomes "305".
				associationVsCondition.put(""+rs.getLong(1), rs.getString(2));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			APIDBUtil.getInstance().closeResultSet(rs);
		}
	}
	
	public void createAssociationVsCondition(long association_id,String condition){

		// Tries an insert first; any exception falls back to updating the row that has the same
		// ASSOCIATION_ID.
		try{
				DataObject dataObj = new  WritableDataObject();
				Row row = new Row("APIREPORTCONDITION");
				row.set("ASSOCIATION_ID",association_id);
				row.set("CONDITION", condition);
                dataObj.addRow(row);
                DataAccess.add(dataObj);
		}
		catch(Exception ex){
            updateAssociationVsCondition(association_id,condition);
			ex.printStackTrace();
		}
		// The cache is updated whatever the outcome of the database writes, and the new condition
		// is used from the next generateReport on.
		associationVsCondition.put(""+association_id,condition);
	}

    public void updateAssociationVsCondition(long association_id,String condition){
        // Changes only the table; errors are printed, not thrown, and the in-memory cache is left
        // for the caller to update.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("APIREPORTCONDITION");
            updateQuery.setCriteria(new Criteria(Column.getColumn("APIREPORTCONDITION", "ASSOCIATION_ID"), association_id, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("CONDITION", condition);
            DataAccess.update(updateQuery);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
	
	private ArrayList<HashMap<String, Object>> getDashboardList() 
	{
		return dashBoardList;
	}

	private  ArrayList<ArrayList<String>> getWidgetList() {
		
		ResultSet rs = null;
		ArrayList<String> dashboardidList = new ArrayList<String>();
		HashMap<String,String> dashIdVsName = new HashMap<String, String>();
		try{
			// First pass collects dashboard ids and names, narrowed to the product tag when one is
			// set.
			StringBuilder dashQuery = new StringBuilder("select DASHBOARDID,DASHBOARDNAME from DASHBOARD");
			if(StringUtils.isNotEmpty(productCheck)){
				dashQuery.append(" where PRODUCT_NAME='").append(productCheck).append("'");
			}
			rs = APIDBUtil.getInstance().getResultSet(dashQuery.toString());
			while(rs.next()){
				String dashid = rs.getString(1);
				dashboardidList.add(dashid);
				dashIdVsName.put(dashid, rs.getString(2));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			APIDBUtil.getInstance().closeResultSet(rs);
		}
		
		// Builds "DASHBOARDID in (...)" from the collected ids; with no dashboards it becomes "in
		// (-1)", so the SQL stays valid.
		String widgetQuery = "select ASSOCIATIONID,DASHBOARDID,WIDGETID,NAME from WidgetAssociation where "+getCondition("DASHBOARDID", dashboardidList)+" order by WIDGETID,DASHBOARDID";
		ResultSet rs1 = null;
		ArrayList<String> individualWidgets = null;
		ArrayList<ArrayList<String>> allWidgetsList = new ArrayList<>();
		try{
			rs1 = APIDBUtil.getInstance().getResultSet(widgetQuery);
			ArrayList<HashMap<String,String>> parentListMap = new ArrayList();
			String dashBoardid = null;
			String dashBoardName = null;
			while(rs1.next())
			{
				individualWidgets = new ArrayList<>();
				dashBoardid = rs1.getString("DASHBOARDID");
				dashBoardName = dashIdVsName.get(dashBoardid);
				// Relative path carrying the API key and association id; generateReport prefixes
				// it with opmUrl.
				StringBuilder url = new StringBuilder()
						.append("/api/json/v2/dashboard/getWidgetData?apiKey=");
				url.append(apikey);
				url.append("&widgetID=").append(rs1.getString("ASSOCIATIONID"));
				String widgetName = rs1.getString("NAME");
				String associationId = rs1.getString("ASSOCIATIONID");
				HashMap<String,String> widgetConfigMap = new HashMap<String, String>();
				widgetConfigMap.put("ASSOCIATION_ID",associationId);
				widgetConfigMap.put("WIDGET_ID",rs1.getString("WIDGETID"));
				widgetConfigMap.put("NAME",widgetName);
				widgetConfigMap.put("DATA_URL",url.toString());
				parentListMap.add(widgetConfigMap);
				// Only widgets whose dashboard was found in the first query are returned, each as
				// [dashboard.widget display name, relative URL, association id], which
				// generateReport reads by index 0, 1 and 2.
				if(dashBoardName != null)
				{
					individualWidgets.add(NmsUtil.GetString(dashBoardName)+"."+NmsUtil.GetString(widgetName));
					individualWidgets.add(url.toString());
					individualWidgets.add(associationId);
					allWidgetsList.add(individualWidgets);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return allWidgetsList;
	}

	
	public Map getReport(){
		
		// Result holds "headers", the run times ascending, and "data", one map per association.
		Map outPutMap = new HashMap();
		outPutMap.put("headers", getHeaders());
		HashMap dataMap = new HashMap();
		ResultSet rs = null;
		try{
		String q = "select CREATION_TIME,WIDGET_NAME,RESULT,STATUS,DATA_URL,ASSOCIATION_ID,CONDITION from APIREPORTS";
		rs = APIDBUtil.getInstance().getResultSet(q);
		while(rs.next()){
			String widgetName = rs.getString("WIDGET_NAME");
			String association_id = rs.getString("ASSOCIATION_ID");
			HashMap<String,String> map = null;
			// The first row seen for an association seeds NAME, DATA_URL, RESULT, ASSOCIATION_ID
			// and CONDITION; later rows only add a run-time key with that run's status, so RESULT
			// comes from whichever row the unordered query returns first.
			if(!dataMap.containsKey(association_id)){
				map = new HashMap<String,String>();
				map.put("NAME",widgetName);
				map.put("DATA_URL",rs.getString("DATA_URL"));
				map.put("RESULT",rs.getString("RESULT"));
				map.put("ASSOCIATION_ID",association_id);
				// Condition is taken from the in-memory cache, not from the row's stored CONDITION
				// column, and shown as "" when absent.
				map.put("CONDITION", (StringUtils.isEmpty(associationVsCondition.get(association_id))?"":associationVsCondition.get(association_id)));
			}
			else{
				map = (HashMap) dataMap.get(association_id);
			}
			// Each run adds a key like the headers' text mapped to Y or N, e.g. two runs give two
			// time keys in the same map.
			map.put(localSimpleDateFormat.format(new Date(rs.getLong("CREATION_TIME"))),rs.getString("STATUS").trim());
			dataMap.put(association_id, map);
		}
		outPutMap.put("data", dataMap.values());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			APIDBUtil.getInstance().closeResultSet(rs);
		}
		return outPutMap;
	}
	
	public synchronized Map generateReport()
	{
		// Runs first so a fallback opmUrl is in place before any widget URL is built.
		checkServerReachability();
		// One timestamp for the whole run, so every row inserted below groups under a single
		// report header.
		Long execTime = System.currentTimeMillis() ;
		ArrayList<ArrayList<String>> listOfList = getWidgetList();
		for(ArrayList<String> chidList : listOfList)
		{
			try
			{
				String name = chidList.get(0);
				String dataUrl = opmUrl.concat(chidList.get(1));
				String association = chidList.get(2);
				ArrayList<String> output = executeAndProcessMethod(dataUrl,association);
				String condition = (associationVsCondition.get(association)==null?"":associationVsCondition.get(association));
				stmt.setLong(1,execTime);
				stmt.setString(2,name);
				stmt.setString(3,dataUrl);
				stmt.setString(4,output.get(0));
				stmt.setString(5,output.get(1));
				// The association id string must parse as a long; a failure is caught below and
				// only this widget is skipped.
				stmt.setLong(6,Long.parseLong(association));
				stmt.setString(7,condition);
				NmsUtil.relapi.executeUpdate(stmt);
			}
			catch(Exception e)
			{
				// Duplicate-key failures are silent while others are printed; either way the loop
				// moves on to the next widget.
				if(!e.getMessage().contains("duplicate key")){
					e.printStackTrace();
				}
			} finally{
				try {
					// Cleared in finally so a failed widget cannot leave stale parameters for the
					// next one.
					stmt.clearParameters();
				} catch (Exception e) {
			        e.printStackTrace();
				}
			}
		}
		// Returns the whole stored history, including the rows just inserted.
		return getReport();
	}
	
	private void checkServerReachability() {
		GetMethod method = null;
		try{
			// The timestamp parameter makes each probe URL unique.
			method = new GetMethod(opmUrl.concat("?_="+System.currentTimeMillis()));
			ConcurrentHttpClient.getHttpClient().executeMethod(method);
		}catch(Exception e){
			// Only host-resolution and socket errors switch to the clientURL property; other
			// failures, and any HTTP status, leave opmUrl unchanged.
			if(!(e instanceof UnknownHostException || e instanceof SocketException))
				return;
			// The new URL is static, so it stays in effect for every later run.
			opmUrl = System.getProperty("clientURL", "http://localhost:8080/");
			OpManagerLogger.printLog(3,"changing the ip to localhost in checkServerReachability : "+opmUrl);
		}finally{
			method.releaseConnection();
		}
	}
	
	private ArrayList<String> getHeaders(){
		ResultSet rs = null;
		ArrayList<String> headerList = new ArrayList<String>();
		try{
			String s = "select DISTINCT(CREATION_TIME) from APIREPORTS order by CREATION_TIME asc";
			rs = APIDBUtil.getInstance().getResultSet(s);
			while(rs.next()){
				Long millis = rs.getLong(1);
				String date = localSimpleDateFormat.format(new Date(millis));
				headerList.add(date);
				// Also fills dateVsMillisMap so a header can later be turned back into its millis.
				dateVsMillisMap.put(date, ""+millis);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			APIDBUtil.getInstance().closeResultSet(rs);
		}
		return headerList;
		
	}
	
	
	public ArrayList<HashMap<String, Object>> generateReportFromMap() 
	{
		Long.valueOf(System.currentTimeMillis());
		ArrayList<HashMap<String, Object>> dashList = getDashboardList();
		for (HashMap<String, Object> dashList1 : dashList) {
			ArrayList<HashMap<String, String>> l = (ArrayList) dashList1.get("widgetList");
			Iterator widgetIterator = l.iterator();
			while (widgetIterator.hasNext()) {
				HashMap<String, String> map = (HashMap) widgetIterator.next();
				String association_id = null;
				String url = null;
				Iterator<String> keys = map.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (key.equals("DATA_URL")) {
						url = (String) map.get(key);
					}
					if (key.equals("ASSOCIATION_ID")) {
						association_id = (String) map.get("ASSOCIATION_ID");
					}
					if ((association_id != null) && (url != null)) {
						String status = executeAndProcess(url, association_id);
						map.put("RESULT", status);
					}
				}
			}
		}
		Long.valueOf(System.currentTimeMillis());
		return dashList;
	}
	
	private String executeAndProcess(String url, String jsonKey){
		// Starts at "Y": only a 200 response whose object under jsonKey has no keys gives "N"; a
		// non-200 response or an exception keeps "Y".
		String success = "Y";
		GetMethod method = null;
		try{
			// The URL is used as given, without the opmUrl prefix, and must already hold a query
			// string for "&_=" to fit.
			method = new GetMethod(url.concat("&_="+System.currentTimeMillis()));
			int respCode = ConcurrentHttpClient.getHttpClient().executeMethod(method);
			if(respCode == HttpStatus.SC_OK)
			{
				StringWriter writer = new StringWriter();
				IOUtils.copy(method.getResponseBodyAsStream(), writer, "UTF-8");
				String theString = writer.toString();
				JSONObject s = new JSONObject(theString);
				JSONObject childObj = s.getJSONObject(jsonKey);
				if(childObj.length() == 0)
				{	
					success = "N";
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			method.releaseConnection();
		}
		return success;
	}
	
	private ArrayList<String> executeAndProcessMethod(String url, String jsonKey){
		// Starts at "N", so any failure, a non-200 response or a missing WidgetData key leaves the
		// widget failing.
		String success = "N";
		ArrayList<String> result=new ArrayList<String>();
		GetMethod method = null;
		String theString = null;
		boolean isGlobalCondition = false;
		try{
			// The widget URL already carries "?apiKey=", so the cache-busting timestamp is joined
			// with "&".
			method = new GetMethod(url.concat("&_="+System.currentTimeMillis()));
			int statuscode = ConcurrentHttpClient.getHttpClient().executeMethod(method);
			if(statuscode == 200)
			{
				theString = IOUtils.toString(method.getResponseBodyAsStream(),"UTF-8");

				// Global conditions are checked on the raw text before parsing, so a match gives
				// "Y" even when the body is not JSON.
				for(String globalCondition : globalConditions){
					if(theString.contains(globalCondition)){
						success = "Y";
						isGlobalCondition = true;
						break;
					}
				}
				if(!isGlobalCondition)
				{
					// The body must hold an object under the association id; a missing key throws,
					// is caught, and the status stays "N".
					JSONObject s = new JSONObject(theString);
					JSONObject childObj = s.getJSONObject(jsonKey);
					JSONArray array = null;
					JSONObject widgetData = null;
					boolean remoteGrid=false;

					if(childObj.has("WidgetData")){
						// A remoteGrid widget gets its status from a second request to the apiUrl
						// in its WidgetData, and that request's body is appended to the stored
						// text.
						if(childObj.has("WidgetAdditionalData") && childObj.getJSONObject("WidgetAdditionalData").has("type") && "remoteGrid".equals(childObj.getJSONObject("WidgetAdditionalData").getString("type"))){
							remoteGrid=true;
							String remoteNCMUrl =null;
							JSONArray widgetData1 = childObj.getJSONArray("WidgetData");
							for (int i = 0; i < widgetData1.length(); i++) {
								JSONObject s1 = widgetData1.getJSONObject(0);
								if (s1.has("apiUrl")){
									remoteNCMUrl = s1.getString("apiUrl");
								}
							}
							ArrayList<String> output = getRemoteGridResult(remoteNCMUrl);
							success=output.get(0);
							theString+="\noutput from remote grid is : "+output.get(1);
						}
						if(!remoteGrid){
							// Array form: with a condition for this association, "Y" when the
							// array's JSON text contains it (e.g. condition "Router" and
							// [{"name":"Router1"}] gives "Y"); without one, "Y" when the array is
							// non-empty.
							if(childObj.get("WidgetData") instanceof JSONArray){
								array = childObj.getJSONArray("WidgetData");
								if(associationVsCondition.containsKey(jsonKey)){
									success = array.toString().contains(associationVsCondition.get(jsonKey))?"Y":"N";
								}
								else{
									success = array.length()>0?"Y":"N";
								}
							}
							else if(childObj.get("WidgetData") instanceof JSONObject){
								widgetData = childObj.getJSONObject("WidgetData");
								// Object form with a condition tests the whole object's JSON text;
								// without one, the first present key among List, chartData,
								// barData, data and Others decides.
								if(associationVsCondition.containsKey(jsonKey)){
									success = widgetData.toString().contains(associationVsCondition.get(jsonKey))?"Y":"N";
								}
								else
								{
									if(widgetData.has("List")&&( widgetData.get("List") instanceof JSONArray))
									{
										JSONArray list = widgetData.getJSONArray("List");
										success = list.length()>0?"Y":"N";
									}
									else if((widgetData.has("chartData")) && widgetData.get("chartData") instanceof JSONArray)
									{
										JSONArray chartData = widgetData.getJSONArray("chartData");
										success=getValidated(chartData);
									}
									else if((widgetData.has("barData")) && widgetData.get("barData") instanceof JSONArray)
									{
										JSONArray barData = widgetData.getJSONArray("barData");
										success=getValidated(barData);
									}
									else if(widgetData.has("data")){
										// getJSONObject throws if "data" is not an object; the
										// exception is caught and the status stays "N".
										JSONObject data = widgetData.getJSONObject("data");
										if(data.has("data")){
											JSONArray actualData = data.getJSONArray("data");
											success = actualData.length()>0?"Y":"N";
										}
										else{
											// With no nested "data" array, any key in the data
											// object counts as data.
											success = data.length()>0?"Y":"N";
										}

									}
									else if(widgetData.has("Others")){
										JSONObject others = widgetData.getJSONObject("Others");
										success = others.length()>0?"Y":"N";
									}
									else{
										success = "N";
									}
								}
							}
							else{
								success = "N";
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			method.releaseConnection();
		}
		// Always two entries, body then status, which generateReport stores as RESULT and STATUS;
		// the body is null when it was never read.
		result.add(theString);
		result.add(success);
		return result;
	}
	
	private ArrayList<String> getRemoteGridResult(String remoteNCMUrl) {
		String success = "N";
		String theString = null;
		ArrayList<String> output = new ArrayList<String>();
		GetMethod method = null;
		try{
			// The remote path is appended to opmUrl and given its own "?apiKey=", so it must carry
			// no query string of its own.
			String url = opmUrl.concat(remoteNCMUrl).concat("?apiKey="+apikey+"&_="+System.currentTimeMillis());
			method = new GetMethod(url);
			int statuscode = ConcurrentHttpClient.getHttpClient().executeMethod(method);
			if(statuscode == 200)
			{
				theString = IOUtils.toString(method.getResponseBodyAsStream(),"UTF-8");
				JSONObject s = new JSONObject(theString);
				// "Y" only when the body has a non-empty "rows" array.
				if(s.has("rows")){
					JSONArray rows = s.getJSONArray("rows");
					success = rows.length()>0?"Y":"N";
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			method.releaseConnection();
			// Added in finally, so the list always holds [status, body], the reverse of
			// executeAndProcessMethod's order.
			output.add(success);
			output.add(theString);
		}
		return output;
	}
	
	 private static String getAPIKey() 
	  {
	    String apiKey = null;
	    try
	    {
	      // Uses the super admin user's stored key; when none is stored a new one is generated.
	      Long userId = ITOMAAAUtil.getSuperAdminUserId();
	      DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDO(userId);
	      if (!dataObj.isEmpty()) {
	        apiKey = (String)dataObj.getRow("ApiKey").get("APIKEY");
	      } else {
	        apiKey = new APIKeyGenerator().generateAPIKey(Long.valueOf(1L), Long.valueOf(-1L));
	      }
	      
	    }
	    catch (Exception ex)
	    {
	      // On failure the key stays null and the exception is logged rather than thrown.
	      OpManagerLogger.printErr(1, "Exception occured while getting APIKey == " + apiKey, ex);
	    }
	    return apiKey;
	  }
	 
	 public static String getCondition(String column, ArrayList list)
		{
			// Values are appended unquoted, e.g. ("DASHBOARDID", [3,7]) gives "DASHBOARDID in
			// (3,7)", so entries must be numeric text.
			StringBuilder sb = new StringBuilder(column+" in (");
			if(list.isEmpty())
				return sb.append("-1)").toString();
			for(int i=0; i<list.size(); i++)
			{
				if(i+1 == list.size())
					sb.append(list.get(i)+")");
				else
					sb.append(list.get(i)+",");
			}
			return sb.toString();
		}
	 
	 
		public static int[] executeBatchList(List<String> queries) {
			Statement ps = null;
			int[] updateCounts = null;
			try {
				ps = ConnectionPool.getInstance().getConnection()
						.createStatement();
				// A query that cannot be added is printed and left out of the batch, while the
				// rest still run.
				for (int i = 0; i < queries.size(); i++) {
					try {
						ps.addBatch(queries.get(i));
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				updateCounts = ps.executeBatch();
			} catch (BatchUpdateException ex) {
				ex.printStackTrace();
				// On a batch failure the returned counts come from the exception and may be
				// shorter than the query list.
				updateCounts = ex.getUpdateCounts();
				OpManagerLogger.printLog(3,
						"AMBatchStmtExecutor:executeBatch ------->"
								+ ex.getMessage());
				if (ex.getNextException() != null) {
					OpManagerLogger.printLog(3,
							"AMBatchStmtExecutor: GetNextException-->"
									+ ex.getNextException().getMessage());
				}
				String dbType = PureServerUtils.getDatabaseName();
				String sqlstate;
				// On MSSQL, SQLState "23000" only logs the failed queries; any other state except
				// "42000" drops the first failed query and reruns the remaining failed ones
				// individually; "42000" with more than one query reruns them all.
				if (dbType.equalsIgnoreCase("mssql")) {
					sqlstate = ex.getSQLState();
					OpManagerLogger.printLog(3, "SQLState of failed Queries--->"
							+ sqlstate);
					if (sqlstate.equalsIgnoreCase("23000")) {
						printFailedQueries(queries, ex);
					} else if (!sqlstate.equalsIgnoreCase("42000")) {

						List<String> notexecutedqueries = filterFailedQueries(
								queries, ex);
						if (notexecutedqueries.size() > 0) {
							try {
								ps.clearBatch();
							} catch (Exception ee) {
								OpManagerLogger
										.printLog(
												3,
												"AMBatchStmtExecutor:executeBatch Problem in clearing batch ---->"
														+ ee.getMessage());
							}

							executeIndividualQueries(notexecutedqueries);
						}
					} else if (queries.size() > 1) {
						executeIndividualQueries(queries);
					}
				} else if (dbType.equalsIgnoreCase("POSTGRESQL")) {
					// On PostgreSQL every query in the list is rerun individually, including ones
					// that already succeeded; other databases only log.
					executeIndividualQueries(queries);
				}
			} catch (SQLException sqlexc) {
				sqlexc.printStackTrace();
				OpManagerLogger.printLog(3,
						"AMBatchStmtExecutor:executeBatch---------->"
								+ sqlexc.getMessage());
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			return updateCounts;
		}

		private static void printFailedQueries(List<String> queries,
				BatchUpdateException bue) {
			int j = 0;
			try {
				int[] updateCount = bue.getUpdateCounts();
				OpManagerLogger
						.printLog(
								3,
								"Size of UpdateCount and input QueryList must be equal. UpdateCount="
										+ updateCount.length + " QueryListSize="
										+ queries.size());
				for (int i = 0; i < updateCount.length; i++) {
					// A negative count marks a failed entry, and index i is assumed to match the
					// i-th query.
					if (updateCount[i] < 0) {
						String failedquery = (String) queries.get(i);
						OpManagerLogger.printLog(3,
								"FailedQueries Query with SQLErrorState 23000 #####" + failedquery + " "
								+ "##### updateCount[" + i + "]  is " + updateCount[i]);
						j++;
					}

				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			OpManagerLogger.printLog(3, "Total Queries failed/Not executed "
					+ j);
		}

		/**
		 * Executes the given queries one by one, logging each one that fails.
		 * @param queries
		 */
		private static void executeIndividualQueries(List<String> queries) {
			Statement ps = null;
			int qrystatus = 0;
			try {
				ps = ConnectionPool.getInstance().getConnection()
						.createStatement();
				for (String query : queries) {
					try {
						// All queries share one statement; a failing query is logged with its
						// SQLState and the loop continues.
						qrystatus = ps.executeUpdate(query);
					} catch (SQLException sqle) {
						OpManagerLogger.printLog(3, "Failed Query when execting Individually-->"
								+ query + "  SQLState :" + sqle.getSQLState());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				OpManagerLogger.printLog(3,
						"AMBatchStatementExecutor:executeIndividualQueries-------->"
								+ e.getMessage());
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

		}

		/**
		 * filterFailedQueries() : Drops the first failed query and returns the
		 * remaining failed/not executed ones.
		 * 
		 * @param queries
		 * @param bue
		 * @return List
		 */
		private static List<String> filterFailedQueries(List<String> queries,
				BatchUpdateException bue) {
			boolean removedfirstfailed = false;
			List filteredlist = new ArrayList();
			try {
				int[] updateCount = bue.getUpdateCounts();
				OpManagerLogger
						.printLog(
								3,
								"Size of UpdateCount and input QueryList must be equal. UpdateCount="
										+ updateCount.length + " QueryListSize="
										+ queries.size());
				// With no counts at all, the first query is taken as the failed one and the rest
				// are returned, e.g. four queries give queries 1 to 3.
				if ((queries.size() > 0) && (updateCount.length == 0)) {
					for (int k = 1; k < queries.size(); k++) {
						filteredlist.add(queries.get(k));
					}
					return filteredlist;
				}
				// The first negative count is logged and dropped, later negatives are kept, and
				// queries past the end of the count array are not returned, e.g. counts
				// [1,-3,1,-3] return only query 3.
				for (int i = 0; i < updateCount.length; i++) {
					if (updateCount[i] < 0) {
						if (removedfirstfailed) {
							filteredlist.add(queries.get(i));
						} else {
							String failedquery = (String) queries.get(i);
							OpManagerLogger
									.printLog(3, "FailedQueries Query " + failedquery + " ::"
											+ "updateCount[" + i + "]  is " + updateCount[i]);
							removedfirstfailed = true;
						}
					}

				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			OpManagerLogger.printLog(3, "Total Queries failed/Not executed "
					+ filteredlist.size());
			return filteredlist;
		}
	 
		public Map<Object,Object> getApiResponseForWidgets(String parameter,String parameter2) {
			// Looks up one stored body by widget display name and formatted run time; the map is
			// empty when the time is unknown or no row matches.
			String query ="select RESULT from APIREPORTS where WIDGET_NAME=? and CREATION_TIME=?";
			String millis = getMiilisFromDate(parameter2);
			PreparedStatement ps = null;
			ResultSet rs = null;
			Map<Object,Object> map = new HashMap<>();
			try {
				if (millis != null) {
					ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
					ps.setString(1, parameter);
					ps.setLong(2, Long.parseLong(millis));
					rs = ps.executeQuery();
					if(rs.next()){
						String result = rs.getString(1);
						map.put("data",result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				APIDBUtil.getInstance().closeResultSet(rs);
				closeStatement(ps);
			}
			return map;
		}
		
		private String getMiilisFromDate(String date) {
			// On a cache miss every stored timestamp is reloaded; the result is null if the text
			// still matches none.
			if(!dateVsMillisMap.containsKey(date))
			{
				ResultSet rs = null;
				ArrayList<String> headerList = new ArrayList<String>();
				try{
					String s = "select DISTINCT(CREATION_TIME) from APIREPORTS";
					rs = APIDBUtil.getInstance().getResultSet(s);
					while(rs.next()){
						Long millis = rs.getLong(1);
						String date1 = localSimpleDateFormat.format(new Date(millis));
						headerList.add(date1);
						dateVsMillisMap.put(date1, ""+millis);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				finally{
					APIDBUtil.getInstance().closeResultSet(rs);
				}
			}
			return dateVsMillisMap.get(date);
		}
		
		private static void populateGlobalConditions(){
			String getConditionQuery = "select * from GLOBALAPICONDITIONS";
			ResultSet rs = null;
			try{
				rs = APIDBUtil.getInstance().getResultSet(getConditionQuery); 
				while(rs.next()){
					// Values are trimmed and duplicates skipped, while getApiConditions returns
					// them as stored.
					String condition = rs.getString(1).trim();
					if(!globalConditions.contains(condition))
						globalConditions.add(condition);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				APIDBUtil.getInstance().closeResultSet(rs);
			}
		}
		
		private String getValidated(JSONArray arrayData)
	    {
	      String success = "N";
	      // Each element holding a "data" array overwrites the result, so the last such element
	      // decides, e.g. [{data:[1]},{data:[]}] gives "N"; elements that are not objects are
	      // printed and skipped.
	      for (int i = 0; i < arrayData.length(); i++) {
			try {
				JSONObject chartDataObjects = arrayData.getJSONObject(i);
				if ((chartDataObjects.has("data")) && ((chartDataObjects.get("data") instanceof JSONArray))) {
					JSONArray innerData = chartDataObjects.getJSONArray("data");
					innerData.length();
					success = innerData.length() == 0 ? "N" : "Y";
					if (innerData.length() > 0)
					{
						success = "Y";
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		 }
	      return success;
	   }
		
		public Map<Object,Object> getApiConditions(){
			Map<Object,Object> conditions = new HashMap<>();
			ArrayList<String> s=new ArrayList<>();
			String getConditionQuery = "select CONDITION from GLOBALAPICONDITIONS";
			ResultSet rs = null;
			try{
				rs = APIDBUtil.getInstance().getResultSet(getConditionQuery); 
				while(rs.next()){
					 s.add(rs.getString(1));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				APIDBUtil.getInstance().closeResultSet(rs);
				// Put in finally, so "conditionList" is present even when the query fails.
				conditions.put("conditionList", s);
			}
			return conditions;
		}
		
		public Map<Object,Object> isGlobalAPICondition(String parameter){
			Map<Object,Object> result = new HashMap<>();
			// Checks the table, not the in-memory globalConditions list.
			String getConditionQuery = "select *  from GLOBALAPICONDITIONS where condition=?";
			boolean isExist = false;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try{
				ps = ConnectionPool.getInstance().getConnection().prepareStatement(getConditionQuery);
				ps.setString(1, parameter);
				rs = ps.executeQuery();
				if(rs.next()){
					isExist=true;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				APIDBUtil.getInstance().closeResultSet(rs);
				closeStatement(ps);
			}
			// The flag is the text "true" or "false", and it is "false" when the query fails.
			result.put("IS_GLOBALCONDITION", ""+isExist);
			return result;
		}

		private static void closeStatement(Statement ps) {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public Map<Object,Object> getSnapshotReport(){
			return null;
		}
}
