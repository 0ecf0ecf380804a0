package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the API handlers: the user of the running request (from APIThreadLocal, filled from
 * the "apicache" entry of the request's apiKey), the operation being run, and conversions of maps,
 * lists and properties to the JSON text the handlers send.
 */
public class APIUtil {

	private static APIUtil apiUtil = null;

	/**
	 * Dial (gauge) details kept per device; a device's entry is dropped when it is deleted.
	 */
	public static Map dialsMap = new java.util.concurrent.ConcurrentHashMap();
	private static final Pattern HTML_PATTERN = Pattern.compile(".*<[a-zA-Z/!].*", Pattern.DOTALL);
	private static final Pattern JS_EVENT_PATTERN = Pattern.compile("(?i).*\\bon[a-z]+\\s*=.*", Pattern.DOTALL);

	private ThreadLocal<String> apiName = new ThreadLocal<String>();
	private ThreadLocal<Boolean> internalAPI = new ThreadLocal<Boolean>();

	private APIUtil() {
	}

	public static synchronized APIUtil getInstance() {
		if (apiUtil == null) {
			apiUtil = new APIUtil();
		}
		return apiUtil;
	}

	public void setAPIName(String name) {
		apiName.set(name);
	}

	public String getAPIName() {
		return apiName.get();
	}

	public void setInternalAPI(boolean internal) {
		internalAPI.set(internal);
	}

	public boolean isInternalAPI() {
		return Boolean.TRUE.equals(internalAPI.get());
	}

	/**
	 * Keeps the time of the client's last API call in its session.
	 */
	public void setTimeInSession(HttpSession session) {
		session.setAttribute("lastAPIAccessTime", System.currentTimeMillis());
	}

	private Properties getThreadProps() {
		Object props = APIThreadLocal.get();
		return (props instanceof Properties) ? (Properties) props : null;
	}

	public Long getUserId() {
		Properties props = getThreadProps();
		return (props == null || props.getProperty("USERID") == null) ? null : Long.valueOf(props.getProperty("USERID"));
	}

	public String getUserName() {
		Properties props = getThreadProps();
		return props == null ? null : props.getProperty("USERNAME");
	}

	public Long getLoginId() {
		Properties props = getThreadProps();
		return (props == null || props.getProperty("LOGIN_ID") == null) ? null : Long.valueOf(props.getProperty("LOGIN_ID"));
	}

	public String getUserLocale() {
		Properties props = getThreadProps();
		return props == null ? null : props.getProperty("userLocale");
	}

	/**
	 * The details of the user owning apiKey (USERNAME, USERID, LOGIN_ID, ...), or null for an unknown key.
	 */
	public Properties getUserDetailsForKey(String apiKey) {
		OpManagerAPICache apicache = (apiKey == null) ? null : (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
		return apicache == null ? null : apicache.getProperties();
	}

	public long getUserID(String apiKey) {
		OpManagerAPICache apicache = (apiKey == null) ? null : (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
		return apicache == null ? -1L : apicache.getUserId();
	}

	public String mapToJSON(Map map) {
		return mapToJSONObject(map).toString();
	}

	public JSONObject mapToJSONObject(Map map) {
		return map == null ? new JSONObject() : new JSONObject(map);
	}

	public String listToJSON(Collection list) {
		return listToJSONArray(list).toString();
	}

	public JSONArray listToJSONArray(Collection list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	public List JSONArrayToList(JSONArray array) {
		List list = new ArrayList();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i) instanceof JSONObject ? JSONObjectToMap((JSONObject) array.get(i)) : array.get(i));
			}
		}
		return list;
	}

	public String propertiesToJson(Properties props) {
		return propertiesToJSONObject(props).toString();
	}

	public JSONObject propertiesToJSONObject(Properties props) {
		return mapToJSONObject(props);
	}

	public JSONObject propertyToJSON(Properties props) {
		return propertiesToJSONObject(props);
	}

	/**
	 * The items joined by commas, as the "params" of an error message.
	 */
	public String getListAsString(List list) {
		StringBuilder sb = new StringBuilder();
		for (Iterator it = list.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public boolean isNumber(String value) {
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		try {
			Long.parseLong(value.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isNotNull(String value) {
		return value != null && !value.trim().equals("") && !value.equalsIgnoreCase("null");
	}

	/**
	 * A parameter is given when it is neither missing nor empty.
	 */
	public boolean checkParameter(String value) {
		return value != null && !value.trim().equals("");
	}

	public String[] trimArray(String[] values) {
		String[] trimmed = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			trimmed[i] = values[i].trim();
		}
		return trimmed;
	}

	public boolean isHTMLContentPresent(String value) {
		return value != null && HTML_PATTERN.matcher(value).matches();
	}

	/**
	 * Whether the stream's text (read to its end and closed) holds HTML.
	 */
	public boolean isHTMLContentPresent(java.io.InputStream in) throws java.io.IOException {
		try (java.io.InputStream stream = in) {
			return isHTMLContentPresent(new String(stream.readAllBytes(), "UTF-8"));
		}
	}

	public boolean isJSEventExist(String value) {
		return value != null && JS_EVENT_PATTERN.matcher(value).matches();
	}

	public String getDateString() {
		return new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss").format(new Date());
	}

	public static String cdata(Object content) {
		return "<![CDATA[" + String.valueOf(content).replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	/**
	 * The details of the request's user: those of its apiKey, else of the running API request.
	 */
	public Properties getUserDetailsFromRequest(HttpServletRequest request) {
		Properties props = getUserDetailsForKey(request.getParameter("apiKey"));
		return props != null ? props : getThreadProps();
	}

	/**
	 * The device of that name, or null when there is none.
	 */
	public OpManagerObject getMO(String name) {
		try {
			ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
			return (mo instanceof OpManagerObject) ? (OpManagerObject) mo : null;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: getMO " + name, ex);
			return null;
		}
	}

	/**
	 * The address a device is polled at: its IP address when it is polled by IP, else its DNS name;
	 * the name itself for an unknown device.
	 */
	public String getPollUsing(String name) {
		OpManagerObject obj = getMO(name);
		if (obj == null) {
			return name;
		}
		return "true".equalsIgnoreCase(obj.getPollUsingIPAddress()) ? obj.getIpAddress() : obj.getDnsName();
	}

	public String getDeviceAgentType(String name) {
		OpManagerObject obj = getMO(name);
		return obj == null ? null : obj.getAgentType();
	}

	/**
	 * A device is agent monitored when its agent type is the monitoring agent's.
	 */
	public boolean isAgentMonitoredDevice(String name) {
		return "MON-AGENT".equalsIgnoreCase(getDeviceAgentType(name));
	}

	public boolean isValidIP(String ip) {
		if (ip == null || !ip.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
			return false;
		}
		try {
			InetAddress.getByName(ip);
			return !ip.contains(".") || ip.matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])") || ip.contains(":");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A date given as milliseconds or as "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd";
	 * null when it is none of these.
	 */
	public Date getDate(String time) {
		if (time == null) {
			return null;
		}
		if (isNumber(time)) {
			return new Date(Long.parseLong(time.trim()));
		}
		for (String format : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sdf.setLenient(false);
				return sdf.parse(time.trim());
			} catch (ParseException ex) {
			}
		}
		return null;
	}

	/**
	 * Start and end (milliseconds, "startTime" and "endTime") of a period of the time lists.
	 */
	public Properties getTimeForGraph(String period) {
		Map dates = ReportUtil.getInstance().getDates(period);
		Properties props = new Properties();
		props.setProperty("startTime", String.valueOf(dates.get("StartTime")));
		props.setProperty("endTime", String.valueOf(dates.get("EndTime")));
		return props;
	}

	/**
	 * As getTimeForGraph(period); a "custom" period is the given start and end.
	 */
	public Properties getTimeForGraph(String period, Date startDate, Date endDate) {
		if ("custom".equalsIgnoreCase(period) && startDate != null && endDate != null) {
			Properties props = new Properties();
			props.setProperty("startTime", String.valueOf(startDate.getTime()));
			props.setProperty("endTime", String.valueOf(endDate.getTime()));
			return props;
		}
		return getTimeForGraph(period);
	}

	/**
	 * The display text of a period of the time lists (e.g. "twfourhours" gives "Last 24 hours").
	 */
	public String getTimeListDisplayValue(String time) {
		int index = Arrays.asList(ReportUtil.timeList).indexOf(time);
		if (index == -1) {
			index = Arrays.asList(ReportUtil.timeListValue).indexOf(time);
		}
		return index == -1 ? null : NmsUtil.GetString(ReportUtil.timeListValue[index]);
	}

	/**
	 * The unit (bps, Kbps, Mbps, Gbps) that fits the largest of a set of interface speeds.
	 */
	public String getIfSpeedUnit(Long max) {
		long value = max == null ? 0 : max;
		if (value >= 1000000000L) {
			return "Gbps";
		} else if (value >= 1000000L) {
			return "Mbps";
		} else if (value >= 1000L) {
			return "Kbps";
		}
		return "bps";
	}

	/**
	 * A speed in bps scaled to the unit, to two decimals.
	 */
	public double getFormattedIfSpeed(String unit, Number value) {
		double divisor = "Gbps".equals(unit) ? 1000000000d : "Mbps".equals(unit) ? 1000000d : "Kbps".equals(unit) ? 1000d : 1d;
		return Math.round((value.doubleValue() / divisor) * 100d) / 100d;
	}

	/**
	 * The names of the given parameters the request lacks.
	 */
	public List getMissingParams(HttpServletRequest request, String[] paramNames) {
		List missing = new ArrayList();
		for (String paramName : paramNames) {
			if (request.getParameter(paramName) == null) {
				missing.add(paramName);
			}
		}
		return missing;
	}

	/**
	 * The names of the given parameters the request has with an empty value.
	 */
	public List getEmptyParams(HttpServletRequest request, String[] paramNames) {
		List empty = new ArrayList();
		for (String paramName : paramNames) {
			if (request.getParameter(paramName) != null && request.getParameter(paramName).trim().equals("")) {
				empty.add(paramName);
			}
		}
		return empty;
	}

	public Properties JSONObjectToMap(JSONObject obj) {
		Properties props = new Properties();
		if (obj != null) {
			for (Map.Entry<String, Object> entry : obj.toMap().entrySet()) {
				if (entry.getValue() != null) {
					props.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return props;
	}

	/**
	 * Alarm severities: 1 critical, 2 trouble, 3 attention, 4 service down, 5 clear.
	 */
	public boolean isValidSeverity(String severity) {
		return severity != null && severity.trim().matches("[1-5]");
	}

	/**
	 * True when the name holds a character a device name may not have (&lt; or &gt;).
	 */
	public boolean isValidDeviceName(String deviceName) {
		return deviceName != null && (deviceName.contains("<") || deviceName.contains(">"));
	}

	/**
	 * True when the address holds none of the characters \ / : * ? " &lt; &gt; | % # &amp;.
	 */
	public boolean validateEmail(String emailId) {
		return emailId != null && !emailId.matches(".*[\\\\/:*?\"<>|%#&].*");
	}

	/**
	 * This server's fail-over role, host and web port, those of its peer (PEER_...), and whether
	 * fail-over is enabled.
	 */
	public Map getFailoverDetails() {
		Map details = new HashMap(FailOverUtil.getFailoverDetails());
		details.put("isFailOverEnabled", NmsUtil.failOver);
		return details;
	}

	/**
	 * The Google Maps key parameter ("key=...") the map page (FileConstants.MAP_HTML_FILE) loads the
	 * map with, or "" when it has none.
	 */
	public String getGoogleMapKey() {
		try {
			java.io.File mapFile = new java.io.File(com.adventnet.nms.util.FileConstants.MAP_HTML_FILE);
			if (mapFile.exists()) {
				java.util.regex.Matcher m = Pattern.compile("sensor=false&language=en&(key=[^\"'&\\s]+)").matcher(new String(java.nio.file.Files.readAllBytes(mapFile.toPath()), "UTF-8"));
				if (m.find()) {
					return m.group(1);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: getGoogleMapKey ", ex);
		}
		return "";
	}

	/**
	 * Replaces every occurrence of a text in a file.
	 */
	public void replaceContentInExistingFile(String fileName, String oldContent, String newContent) {
		try {
			java.nio.file.Path path = new java.io.File(fileName).toPath();
			String content = new String(java.nio.file.Files.readAllBytes(path), "UTF-8");
			java.nio.file.Files.write(path, content.replace(oldContent, newContent).getBytes("UTF-8"));
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: replaceContentInExistingFile " + fileName, ex);
		}
	}

	/**
	 * Manages (true) or unmanages (false) the device or interface of that name; 1 when it is done,
	 * 0 when there is no such object or it could not be changed.
	 */
	public int setManaged(String userName, String name, String type, boolean managed) {
		try {
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			ManagedObject mo = topoAPI.checkOut(name);
			if (mo == null) {
				return 0;
			}
			mo.setManaged(managed);
			boolean updated = topoAPI.updateObject(mo, true, true);
			OpManagerLogger.printLog(3, "APIUtil:: " + type + " " + name + (managed ? " managed" : " unmanaged") + (userName == null || userName.equals("") ? "" : " by " + userName));
			return updated ? 1 : 0;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: setManaged " + name, ex);
			return 0;
		}
	}

	/**
	 * Whether the user is a customer's user (of a service provider's customer).
	 */
	public boolean isCustomerLogin(String userName, String domainName) {
		return com.adventnet.me.opmanager.server.util.UserUtil.getInstance().isCustomerLogin(userName, domainName);
	}

	/**
	 * The server's build number.
	 */
	public String getBuildNumber() {
		return com.me.opmanager.extranet.utils.server.NmsWrapperUtil.getBuildNumber();
	}

	/**
	 * Stores inventory details reported for a device (e.g. by its agent: IpAddress, ...) as the
	 * device's properties (first letter in lower case: ipAddress, ...).
	 */
	public void UpdateDevInventProps(String deviceName, Properties inventoryProps) {
		try {
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			ManagedObject mo = topoAPI.checkOut(deviceName);
			if (mo == null) {
				return;
			}
			Properties props = new Properties();
			for (String key : inventoryProps.stringPropertyNames()) {
				props.setProperty(Character.toLowerCase(key.charAt(0)) + key.substring(1), inventoryProps.getProperty(key));
			}
			mo.setProperties(props);
			topoAPI.updateObject(mo, true, true);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: UpdateDevInventProps " + deviceName, ex);
		}
	}

	/**
	 * Unmanages the interfaces of the device.
	 */
	public void unManageInterfacesForDevices(String deviceName) {
		try {
			for (Object intf : ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getInterfacesOfNode(deviceName)) {
				setManaged("", (String) intf, "Interface", false);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: unManageInterfacesForDevices " + deviceName, ex);
		}
	}

	/**
	 * Unmanages the URL monitors of the device (the URL monitors whose parent is the device).
	 */
	public void unManageURLsforDevice(String deviceName) {
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT u.NAME FROM UrlObject u INNER JOIN ManagedObject mo ON mo.NAME = u.NAME WHERE mo.PARENTKEY = ?")) {
			ps.setString(1, deviceName);
			List<String> urls = new ArrayList<String>();
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					urls.add(rs.getString(1));
				}
			}
			for (String url : urls) {
				setManaged("", url, "URL", false);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: unManageURLsforDevice " + deviceName, ex);
		}
	}

	/**
	 * The events raised by the plug-ins (their EVENTTYPE names the plug-in), latest first: those of the plug-in when
	 * one is named, from eventTime (milliseconds) on when it is given.
	 */
	public java.util.Vector<Properties> getPluginEventList(String eventTime, String pluginName) {
		java.util.Vector<Properties> events = new java.util.Vector<Properties>();
		String query = "SELECT SOURCE, ENTITY, TEXT, CATEGORY, SEVERITY, TTIME, EVENTTYPE FROM Event WHERE EVENTTYPE IS NOT NULL AND TTIME >= ?" + (pluginName != null ? " AND EVENTTYPE = ?" : "") + " ORDER BY TTIME DESC";
		try (java.sql.PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			ps.setLong(1, eventTime == null ? 0L : Long.parseLong(eventTime));
			if (pluginName != null) {
				ps.setString(2, pluginName);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties event = new Properties();
					event.setProperty("source", String.valueOf(rs.getString("SOURCE")));
					event.setProperty("entity", String.valueOf(rs.getString("ENTITY")));
					event.setProperty("message", String.valueOf(rs.getString("TEXT")));
					event.setProperty("category", String.valueOf(rs.getString("CATEGORY")));
					event.setProperty("severity", String.valueOf(rs.getInt("SEVERITY")));
					event.setProperty("time", String.valueOf(rs.getLong("TTIME")));
					event.setProperty("pluginName", rs.getString("EVENTTYPE"));
					events.add(event);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: getPluginEventList ", ex);
		}
		return events;
	}

	/**
	 * Whether the text is an IP address or a host name (letters, digits, hyphens and dots).
	 */
	public boolean isValidDnsNameOrIp(String name) {
		return name != null && (isValidIP(name) || name.matches("(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"));
	}

	private Map apiGridContainer = null;

	/**
	 * The columns of the grid widgets (widget name to its colNamesList and colModelList), read once
	 * from conf/APIGridContainer.json; empty when the file is not there.
	 */
	public synchronized Map getAPIGridContainer() {
		if (apiGridContainer == null) {
			apiGridContainer = new HashMap();
			java.io.File file = new java.io.File(com.adventnet.nms.util.PureUtils.confDir + "APIGridContainer.json");
			if (file.isFile()) {
				try {
					JSONObject grids = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
					for (String widgetName : grids.keySet()) {
						apiGridContainer.put(widgetName, grids.getJSONObject(widgetName));
					}
				} catch (Exception e) {
					OpManagerLogger.printErr(1, "APIUtil:: cannot read " + file, e);
				}
			}
		}
		return apiGridContainer;
	}

	/**
	 * The connection settings of a plug-in product (e.g. "AppManager") from its feed login row:
	 * HOST, port, PROTOCOL and CONTEXTPATH; null when the product has none.
	 */
	public Properties getPluginProps(String productName) {
		com.adventnet.rss.reader.FeedLoginParams login = (com.adventnet.rss.reader.FeedLoginParams) new com.adventnet.rss.db.DBPersistence(new com.adventnet.rss.db.DBAdaptor(NmsUtil.relapi.getConnection())).getRowObject("FEED_LOGIN_PARAMS", "PRODUCT_NAME", productName);
		if (login == null) {
			return null;
		}
		Properties props = new Properties();
		props.setProperty("HOST", login.getRemoteHost());
		props.setProperty("port", String.valueOf(login.getRemotePort()));
		props.setProperty("PROTOCOL", login.getProtocol());
		if (login.getContextPath() != null) {
			props.setProperty("CONTEXTPATH", login.getContextPath());
		}
		return props;
	}

	/**
	 * Adds a poll of the graph (its properties as GraphInfoDBUtil gives them, with the parentObj to use)
	 * on the device for each instance row (instance, display name); an existing poll is left as it is.
	 */
	public void addMultipleInstances(java.util.Vector<java.util.Vector<String>> instances, String moName, Properties graphProp) {
		com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) NmsUtil.getAPI("PollAPI");
		String oid = graphProp.getProperty("oid");
		for (java.util.Vector<String> row : instances) {
			com.adventnet.nms.poll.PolledData pd = new com.adventnet.nms.poll.PolledData();
			pd.setName(graphProp.getProperty("name"));
			pd.setAgent(moName);
			pd.setDnsName(moName);
			pd.setParentObj(graphProp.getProperty("parentObj", moName));
			pd.setPolicyName(graphProp.getProperty("policyName", graphProp.getProperty("name")));
			if (graphProp.getProperty("protocol") != null) {
				pd.setProtocol(graphProp.getProperty("protocol"));
			}
			if (graphProp.getProperty("period") != null) {
				pd.setPeriod(Integer.parseInt(graphProp.getProperty("period")));
			}
			pd.setOid(oid == null ? row.get(0) : oid + "#" + row.get(0));
			if (!pollAPI.addPoll(pd)) {
				OpManagerLogger.printLog(4, "APIUtil: the poll " + pd.getKey() + " exists already");
			}
		}
	}

	/**
	 * Compares the DNS name discovery found for the device with the stored one; when it changed, puts
	 * oldDnsName and newDnsName into dnsProps and returns true.
	 */
	public boolean updateDeviceDnsName(OpManagerObject opmObj, TopoAPI topoAPI, Properties dnsProps) {
		try {
			ManagedObject oldMO = topoAPI.getByName(opmObj.getName());
			String newDnsName = opmObj.getDnsName();
			if (oldMO instanceof OpManagerObject && newDnsName != null && !newDnsName.trim().equals("")) {
				String oldDnsName = ((OpManagerObject) oldMO).getDnsName();
				if (!newDnsName.equalsIgnoreCase(oldDnsName)) {
					dnsProps.setProperty("oldDnsName", oldDnsName == null ? "" : oldDnsName);
					dnsProps.setProperty("newDnsName", newDnsName);
					return true;
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "APIUtil: cannot compare the DNS name of " + opmObj.getName(), e);
		}
		return false;
	}

	/** Writes the serial number the agent reported into the device's SerialNumber custom field. */
	public void updateSerialNumberusingAgent(String serialNo, String deviceName, HashMap fieldAliasNames) {
		updateSerialNumber(deviceName, (String) fieldAliasNames.get("SerialNumber"), serialNo);
	}

	/** Reads the BIOS serial number of the device over WMI (its WMI credential) into its SerialNumber custom field. */
	public void updateSerialNumberusingWMI(OpManagerObject opmObj, String deviceName, HashMap fieldAliasNames) {
		try {
			readSerialNumberusingWMI(opmObj, deviceName, fieldAliasNames);
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "APIUtil: cannot read the serial number of " + deviceName + " over WMI", e);
		}
	}

	private void readSerialNumberusingWMI(OpManagerObject opmObj, String deviceName, HashMap fieldAliasNames) throws Exception {
		com.adventnet.me.opmanager.server.hostresource.HRDetails hrd = com.adventnet.me.opmanager.server.hostresource.HostResourceAPI.getInstance().getHRDetails(deviceName);
		if (hrd == null) {
			return;
		}
		String machine = "true".equalsIgnoreCase(opmObj.getPollUsingIPAddress()) ? opmObj.getIpAddress() : opmObj.getDnsName();
		Properties fetchProps = com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil.getDataFetcherProps(machine, hrd, "ROOT\\CIMV2", "Win32_BIOS", Arrays.asList(new String[] {"SerialNumber"}), null, true);
		javax.swing.table.DefaultTableModel model = com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(fetchProps);
		if (model != null && model.getRowCount() > 0 && model.getValueAt(0, 0) != null) {
			updateSerialNumber(deviceName, (String) fieldAliasNames.get("SerialNumber"), String.valueOf(model.getValueAt(0, 0)).trim());
		}
	}

	// The custom field column (its alias) of CustomFieldsForDevices; the device's row is added when it has none.
	private void updateSerialNumber(String deviceName, String alias, String serialNo) {
		if (alias == null || !alias.matches("\\w+") || serialNo == null) {
			return;
		}
		java.sql.PreparedStatement ps = null;
		try {
			java.sql.Connection con = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection();
			ps = con.prepareStatement("update CustomFieldsForDevices set " + alias + " = ? where DEVICENAME = ?");
			ps.setString(1, serialNo);
			ps.setString(2, deviceName);
			if (ps.executeUpdate() == 0) {
				ps.close();
				ps = con.prepareStatement("insert into CustomFieldsForDevices (DEVICENAME, " + alias + ") values (?, ?)");
				ps.setString(1, deviceName);
				ps.setString(2, serialNo);
				ps.executeUpdate();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(2, "APIUtil: cannot store the serial number of " + deviceName, e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps the SNMP credential named "snmpCredentialName" to the access point "name" (in place of
	 * the credentials mapped to it), as the controller "reportServer" uses it.
	 */
	public void updateDevicePasswordForAccessPoint(Properties props) throws Exception {
		String apName = props.getProperty("name");
		String credentialName = props.getProperty("snmpCredentialName");
		long moID = com.adventnet.me.opmanager.server.util.MODBUtil.getInstance().getMoID(apName);
		com.adventnet.persistence.DataObject credDO = com.adventnet.me.opmanager.server.util.CredentialsUtil.getInstance().getCredentialManagerDO(credentialName);
		if (moID == -1 || credDO.isEmpty()) {
			OpManagerLogger.printLog(2, "APIUtil.updateDevicePasswordForAccessPoint : no device " + apName + " or credential " + credentialName + " of " + props.getProperty("reportServer"));
			return;
		}
		Long credentialID = (Long) credDO.getFirstRow("CredentialManager").get("CREDENTIALID");
		java.sql.Connection con = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection();
		try (java.sql.PreparedStatement del = con.prepareStatement("delete from SNMPCredentialMap where MOID=?");
				java.sql.PreparedStatement ins = con.prepareStatement("insert into SNMPCredentialMap (MOID, CREDENTIALID) values (?, ?)")) {
			del.setLong(1, moID);
			del.executeUpdate();
			ins.setLong(1, moID);
			ins.setLong(2, credentialID);
			ins.executeUpdate();
		}
	}

	/** Sends the file as a download named fName (then deletes it). */
	public static void saveFile(String filePath, String fName, HttpServletRequest request, javax.servlet.http.HttpServletResponse response, String contentType) {
		com.adventnet.me.opmanager.server.util.XLUtil.saveFile(filePath, fName, response, contentType);
	}

	/**
	 * Stores the diagnostics' consecutive time (DIAGNOSTICS_CONSECUTIVE_TIME, minutes: a device is unhealthy
	 * when its data collection of a protocol failed all along that time). False when it cannot be stored.
	 */
	public boolean updateConsecutiveTime(String consecutiveTime) {
		try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(
				"INSERT INTO SystemSettings (PROPNAME, PROPVAL) VALUES ('DIAGNOSTICS_CONSECUTIVE_TIME', ?) ON CONFLICT (PROPNAME) DO UPDATE SET PROPVAL=EXCLUDED.PROPVAL")) {
			ps.setString(1, consecutiveTime);
			ps.executeUpdate();
			com.adventnet.me.opmanager.server.util.OpManagerServerUtil.systemSettingsProps.put("DIAGNOSTICS_CONSECUTIVE_TIME", consecutiveTime);
			return true;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIUtil: cannot store the consecutive time", e);
			return false;
		}
	}

	/**
	 * The devices whose data collection over the protocol failed within the consecutive time (minutes, 60 when
	 * not set), each with deviceName, displayName, failedMonitors, failureReason (the last) and lastFailedTime;
	 * searchText keeps the devices whose name or display name holds it.
	 */
	public List getServerHealthReport(String protocol, String searchText) {
		List report = new ArrayList();
		Object minutes = com.adventnet.me.opmanager.server.util.OpManagerServerUtil.systemSettingsProps.get("DIAGNOSTICS_CONSECUTIVE_TIME");
		long since = System.currentTimeMillis() - Long.parseLong(minutes != null ? minutes.toString() : "60") * 60000L;
		String query = "select pd.AGENT, coalesce(mo.DISPLAYNAME, pd.AGENT), count(distinct pd.ID), max(dl.POLLTIME), (select d2.FAILUREREASON from DataCollectionLog d2 join PolledData p2 on p2.ID=d2.POLLID where p2.AGENT=pd.AGENT order by d2.POLLTIME desc limit 1)"
				+ " from DataCollectionLog dl join PolledData pd on pd.ID=dl.POLLID left join ManagedObject mo on mo.NAME=pd.AGENT where upper(pd.PROTOCOL)=upper(?) and dl.POLLTIME>=?"
				+ (searchText != null && searchText.length() > 0 ? " and (pd.AGENT ilike ? or mo.DISPLAYNAME ilike ?)" : "") + " group by pd.AGENT, mo.DISPLAYNAME order by 2";
		try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
			ps.setString(1, protocol);
			ps.setTimestamp(2, new java.sql.Timestamp(since));
			if (searchText != null && searchText.length() > 0) {
				ps.setString(3, "%" + searchText + "%");
				ps.setString(4, "%" + searchText + "%");
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map row = new java.util.LinkedHashMap();
					row.put("deviceName", rs.getString(1));
					row.put("displayName", rs.getString(2));
					row.put("failedMonitors", rs.getLong(3));
					row.put("lastFailedTime", ReportUtil.getInstance().getDefaultDateTimeformat().format(rs.getTimestamp(4)));
					row.put("failureReason", rs.getString(5));
					report.add(row);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIUtil: cannot read the devices' health of " + protocol, e);
		}
		return report;
	}

	/**
	 * The hardware sensors of the device (moName) named parameterName (all its sensors when not given): each
	 * one's category, name, value, unit, status and time.
	 */
	public List getHardwareSensorDetails(Properties hwProps, boolean isWidget) {
		List sensors = new ArrayList();
		String parameter = hwProps.getProperty("parameterName");
		String query = "select hs.CATEGORYTYPE, hs.SENSORNAME, hs.SENSORVALUE, hs.UNITNAME, hs.STATUSSTR, hs.SENSORTIMESTAMP from HardwareSensorDetails hs join ManagedObject mo on mo.MOID=hs.MOID where mo.NAME=?"
				+ (parameter != null ? " and hs.SENSORNAME=?" : "") + " order by hs.CATEGORYTYPE, hs.SENSORNAME";
		try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
			ps.setString(1, hwProps.getProperty("moName"));
			if (parameter != null) {
				ps.setString(2, parameter);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map sensor = new java.util.LinkedHashMap();
					sensor.put("category", rs.getString(1));
					sensor.put("sensorName", rs.getString(2));
					sensor.put("value", rs.getLong(3));
					sensor.put("unit", rs.getString(4));
					sensor.put("status", rs.getString(5));
					sensor.put("time", rs.getTimestamp(6) == null ? null : rs.getTimestamp(6).getTime());
					sensors.add(sensor);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "APIUtil: cannot read the hardware sensors of " + hwProps.getProperty("moName"), e);
		}
		return sensors;
	}

	/** Whether the notification profile criteria column is left out on the standard edition (the IP SLA and file monitor criteria). */
	public boolean isNPCriteriaRestrictedForStdEdition(String columnName) {
		return NmsUtil.isOPMStandardEdition && ("IPSLAMONITOR".equals(columnName) || "FILEMONITOR".equals(columnName));
	}

	/** The user name of the request's API key (this server is no flow collector: the key's own user). */
	public String getUserNameForNFACollectorReq(HttpServletRequest request) {
		Properties user = getUserDetailsForKey(request.getParameter("apiKey"));
		return user != null ? user.getProperty("USERNAME") : getUserName();
	}

	/** Whether the user may use credentials of that type: credentials are managed by administrators and operators. */
	public boolean isValidCredType(String credentialType, Long userId) {
		return credentialType != null && userId != null && (com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission(userId, "adminAccess")
				|| com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission(userId, "operatorAccess"));
	}

	private static Properties requestProps(HttpServletRequest request) {
		Properties props = new Properties();
		for (java.util.Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (request.getParameter(name) != null) {
				props.setProperty(name, request.getParameter(name));
			}
		}
		return props;
	}

	/**
	 * Adds the notification profile of the request (name, profileType and the type's settings), or a
	 * template of the current user when the request is one (attribute isTemplate). The result has
	 * "message" and "profileID", or "error".
	 */
	public Map addNotificationProfile(HttpServletRequest request) throws Exception {
		Map result = new HashMap();
		Properties props = requestProps(request);
		String name = props.getProperty("name");
		if (name == null || name.trim().isEmpty()) {
			result.put("error", java.text.MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "name"));
			return result;
		}
		if (NotificationHandler.getInstance().getProfileID(name) != 0) {
			result.put("error", NmsUtil.GetString("webclient.admin.notification.profile.exists"));
			return result;
		}
		boolean isTemplate = "true".equals(String.valueOf(request.getAttribute("isTemplate")));
		if (!NotificationHandler.getInstance().addProfile(props)) {
			result.put("error", NmsUtil.GetString("webclient.admin.notification.association.failure"));
			return result;
		}
		Long profileID = Long.valueOf(props.getProperty("profileID"));
		if (isTemplate) {
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO NotificationTemplateDetails (TEMPLATEID, USERID) VALUES (?, ?)")) {
				ps.setLong(1, profileID);
				ps.setObject(2, getUserId(), java.sql.Types.BIGINT);
				ps.executeUpdate();
			}
		}
		result.put("message", NmsUtil.GetString(isTemplate ? "webclient.admin.notificationtemplate.add.success" : "webclient.admin.notification.update.adSuccess"));
		result.put("profileID", String.valueOf(profileID));
		return result;
	}

	/** Changes the profile's settings to those given (profileType and the type's settings). */
	public boolean updateProfile(Long profileID, Properties props) {
		String type = props.getProperty("profileType") != null ? props.getProperty("profileType") : NotificationHandler.getInstance().getProfileType(profileID);
		return NotificationHandler.getInstance().updateProfile(props, type, profileID);
	}

	/** The template's name, type and settings. */
	public Map getNotificationTemplate(Long templateID) {
		Map template = new HashMap();
		com.adventnet.me.opmanager.server.FilterAction action = com.adventnet.me.opmanager.server.NotificationFilter.getInstance().getFilterAction(String.valueOf(templateID));
		if (action != null && action.getProperties() != null) {
			template.putAll(action.getProperties());
		}
		template.put("profileID", String.valueOf(templateID));
		template.put("name", new com.adventnet.me.opmanager.server.util.NotificationUtil().getProfileNameByID(templateID));
		template.put("profileType", NotificationHandler.getInstance().getProfileType(templateID));
		return template;
	}

	/** Changes the template of the request (profileID and its settings). */
	public Map updateNotificationTemplate(HttpServletRequest request) {
		Map result = new HashMap();
		Long templateID = Long.valueOf(request.getParameter("profileID"));
		if (updateProfile(templateID, requestProps(request))) {
			result.put("message", NmsUtil.GetString("webclient.admin.notificationtemplate.update.success"));
		} else {
			result.put("error", NmsUtil.GetString("webclient.general.unknownerror"));
		}
		return result;
	}

	/** The templates of that type (all types when null) the user may use: the user's own, or every one for an administrator. */
	public List getNotificationTemplateList(String profileType, Long userID) throws Exception {
		boolean admin = userID != null && com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission(userID, "adminAccess");
		List templates = new ArrayList();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT np.PROFILEID, np.PROFILENAME, np.ACTIONNAME, t.USERID FROM NotificationProfile np JOIN NotificationTemplateDetails t ON t.TEMPLATEID = np.PROFILEID"
				+ " WHERE (CAST(? AS VARCHAR) IS NULL OR np.ACTIONNAME = ?) AND (? OR t.USERID = ?) ORDER BY np.PROFILENAME")) {
			ps.setString(1, profileType);
			ps.setString(2, profileType);
			ps.setBoolean(3, admin);
			ps.setObject(4, userID, java.sql.Types.BIGINT);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map template = new HashMap();
					template.put("profileID", String.valueOf(rs.getLong(1)));
					template.put("name", rs.getString(2));
					template.put("profileType", rs.getString(3));
					template.put("userID", String.valueOf(rs.getLong(4)));
					templates.add(template);
				}
			}
		}
		return templates;
	}

	/** Deletes the template (by the user of that name); "message" or "error". */
	public Map deleteNotificationTemplate(Long templateID, String userName) {
		Map result = new HashMap();
		String name = new com.adventnet.me.opmanager.server.util.NotificationUtil().getProfileNameByID(templateID);
		if (NotificationHandler.getInstance().deleteNotificationTemplate(templateID) && NotificationHandler.getInstance().deleteProfile(templateID)) {
			com.adventnet.me.opmanager.server.util.NotificationUtil.auditNotificationProfileChanges(templateID, name + " - " + NmsUtil.GetString("webclient.admin.notificationtemplate.delete.success") + " (" + userName + ")", "NP_DELETE", true);
			result.put("message", NmsUtil.GetString("webclient.admin.notificationtemplate.delete.success"));
		} else {
			result.put("error", NmsUtil.GetString("webclient.general.unknownerror"));
		}
		return result;
	}

	/** Deletes the templates (those of the user unless an administrator); "message" or "error". */
	public Map deleteBulkNotificationTemplates(String[] templateIDs, Long userID, String userName) {
		Map result = new HashMap();
		if (NotificationHandler.getInstance().deleteNotificationTemplates(templateIDs, userID, userName)) {
			result.put("message", NmsUtil.GetString("webclient.admin.notificationtemplate.delete.success"));
		} else {
			result.put("error", NmsUtil.GetString("webclient.general.unknownerror"));
		}
		return result;
	}

	/** Associates the profile, under the criteria, to each device (or URL, network path) named. */
	public void associateNotificationProfile(HttpServletRequest request, String profileID, String criteriaID, List devices, String operation) throws Exception {
		if (devices == null) {
			devices = new ArrayList();
			devices.add(null);
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO ProfileAssociation (AGENT, PROFILEID, CRITERIAID) VALUES (?, ?, ?)")) {
			for (Object device : devices) {
				ps.setString(1, device == null ? null : String.valueOf(device).trim());
				ps.setLong(2, Long.parseLong(profileID));
				ps.setLong(3, Long.parseLong(criteriaID));
				ps.executeUpdate();
			}
		}
	}

	/** Removes the profile's associations under the criteria (before the updated list is associated). */
	public void deleteExistingNPAssociationOnUpdate(String profileID, String criteriaID) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM ProfileAssociation WHERE PROFILEID = ? AND CRITERIAID = ?")) {
			ps.setLong(1, Long.parseLong(profileID));
			ps.setLong(2, Long.parseLong(criteriaID));
			ps.executeUpdate();
		}
	}

	/** Keeps the e-mail, phone and mobile number of the request (emailId, landLine, mobileNo) as properties of the user (userName). */
	public void addUserContactInfo(HttpServletRequest request) throws Exception {
		Long userId = com.adventnet.authentication.util.AuthUtil.getUserId(request.getParameter("userName"), request.getParameter("domainName"));
		if (userId == null) {
			return;
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO AaaUserProperty (USER_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?) ON CONFLICT (USER_ID, PROP_NAME) DO UPDATE SET PROP_VALUE = EXCLUDED.PROP_VALUE")) {
			for (String[] prop : new String[][]{{"EMAIL_ID", "emailId"}, {"LANDLINE", "landLine"}, {"MOBILE_NO", "mobileNo"}}) {
				if (request.getParameter(prop[1]) != null) {
					ps.setLong(1, userId);
					ps.setString(2, prop[0]);
					ps.setString(3, request.getParameter(prop[1]));
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * Sends a test mail with the settings given (servername, serverport, requiresauth, mailusername,
	 * mailpassword, securemode, tlsMode, timeout, fromemailid, toemailid); the result is set in the
	 * same properties: "success", or "failure" with "errorCode" (5452 untrusted certificate, 5447 the
	 * server asks for TLS, 5451 other).
	 */
	public void testMail(Properties props) {
		boolean ssl = "on".equals(props.getProperty("securemode"));
		String protocol = ssl ? "smtps" : "smtp";
		Properties mailProps = new Properties();
		String timeout = String.valueOf(Integer.parseInt(props.getProperty("timeout", "30").trim()) * 1000);
		mailProps.setProperty("mail." + protocol + ".connectiontimeout", timeout);
		mailProps.setProperty("mail." + protocol + ".timeout", timeout);
		mailProps.setProperty("mail." + protocol + ".starttls.enable", String.valueOf("on".equals(props.getProperty("tlsMode"))));
		boolean auth = "on".equals(props.getProperty("requiresauth"));
		mailProps.setProperty("mail." + protocol + ".auth", String.valueOf(auth));
		props.remove("success");
		props.remove("failure");
		try {
			javax.mail.Session session = javax.mail.Session.getInstance(mailProps);
			javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
			message.setFrom(new javax.mail.internet.InternetAddress(props.getProperty("fromemailid")));
			message.setRecipients(javax.mail.Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(props.getProperty("toemailid")));
			message.setSubject(NmsUtil.GetString("webclient.admin.testmail.subject"));
			message.setText(NmsUtil.GetString("webclient.admin.testmail.message"));
			javax.mail.Transport transport = session.getTransport(protocol);
			try {
				transport.connect(props.getProperty("servername"), Integer.parseInt(props.getProperty("serverport").trim()), auth ? props.getProperty("mailusername") : null, auth ? props.getProperty("mailpassword") : null);
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
			props.setProperty("success", NmsUtil.GetString("webclient.admin.mailsentsuccess"));
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: testMail ", ex);
			String text = String.valueOf(ex) + (ex.getCause() != null ? " " + ex.getCause() : "");
			props.setProperty("failure", ex.getMessage() == null ? text : ex.getMessage());
			props.setProperty("errorCode", text.contains("certification path") || text.contains("SSLHandshake") ? "5452" : text.contains("STARTTLS") ? "5447" : "5451");
		}
	}

	/** Trusts the certificate the mail server at host:port presents (for a mail server with an untrusted certificate). */
	public boolean importCertificate(String host, String port) {
		try {
			com.adventnet.me.opmanager.certificate.OPMCertificateManager.getInstance().trustCertificateFromURL("https://" + host + ":" + port, true);
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: importCertificate " + host + ":" + port, ex);
			return false;
		}
	}

	/** Tries the saved (primary or secondary) mail server's secure connection in the background; the result is logged. */
	public void testMailServerConnection(final boolean isSecondary) {
		new Thread(() -> {
			Properties server = isSecondary ? com.adventnet.me.opmanager.server.util.MailServerHandler.getSecondaryMailServer() : com.adventnet.me.opmanager.server.util.MailServerHandler.getPrimaryMailServer();
			if (server == null) {
				return;
			}
			boolean reached = com.adventnet.me.opmanager.server.util.MailServerHandler.checkMailServer(server.getProperty("servername"), server.getProperty("serverport"), server.getProperty("mailusername"), server.getProperty("mailpassword"),
					"on".equals(server.getProperty("securemode")) || "true".equals(server.getProperty("securemode")), server.getProperty("timeout"), "on".equals(server.getProperty("tlsMode")) || "true".equals(server.getProperty("tlsMode")));
			OpManagerLogger.printLog(3, "APIUtil:: mail server " + server.getProperty("servername") + (reached ? " reached" : " not reached") + " over its secure connection");
		}, "MailServerConnectionTest").start();
	}

	/**
	 * Adds the layer-2 map widget, showing the map mapName, to the first dashboard (the first layer-2 map of a
	 * topology mapper install).
	 */
	public void addLayer2WidgetInDashboard(String mapName) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT w.WIDGETID, (SELECT MIN(DASHBOARDID) FROM Dashboard) FROM Widget w JOIN WidgetDataSource d ON d.DATASOURCEID = w.DATASOURCEID WHERE d.DATASOURCENAME = ?")) {
			ps.setString(1, "Layer2MapWidget");
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || rs.getObject(2) == null) {
					return;
				}
				Long[] assocIDs = new com.adventnet.me.opmanager.server.widgets.DashboardOperations().associateWidgets(rs.getLong(2), new Long[] { rs.getLong(1) });
				Map<String, String> addnlParams = new HashMap<String, String>();
				addnlParams.put("mapName", mapName);
				ReportUtil.addAddnlParams(assocIDs[0], addnlParams);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "APIUtil:: addLayer2WidgetInDashboard " + mapName, ex);
		}
	}

	/** The credentials associated with the device, by kind (SNMP, WMI, CLI, VMware, REST API): the names of each. */
	public Map getAssociatedCredentials(String moName) throws Exception {
		Map credentials = new HashMap();
		long moID = com.adventnet.me.opmanager.server.util.MODBUtil.getInstance().getMoID(moName);
		if (moID == -1) {
			return credentials;
		}
		Map<String, String> kinds = new HashMap<String, String>();
		kinds.put("SNMPCredentialMap", "SNMP");
		kinds.put("WMICredentialMap", "WMI");
		kinds.put("CLICredentialMap", "CLI");
		kinds.put("VICredentialMap", "VMware");
		kinds.put("RESTAPICredentialMap", "RESTAPI");
		for (Map.Entry<String, Map> entry : com.adventnet.me.opmanager.server.util.CredentialsUtil.getInstance().getAssociatedCredentialMap(moID).entrySet()) {
			credentials.put(kinds.get(entry.getKey()), new ArrayList(entry.getValue().values()));
		}
		return credentials;
	}
}
