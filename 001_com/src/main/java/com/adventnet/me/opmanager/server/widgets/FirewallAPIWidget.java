/*
 * Supplies data and edit-form handling for firewall dashboard widgets. generateWidget first
 * returns any response already held in OpmanagerReportCache under the report ID. Otherwise it
 * resolves the calling user from an API key or a cctv auth key and routes by widget name to a live
 * VPN session list, a device list, vertical-bar data or generic top-N data, most of it fetched
 * through FWAWidgetUtil. Per-widget settings live as key/value rows in AddnlReportParams under the
 * keys device, devgrp and category: showEdit copies them into request attributes for the edit
 * form, and saveEdit writes the submitted parameters back before one DataAccess.update.
 * getReportSQL and getGeoLocationSql build top-N SQL text in the dialect chosen by the instance
 * fields, with getResourceIDCondition and getAppendedCondition assembling the where clause.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.fa.server.FwParserEngine;
import com.adventnet.fa.server.api.FwaApiDBUtil;
import com.adventnet.fa.server.api.util.FWAInventoryUtil;
import com.adventnet.fa.server.api.util.FWAWidgetUtil;
import com.adventnet.fa.server.dc.PIXVPNObject;
import com.adventnet.fa.webclient.FwUtil;
import com.adventnet.la.DefaultDataFormatter;
import com.adventnet.la.util.pe.ParserEngineContext;
import com.adventnet.la.util.pe.ParserEngineHandler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * The dialect flags, the quoted USER column and the utility singletons are instance fields set
 * once when the object is built, so every method of one instance works against the same database
 * type.
 */
public class FirewallAPIWidget extends DefaultWidgetDataSource {

	Connection con = null;
	/**
	 * Lowercased once so the equality checks that follow match the database name however
	 * getDatabaseName cases it.
	 */
	String lowerDbProduct = PureServerUtils.getDatabaseName().toLowerCase();
	boolean isMssql = "mssql".equals(lowerDbProduct);
	boolean isMySql = "mysql".equals(lowerDbProduct);
	/**
	 * This column name is spliced into the traffic_User and secutrity_DeniedLogons queries, so it
	 * is chosen per dialect: the MSSQL literal holds backslash-escaped square brackets, MySQL gets
	 * the bare word, and any other database gets double quotes.
	 */
	String user = isMssql ? "\\[USER\\]" : isMySql ? "USER" : "\"USER\"";
	
	/**
	 * Assigned to every freshly built response at the end of generateWidget; it is protected so a
	 * subclass can route to another view.
	 */
	protected String widgetForward = "Firewall";
	
	FwaApiDBUtil  fwaDBUtil=FwaApiDBUtil.getInstance();
	FWAInventoryUtil inventoryUtil=FWAInventoryUtil.getInstance();
	APIUtil apiUtil=APIUtil.getInstance();
	
	@Override
	public WidgetResponse generateWidget(WidgetParams widgetParams) throws DataNotFoundException {
		// A hit here is returned unchanged, skipping user resolution and the forward assignment;
		// nothing in this method puts a new response into the cache.
		OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(widgetParams.reportID);

		if (cachedRep != null) {
			OpManagerLogger.printLog(1, "[MonitorsNodeReport]::" + widgetParams.reportID + "::cache response is " + ((cachedRep.reportData)));
			return cachedRep;
		}
		
		// A fresh response is built on a cache miss; the builders below may write coloring and
		// sub-header details into it before its reportData is set.
		WidgetResponse toRet = new WidgetResponse();
		try {
			String widgetName = widgetParams.widgetName.trim();
			String userId=null;
			String authKey=widgetParams.request.getParameter("authKey");
			String type=widgetParams.request.getParameter("type");
			
			// The user is resolved in priority order: a present apiKey other than EmbedView is
			// looked up for its USERID property; otherwise a type of cctv derives the user from
			// authKey through getFirewallWidgetData; otherwise userId stays null and each builder
			// receives null.
			String apiKey=widgetParams.request.getParameter("apiKey");
			if(apiKey!=null && !"EmbedView".equalsIgnoreCase(apiKey))
			 userId = apiUtil.getUserDetailsForKey(apiKey).getProperty("USERID");
			else if("cctv".equalsIgnoreCase(type))
				userId=String.valueOf(FwaApiDBUtil.getInstance().getFirewallWidgetData(authKey));
			
			// Widget names are matched case-insensitively. The live VPN, device list and the two
			// vertical-bar widgets have their own builders, and every other name falls through to
			// getData.
			if (widgetName.equalsIgnoreCase("widget.name.firewalllivevpn")) {
				toRet.reportData = getLiveTraffData(widgetParams, toRet, userId);
			}
			else if (widgetName.equalsIgnoreCase("widget.name.firewalldevList")) {
				toRet.reportData = getDeviceList(widgetParams, toRet, userId);
			}else if(widgetName.equalsIgnoreCase("widget.name.firewallprotocoltrafficreport") || widgetName.equalsIgnoreCase("widget.name.firewallsecurityoverview")) {
				toRet.reportData = getWidData(widgetParams, toRet, userId);
			}
			else {
				toRet.reportData = getData(widgetParams, toRet, userId);
			}
			
		} catch (Exception e) {
			// Any exception from user lookup or a builder is printed and swallowed, so the caller
			// still gets a response with forward set but without reportData from the branch that
			// failed.
			e.printStackTrace();
		}
		toRet.forward = widgetForward;
		return toRet;
	}
	
	/**
	 * Builds vertical-bar data for the protocol traffic and security overview widgets and returns
	 * it as a map; an empty map comes back unless apiVersion is v2. Coloring values and sub-header
	 * details are written into toRet first, so they are set even when no data follows.
	 */
	private Map getWidData(WidgetParams widgetParams, WidgetResponse toRet, String userId) throws Exception {
		Map dataJsonArr=new HashMap();
		FWAWidgetUtil.getInstance().setColoringValuesInMap(widgetParams, toRet);
		FWAWidgetUtil.getInstance().setSubHeaderDetailsInMap(widgetParams, toRet, userId);
		
		String widgetName = widgetParams.widgetName.trim();
		String sql = null;
		if (IPAMAPIUtil.isNotNull(widgetName)) {
			int topN = 10;
			String deviceID = null;
			String tFrame = "today";
			String category = null;
			
			// An Operator gets fixed defaults: the category derived from the widget name, today as
			// the time frame, the top 10 and the user's own devices. Any time, range or
			// device-group settings are ignored for that role.
			if ("Operator".equals(fwaDBUtil.getUserRole(userId))) {
				category=getWidgetCategory(widgetName);
			}
			else {
				if (widgetParams.time != null) {
					tFrame = widgetParams.time.timePeriod;
				}
				if (widgetParams.range != null) {
					topN = widgetParams.range.showOnly;
				}
				// For other roles, the device group in addnlParams is turned into resource IDs for
				// this user, and category is read from the same map. Category is derived from the
				// widget name only when addnlParams is absent, so a map without a category key
				// leaves it null until the v2 fallback below.
				if (widgetParams.addnlParams != null) {
					deviceID = FwUtil.getDeviceGroupRids(userId, widgetParams.addnlParams.get("devgrp"));
					category = (String) widgetParams.addnlParams.get("category");
				}
				else {
					category=getWidgetCategory(widgetName);
				}
			}
			// No device, or the literal all, falls back to the device set FwUtil.getUserDevice
			// gives for this user.
			if(deviceID == null || "all".equals(deviceID)) {
				deviceID = FwUtil.getUserDevice(userId);
			}
			
			if(widgetParams.apiVersion != null && "v2".equalsIgnoreCase(widgetParams.apiVersion)) {
				// A missing category is rebuilt from the widget name. replaceAll takes a regex, so
				// each dot matches any character; widget.name.firewallsecurityoverview becomes
				// firewallsecurityoverview. topN is passed as text, so 10 becomes "10".
				if(category==null || "".equals(category)){
					if(widgetName!=null)
						category=widgetName.replaceAll("widget.name.", "");
				}
				return FWAWidgetUtil.getInstance().getVerBarWidgetData(category, tFrame, deviceID, topN+"");
			}
		}
		return dataJsonArr;
	}

	/**
	 * Maps a trimmed widget name and its category to an i18n display key, comparing both
	 * case-insensitively; for example, widget.name.firewalltrafficstats with traffic_Url yields
	 * firewall.widget.name.trafficbyurl. Any unmatched pair yields the empty string. addnlParams
	 * must be non-null or the category lookup throws.
	 */
	public String setWidgetDispname(WidgetParams widgetParams) throws Exception {
		String widgetName = widgetParams.widgetName.trim();
		String category = (String) widgetParams.addnlParams.get("category");
		String widName="";
		
		if("widget.name.firewalltrafficstats".equalsIgnoreCase(widgetName)) {
			widName = "traffic_User".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyuser" :
				"traffic_Host".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyhost" : 
					"traffic_Url".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyurl" :
						"traffic_Conversation".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyconv" :
							"traffic_Protocol".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyprotocol" :
								"traffic_External".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyextserver" :
									"traffic_Internal".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyintserver" :
										"traffic_Events".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyevents" :
											"traffic_Rules".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyrules" : "";
		}
		else if("widget.name.firewallsecuritystats".equalsIgnoreCase(widgetName)) {
			widName = "secutrity_Attacks".equalsIgnoreCase(category) ? "firewall.widget.name.hostbyattack" :
				"secutrity_Virus".equalsIgnoreCase(category) ? "firewall.widget.name.hostbyvirus" :
					"secutrity_Spam".equalsIgnoreCase(category) ? "firewall.widget.name.hostbyspam" :
						"secutrity_DeniedHost".equalsIgnoreCase(category) ? "firewall.widget.name.hostbydeniedhost" :
							"secutrity_DeniedDestination".equalsIgnoreCase(category) ? "firewall.widget.name.hostbydenieddest" :
								"secutrity_DeniedLogons".equalsIgnoreCase(category) ? "firewall.widget.name.hostbydeniedlogon" :"";
		}
		else if("widget.name.firewallappcatreports".equalsIgnoreCase(widgetName)) {
			widName="Application".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbyapplication" :
				"Category".equalsIgnoreCase(category) ? "firewall.widget.name.trafficbycategory" : "";
		}
		
		return widName;
	}
	
	/**
	 * Returns the devices visible to the user as a JSON array; when getUserDevice returns null,
	 * the list stays empty and an empty array is returned.
	 */
	private JSONArray getDeviceList(WidgetParams widgetParams, WidgetResponse toRet, String userId) throws  Exception
	{
		List devList = new ArrayList();
		
		Criteria crit = null;
		String userDev = FwUtil.getUserDevice(userId);
		if (userDev != null)
		{
			// The value 1=1 stands for every device, so no criteria is built and
			// getInventoryDevListDO receives null.
			if (!"1=1".equals(userDev))
			{
				// The comma-separated ids are split, so "12,15" becomes {"12","15"}, and matched
				// against Resources.RESOURCEID with comparator 8.
				crit = new Criteria(new Column("Resources", "RESOURCEID"), userDev.split(","), 8);
			}
			DataObject devListDO = fwaDBUtil.getInventoryDevListDO(crit);
			// Rows are converted only when the DataObject has content; constructDeviceDetailsList
			// fills devList in place before it is turned into JSON.
			if(!devListDO.isEmpty())
			{
				inventoryUtil.constructDeviceDetailsList(devList, devListDO);
			}
		}
		JSONArray jsonData = apiUtil.listToJSONArray(devList);
		return jsonData;
	}
	
	/**
	 * Builds the generic top-N data for all remaining widgets, returned as a list that stays empty
	 * unless apiVersion is v2. Unlike getWidData, it reads a single device from the device key
	 * rather than a device group, and it honours range for every role, Operator included.
	 */
	private List getData(WidgetParams widgetParams, WidgetResponse toRet, String userId) throws Exception {
		List dataJsonArr=new ArrayList();
		FWAWidgetUtil.getInstance().setColoringValuesInMap(widgetParams, toRet);
		FWAWidgetUtil.getInstance().setSubHeaderDetailsInMap(widgetParams, toRet, userId);
		
		String widgetName = widgetParams.widgetName.trim();
		String sql = null;
		if (IPAMAPIUtil.isNotNull(widgetName)) {
			int topN = 10;
			String deviceID = null;
			String tFrame = "today";
			String category = null;
			
			if ("Operator".equals(fwaDBUtil.getUserRole(userId))) {
				category=getWidgetCategory(widgetName);
			}
			else {
				if (widgetParams.time != null) {
					tFrame = widgetParams.time.timePeriod;
				}
				if (widgetParams.addnlParams != null) {
					category = (String) widgetParams.addnlParams.get("category");
				}
				else {
					category=getWidgetCategory(widgetName);
				}
			}
			// The device setting is read for every role, so an Operator's stored device still
			// narrows the data; a missing key leaves deviceID null and it falls back below.
			if (widgetParams.addnlParams != null) {
				deviceID = (String) widgetParams.addnlParams.get("device");
			}
			if (widgetParams.range != null) {
				topN = widgetParams.range.showOnly;
			}
			if(deviceID == null || "all".equals(deviceID)) {
				deviceID = FwUtil.getUserDevice(userId);
			}
			
			if(widgetParams.apiVersion != null && "v2".equalsIgnoreCase(widgetParams.apiVersion)) {
				// As in getWidData, a missing category comes from the widget name with the
				// widget.name. prefix removed by regex. The last argument to getFwaWidgetData is
				// passed as null.
				if(category==null || "".equals(category)){
					if(widgetName!=null)
						category=widgetName.replaceAll("widget.name.", "");
				}
				return FWAWidgetUtil.getInstance().getFwaWidgetData(category, tFrame, deviceID, topN+"",null);
			}
		}
		return dataJsonArr;
	}
	
	/**
	 * Lists live VPN sessions for licensed firewall devices the user can see, one map per session
	 * with the keys resourceName, user, host, AssignedIP, vpnType, startTime and duration.
	 */
	private List getLiveTraffData(WidgetParams widgetParams, WidgetResponse toRet, String userId) throws  Exception
	{
		List resultMap= new ArrayList();
		ParserEngineContext context = FwParserEngine.getInstance().getContext();

		String userDev = FwUtil.getUserDevice(userId);
		// Only Resources rows with LIC_STATUS 1 are read. When userDev is 1=1 that is the whole
		// filter; null means the user has no devices and an empty list is returned; otherwise the
		// comma-split id list is added as a RESOURCEID restriction.
		Criteria crt = new Criteria(new Column("Resources", "LIC_STATUS"), 1, 0);

		if (!"1=1".equals(userDev)) {
			if (userDev==null) {
				return resultMap;
			}
			crt = crt.and(new Criteria(new Column("Resources", "RESOURCEID"), userDev.split(","), 8));
		}
		DataObject fwaTableDO = fwaDBUtil.getFWATableDO("Resources", crt);
		if (!fwaTableDO.isEmpty()) {
			// Devices are visited in the DataObject's row order, so sessions are grouped by device
			// in the result.
			Iterator rows = fwaTableDO.getRows("Resources");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The device IP is looked up among the parser engine's learned formats; -1 means
				// no format is known and the device contributes nothing.
				int index = context.findFormatFromLearnings((String) row.get("IPADDRESS"));
				if (index > -1) {
					Vector handlers = context.getHandlerInstances(index);
					Map vpnHashMap = null;
					String resourceName = (String) row.get("RESOURCENAME");
					String displayName = (String) row.get("DISPLAYNAME");
					if (handlers != null){
						// Each handler is asked for live data by RESOURCENAME, but vpnHashMap is
						// overwritten on every pass, so only the map from the last handler in the
						// vector is used.
						for (int ii = 0; ii < handlers.size(); ii++) {
							ParserEngineHandler noti = (ParserEngineHandler) handlers.elementAt(ii);
							vpnHashMap=noti.getLiveData(resourceName);	      			
						}
					}
					if(vpnHashMap!=null && !vpnHashMap.isEmpty()) {
						// The map is keyed by Timestamp with PIXVPNObject values; each entry
						// becomes one row, in the map's key iteration order.
						Iterator itr = vpnHashMap.keySet().iterator();
						while (itr.hasNext()){
							Map<String,String> userMap = new HashMap<String,String>();
							Timestamp hashKey = (Timestamp) itr.next();
							PIXVPNObject vpnObj = (PIXVPNObject) vpnHashMap.get(hashKey);
							// This local user shadows the field that holds the quoted USER column
							// name.
							String user  = vpnObj.getUser();
							String src  = vpnObj.getSource();
							String tran  = vpnObj.getTranIp();
							String vpn  = vpnObj.getVPNName();
							Timestamp time = vpnObj.getVPNTime();
							// The live duration, a long, is narrowed to int before formatting, and
							// the formatted text is then localised by getI18nTimeValue.
							int duration = new Long(vpnObj.getLiveDuration()).intValue();
							String strDuration = new DefaultDataFormatter().formatDuration(duration);
							String timeVal = FwUtil.getI18nTimeValue(strDuration);
							// The row shows DISPLAYNAME, not RESOURCENAME, under resourceName.
							userMap.put("resourceName", displayName);
							userMap.put("user", user);
							userMap.put("host", src);
							userMap.put("AssignedIP", tran);
							userMap.put("vpnType", vpn);
							userMap.put("startTime", time.toString());
							userMap.put("duration", timeVal);
							resultMap.add(userMap);
						}
					}
				}


			}
		}
		return resultMap;
	}

	/**
	 * Builds SQL ranking countries for a geolocation widget. The result always has a where clause,
	 * because the Reserved and Unknown exclusion is appended to the resource filter. A null
	 * category or bandwidthusage takes the bandwidth query. deniedcountries, attackgenerate,
	 * virusgenerate and spamgenerate each pick their own table, and any other value leaves table
	 * empty.
	 */
	private String getGeoLocationSql(String deviceID,Integer topN,String category) throws DataAccessException{

		String condition = getResourceIDCondition(deviceID);
		condition = getAppendedCondition(condition, "GeoLocation.COUNTRY_NAME NOT IN ('Reserved','Unknown')");

		String sql = null;
		if(category != null && !category.equals("bandwidthusage")){

			String table = "";
			// deniedcountries reads only deny rows and sums COUNT; the three client tables sum
			// REQUEST_COUNT. For attackgenerate with all devices and topN 5 on a non-MSSQL
			// database, the query sums Attack_Vs_Cli_Dy.REQUEST_COUNT per country under the
			// country exclusion and ends in " limit 5".
			if(category.equals("deniedcountries")){
				table = "Rules_Vs_Pro_Dy";
				condition = getAppendedCondition(condition, "Rules_Vs_Pro_Dy.STATUS='deny'");
			}
			else if(category.equals("attackgenerate")){
				table = "Attack_Vs_Cli_Dy";
			}
			else if(category.equals("virusgenerate")){
				table = "Virus_Vs_Cli_Dy";
			}
			else if(category.equals("spamgenerate")){
				table = "Spam_Vs_Cli_Dy";
			}

			StringBuilder sb = new StringBuilder();
			sb.append("select ");

			// MSSQL limits rows with TOP right after select; other databases get a trailing limit
			// instead, so each query carries exactly one of the two.
			if(isMssql){
				sb.append("TOP ").append(topN);
			}

			sb.append(" GeoLocation.COUNTRY_NAME as CountryName,sum(").append(table);
			if(category.equals("deniedcountries")){
				sb.append(".COUNT) as Disp_Perc from ");
			}
			else{
				sb.append(".REQUEST_COUNT) as Disp_Perc from ");
			}

			// Inner joins to Resources by RID and to GeoLocation by source country id keep only
			// rows that have a matching device and country entry.
			sb.append(table).append(" inner join Resources on ").append(table).append(".RID = Resources.RESOURCEID inner join GeoLocation on ");
			sb.append(table).append(".SRC_CNTRYID=GeoLocation.COUNTRY_ID ").append(condition);

			sb.append(" group by CountryName order by Disp_Perc DESC ");

			if(!isMssql){
				sb.append(" limit ").append(topN);
			}

			sql = sb.toString();
		}

		else if(isMssql){

			// Disp_Perc is the country's inbound plus outbound bytes as a percentage of the whole
			// table's total, rounded to two decimals. The subselect has no resource or country
			// filter, so 250 bytes out of a table total of 1000 gives 25.00 even when a single
			// device is selected.
			sql = "select Top " +topN+ " GeoLocation.COUNTRY_NAME as CountryName, sum(User_Vs_Bandwidth_Dy.BYTES_INBOUND) as Bytes_Received , sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes,"+
					"CAST((sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND+User_Vs_Bandwidth_Dy.BYTES_INBOUND)::FLOAT/(select sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND+User_Vs_Bandwidth_Dy.BYTES_INBOUND) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy "+
					"inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID inner join GeoLocation on User_Vs_Bandwidth_Dy.SRC_CNTRYID=GeoLocation.COUNTRY_ID "+condition+" group by CountryName order by Total_Bytes DESC";
		}
		else{
			sql = "select GeoLocation.COUNTRY_NAME as CountryName, sum(User_Vs_Bandwidth_Dy.BYTES_INBOUND) as Bytes_Received , sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes,"+
					"CAST((sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND+User_Vs_Bandwidth_Dy.BYTES_INBOUND)::FLOAT/(select sum(User_Vs_Bandwidth_Dy.BYTES_OUTBOUND+User_Vs_Bandwidth_Dy.BYTES_INBOUND) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy "+
					"inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID inner join GeoLocation on User_Vs_Bandwidth_Dy.SRC_CNTRYID=GeoLocation.COUNTRY_ID "+condition+" group by CountryName order by Total_Bytes DESC limit "+topN;
		}

		return sql;
	}

	/**
	 * Returns SQL for one top-N traffic, security or application category. Categories are matched
	 * exactly and case-sensitively, so traffic_url matches nothing and the empty string is
	 * returned. Each category has an MSSQL form that limits with TOP and a form for other
	 * databases that ends in limit, and both share the where clause from getResourceIDCondition.
	 */
	private String getReportSQL(String deviceID,Integer topN,String category) throws DataAccessException{

		String sql = "";
		// In most branches, Disp_Perc is the group's sum divided by a table-wide subselect, times
		// 100, cast to decimal(20,2); a user with 300 of 1200 total bytes gets 25.00. Perc_Request
		// does the same for REQUEST_COUNT.
		if("traffic_User".equals(category))
		{
			if(isMssql){
				sql = "select Top "+ topN +" User_Vs_Bandwidth_Dy."+user+" as UserName , sum(User_Vs_Bandwidth_Dy.REQUEST_COUNT) as Total_Request , CAST((sum(User_Vs_Bandwidth_Dy.REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Perc_Request , sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes , CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+getResourceIDCondition(deviceID) +" group by UserName order by Total_Bytes DESC";
			}
			else{
				sql = "select User_Vs_Bandwidth_Dy."+user+" as UserName , sum(User_Vs_Bandwidth_Dy.REQUEST_COUNT) as Total_Request , CAST((sum(User_Vs_Bandwidth_Dy.REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Perc_Request , sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes , CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+getResourceIDCondition(deviceID) +" group by UserName order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Protocol".equals(category)){
			if(isMssql){
				sql = "select Top "+ topN +" Protocols.PROTOCOL_NAME, sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(Protocol_Bandwidth_Dy.BYTES_INBOUND) as Bytes_Rcvd, sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND) as Total_Bytes, CAST((sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND)::FLOAT/(select sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID inner join Protocols on Protocol_Bandwidth_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID) +" group by PROTOCOL_NAME order by Total_Bytes DESC";
			}
			else{
				sql = "select Protocols.PROTOCOL_NAME, sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(Protocol_Bandwidth_Dy.BYTES_INBOUND) as Bytes_Rcvd, sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND) as Total_Bytes, CAST((sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND)::FLOAT/(select sum(Protocol_Bandwidth_Dy.BYTES_OUTBOUND+Protocol_Bandwidth_Dy.BYTES_INBOUND) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID inner join Protocols on Protocol_Bandwidth_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID) +" group by PROTOCOL_NAME order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Url".equals(category)){
			// Rows with EVENT_TYPE 6 are left out of the URL ranking, which groups by each
			// destination and request pair.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "Req_Vs_Cli_Dy.EVENT_TYPE!=6");
			if(isMssql){
				sql = "select Top "+ topN +" Req_Vs_Cli_Dy.REQUEST as Request, Req_Vs_Cli_Dy.DEST as Destination, sum(Req_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, sum(Req_Vs_Cli_Dy.BYTES_INBOUND+Req_Vs_Cli_Dy.BYTES_OUTBOUND) as Total_Bytes, CAST((sum(Req_Vs_Cli_Dy.BYTES_OUTBOUND+Req_Vs_Cli_Dy.BYTES_INBOUND)::FLOAT/(select sum(Req_Vs_Cli_Dy.BYTES_OUTBOUND+Req_Vs_Cli_Dy.BYTES_INBOUND) from Req_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Req_Vs_Cli_Dy inner join Resources on Req_Vs_Cli_Dy.RID = Resources.RESOURCEID inner join Protocols on Req_Vs_Cli_Dy.PROTOCOL_ID=Protocols.PROTOCOL_ID "+condition+" group by Destination,Request order by Total_Bytes DESC";
			}
			else{
				sql = "select Req_Vs_Cli_Dy.REQUEST as Request, Req_Vs_Cli_Dy.DEST as Destination, sum(Req_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, sum(Req_Vs_Cli_Dy.BYTES_INBOUND+Req_Vs_Cli_Dy.BYTES_OUTBOUND) as Total_Bytes, CAST((sum(Req_Vs_Cli_Dy.BYTES_OUTBOUND+Req_Vs_Cli_Dy.BYTES_INBOUND)::FLOAT/(select sum(Req_Vs_Cli_Dy.BYTES_OUTBOUND+Req_Vs_Cli_Dy.BYTES_INBOUND) from Req_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Req_Vs_Cli_Dy inner join Resources on Req_Vs_Cli_Dy.RID = Resources.RESOURCEID inner join Protocols on Req_Vs_Cli_Dy.PROTOCOL_ID=Protocols.PROTOCOL_ID "+condition+" group by Destination,Request order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Host".equals(category)){
			// Hosts are ranked by total bytes; the extra inner join to ProtocolGroups keeps only
			// rows whose protocol has a group entry.
			if(isMssql){
				sql = "select Top "+ topN +" User_Vs_Protocol_Dy.SRC as Source , sum(User_Vs_Protocol_Dy.REQUEST_COUNT) as Request_Count , CAST((sum(User_Vs_Protocol_Dy.REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Perc_Request , sum(User_Vs_Protocol_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Protocol_Dy.TOTAL_BYTES)/(select sum(TOTAL_BYTES) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Protocol_Dy inner join Resources on User_Vs_Protocol_Dy.RID = Resources.RESOURCEID inner join Protocols on User_Vs_Protocol_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID inner join ProtocolGroups on Protocols.PROTOCOL_GROUP = ProtocolGroups.PG_ID "+getResourceIDCondition(deviceID)+" group by Source order by Total_Bytes DESC";
			}
			else{
				sql = "select User_Vs_Protocol_Dy.SRC as Source , sum(User_Vs_Protocol_Dy.REQUEST_COUNT) as Request_Count , CAST((sum(User_Vs_Protocol_Dy.REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Perc_Request , sum(User_Vs_Protocol_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Protocol_Dy.TOTAL_BYTES)/(select sum(TOTAL_BYTES) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Protocol_Dy inner join Resources on User_Vs_Protocol_Dy.RID = Resources.RESOURCEID inner join Protocols on User_Vs_Protocol_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID inner join ProtocolGroups on Protocols.PROTOCOL_GROUP = ProtocolGroups.PG_ID "+getResourceIDCondition(deviceID)+" group by Source order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Rules".equals(category)){

			// Rules are ranked by request count rather than bytes, grouped by rule and status, and
			// Disp_Perc is based on COUNT.
			if(isMssql){
				sql = "select Top "+ topN +" Rules_Vs_Pro_Dy.RULE as Rule,Rules_Vs_Pro_Dy.STATUS as Status,sum(Rules_Vs_Pro_Dy.TOTAL_BYTES) as Total_Bytes,sum(Rules_Vs_Pro_Dy.COUNT) as Total_Request,CAST((sum(Rules_Vs_Pro_Dy.COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID = Resources.RESOURCEID inner join Protocols on Rules_Vs_Pro_Dy.PROTOCOL_ID=Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID)+"  group by Rule,Status order by Total_Request Desc";
			}
			else{
				sql = "select Rules_Vs_Pro_Dy.RULE as Rule,Rules_Vs_Pro_Dy.STATUS as Status,sum(Rules_Vs_Pro_Dy.TOTAL_BYTES) as Total_Bytes,sum(Rules_Vs_Pro_Dy.COUNT) as Total_Request,CAST((sum(Rules_Vs_Pro_Dy.COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID = Resources.RESOURCEID inner join Protocols on Rules_Vs_Pro_Dy.PROTOCOL_ID=Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID)+"  group by Rule,Status order by Total_Request Desc limit "+topN;
			}
		}
		else if("traffic_Conversation".equals(category)){
			// Conversations are grouped by destination only, with sent and received bytes summed
			// separately and together.
			if(isMssql){
				sql = "select Top "+ topN +" User_Vs_Protocol_Dy.DEST as Destination , sum(User_Vs_Protocol_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(User_Vs_Protocol_Dy.BYTES_INBOUND) as Bytes_Rcvd, sum(User_Vs_Protocol_Dy.BYTES_OUTBOUND+User_Vs_Protocol_Dy.BYTES_INBOUND) as Total_Bytes, CAST((sum(User_Vs_Protocol_Dy.TOTAL_BYTES)/(select sum(TOTAL_BYTES) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Protocol_Dy inner join Resources on User_Vs_Protocol_Dy.RID = Resources.RESOURCEID inner join Protocols on User_Vs_Protocol_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID)+" group by Destination order by Total_Bytes DESC";
			}
			else{
				sql = "select User_Vs_Protocol_Dy.DEST as Destination , sum(User_Vs_Protocol_Dy.BYTES_OUTBOUND) as Bytes_Sent, sum(User_Vs_Protocol_Dy.BYTES_INBOUND) as Bytes_Rcvd, sum(User_Vs_Protocol_Dy.BYTES_OUTBOUND+User_Vs_Protocol_Dy.BYTES_INBOUND) as Total_Bytes, CAST((sum(User_Vs_Protocol_Dy.TOTAL_BYTES)/(select sum(TOTAL_BYTES) from User_Vs_Protocol_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Protocol_Dy inner join Resources on User_Vs_Protocol_Dy.RID = Resources.RESOURCEID inner join Protocols on User_Vs_Protocol_Dy.PROTOCOL_ID = Protocols.PROTOCOL_ID "+getResourceIDCondition(deviceID)+" group by Destination order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_External".equals(category)){
			// The condition carries the literal token ${externalSrc}; this class does not
			// substitute it, so the returned text still contains it.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "${externalSrc}");
			if(isMssql){
				sql = "select Top "+ topN +" User_Vs_Bandwidth_Dy.SRC as Source, sum(BYTES_INBOUND) as Bytes_Received , sum(BYTES_OUTBOUND) as Bytes_Sent, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by User_Vs_Bandwidth_Dy.SRC order by Total_Bytes DESC";
			}
			else{
				sql = "select User_Vs_Bandwidth_Dy.SRC as Source, sum(BYTES_INBOUND) as Bytes_Received , sum(BYTES_OUTBOUND) as Bytes_Sent, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by User_Vs_Bandwidth_Dy.SRC order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Internal".equals(category)){
			// Same as the external branch with the token ${internalSrc}; the two queries differ
			// only in that token.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "${internalSrc}");
			if(isMssql){
				sql = "select Top "+ topN +" User_Vs_Bandwidth_Dy.SRC as Source, sum(BYTES_INBOUND) as Bytes_Received , sum(BYTES_OUTBOUND) as Bytes_Sent, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by User_Vs_Bandwidth_Dy.SRC order by Total_Bytes DESC";
			}
			else{
				sql = "select User_Vs_Bandwidth_Dy.SRC as Source, sum(BYTES_INBOUND) as Bytes_Received , sum(BYTES_OUTBOUND) as Bytes_Sent, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(User_Vs_Bandwidth_Dy.TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from User_Vs_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from User_Vs_Bandwidth_Dy inner join Resources on User_Vs_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by User_Vs_Bandwidth_Dy.SRC order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("traffic_Events".equals(category)){
			// Event counts are grouped by priority name and ordered by total bytes; Perc_Events is
			// each priority's share of EVENT_COUNT.
			if(isMssql){
				sql = "Select "+ topN +" Priorities.PRIORITY_NAME as PRIORITY_NAME, sum(Evt_Count_Dy.EVENT_COUNT) as Event_Count, CAST((sum(EVENT_COUNT)::FLOAT/(select sum(EVENT_COUNT) from Evt_Count_Dy))*100 as decimal(20,2)) as Perc_Events, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Evt_Count_Dy))*100 as decimal(20,2)) as Disp_Perc from Evt_Count_Dy inner join Resources on Evt_Count_Dy.RID = Resources.RESOURCEID inner join Priorities on Evt_Count_Dy.PRIORITY_ID = Priorities.PRIORITY_ID "+getResourceIDCondition(deviceID)+"  group by PRIORITY_NAME order by TOTAL_BYTES DESC";
			}
			else{
				sql = "Select Priorities.PRIORITY_NAME as PRIORITY_NAME, sum(Evt_Count_Dy.EVENT_COUNT) as Event_Count, CAST((sum(EVENT_COUNT)::FLOAT/(select sum(EVENT_COUNT) from Evt_Count_Dy))*100 as decimal(20,2)) as Perc_Events, sum(TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Evt_Count_Dy))*100 as decimal(20,2)) as Disp_Perc from Evt_Count_Dy inner join Resources on Evt_Count_Dy.RID = Resources.RESOURCEID inner join Priorities on Evt_Count_Dy.PRIORITY_ID = Priorities.PRIORITY_ID "+getResourceIDCondition(deviceID)+"  group by PRIORITY_NAME order by TOTAL_BYTES DESC limit "+topN;
			}
		}

		else if("secutrity_Attacks".equals(category)){
			// Attack and virus rankings group by source and protocol and order by request count.
			if(isMssql){
				sql = "select Top "+ topN +" Attack_Vs_Cli_Dy.SRC as Host, Attack_Vs_Cli_Dy.PROTOCOL as PROTOCOL_NAME, sum(Attack_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Attack_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Attack_Vs_Cli_Dy  inner join Resources on Attack_Vs_Cli_Dy.RID = Resources.RESOURCEID  "+getResourceIDCondition(deviceID)+"  group by Attack_Vs_Cli_Dy.SRC,Attack_Vs_Cli_Dy.PROTOCOL order by Total_Request DESC";
			}
			else{
				sql = "select Attack_Vs_Cli_Dy.SRC as Host, Attack_Vs_Cli_Dy.PROTOCOL as PROTOCOL_NAME, sum(Attack_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Attack_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Attack_Vs_Cli_Dy  inner join Resources on Attack_Vs_Cli_Dy.RID = Resources.RESOURCEID  "+getResourceIDCondition(deviceID)+"  group by Attack_Vs_Cli_Dy.SRC,Attack_Vs_Cli_Dy.PROTOCOL order by Total_Request DESC limit "+topN;
			}
		}
		else if("secutrity_Virus".equals(category)){
			if(isMssql){
				sql = "select Top "+ topN +" Virus_Vs_Cli_Dy.SRC as Host, Virus_Vs_Cli_Dy.PROTOCOL as PROTOCOL_NAME, sum(Virus_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Virus_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Virus_Vs_Cli_Dy inner join Resources on Virus_Vs_Cli_Dy.RID=Resources.RESOURCEID  "+getResourceIDCondition(deviceID)+" group by Virus_Vs_Cli_Dy.SRC,Virus_Vs_Cli_Dy.PROTOCOL  order by Total_Request DESC";
			}
			else{
				sql = "select Virus_Vs_Cli_Dy.SRC as Host, Virus_Vs_Cli_Dy.PROTOCOL as PROTOCOL_NAME, sum(Virus_Vs_Cli_Dy.REQUEST_COUNT) as Total_Request, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Virus_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Virus_Vs_Cli_Dy inner join Resources on Virus_Vs_Cli_Dy.RID=Resources.RESOURCEID  "+getResourceIDCondition(deviceID)+" group by Virus_Vs_Cli_Dy.SRC,Virus_Vs_Cli_Dy.PROTOCOL  order by Total_Request DESC limit "+topN;
			}
		}
		else if("secutrity_Spam".equals(category)){
			// Spam is grouped by source and sender address and ranked by hits.
			if(isMssql){
				sql = "select Top "+ topN +" SRC as Source, FROM_EMAIL, sum(REQUEST_COUNT) as Hits, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Spam_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Spam_Vs_Cli_Dy inner join Resources on Spam_Vs_Cli_Dy.RID = Resources.RESOURCEID "+getResourceIDCondition(deviceID)+" group by Source, FROM_EMAIL order by Hits DESC";
			}
			else{
				sql = "select SRC as Source, FROM_EMAIL, sum(REQUEST_COUNT) as Hits, CAST((sum(REQUEST_COUNT)::FLOAT/(select sum(REQUEST_COUNT) from Spam_Vs_Cli_Dy))*100 as decimal(20,2)) as Disp_Perc from Spam_Vs_Cli_Dy inner join Resources on Spam_Vs_Cli_Dy.RID = Resources.RESOURCEID "+getResourceIDCondition(deviceID)+" group by Source, FROM_EMAIL order by Hits DESC limit "+topN;
			}
		}
		else if("secutrity_DeniedHost".equals(category)){
			// Denied hosts and denied destinations both keep only Rules_Vs_Pro_Dy rows with STATUS
			// deny, while the percentage subselect sums COUNT over the whole table.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "Rules_Vs_Pro_Dy.STATUS='deny'");
			if(isMssql){
				sql = "select Top "+ topN +" SRC as Host, PROTOCOL as Protocol, sum(COUNT) as Hits, CAST((sum(COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc  from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID=Resources.RESOURCEID "+condition+" group by Host, Protocol order by Hits DESC";
			}
			else{
				sql = "select SRC as Host, PROTOCOL as Protocol, sum(COUNT) as Hits, CAST((sum(COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc  from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID=Resources.RESOURCEID "+condition+" group by Host, Protocol order by Hits DESC limit "+topN;
			}
		}
		else if("secutrity_DeniedDestination".equals(category)){
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "Rules_Vs_Pro_Dy.STATUS='deny'");
			if(isMssql){
				sql = "select Top "+ topN +" DEST as Destination, PROTOCOL as Protocol, sum(COUNT) as Hits, CAST((sum(COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID=Resources.RESOURCEID "+condition+" group by Destination, Protocol order by Hits DESC";
			}
			else{
				sql = "select DEST as Destination, PROTOCOL as Protocol, sum(COUNT) as Hits, CAST((sum(COUNT)::FLOAT/(select sum(COUNT) from Rules_Vs_Pro_Dy))*100 as decimal(20,2)) as Disp_Perc from Rules_Vs_Pro_Dy inner join Resources on Rules_Vs_Pro_Dy.RID=Resources.RESOURCEID "+condition+" group by Destination, Protocol order by Hits DESC limit "+topN;
			}
		}
		else if("secutrity_DeniedLogons".equals(category)){
			// Denied logons read MgmtRecords rows with TYPE 3; here Disp_Perc is the raw summed
			// COUNT per user, not a percentage.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "MgmtRecords.TYPE=3");
			if(isMssql){
				sql = "select Top "+ topN +" "+ user +" as UserName, sum(COUNT) as Disp_Perc from MgmtRecords inner join Resources on MgmtRecords.RID = Resources.RESOURCEID  "+condition+" group by UserName order by Disp_Perc DESC";
			}
			else{
				sql = "select "+ user +" as UserName, sum(COUNT) as Disp_Perc from MgmtRecords inner join Resources on MgmtRecords.RID = Resources.RESOURCEID "+condition+" group by UserName order by Disp_Perc DESC limit "+topN;
			}
		}
		else if("Application".equals(category)){
			// Application and category rankings drop rows whose name is N/A and are ordered by
			// total bytes.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "Protocol_Bandwidth_Dy.APP_NAME!='N/A'");
			if(isMssql){
				sql = "select Top "+ topN +" Protocol_Bandwidth_Dy.APP_NAME as Applications, sum(REQUEST_COUNT) as Req_Count, sum(Protocol_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by Protocol_Bandwidth_Dy.APP_NAME order by Total_Bytes DESC";
			}
			else{
				sql = "select Protocol_Bandwidth_Dy.APP_NAME as Applications, sum(REQUEST_COUNT) as Req_Count, sum(Protocol_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by Protocol_Bandwidth_Dy.APP_NAME order by Total_Bytes DESC limit "+topN;
			}
		}
		else if("Category".equals(category)){
			// Identical to the Application branch except that it groups by APP_CAT instead of
			// APP_NAME.
			String condition = getResourceIDCondition(deviceID);
			condition = getAppendedCondition(condition, "Protocol_Bandwidth_Dy.APP_CAT!='N/A'");
			if(isMssql){
				sql = "select Top "+ topN +" Protocol_Bandwidth_Dy.APP_CAT as Categories, sum(REQUEST_COUNT) as Req_Count, sum(Protocol_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by Protocol_Bandwidth_Dy.APP_CAT order by Total_Bytes DESC";
			}
			else{
				sql = "select Protocol_Bandwidth_Dy.APP_CAT as Categories, sum(REQUEST_COUNT) as Req_Count, sum(Protocol_Bandwidth_Dy.TOTAL_BYTES) as Total_Bytes, CAST((sum(TOTAL_BYTES)::FLOAT/(select sum(TOTAL_BYTES) from Protocol_Bandwidth_Dy))*100 as decimal(20,2)) as Disp_Perc from Protocol_Bandwidth_Dy inner join Resources on Protocol_Bandwidth_Dy.RID = Resources.RESOURCEID "+condition+" group by Protocol_Bandwidth_Dy.APP_CAT order by Total_Bytes DESC limit "+topN;
			}
		}
		return sql;
	}

	/**
	 * Returns the leading where clause for one device; the value all returns the empty string,
	 * meaning no filter. The id is inserted as it stands, so 42 gives " where
	 * Resources.RESOURCEID=42 ".
	 */
	private String getResourceIDCondition(String resourceID){
		String toRet = "";
		if(!"all".equals(resourceID)){
			toRet = " where Resources.RESOURCEID="+resourceID+" ";
		}
		return toRet;
	}

	/**
	 * Starts a where clause when the condition so far is empty, otherwise joins with AND; " where
	 * Resources.RESOURCEID=42 " plus a deny filter gives " where Resources.RESOURCEID=42  AND
	 * Rules_Vs_Pro_Dy.STATUS='deny' ".
	 */
	private String getAppendedCondition(String condition, String newCond){
		if("".equals(condition)){
			return " where "+newCond+" ";
		}
		else{
			return condition +" AND "+ newCond+" ";
		}
	}

	/**
	 * Loads the widget's DataObject, fills the request attributes the edit page reads (device,
	 * devgrp, category and time range), and returns the view name editFirewall; a
	 * DataAccessException is wrapped in WidgetException.
	 */
	@Override
	public String showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try{
			DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setDeviceListInRequest(widgetDO,request);
			setDevGrpInRequest(widgetDO,request);
			setCategoryListInRequest(widgetDO,request);
			WidgetUtil.setTimeRangeInRequest(widgetDO, request);
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
		return "editFirewall";
	}

	/**
	 * Applies the submitted device, device group, category and time range to the loaded DataObject
	 * and persists them in one DataAccess.update. The setters change only the in-memory object, so
	 * nothing is stored if a step throws before the update.
	 */
	@Override
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response)
			throws WidgetException {
		try{
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			setDeviceID(toUpdate, request);
			setDevGrpName(toUpdate, request);
			setCategoryName(toUpdate, request);
			WidgetUtil.setTimeRangeInDO(toUpdate, request);
			DataAccess.update(toUpdate);
		}
		catch(DataAccessException e){
			throw new WidgetException(e);
		}
	}

	/**
	 * Defaults the device attribute to all, then overwrites it with the first stored device row's
	 * value, if there is one.
	 */
	private void setDeviceListInRequest(DataObject widgetDo ,HttpServletRequest request) throws DataAccessException{
		request.setAttribute("device", "all");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("device",typeValRow.get("VALUECOLUMN").toString());
		}
	}

	/**
	 * Defaults devgrp to -1 when the widget has no stored device group.
	 */
	private void setDevGrpInRequest(DataObject widgetDo ,HttpServletRequest request) throws DataAccessException{
		request.setAttribute("devgrp", "-1");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "devgrp", 0));
		if (typeItr.hasNext()) {
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("devgrp",typeValRow.get("VALUECOLUMN").toString());
		}
	}

	/**
	 * Uses the stored category if there is one. Otherwise, the four category widgets get their
	 * default from getWidgetCategory, and all others keep the empty string.
	 */
	private void setCategoryListInRequest(DataObject widgetDo ,HttpServletRequest request) throws DataAccessException{
		request.setAttribute("category", "");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "category", 0));
		if (typeItr.hasNext())
		{
			Row typeValRow = (Row) typeItr.next();
			request.setAttribute("category",typeValRow.get("VALUECOLUMN").toString());
		}
		else {
			String widName = getWidgetName(widgetDo);
			if("widget.name.firewalltrafficstats".equalsIgnoreCase(widName) || "widget.name.firewallsecuritystats".equalsIgnoreCase(widName) || "widget.name.firewallappcatreports".equalsIgnoreCase(widName) || "widget.name.firewallgeolocationreport".equalsIgnoreCase(widName)) {
				request.setAttribute("category", getWidgetCategory(widName));
			}
		}
	}

	/**
	 * Writes the device parameter into the existing device row, or adds a new row keyed by the
	 * widgetID parameter, which must parse as a Long. A missing device parameter is stored as
	 * null.
	 */
	private void setDeviceID(DataObject widgetDo,HttpServletRequest request)throws DataAccessException
	{
		String device = request.getParameter("device");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "device", 0));
		if(typeItr.hasNext())
		{
			Row typeRow = (Row) typeItr.next();
			typeRow.set("VALUECOLUMN", device);
			widgetDo.updateRow(typeRow);
		}
		else {
			// No new device row is added for the device list, live VPN, protocol traffic and
			// security overview widgets, whose builders here do not read a device key.
			String widName = getWidgetName(widgetDo);
			if(!"widget.name.firewalldevList".equalsIgnoreCase(widName) && !"widget.name.firewalllivevpn".equalsIgnoreCase(widName) && !"widget.name.firewallprotocoltrafficreport".equalsIgnoreCase(widName) && !"widget.name.firewallsecurityoverview".equalsIgnoreCase(widName)) {
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "device");
				typeRow.set("VALUECOLUMN",device);
				widgetDo.addRow(typeRow);
			}
		}
	}

	/**
	 * Updates an existing devgrp row for any widget, but adds one only for the protocol traffic
	 * and security overview widgets, the two served by getWidData, which reads devgrp.
	 */
	private void setDevGrpName(DataObject widgetDo,HttpServletRequest request)throws DataAccessException
	{
		String devGrp = request.getParameter("devgrp");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "devgrp", 0));
		if(typeItr.hasNext())
		{
			Row typeRow = (Row) typeItr.next();
			typeRow.set("VALUECOLUMN", devGrp);
			widgetDo.updateRow(typeRow);
		}
		else {
			String widName = getWidgetName(widgetDo);
			if("widget.name.firewallprotocoltrafficreport".equalsIgnoreCase(widName)  || "widget.name.firewallsecurityoverview".equalsIgnoreCase(widName)) {
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "devgrp");
				typeRow.set("VALUECOLUMN",devGrp);
				widgetDo.addRow(typeRow);
			}
		}
	}

	/**
	 * Adds a category row only for the same four widgets that setCategoryListInRequest gives a
	 * default category; an existing row is updated for any widget.
	 */
	private void setCategoryName(DataObject widgetDo,HttpServletRequest request)throws DataAccessException
	{
		String category = request.getParameter("category");
		Iterator typeItr = widgetDo.getRows("AddnlReportParams", new Criteria(new Column("AddnlReportParams", "KEYCOLUMN"), "category", 0));
		if(typeItr.hasNext())
		{
			Row typeRow = (Row) typeItr.next();
			typeRow.set("VALUECOLUMN", category);
			widgetDo.updateRow(typeRow);
		}
		else {
			String widName = getWidgetName(widgetDo);
			if("widget.name.firewalltrafficstats".equalsIgnoreCase(widName) || "widget.name.firewallsecuritystats".equalsIgnoreCase(widName) || "widget.name.firewallappcatreports".equalsIgnoreCase(widName) || "widget.name.firewallgeolocationreport".equalsIgnoreCase(widName)) {
				Row typeRow = new Row("AddnlReportParams");
				typeRow.set("ID",Long.valueOf(request.getParameter("widgetID")));
				typeRow.set("KEYCOLUMN", "category");
				typeRow.set("VALUECOLUMN",category);
				widgetDo.addRow(typeRow);
			}
		}
	}

	/**
	 * Reads WIDGETNAME from the Widget row. A DataAccessException is printed and null is returned;
	 * callers compare constants against it with equalsIgnoreCase, so a null name matches none of
	 * them.
	 */
	private String getWidgetName(DataObject widgetDo) {

		String widgetName = null;
		try {
			Row row = widgetDo.getRow("Widget");
			widgetName = row.get("WIDGETNAME").toString();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return widgetName;
	}
	
	/**
	 * Gives the default category for the four category widgets; bandwidthusage sends
	 * getGeoLocationSql to its bandwidth query. Matching is exact and case-sensitive, so any other
	 * name, including a differently cased one, yields null, and a null name throws
	 * NullPointerException, as a switch on a String does.
	 */
	private String getWidgetCategory(String widName) {
		switch(widName) {
			case "widget.name.firewalltrafficstats" : return "traffic_Host";
			case "widget.name.firewallsecuritystats" : return "secutrity_Attacks";
			case "widget.name.firewallappcatreports" : return "Application";
			case "widget.name.firewallgeolocationreport" : return "bandwidthusage";
		}
		return null;
	}
}
