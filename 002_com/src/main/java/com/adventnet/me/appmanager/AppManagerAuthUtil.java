/*
 * Builds addresses for the co-installed APM server, sends HTTP requests to it, and records its
 * installation state. Connection settings are read lazily from AMServer.properties into the shared
 * appManagerParams cache through getProperty. getURL and getHttpsURL then join protocol, host,
 * port and context path; for https they register the host in apmHostNames and install a JVM-wide
 * hostname verifier. requestApmServer and postToApm send the requests and add the auth token
 * header when one is set. Other members keep the InstallationDetails row in step, compare build
 * numbers, and strip apikey and password values before anything is logged.
 */
package com.adventnet.me.appmanager;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AppManagerAuthUtil {

    private static String fs = File.separator;
    /**
     * Lowercase hex digits indexed by nibble value (0–15) in convertToString.
     */
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Captured once at class load, before setHostnameVerifier replaces the default, so the
     * installed wrapper delegates to the verifier that was in place originally and not to itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Concurrent set of lowercased host names, with brackets stripped, that the installed verifier
     * accepts when the captured platform verifier rejects the name.
     */
    private static final Set<String> apmHostNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Read by getAppManagerParams; its existence is also one of the two conditions for counting
     * APM as installed in updateAPMInstallationDetailsForME.
     */
    public static File pluginConfFile = new File(PureUtils.rootDir + fs + "AppManager" + fs + "conf" + fs + "AMServer.properties");
    public static File pluginPropertiesFile = new File(PureUtils.rootDir + fs + "AppManager" + fs + "conf" + fs + "Plugin.properties");
    public static File engToNativePropertiesFile = new File(PureUtils.rootDir + fs + "AppManager" + fs + "working" + fs + "html" + fs + "en" + fs + "EnglishToNative.properties");
    public static File aboutProperties = new File(PureUtils.rootDir + fs + "AppManager" + fs + "conf" + fs + "About.properties");
    public static final String APM_TICKET = "AppManagerTicket";
    /**
     * getAppManagerParams appends the HTTP port when the host protocol is http, so port 9090 gives
     * "JSESSIONID_APM_9090".
     */
    public static String apm_sessionid_key = "JSESSIONID_APM_";
    public static final String APM_SIGNINUSER = "userNameForAutomaticSignin";
    private static final String ENCODING = "ISO-8859-1";
    /**
     * Filled from am.ntlm.hostname on the first parameter load if still null; the URL builders
     * fall back to it when no host is passed, and to "localhost" when both are null.
     */
    public static String serverName = null;
    /**
     * Null until the first getProperty or getAppManagerURLProperties call; while a load returns
     * null, each later call tries again.
     */
    private static Properties appManagerParams = null;

    public static String apm_apiKey = null;


    public static String createUrlString = "/AppManager/json/users/create";
    public static String updateUrlString = "/AppManager/json/users/update";
    public static String deleteUrlString = "/AppManager/json/users/delete";

    public static String alarmActionsUrl = "/AppManager/json/AlarmAction";
    public static String applyLicensesUrl = "/AppManager/json/ApplyLicense";
    public static String apmLicenseInfo = "/AppManager/json/LicenseInfo";

    public static String addPluginUser_APM = "/AppManager/json/addPluginUser";
    public static String updatePluginUser_APM = "/AppManager/json/updatePluginUser";
    public static String deletePluginUser_APM = "/AppManager/json/deletePluginUser";
    public static String applyAPMLicense_APM = "/AppManager/json/ApplyAPMLicense";
    public static String getAPMLicenseInfo_APM = "/AppManager/json/GetAPMLicenseInfo";
    public static String shareUserPwd_APM = "/AppManager/json/shareUserPwd";
    public static String listServer_APM = "/AppManager/json/listApplicationsForServer";
    public static String getLicenseCountDetailsForSAMBundle_APM = "/AppManager/json/getCountForSAMBundle";
    public static String listMonitorsForSAMBundle_APM = "/AppManager/json/listMonitorsForSAMBundle";
    public static String manageMonitorsForSAMBundle_APM = "/AppManager/json/ManageMonitorForSAMBundle";
    public static String unManageMonitorsForSAMBundle_APM = "/AppManager/json/UnManageMonitorForSAMBundle";
    public static String listMonitorTypesForSAMBundle_APM = "/AppManager/json/getMonitorTypesForSAMCategory";

    public static final String BASIC_CONFIG_DETAILS_API = "/AppManager/json/getBasicConfigurationDetails";

    public static final String MAIL_SERVER_API = "/AppManager/json/ConfigureMailServer";
    public static final String PROXY_SERVER_API = "/AppManager/json/ConfigureProxyServer";


    
    public static final String APMINSTALLATIONDETAILSKEY = "APM_PLUGIN";
    public static final String APMINSTALLED = "INSTALLED";
    public static final String APMUNINSTALLED = "UNINSTALLED";
    public static final String APMNOTAVAILABLE = "NOT_AVAILABLE";
    /**
     * Instance state on the singleton, set by readAppManagerBuildNumber in the constructor and
     * retried by getAPMBuildNumber while still null.
     */
    private String apmBuildNumber = null; 
    public static final String APM_PLUGIN_KEY = "APM_PLUGIN";
    /**
     * requestApmServer adds the authtoken header only when this is true and apm_authToken is
     * non-null; postToApm always builds that header from apm_authToken.
     */
    public static boolean isAuthTokenBasedAPMPlugin = false;
    public static String apm_authToken = null;
    /**
     * Only verifyAPM_OPMCompatibility sets this, and only to true.
     */
    public static boolean isAPM_OPMversionsCompatible = false;
    /**
     * Compared as integers with the parsed build numbers in verifyAPM_OPMCompatibility.
     */
    public static final int OPM_COMPATIBLEVERSION = 125630;
    public static final int APM_COMPATIBLEVERSION = 15670;
    
    /**
     * Eager singleton, so the build number is read while the class initialises.
     */
    private static AppManagerAuthUtil appManagerAuthUtil = new AppManagerAuthUtil();

    //status of APM synchronization
    public static String apmSyncStatus = "YET_TO_START";
    public static String apmUserSyncStatus = "YET_TO_START";

    //Indicates if APM is currently running or not
    public static boolean apmRunningState = false;

    private AppManagerAuthUtil() 
    {
	// Exceptions are logged rather than thrown so that a failed read cannot break static
	// initialisation of the class.
	try 
        {
	    readAppManagerBuildNumber();
	    OpManagerLogger.printLog(4, "AppManagerAuthUtil called..");
	} catch (Exception e) {
	    OpManagerLogger.printLog(4, "Exception in AppManagerAuthUtil constructor" + e);
	    e.printStackTrace();
	}
    }

    public static AppManagerAuthUtil getInstance() {
        return appManagerAuthUtil;
    }

    public static boolean isAppManagerInstalled() {
	return CommonUtil.isAppManagerInstalled();
    }

    /**
     * Matches the name case-insensitively and returns the first match; returns null when the
     * request has no cookies or none match.
     */
    public static String getCookie(HttpServletRequest request, String cookiename) {
	Cookie[] cookies = request.getCookies();
	if (cookies == null) {
	    return null;
	}
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(cookiename)) {
               return cookie.getValue();
	    }
	}
	return null;
    }

    /**
     * ISO-8859-1 maps each char up to 0xFF to exactly one byte; if the charset lookup fails, the
     * platform default charset is used instead.
     */
    public byte[] getBytes(String in) {
        byte[] pass = null;
        try {
            pass = in.getBytes(ENCODING);
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "AppManagerAuthUtil: Exception thrown while trying to getBytes from string : " + e);
            pass = in.getBytes();
        }
        return pass;
    }

    /**
     * Only 16-byte input is accepted; any other length is logged and yields null.
     */
    public String convertToString(byte[] bytes) {
        if (bytes.length != 16) {
            OpManagerLogger.printLog(4, "AppManagerAuthUtil: Wrong input to convert to string; input length is " + bytes.length);
            return null;
        }
        char[] toReturn = new char[32];
        for (int i = 0; i < 16; i++) {
            // Masking with 0xF0 before the shift clears sign extension, so a negative byte such as
            // 0xA5 gives high 10 ('a') and low 5 ('5'), i.e. "a5".
            int low = bytes[i] & 0x0F;
            int high = (bytes[i] & 0xF0) >> 4;
            toReturn[i * 2] = HEX[high];
            toReturn[(i * 2) + 1] = HEX[low];
        }
        return new String(toReturn);
    }

     /**
      * getSession() creates a session when none exists; the attribute must be the String "true" to
      * count as authenticated.
      */
     public static boolean isAPMSessionAuthenticated(HttpServletRequest request) {
	HttpSession session = request.getSession();
	String isAuthenticated = session.getAttribute("APM_Authenticated") != null ? (String) session.getAttribute("APM_Authenticated") : "false";

	return "true".equals(isAuthenticated);
    }

    /**
     * Plain GET with input enabled, no output and no content type.
     */
    public static URLConnection requestApmServer( String urlString, String serverName ) {
        return requestApmServer(urlString, serverName, null, true, false, "GET");
    }
    /**
     * Returns the opened connection without reading the response, so the caller reads the
     * response; any exception is printed and null is returned.
     */
    public static URLConnection requestApmServer( String urlString, String serverName, String contentType, boolean doInput, boolean doOutput, String method ) {

 	try {
	    String url = urlString;
            String params ="";
            // For POST the query string becomes the body: "/json/x?a=1&b=2" is sent to "/json/x"
            // with body "a=1&b=2" in UTF-8.
            if ("POST".equalsIgnoreCase(method) && urlString.indexOf("?") > -1 ) {
                url =  urlString.substring(0, urlString.indexOf("?"));
                params = urlString.substring(urlString.indexOf("?") + 1 );
            }
	    // getURL may register the host and install the hostname verifier when the protocol is
	    // https.
	    URL u = getStringAsURL(url, serverName);
	    HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            if (contentType != null) {
                uc.setRequestProperty("Content-Type", contentType);
            }
	    if (isAuthTokenBasedAPMPlugin && apm_authToken != null) {
		uc.setRequestProperty("authtoken", apm_authToken);
	    }
	    uc.setRequestMethod(method);
	    uc.setDoOutput(doOutput);
	    uc.setDoInput(doInput);
           // POST callers must pass doOutput true; otherwise getOutputStream throws and the method
           // returns null.
           if ("POST".equalsIgnoreCase(method)) {
               uc.getOutputStream().write(params.getBytes("UTF-8"));
           }
            return uc;
	} catch ( Exception ex ) {
	    ex.printStackTrace();
	}
	return null;
    }

    /**
     * IOExceptions reach the caller, while any other failure is only printed so the request still
     * goes ahead.
     */
    private static void trustCertificate( String url ) throws IOException {
	OPMCertificateManager certManager = OPMCertificateManager.getInstance();

	try {
	    certManager.trustCertificateFromURL(url, true);
        } catch (IOException ioe) {
	    throw ioe;
	} catch (Exception e) {
	    e.printStackTrace();
	}


    }

    public static URL getStringAsURL( String urlString, String serverName  ) throws Exception {
	URL url = new URL(getURL(urlString, serverName));
	return url;

    }

    public static String getURL( String urlString ) throws Exception
    {
	return getURL(urlString, null);
    }

    /**
     * Needs PORT, PROTOCOL and CONTEXTPATH from the parameter cache; a missing PROTOCOL makes
     * equalsIgnoreCase throw NullPointerException.
     */
    public static String getURL( String urlString, String hostName ) {

	String port = getProperty("PORT");
	String protocol = getProperty("PROTOCOL");

	if ( protocol.equalsIgnoreCase("https") ) {
	    addApmHostName(hostName != null ? hostName : (serverName != null ? serverName : "localhost"));
	    setHostnameVerifier();
	}
	String contextPath = getProperty("CONTEXTPATH");
	StringBuffer urlBuffer = new StringBuffer();
	urlBuffer.append(protocol);
	urlBuffer.append("://");
	if (hostName != null) {
	    urlBuffer.append(hostName);
	} else if (serverName != null) {
	    urlBuffer.append(serverName);
	} else {
	    urlBuffer.append("localhost");
	}
	urlBuffer.append(":");
	urlBuffer.append(port);
	// A context of "/" is dropped so the path does not start with a double slash.
	urlBuffer.append(contextPath.equals("/") ? "" : contextPath);
	urlBuffer.append(urlString);
 	// Appends serverName rather than hostName, and relies on urlString already carrying a query
 	// string; a match at index 0 is ignored because the test is > 0.
 	if (urlString.indexOf("plugin_view") > 0) {
             urlBuffer.append("&plugin.host="+serverName);
        }

	String url = urlBuffer.toString();

	OpManagerLogger.printLog(4, "URL  :" + removeSensitiveParams(url) );
	return url;
    }

    /**
     * Always uses https and the raw am.ssl.port property instead of the derived PORT, and
     * registers the host and verifier whatever PROTOCOL says.
     */
    public static String getHttpsURL( String urlString, String hostName ) {

	String port = getProperty("am.ssl.port");
	 addApmHostName(hostName != null ? hostName : (serverName != null ? serverName : "localhost"));
	 setHostnameVerifier();


	String protocol = "https";
	 String contextPath = getProperty("CONTEXTPATH");
         StringBuffer urlBuffer = new StringBuffer();
         urlBuffer.append(protocol);
         urlBuffer.append("://");
         if (hostName != null) {
            urlBuffer.append(hostName);
         } else if (serverName != null) {
            urlBuffer.append(serverName);
         } else {
            urlBuffer.append("localhost");
         }
         urlBuffer.append(":");
         urlBuffer.append(port);
         urlBuffer.append(contextPath.equals("/") ? "" : contextPath);
         urlBuffer.append(urlString);
         String url = urlBuffer.toString();

        OpManagerLogger.printLog(4, "URL  :" + removeSensitiveParams(url) );
	return url;
    }

    /**
     * For each marker, splits the URL and keeps the first piece whole; from each later piece it
     * keeps only the text after the first '&'. "/a?x=1&apikey=K&y=2" becomes "/a?x=1&y=2", and a
     * later piece with no '&' is dropped entirely.
     */
    public static String removeSensitiveParams(String url) {
	String[] paramsToRemove = new String[] {"apikey=", "password="};

	String debugUrl = url;
	if ( debugUrl != null ) {
	    for (int i = 0; i < paramsToRemove.length; i++) {
		StringBuffer debugUrlString = new StringBuffer();
		if ( debugUrl.contains(paramsToRemove[i]) ) {	// remove the parameter value if the URL contains [paramsToRemove[i]]
		    String[] temp = debugUrl.split(paramsToRemove[i]);
		    for ( int j=0; j < temp.length; j++ ) {
			if ( j == 0 ) {
			    debugUrlString.append(temp[j]);
			} else {
				
			    if ( temp[j].contains("&") ) {
				debugUrlString.append(temp[j].substring(temp[j].indexOf("&")+1));
			    }
			}
		    }

		} else {
		    debugUrlString.append(debugUrl);	// add the url value if the URL doesn't contain [paramsToRemove[i]]
		}
		debugUrl = debugUrlString.toString();
	    }
	}
	return debugUrl;
    }

     /**
      * Same idea for JSON: "{\"apikey\":\"K\",\"n\":\"v\"}" splits into "{" and
      * "\"K\",\"n\":\"v\"}"; the second is cut at 2 past its first "\",\"", giving
      * "{\"n\":\"v\"}". A later piece without "\",\"" is dropped.
      */
     public static String removeSensitiveValuesFromResponse(String response) {
	String[] keysToRemove = new String[] {"apikey", "password"};
	String debugResponse = response;
        if ( debugResponse != null ) {
	    for (int i = 0; i < keysToRemove.length; i++) {
		StringBuffer debugRespString = new StringBuffer();
                String key = "\""+keysToRemove[i]+"\":";
		if ( debugResponse.contains(key) ) {	// remove the value if the response contains the key
		    String[] temp = debugResponse.split(key);
		    for ( int j=0; j < temp.length; j++ ) {
			if ( j == 0 ) {
			    debugRespString.append(temp[j]);
			} else {

			    if ( temp[j].contains("\",\"") ) {
				debugRespString.append(temp[j].substring(temp[j].indexOf("\",\"")+2));
			    }
			}
		    }

		} else {
		    debugRespString.append(debugResponse);	// keep the response as is if it doesn't contain the key
		}
		debugResponse = debugRespString.toString();
	    }
	}
	return debugResponse;
     }

    /**
     * On failure the input is returned unencoded.
     */
    public static String encode(String s) {
	try {
	    return URLEncoder.encode(s, ENCODING);
	} catch(Exception ex) {ex.printStackTrace(); return s;}
    }

    private static String getProperty( String key ) {
        if ( appManagerParams == null ) {
            appManagerParams = getAppManagerParams();
        }

        return appManagerParams.getProperty(key);
    }

    public static Properties getAppManagerURLProperties() {
        if ( appManagerParams == null ) {
            appManagerParams = getAppManagerParams();
        }

        return appManagerParams;
    }

    /**
     * Returns null when APM is not installed or the conf file is absent. The protocol comes from
     * NmsUtil, not from the file. Protocol, host and port are validated, and on any failure the
     * raw file properties are returned without the derived PORT, PROTOCOL, CONTEXTPATH and
     * SERVERNAME keys, so later lookups of those keys give null.
     */
    private static Properties getAppManagerParams() {
        Properties props = null;
        FileInputStream fis = null;
        if (isAppManagerInstalled() && pluginConfFile.exists() ) {
            try {
                fis = new FileInputStream(pluginConfFile);
                props = new Properties();
                props.load(fis);
                serverName = serverName == null ? props.getProperty("am.ntlm.hostname") : serverName;
                String protocol = NmsUtil.getProtocolName();
                String port = null;
                // http uses am.webserver.port; any other protocol uses am.ssl.port.
                if (protocol.equals("http")) {
                    port = props.getProperty("am.webserver.port");
                    apm_sessionid_key = apm_sessionid_key + props.getProperty("am.webserver.port");
                } else {
                    port = props.getProperty("am.ssl.port");
                }
                if (protocol != null && !Pattern.compile("^https?$").matcher(protocol).matches()) {
                    OpManagerLogger.printLog(1, "APM Protocol :: " + protocol + " is invalid!");
                    OpManagerLogger.printLog(4, "from getAppManagerParams() : " + props);
                return props;
                }
                // Host may be 1 to 1024 letters, digits or the characters - . _ : [ ] , which
                // allows bracketed IPv6 literals.
                if (serverName != null && !Pattern.compile("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]\\,]{1,1024}$").matcher(serverName).matches()) {
                    OpManagerLogger.printLog(1, "APM Hostname :: " + serverName + " is invalid!");
                OpManagerLogger.printLog(4, "from getAppManagerParams() : " + props);
                return props;
                }
                // Port must be numeric and within 1–65535.
                if (port != null && (!APIUtil.getInstance().isNumber(port) || (Integer.parseInt(port) > 65535) || (Integer.parseInt(port) < 1))) {
                    OpManagerLogger.printLog(1, "APM Port :: " + port + " is invalid!");
                    OpManagerLogger.printLog(4, "from getAppManagerParams() : " + props);
                    return props;
                }
                // setProperty rejects null values, so a null serverName throws at the SERVERNAME
                // line; the catch logs it, and props are returned with PORT, PROTOCOL and
                // CONTEXTPATH already set.
                props.setProperty("PORT", port);
                props.setProperty("PROTOCOL", protocol);
                props.setProperty("CONTEXTPATH", getAppManagerContext());
                props.setProperty("SERVERNAME", serverName);
            } catch (Exception e) {
                OpManagerLogger.printLog(4, "Exception in getAppManagerParams()" + e);
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (java.io.IOException ex) {
                        OpManagerLogger.printLog(4, "Exception in getAppManagerParams() while closing fis" + ex);
                    }
                }
            }
        }
        OpManagerLogger.printLog(4, "from getAppManagerParams() : " + props);
        return props;
    }

    /**
     * Builds a new wrapper on each call and sets it as the default for every HttpsURLConnection in
     * the JVM. Because it delegates to the captured platform verifier and not the current default,
     * repeated calls replace the wrapper rather than nest it.
     */
    private static void setHostnameVerifier() {
	HostnameVerifier hv = new HostnameVerifier() {
	    @Override
	    public boolean verify(String urlHostName, SSLSession session) {
		if (platformHostnameVerifier != null && platformHostnameVerifier.verify(urlHostName, session)) {
		    return true;
		}
		// The name is lowercased with the English locale to match how addApmHostName stores
		// entries.
		if (urlHostName != null && apmHostNames.contains(urlHostName.toLowerCase(Locale.ENGLISH))) {
		    OpManagerLogger.printLog(4, "WARNING: Hostname is not matched for cert.");
		    return true;
		}
		return false;
	    }
	};
	 HttpsURLConnection.setDefaultHostnameVerifier(hv);

    }

    /**
     * Lowercases and strips surrounding brackets, so "[::1]" is stored as "::1"; null is ignored.
     */
    private static void addApmHostName(String host) {
	if (host != null) {
	    String name = host.toLowerCase(Locale.ENGLISH);
	    if (name.startsWith("[") && name.endsWith("]")) {
		name = name.substring(1, name.length() - 1);
	    }
	    apmHostNames.add(name);
	}
    }

    /**
     * Returns the APM_Context value (null if the key is absent), or "" when reading the file
     * fails.
     */
    private static String getAppManagerContext() {
        try {
	    File f = new File(CommonUtil.APM_PLUGIN_PROP_FILE_LOC);
	    Properties pluginProps = new Properties();
	    pluginProps.load(new FileInputStream(f));
	    String context = (String) pluginProps.get("APM_Context");
	    OpManagerLogger.printLog(4,"AppManager PLUGIN_CONTEXT_KEY : "+context);
	    return context;
        } catch (Exception e) {
            OpManagerLogger.printLog(4,"AppManager Plug-In getAppManagerContext exception");
        }
        return "";
    }

    /**
     * Binding the port locally succeeds only when it is free on this machine; any IOException,
     * including a bind failure, is reported as occupied.
     */
    public static boolean isPortOccupied() {
	try {
	    int port = new Integer(getProperty("PORT")).intValue();
	    ServerSocket s = new ServerSocket(port);
	    s.close();
	    s = null;
	    return false;
	}  catch (IOException e) {
            return true;
	}
    }

    /**
     * Maps page_view case-insensitively to an APM page, using the host name the browser sent so
     * the link matches it; unknown or null views get the category view, and "" is returned on
     * exception.
     */
    public static String getTargetUrl(String page_view, HttpServletRequest request) {
	String hostName = request.getServerName();
	try {
	    if ("dashboard".equalsIgnoreCase(page_view)) {
		return getURL("/MyPage.do?method=viewDashBoard", hostName );
	    } else if ("mgview".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showMonitorGroupView", hostName );
	    } else if ("alarms".equalsIgnoreCase(page_view)) {
		return getURL("/fault/AlarmView.do?displayName=All+Alerts&viewId=Alerts.1&header=All+Alerts%20-%20Critical", hostName );
	    } else if ("app-servers".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=APP&viewmontype=APP", hostName );
	    } else if ("db-servers".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=DBS&viewmontype=DBS", hostName );
	    } else if ("webservers".equalsIgnoreCase(page_view)){
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=URL&viewmontype=URL", hostName );
	    } else if ("middleware".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=MOM&viewmontype=MOM", hostName );
            } else if ("apminsight".equalsIgnoreCase(page_view)){
                return getURL("/showresource.do?method=showResourceTypes&direct=true&network=APM-Insight-Instance&detailspage=true", hostName );
	    } else if ("eum".equalsIgnoreCase(page_view)) {
		return getURL("/showAgent.do?method=showEumSnapshot", hostName );
	    } else if ("cloud".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=CLD&viewmontype=CLD", hostName );
	    } else if ("erp".equalsIgnoreCase(page_view)) {
		return getURL("/showresource.do?method=showResourceTypes&detailspage=true&network=ERP&viewmontype=ERP", hostName );
	    } else if ("admin".equalsIgnoreCase(page_view)){
		// Server role 1 selects the enterprise admin tile.
		if (NmsUtil.getServerRole() == 1) {
		    return getURL("/showTile.do?TileName=Tile.EnterpriseAdminConf", hostName);
		}
		return getURL("/showTile.do?TileName=Tile.AdminConf", hostName); 
	    } else if ("reports".equalsIgnoreCase(page_view)){
		return getURL("/showReports.do?actionMethod=getReportIndex", hostName );
	    } else if ("monitorDetails".equalsIgnoreCase(page_view)) {
		// The resourceId request parameter is copied into the path as given.
		return getURL("/showresource.do?resourceid=" + request.getParameter("resourceId") + "&method=showResourceForResourceID", hostName);
	    } else if ("newMonitor".equalsIgnoreCase(page_view)) {
		return getURL("/adminAction.do?method=reloadHostDiscoveryForm&type=SYSTEM:9999", hostName);
	    } else {
		return getURL("/showresource.do?group=All&method=showResourceTypes&monitor_viewtype=categoryview", hostName );
	    }
	} 	catch(Exception e) {
	    e.printStackTrace();
	}
	return "";
    }

    /**
     * Runs only when APM is installed and engToNativePropertiesFile exists; reads
     * product.build.number from aboutProperties.
     */
    private void readAppManagerBuildNumber(){

        Properties props = null;
	    FileInputStream fis = null;
	    if (isAppManagerInstalled() && engToNativePropertiesFile.exists()) {
		    try {
		        fis = new FileInputStream(aboutProperties);
		        props = new Properties();
		        props.load(fis);
		        apmBuildNumber = props.getProperty("product.build.number");
			OpManagerLogger.printLog(4, "APM Build Number"+apmBuildNumber);
		    } catch (Exception e) {
		        OpManagerLogger.printLog(1, "Exception while fetching AppManager build_number"+e);
		        e.printStackTrace();
		    } finally {
				if (fis != null) {
				    try {
					fis.close();
				    } catch (java.io.IOException ex) {
					OpManagerLogger.printLog(4,"Exception while closing FileInputStream in getAppManagerBuildNumber()"+ex);
				    }
				}
			}
	    }
    }


    /**
     * Retries the file read on each call while the value is still null.
     */
    public String getAPMBuildNumber(){
	if(apmBuildNumber == null){
	    readAppManagerBuildNumber();
	}
        return apmBuildNumber;
    }

    /**
     * Returns the derived PORT, or null when the parameters did not load or failed validation.
     */
    public String getAPMPortNumber(){
    	String portNumber = null;
	try{
	    portNumber = getProperty("PORT");
	}
	catch(Exception ex){
	    OpManagerLogger.printLog(1, "Exception while fetching AppManager port_Number : "+ex);
	    ex.printStackTrace();
	}
        return portNumber;
    }
    
    /**
     * Keeps one InstallationDetails row under APM_PLUGIN in step with the disk. With no row it
     * inserts INSTALLED (and records the start time) or NOT_AVAILABLE. NOT_AVAILABLE or
     * UNINSTALLED becomes INSTALLED (with the start time) once installed. INSTALLED becomes
     * UNINSTALLED once removed. Every other combination is left unchanged.
     */
    public static void updateAPMInstallationDetailsForME() {
    	try{
	    boolean installationStatus = false;
	    if(isAppManagerInstalled() && pluginConfFile.exists()){
            installationStatus = true;
	    }
            SelectQuery sq = new SelectQueryImpl(new Table("InstallationDetails"));
            sq.addSelectColumn(new Column("InstallationDetails","*"));
            Criteria crit = new Criteria(new Column("InstallationDetails", "PROPNAME"), APMINSTALLATIONDETAILSKEY, 0);
            sq.setCriteria(crit);
            DataObject installDo = DataAccess.get(sq);
            if(installDo.isEmpty()) {
                DataObject addObj = DataAccess.constructDataObject();
                Row row = new Row("InstallationDetails");
                row.set("PROPNAME", APMINSTALLATIONDETAILSKEY);
                if(installationStatus) {
                    row.set("PROPVAL", APMINSTALLED);
		    //showing the 'intro' tab.
		    showIntroTabForAPMPlugin();
                } else {
		    
                    row.set("PROPVAL", APMNOTAVAILABLE);
                }
                addObj.addRow(row);
                DataAccess.add(addObj);
            } else {
                // Reads PROPVAL from the first matching row.
                String apmStatus = (String)installDo.getFirstValue("InstallationDetails", "PROPVAL");
                if(installationStatus && (apmStatus.equals(APMNOTAVAILABLE)|| apmStatus.equals(APMUNINSTALLED))){
                UpdateQuery upd = new UpdateQueryImpl("InstallationDetails");
                    upd.setCriteria(crit);
                    upd.setUpdateColumn("PROPVAL", APMINSTALLED);
                    DataAccess.update(upd);
		    //showing the 'intro' tab.
		    showIntroTabForAPMPlugin();
                } else if ( !installationStatus && apmStatus.equals(APMINSTALLED) ) {
                    UpdateQuery upd = new UpdateQueryImpl("InstallationDetails");
                    upd.setCriteria(crit);
                    upd.setUpdateColumn("PROPVAL", APMUNINSTALLED);
                    DataAccess.update(upd);
                }
            }
        }catch(Exception e){
	    OpManagerLogger.printLog(1, "Exception while adding/updating APM_PLUGIN property for ME Track");
	    e.printStackTrace();
        }
    }

    /**
     * Fetches the communication key under APM_PLUGIN and logs an error when it comes back empty.
     */
    public void generateAuthTokenForAPMPlugin() {
	String apmPluginAuthToken = PluginFrameworkUtil.getInstance().getCommunicationKey(APM_PLUGIN_KEY);
	if ("".equals(apmPluginAuthToken)) {
	    OpManagerLogger.printLog(1, "APM_PLUGIN: Error occurred in generating AuthToken for APM PLUGIN");
	}
    }

    /**
     * True only when the stored key equals the argument exactly; a null argument gives false
     * unless the stored key lookup itself fails.
     */
    public boolean validateAPMAuthToken(String apmAuthToken) {
	return PluginFrameworkUtil.getInstance().getCommunicationKey(APM_PLUGIN_KEY).equals(apmAuthToken);
    }

    /** Compares the OPM and APM build numbers against the compatible versions. */
    public void verifyAPM_OPMCompatibility() {
    	String opmBuildNumber = OpManagerUtil.getInstance().getBuildNumber();
	String apmBuildNo = getAPMBuildNumber();
	if (isAppManagerInstalled()) {
	    // Compatible when OPM is below 125630 or APM is at least 15670; e.g. OPM 125700 with APM
	    // 15600 is incompatible, and with APM 15670 it is compatible. A non-numeric build number
	    // throws NumberFormatException out of this method.
	    if (opmBuildNumber != null && apmBuildNo != null && ( Integer.parseInt(opmBuildNumber) < OPM_COMPATIBLEVERSION || Integer.parseInt(apmBuildNo) >= APM_COMPATIBLEVERSION)) {
		isAPM_OPMversionsCompatible = true;
		OpManagerLogger.printLog(3, "APM_PLUGIN :: COMPATIBLE :: The OPM build Number " + opmBuildNumber + " is compatible with the APM Build Number " + apmBuildNo);
	    } else {
		OpManagerLogger.printLog(1, "APM_PLUGIN :: INCOMPATIBLE :: The OPM build Number " + opmBuildNumber + " is not compatible with the APM Build Number " + apmBuildNo);
	    }
	} else {
	    OpManagerLogger.printLog(3, "APM_PLUGIN :: Not installed");
	}
    }
    
    /**
     * Non-numeric ids and cache misses end in the catch block, so null is returned.
     */
    public String getOPMApikey(String userID) {
	String apiKey = null;
	try {
	    Long userId = Long.parseLong(userID);
	    OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
	    apiKey = apicache.getAPIKey();
	} catch (Exception ex) {
	    OpManagerLogger.printLog(1, "APM_PLUGIN :: Error in fetching APIKey for the UserID : "+userID);
	    ex.printStackTrace();
	}
	return apiKey;
    }
    
    /**
     * Records the first start time once; later calls keep the existing APM_PLUGIN_STARTTIME value.
     */
    public static void showIntroTabForAPMPlugin() {
        try {
            String apmPluginStartTimeInMillis = (String) OpManagerServerUtil.systemSettingsProps.get("APM_PLUGIN_STARTTIME");
            if (apmPluginStartTimeInMillis == null){
                long time = System.currentTimeMillis();
                apmPluginStartTimeInMillis = Long.toString(time);
                OpManagerServerUtil.addToSystemSettings("APM_PLUGIN_STARTTIME", apmPluginStartTimeInMillis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the status of APM by invoking a particular servlet of APM.
     * @param protocol Protocol of APM
     * @param host Hostname where APM is running
     * @param port On which port the APM is running
     * @return true if APM is running else false
     */
    protected static boolean checkAPMRunning(String protocol, String host, int port){
    	
	int count = 0;
	HttpURLConnection urlConn = null;
	String resp = null;
	// At most 5 attempts. A non-null first line returns true at once; a null line waits 20 s
	// before the next try, while an exception retries at once. The worst case waits 5 × 20 s = 100
	// s plus connect time, and only the last connection is disconnected.
	while(resp == null && count < 5) {
		count ++;
		try{
			OpManagerLogger.printLog(4, "AppManagerAuthUtil: APM_Plugin state check count:: "  + count);
			URL checkAPMURL = new URL(protocol,host,port,"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
			urlConn = (HttpURLConnection) checkAPMURL.openConnection();
			InputStream content = (InputStream)urlConn.getInputStream();
			BufferedReader in   =new BufferedReader (new InputStreamReader (content));
			resp = in.readLine();
			if(resp == null) {
			    Thread.sleep(20000);
			}else {
			    return true;
			}
		}catch(Exception e){
		    OpManagerLogger.printLog(4, "AppManagerAuthUtil: Exception while checking the running state of APM::" + e.getMessage());
		}
	}
	if(urlConn != null) urlConn.disconnect();
	return false;
    }

    /**
     * The port is always am.ssl.port whichever scheme useHttps picks, and the host is serverName
     * or "localhost"; returns the body decoded as UTF-8, or null on any error.
     */
    public static String postToApm(String path, NVPair[] formData, boolean useHttps) {
	String responseStr = null;
        try {
	    OpManagerLogger.printLog(1, "AppManagerAuthUtil.postToApm() | Proceeding to execute the API : "+path);
	    HTTPResponse rsp = null;
	    String hostname = serverName == null ? "localhost" : serverName;
	    StringBuffer url = new StringBuffer(useHttps ? "https://" : "http://").append(hostname).append(":")
		    .append(getProperty("am.ssl.port"));
	    // The server certificate is trusted from the base address before the POST so the https
	    // handshake can succeed; an IOException there aborts the call.
	    if (useHttps) {
		trustCertificate(url.toString());
	    }

	    URI uri = new URI(url.append(path).toString());
	    HTTPConnection con = new HTTPConnection(uri);
	    // A null proxy host makes the connection go directly to the host.
	    con.setCurrentProxy( null, 0 );
	    NVPair contentType = new NVPair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	    NVPair authToken = new NVPair("authtoken", apm_authToken);
	    NVPair[] headers = {contentType, authToken};
	    rsp = con.Post(url.toString(), formData, headers);
	    responseStr = new String(rsp.getData(), "UTF-8");
	    // Values are stripped from the response before logging so the apikey and password values
	    // stay out of the log.
	    OpManagerLogger.printLog(1, "AppManagerAuthUtil.postToApm() | API : " + url.toString() + " | Response : " + removeSensitiveValuesFromResponse(responseStr));
        } catch (Exception ex) {
	    ex.printStackTrace();
	}
	return responseStr;
    }
}
