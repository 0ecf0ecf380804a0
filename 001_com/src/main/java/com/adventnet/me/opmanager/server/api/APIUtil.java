package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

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
				list.add(array.get(i));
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

	public boolean isJSEventExist(String value) {
		return value != null && JS_EVENT_PATTERN.matcher(value).matches();
	}

	public String getDateString() {
		return new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss").format(new Date());
	}

	public static String cdata(Object content) {
		return "<![CDATA[" + String.valueOf(content).replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
