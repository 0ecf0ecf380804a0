/*
 * Fetches login-page advertisement records from a remote forms service and evaluates whether
 * install facts satisfy each record's display conditions. A caller typically takes the shared
 * instance and builds a timestamp with getCurrentTime. It then passes that timestamp to
 * readFormJSON or readFormDemoJSON, whose criteria match it against record date windows.
 * Conditions are checked by looking up a key's type in getConditionDataType and then calling
 * checkBooleanCondition. That call splits the value on its operators and hands each part to
 * isConditionMatched, which dispatches to the Long or String comparison. The time helpers share
 * one text format, so strings produced by one can be parsed back by another.
 */
package com.adventnet.me.opmanager.server.loginad;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.urlmonitor.OpManagerDefaultCookiePolicyHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.InterruptedIOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class LoginAdNotificationUtil {

  private static LoginAdNotificationUtil adNotificationUtil = null;

  /**
   * Lazily creates one shared instance; the method is synchronized so concurrent first callers
   * cannot create two.
   */
  public static synchronized LoginAdNotificationUtil getInstance() {
    if (adNotificationUtil == null) {
      adNotificationUtil = new LoginAdNotificationUtil();
    }
    return adNotificationUtil;
  }

  /**
   * Maps a condition key to the type name that isConditionMatched dispatches on. Any unknown key
   * yields "true", which isConditionMatched does not recognise, so such a condition never matches.
   */
  public String getConditionDataType(String conditionKey) {
    switch (conditionKey) {
      case "Type":
        return "String";
      case "BuildNumber":
      case "EvaluationRemainingDays":
      case "OPMDevicesCount":
      case "OPMInterfacesCount":
      case "NetflowInterfacesCount":
      case "NCMDevicesCount":
      case "OpUtilsSubnetsCount":
      case "OpUtilsDevicesCount":
      case "FirewallDevicesCount":
        return "Long";
      case "LicenseType":
      case "AMS":
      case "ASF":
      case "AddOn":
      case "Language":
      case "EEServerRole":
        return "String";
      default:
        return "true";
    }
  }

  //Method to check if the queried value satisfies the condition values combined with || or &&
  public boolean checkBooleanCondition(String comparator, String conditionDataType, String conditionValue, String queriedValue) {

    // For an OR list, the first part that matches returns true. For example, greaterthan with
    // "100||200" and queried 150 checks 150>100 and stops there with true.
    if (conditionValue.contains("||")) {
      String[] orValues = conditionValue.split("\\|\\|");
      for (int i = 0; i < orValues.length; i++) {
        boolean conditionCheck = isConditionMatched(comparator, conditionDataType, orValues[i].trim(), queriedValue);
        if (conditionCheck == true) {
          return true;
        }
      }
    }
    // For an AND list, the first failing part returns false at once. If every part passes, control
    // falls through to the final return.
    if (conditionValue.contains("&&")) {
      String[] andValues = conditionValue.split("\\&\\&");
      for (int i = 0; i < andValues.length; i++) {
        boolean conditionCheck = isConditionMatched(comparator, conditionDataType, andValues[i].trim(), queriedValue);
        if (conditionCheck == false) {
          return false;
        }
      }
    }
    return false;
  }

  //Method to check all data types and evaluate the condition values & the queried values
  public boolean isConditionMatched(String comparator, String conditionDataType, String conditionValue, String queriedValue) {

    // The type string must be exactly "String" or "Long"; anything else counts as no match.
    switch (conditionDataType) {
      case "String":
        return compareStringValues(comparator, conditionValue, queriedValue);
      case "Long":
        return compareLongValues(comparator, conditionValue, queriedValue);
      default:
        return false;
    }
  }

  /**
   * Both strings must be plain decimal longs, or Long.parseLong throws NumberFormatException to
   * the caller.
   */
  public boolean compareLongValues(String comparator, String conditionValue, String queriedValue) {

    long condnValue = Long.parseLong(conditionValue);
    long queryValue = Long.parseLong(queriedValue);
    // The queried value is the left-hand operand, so greaterthan with condition 500 and queried
    // 600 is true.
    switch (comparator) {
      case "equal":
        return (condnValue == queryValue) ? true : false;
      case "notequal":
        return (condnValue != queryValue) ? true : false;
      case "greaterthan":
        return (queryValue > condnValue) ? true : false;
      case "lessthan":
        return (queryValue < condnValue) ? true : false;
      case "greaterthanequal":
        return (queryValue >= condnValue) ? true : false;
      case "lessthanequal":
        return (queryValue <= condnValue) ? true : false;
      default:
        return false;
    }
  }

  public boolean compareStringValues(String comparator, String conditionValue, String queriedValue) {

    // The text comparisons ignore case by lowering both sides or using equalsIgnoreCase.
    switch (comparator) {
      case "equals":
        return (conditionValue.equalsIgnoreCase(queriedValue) == true) ? true : false;
      case "notequals":
        return (conditionValue.equalsIgnoreCase(queriedValue) == false) ? true : false;
      case "startswith":
        return (queriedValue.toLowerCase().startsWith(conditionValue.toLowerCase()) == true) ? true : false;
      case "endswith":
        return (queriedValue.toLowerCase().endsWith(conditionValue.toLowerCase()) == true) ? true : false;
      case "contains":
        return (queriedValue.toLowerCase().contains(conditionValue.toLowerCase()) == true) ? true : false;
      case "expired":
        return (conditionValue.equalsIgnoreCase(queriedValue) == true) ? true : false;
      // enabled and disabled ignore the condition value and need the queried value in exact
      // lowercase.
      case "enabled":
        return (queriedValue.equals("enabled") == true) ? true : false;
      case "disabled":
        return (queriedValue.equals("disabled") == true) ? true : false;
      default:
        return false;
    }
  }

  /**
   *
   * @param inputAPIUrl
   * @return - Json object In case of exception in reading the body it returns
   * null
   */
  public JSONObject readFormJSON(String inputAPIUrl, String productName, String currentTime) {
    // When the server parameter equals "YES", requests go to the QA form variant with no condition
    // key; otherwise the normal variant is used.
    if("YES".equals(NmsUtil.getParameter("PushNotification.QAForm"))){
      return readFormJSON_Test(inputAPIUrl, productName, currentTime, null);
    }
    else{
    return readFormJSON(inputAPIUrl, productName, currentTime, null);
    }
  }

  /**
   * Posts a query to the form API path given by inputAPIUrl and returns the parsed JSON body. It
   * returns null when the auth key is missing, the status is not 200, or any exception occurs.
   */
  public JSONObject readFormJSON(String inputAPIUrl, String productName, String currentTime, String conditionKey) {
    JSONObject json = null;
    try {
      HTTPConnection con = new HTTPConnection(new URL("https://creator.zoho.com"));
      //enable tls1.2
      String httpsProtocol = System.getProperty("https.protocols","");
      // A TLSv1.2 context is forced only if the https.protocols system property names it. The null
      // arguments to init take the default key managers, trust managers and random source;
      // otherwise the library's default socket factory stays.
      if (httpsProtocol != null && httpsProtocol.contains("TLSv1.2")) //If TLSv1.2 is enabled
      {
          SSLContext ctx = SSLContext.getInstance("TLSv1.2");
          ctx.init(null, null, null);
          con.setSSLSocketFactory(ctx.getSocketFactory());
      }
      //enable tls1.2 - end
      con.setTimeout(30 * 1000);
      // The cookie policy handler is set on the CookieModule class rather than on this connection.
      CookieModule.setCookiePolicyHandler(new OpManagerDefaultCookiePolicyHandler());
      NVPair[] formelements = null;
      ArrayList paramlist = new ArrayList();
      String authToken = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "websiteforms");
      if (authToken == null) {
        OpManagerLogger.printLog(2, "LoginAdNotificationUtil.readFormJSON() ::: authToken cannot be null");
        return null;
      }
      paramlist.add(new NVPair("authtoken", authToken));
      paramlist.add(new NVPair("scope", "creatorapi"));
      paramlist.add(new NVPair("zc_ownername", "networkmonitor"));
      paramlist.add(new NVPair("raw", "true"));
      // Only one criteria filter is sent, chosen in order. Product plus time keeps records whose
      // Start_date to End_date window holds currentTime; product alone filters by product only.
      // The condition key is used only when productName is null.
      if (productName != null && currentTime != null) {
        paramlist.add(new NVPair("criteria", "(Product==" + "\"" + productName + "\"" + ")&&" + "Start_date<=" + "\"" + currentTime + "\"&&End_date>=" + "\"" + currentTime + "\""));
      } else if (productName != null) {
        paramlist.add(new NVPair("criteria", "Product==" + "\"" + productName + "\""));
      } else if (conditionKey != null) {
        paramlist.add(new NVPair("criteria", "Criteria==" + "\"" + conditionKey + "\""));
      }
      // Each request returns at most 50 records, so matching beyond those is not possible from one
      // call.
      paramlist.add(new NVPair("limit", "50")); //Fetching maximum of 50 records to check the matching conditions
      formelements = new NVPair[paramlist.size()];
      for (int i = 0; i < paramlist.size(); i++) {
        formelements[i] = (NVPair) paramlist.get(i);
      }
      HTTPResponse rsp = con.Post(inputAPIUrl, formelements);
      // Only status 200 is parsed; the body is decoded with the platform default charset.
      if (rsp.getStatusCode() == 200) {
        json = new JSONObject(new String(rsp.getData()));
      }
      else{
          OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:: Response Code is:"+rsp.getStatusCode());
      }
    } catch (InterruptedIOException ioe) {
      ioe.printStackTrace();
    } catch (Exception ex) {
      OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Exception in reading JSON from creator:::::::::" + ex.getMessage());
      ex.printStackTrace();
    }
    return json;
  }

  /**
   * Returns null unless the server runs as the online demo. Otherwise it queries a fixed demo view
   * on a separate public host and needs both the forms auth key and a private-link key.
   */
  public JSONObject readFormDemoJSON(String productName, String currentTime) {
    JSONObject json = null;
    try {
      if (!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
        return null;
      }
      ArrayList paramlist = new ArrayList();
      HTTPConnection con = new HTTPConnection(new URL("https://creator.zohopublic.com"));
      //enable tls1.2
      String httpsProtocol = System.getProperty("https.protocols","");
      if (httpsProtocol != null && httpsProtocol.contains("TLSv1.2")) //If TLSv1.2 is enabled
      {
          SSLContext ctx = SSLContext.getInstance("TLSv1.2");
          ctx.init(null, null, null);
          con.setSSLSocketFactory(ctx.getSocketFactory());
      }
      //enable tls1.2 - end
      con.setTimeout(30 * 1000);
      CookieModule.setCookiePolicyHandler(new OpManagerDefaultCookiePolicyHandler());
      String authToken = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "websiteforms");
      if (authToken == null) {
        OpManagerLogger.printLog(2, "authToken cannot be null");
        return null;
      }
      String privateLink = ITOMSecurityUtil.getInstance().getExternalAuthKey("itom", "privatelink");
      if(privateLink == null)
      {
          OpManagerLogger.printLog(2, "Privatelink cannot be null");
          return null;
      }
      paramlist.add(new NVPair("authtoken", authToken));
      paramlist.add(new NVPair("scope", "creatorapi"));
      paramlist.add(new NVPair("zc_ownername", "networkmonitor"));
      paramlist.add(new NVPair("privatelink",privateLink));
      paramlist.add(new NVPair("raw", "true"));
      paramlist.add(new NVPair("limit", "50"));
      // Here the date window uses From_Date and To_Date. Unlike readFormJSON, a time-only filter
      // is possible when productName is null.
      if((currentTime != null) && (productName != null))
      {
          paramlist.add(new NVPair("criteria", "(Product==" + "\"" + productName + "\"" + ")&&" + "From_Date<=" + "\"" + currentTime + "\"&&To_Date>=" + "\"" + currentTime + "\""));
      }
      else if(productName != null)
      {
          paramlist.add(new NVPair("criteria", "Product==" + "\"" + productName + "\""));
      }
      else if(currentTime != null)
      {
          paramlist.add(new NVPair("criteria", "From_Date<=" + "\"" + currentTime + "\"&&To_Date>=" + "\"" + currentTime + "\""));
      }
      // The raw ArrayList is copied element by element into the NVPair array that Post needs.
      NVPair[] formelements = null;
      formelements = new NVPair[paramlist.size()];
      for (int i = 0; i < paramlist.size(); i++) {
        formelements[i] = (NVPair) paramlist.get(i);
      }
      HTTPResponse rsp = con.Post("api/json/opmanager-demo-ad/view/OpManager_Demo_Ad_Report",formelements);
      if (rsp.getStatusCode() == 200) {
        json = new JSONObject(new String(rsp.getData()));
      }
      else{
          OpManagerLogger.printLog(4, "PUSH_NOTIFICATION::Demo Ad Response Code is:"+rsp.getStatusCode());
      }

    } catch (Exception ex) {
      OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Exception in reading JSON from creator:::::::::" + ex.getMessage());
      ex.printStackTrace();
    }
    return json;
  }

  //API to get Current Time as string format
  public String getCurrentTime() {
    String currentTime = null;
    try {
      // Produces day, three-letter English month, four-digit year and 24-hour time in the JVM
      // default time zone. This matches what the form criteria compare against.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
      Date today = new Date();
      currentTime = dateFormat.format(today);
    } catch (Exception ex) {
      ex.printStackTrace();
      OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Parsing exception in getting currentTime as String:" + ex.getMessage());
    }
    return currentTime;
  }

  /**
   * A zero input means no time was recorded and returns null rather than a formatted epoch.
   */
  public String getLastModifiedTimeInString(long inputTime) {
    String dateText = null;
    try {
      if (inputTime != 0) {
        Date date = new Date(inputTime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        dateText = sdf.format(date);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return dateText;
  }

  /**
   * Inverse of getLastModifiedTimeInString, precise to the second. A null or unparsable string
   * yields 0, the same value that function treats as no time.
   */
  public long getTimeInMillis(String inputTime) {
    long modifiedTimeInMillis = 0l;
    try {
      if (inputTime != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        Date modifiedTime = sdf.parse(inputTime);
        modifiedTimeInMillis = modifiedTime.getTime();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:Parsing exception in showing input time into dateFormat dd-MMM-yyyy HH:mm:ss :" + ex.getMessage());
    }
    return modifiedTimeInMillis;
  }

  /**
   * Only null and the zero-length string count as empty; whitespace does not.
   */
  public boolean isEmpty(String input) {
    if (input == null || "".equals(input)) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }
  
   /**
    * A missing SHOW_LOGIN_ADS setting means ads are shown. A present value enables them only when
    * it reads "true" in any case, so any other text disables them.
    */
   public boolean isLoginAdsEnabled() {
    boolean loginAdsEnabled = Boolean.TRUE;
    if (OpManagerServerUtil.systemSettingsProps.get("SHOW_LOGIN_ADS") == null) {
      OpManagerLogger.printLog(3, "PUSH_NOTIFICATION:::SHOW_LOGIN_ADS by default");
      return loginAdsEnabled;
    }
    String enableLoginAds =(String) OpManagerServerUtil.systemSettingsProps.get("SHOW_LOGIN_ADS");
    loginAdsEnabled = (enableLoginAds.equalsIgnoreCase("true")) ? Boolean.TRUE : Boolean.FALSE;
      OpManagerLogger.printLog(3, "PUSH_NOTIFICATION:: - show Login Ad:::"+ loginAdsEnabled);
    return loginAdsEnabled;
  }
  
  /**
   * The inputAPIUrl argument is replaced by a fixed QA report path before use. This variant uses a
   * separate auth key and owner and sends no record limit. A non-200 status returns null without a
   * log line.
   */
  public JSONObject readFormJSON_Test(String inputAPIUrl, String productName, String currentTime, String conditionKey) {
    JSONObject json = null;
    try {
      inputAPIUrl = "/api/json/pushnotification/view/New_login_page_ad_Report";
      HTTPConnection con = new HTTPConnection(new URL("https://creator.zoho.com"));
      //enable tls1.2
      String httpsProtocol = System.getProperty("https.protocols","");
      if (httpsProtocol != null && httpsProtocol.contains("TLSv1.2")) //If TLSv1.2 is enabled
      {
          SSLContext ctx = SSLContext.getInstance("TLSv1.2");
          ctx.init(null, null, null);
          con.setSSLSocketFactory(ctx.getSocketFactory());
      }
      //enable tls1.2 - end
      con.setTimeout(30 * 1000);
      CookieModule.setCookiePolicyHandler(new OpManagerDefaultCookiePolicyHandler());
      NVPair[] formelements = null;
      ArrayList paramlist = new ArrayList();
      String authToken = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "testaccess");
      if (authToken == null) {
        OpManagerLogger.printLog(2, "LoginAdNotificationUtil.readFormJSON_Test() ::: authToken cannot be null");
        return null;
      }
      paramlist.add(new NVPair("authtoken", authToken));
      paramlist.add(new NVPair("scope", "creatorapi"));
      paramlist.add(new NVPair("zc_ownername", "opmanagerqa"));
      paramlist.add(new NVPair("raw", "true"));
      // The criteria mirror readFormJSON, except that the product clause has no surrounding
      // parentheses.
      if (productName != null && currentTime != null) {
        paramlist.add(new NVPair("criteria", "Product==" + "\"" + productName + "\"" + "&&" + "Start_date<=" + "\"" + currentTime + "\"&&End_date>=" + "\"" + currentTime + "\""));
      } else if (productName != null) {
        paramlist.add(new NVPair("criteria", "Product==" + "\"" + productName + "\""));
      } else if (conditionKey != null) {
        paramlist.add(new NVPair("criteria", "Criteria==" + "\"" + conditionKey + "\""));
      }
      formelements = new NVPair[paramlist.size()];
      for (int i = 0; i < paramlist.size(); i++) {
        formelements[i] = (NVPair) paramlist.get(i);
      }
      HTTPResponse rsp = con.Post(inputAPIUrl, formelements);
      if (rsp.getStatusCode() == 200) {
        json = new JSONObject(new String(rsp.getData()));
      }
    } catch (InterruptedIOException ioe) {
      ioe.printStackTrace();
    } catch (Exception ex) {
      OpManagerLogger.printLog(3, "PUSH_NOTIFICATION:Exception in reading JSON from creator:::::::::" + ex.getMessage());
      ex.printStackTrace();
    }
    return json;
  }

}
