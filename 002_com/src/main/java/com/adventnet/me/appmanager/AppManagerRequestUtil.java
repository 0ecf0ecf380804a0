/*
 * Keeps a remote plugin server in step with this server: users and roles, license, mail and proxy
 * settings are pushed to it, and license and monitor data are read back from it. Users are read
 * from the local authentication tables, their roles are folded into ADMIN, USERS or OPERATOR, and
 * each user is sent through addModifyUserDetails, which tries a create, falls back to an update
 * and writes an audit entry. Most remote calls go through getAPIResponse, which returns the
 * response body or an empty string. Callers treat "4000" in the body, or as "response-code", as
 * success. The mail and proxy pushes are gated by flags that are fetched once and cached in
 * configDetails.
 */
package com.adventnet.me.appmanager;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods read users from the local database and the static methods talk to the
 * plugin server; no instance state is kept, so a new instance can be created wherever one is
 * needed, as updateDomainUsersPermissions does.
 */
public class AppManagerRequestUtil{

	/**
	 * Permission codes for updateDomainUsersPermissions: ADMIN_ROLE becomes "ADMIN" and every
	 * other value becomes "USERS".
	 */
	public static final int USER_ROLE = 0;
	public static final int ADMIN_ROLE = 1;


    /**
     * Joins domain and user name with a backslash unless DOMAINNAME holds the text 'NULL', and
     * picks the role from group membership, testing Customers before Administrators, so a user in
     * both groups gets OPERATOR.
     */
    public static  String  pgsqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE CONCAT(upt.DOMAINNAME,'\\',upt.USERNAME) END) as USERNAME, EMAILID, " +
                "(CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' " +
                "WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' " +
                "ELSE 'USERS' END) as ROLE from UserPasswordTable upt " +
                "LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";
    
    /**
     * Same query for MySQL, where a backslash escapes inside string literals, so the SQL text
     * carries two backslashes to produce a single one in the result.
     */
    public static  String  mysqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE CONCAT(upt.DOMAINNAME,'\\\\',upt.USERNAME) END) as USERNAME, EMAILID, " +
                    "(CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' " +
                    "WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' " +
                    "ELSE 'USERS' END) as ROLE from UserPasswordTable upt " +
                    "LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";
    
    /**
     * Same query for SQL Server, which joins strings with + instead of CONCAT.
     */
    public static  String  mssqlUsersQueryString= "SELECT (CASE upt.DOMAINNAME WHEN 'NULL' THEN upt.USERNAME ELSE (upt.DOMAINNAME+'\\'+upt.USERNAME) END) as USERNAME, EMAILID, " +
                    "(CASE WHEN ('Customers' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'OPERATOR' " +
                    "WHEN ('Administrators' IN (select ugt.GROUPNAME from UserGroupTable ugt where ugt.USERNAME=upt.USERNAME)) THEN 'ADMIN' " +
                    "ELSE 'USERS' END) as ROLE from UserPasswordTable upt " +
                    "LEFT JOIN UserConfTable uct ON upt.USERID=uct.USERID LEFT JOIN LoginContactDetails lc on uct.USERID=lc.USERID";

    /**
     * Matches only the account literally named admin; getAdminDetails reads just the first row.
     */
    public static  String  adminQueryString= "SELECT USERNAME, EMAILID FROM UserPasswordTable WHERE USERNAME='admin'";

     /**
      * Shared map from audit keys such as webclient.audit.deleteUserAPM to operation IDs; a
      * missing key is written into the audit entry as the text "null".
      */
     private static  Map auditOperations= OpManagerServerUtil.auditOperations;

    /**
     * Push flags cached by getBasicConfigurationStatusFromApm; null until a fetch succeeds, after
     * which the same map is returned for the life of the class.
     */
    private static Map configDetails= null;



    /**
     * Gets the list of registered users.
     * @return ArrayList.
     */
     public ArrayList<Properties> getRegisteredUsers(HttpServletRequest request){
            // A null domain means no domain filter, so all users in the two roles are returned.
            return getRegisteredUsers(request,null);      
    }     
    
    // Returns the login ids of users mapped to business views
    
    public List<String> getBusinessViewUsers(){
    // Any query or read failure is swallowed, so the caller gets whatever was collected so far,
    // possibly an empty list.
    List<String> bvUserList=new ArrayList<String>();
    ResultSet rs=null;
    try {
    	String query;
		query = "Select distinct(LOGIN_ID) from USERTOBUSINESSVIEWMAPPINGS";
    	// Login IDs come back as strings, which is the form getRegisteredUsers compares them in.
    	rs = NmsUtil.relapi.query(query);
    	while(rs.next()) bvUserList.add(rs.getString(1));
}
    catch(Exception ex){
    }
    finally {
		try {
			if(rs != null) {
				rs.close();
			}
		}
		catch (Exception e) {
		}

	}
    
    return bvUserList;
    }
    
    
    /**
     * Reads the users' Email IDs from the contact details, keyed by user ID.
     * @return Properties of user ID to Email ID
     */
    
    public Properties getUserContactEmail(){
    	ResultSet rs=null;
    	Properties toRet = new Properties();
    	try {
        	String query;
    		query = "Select USERID,EMAILID from ContactDetails";
        	rs = NmsUtil.relapi.query(query);
        	// Rows with a null email are skipped, so a later lookup returns null and removeNull
        	// turns it into an empty string.
        	while(rs.next()){
        		if(rs.getString(2) != null) toRet.setProperty(rs.getString(1), rs.getString(2));
        	}
    }
        catch(Exception ex){
        }
        finally {
    		try {
    			if( rs!= null ) {
    				rs.close();
    			}
    		}
    		catch (Exception e) {
    		}

    	}
        
        return toRet;
    
    }
    
    
   /**
    * Loads logins joined through account, authorized role and role, filtered to the Administrator
    * and Operator role names, and builds one Properties per login with the keys role, mailid and
    * username. These keys are the contract read by addModifyUserDetails.
    */
   public ArrayList<Properties> getRegisteredUsers(HttpServletRequest request,String domainName){
       
        ArrayList userList= new ArrayList();
        Properties userProp= null;
        Row r= null;
        try{
      String userName= null;
      String userId= null;
      String role= null;
      String[] roles= {  "Administrator" ,   "Operator"};
      List bvUserList=getBusinessViewUsers();
      Properties mailIds=getUserContactEmail();
      List tables= new ArrayList();
      tables.add("AaaLogin");
      tables.add("AaaUser");
      tables.add("AaaAccount");
      tables.add("AaaAuthorizedRole");
      tables.add("AaaRole");
      Criteria crit = new Criteria(new Column("AaaRole", "NAME"),(Object) roles, 8);
      // Null, the text "NULL" and "-" all mean no domain, so the domain criterion is added only
      // for a real domain name.
      if(domainName!=null && !"NULL".equals(domainName) && !"-".equals(domainName)){
          Criteria crit1 = new Criteria(new Column("AaaLogin", "DOMAINNAME"),domainName, 0);
          crit = crit.and(crit1);
      }
        DataObject dObj=DataAccess.get(tables,crit);
        OpManagerLogger.printLog(   4,"AppManager: getRegisteredUsers() DataObject :"+dObj);
        // Each login row is linked forward through getFirstRow, so only the first account,
        // authorized role and role of a login are considered.
        Iterator itr=dObj.getRows("AaaLogin");
        while(itr.hasNext()){
            userProp= new Properties();
            r= (Row)itr.next();
            Row accRow=dObj.getFirstRow("AaaAccount",r);
            Row authRow=dObj.getFirstRow("AaaAuthorizedRole",accRow);
            Row roleRow=dObj.getFirstRow("AaaRole",authRow);
            userName= (String)r.get("NAME");
            userId=r.get("LOGIN_ID").toString();
            if(r.get("DOMAINNAME")!=null){
                String domain= r.get("DOMAINNAME").toString();
                if(!"-".equals(domain)){
                userName=(String)r.get("DOMAINNAME").toString()+"\\"+userName;
            }
            }
            // Business-view membership wins over the role: a business-view Administrator still
            // becomes OPERATOR, other Administrators become ADMIN, and Operators become USERS.
            role= (roleRow.get("NAME")).toString();
            if(bvUserList.contains(userId))
                role="OPERATOR";
            else if("Administrator".equals(role))
                role="ADMIN";
            else
            	role="USERS";
            userProp.setProperty("role", role);
            // The email is looked up by login ID in the map built by getUserContactEmail;
            // removeNull makes a missing entry an empty string.
            userProp.setProperty("mailid", removeNull(mailIds.getProperty(userId)));
            userProp.setProperty("username", userName);
            userList.add(userProp);
            }
        OpManagerLogger.printLog(   1,"AppManager: getRegisteredUsers() Users :"+userList);

    }
    catch(Exception ex){
    // On any failure the users collected so far are still returned.
    ex.printStackTrace();

    }
    return userList;
    }
    
    /**
     * Returns at once when the plugin is not installed. Otherwise every user of the domain is
     * pushed with the given role; the role is overwritten before the push, so users that
     * getRegisteredUsers marked OPERATOR are sent as well instead of being skipped.
     */
    public static void updateDomainUsersPermissions(HttpServletRequest request, String domainName, int permission){
    	if(!AppManagerAuthUtil.isAppManagerInstalled()) return;
    	
    	
    	String updated_role = permission == ADMIN_ROLE ? "ADMIN" : "USERS";
    	AppManagerRequestUtil apmReqUtil= new AppManagerRequestUtil();
    	ArrayList<Properties> userList = apmReqUtil.getRegisteredUsers(request,domainName);
    	OpManagerLogger.printLog(1,"AppManagerRequestUtil :: Domain userList : "+userList);
    	for(Properties userProps : userList){
    	    userProps.setProperty("role", updated_role);
    	    addModifyUserDetails(userProps);
    	}
    }

    /**
     * Removes a user on the plugin server and writes an audit entry whatever the outcome. The
     * return value is true only when "4000" occurs in the response.
     */
    public static boolean deleteUser(String userName){
        
        OpManagerLogger.printLog(1, "AppManagerRequestUtil : deleteUser()");
        String response = "";
        try{
        	
         userName = PureServerUtils.getDatabaseName().equals("MYSQL")? userName.replace("\\", "\\\\") : userName;
            
         String userParams = "?userName="+encodeParam(userName);
         
         OpManagerLogger.printLog(1, "AppManagerRequestUtil : userParams::"+userParams);
         
         response = getAPIResponse(AppManagerAuthUtil.deletePluginUser_APM, userParams);
        OpManagerLogger.printLog(1,"AppManager: deleteUser() request response :"+response);
        }catch(Exception ex){
        	ex.printStackTrace();
        	OpManagerLogger.printLog( 1, "AppManagerRequestUtil :: Exception Occurred while deleting user in AppManager : " + ex);
        }
         
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
       auditProps.put("LEVEL", 3);
          auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteUserAPM")+"");
        // Success means "4000" is found past the first character; the empty string returned by a
        // failed call gives -1, so it is recorded as a failure.
        if(response.indexOf("4000") > 0){
        	 auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + userName + " : " + NmsUtil.GetString("webclient.admin.removeuser.succes"));         	
            
       }else{
       	 auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + userName + " : " + NmsUtil.GetString("webclient.admin.removeuser.failure"));
       }
         
         AuditUtil.getInstance().auditEntry(auditProps);
        return response.indexOf("4000") > 0;

    }

        /**
     * Change null values into empty string
     * @param value
     * @return
     */
    public static String removeNull(String value){
        // Also trims, so "  x " becomes "x"; null becomes "".
        String emptyString="";
        if(value!=null){
            return value.trim();
        }
        return emptyString;
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
        // String.valueOf turns null into the text "null"; form encoding turns a backslash into %5C
        // and a space into +.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

   
    /**
     * The plugin's certificate must be trusted first so that the HTTPS calls that follow can
     * connect. Users are pushed only outside online-demo mode, and the license is applied
     * afterwards. The method returns "false" only when the certificate, demo or license step
     * throws, because the user methods swallow their own errors.
     */
    public String initiateSync(HttpServletRequest request){
            try{
             OPMCertificateManager.getInstance().trustCertificateFromURL(AppManagerAuthUtil.getURL(""), true);
             ArrayList<Properties> userList= getRegisteredUsers(request);
             OpManagerLogger.printLog(1, "APM_Plugin: AppManagerRequestUtil :: userList : " + userList);
            if (!OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
        		for (Properties userProps : userList) {
        			addModifyUserDetails(userProps);
        		}
            }
            applyAppManagerPluginLicense();
            return "true";
            }
            catch(Exception ex){
                OpManagerLogger.printLog(1, "AppManagerRequestUtil :: Exception Occurred in initiateSync : " + ex);
                return "false";
            }

        }

    
    public static void addModifyUserDetails(Properties userProps){
    // With isUpdate false a create is tried first, and an update follows only if the create does
    // not answer "4000".
    addModifyUserDetails(userProps, false);
    }


    public static void addModifyUserDetails(Properties userProps, boolean isUpdate){


        try{
                String username= userProps.getProperty("username");
                
                // Backslashes are doubled on MySQL, as in deleteUser; a null username throws here
                // and is caught below, so nothing is sent.
                username = PureServerUtils.getDatabaseName().equals("MYSQL")? username.replace("\\", "\\\\") : username;
                
                String role = userProps.getProperty("role");
                String email = userProps.getProperty("mailid");
                String delegatedadmin = "false";
                
                // The password is always sent empty; each value is URL-encoded, and delegatedadmin
                // is fixed to false.
                String userParams ="?userName="+encodeParam(username)+"&password="+""+"&role="+encodeParam(role)+"&email="+encodeParam(email)+"&delegatedadmin="+delegatedadmin+"";
                // Older, key-based plugins need the API key in the query string; token-based
                // plugins authenticate another way and get none here.
                if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
                    userParams = userParams + "&apikey=" + AppManagerAuthUtil.apm_apiKey;
                }
                
                // Unencoded copy for the log, without the password and API key.
                String debugUserParams ="?userName="+username+"&role="+role+"&email="+email+"&delegatedadmin="+delegatedadmin+"";
                
                /*
                 * Operator users are not created or modified in the APM Plugin.
                 */
				if ("OPERATOR".equals(role)) {
					OpManagerLogger.printLog(1, "AppManagerRequestUtil :: Skipping creating / modifying user : " + userProps);
					return;
				}
				
                OpManagerLogger.printLog(1,"AppManagerRequestUtil :: debugUserParams : "+debugUserParams);
                String response="";
                // The account named admin, in any case, is never created and always takes the
                // update path.
                if("admin".equalsIgnoreCase(username)){
                    isUpdate=true;
                }

                Properties auditProps = new Properties();
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("LEVEL", 3);

                // When isUpdate is true no create is sent, response stays "", and the check below
                // sends the request straight to the update endpoint. The create endpoint depends
                // on whether the plugin uses token authentication.
                if(!isUpdate){
                    response = getAPIResponse(AppManagerAuthUtil.isAuthTokenBasedAPMPlugin ? AppManagerAuthUtil.addPluginUser_APM : AppManagerAuthUtil.createUrlString, userParams);
                }

                // Unlike deleteUser, any position of "4000" counts here; without it, the operation
                // is audited as a modification and its success or failure is judged by the update
                // response.
                if(response.indexOf("4000") < 0){
                    OpManagerLogger.printLog(1,"APM_Plugin: AppManagerRequestUtil :: Exception Occurred in creating user : " + response);
                    response = getAPIResponse(AppManagerAuthUtil.updatePluginUser_APM, userParams);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.modifyUserAPM")+"");
                    if(response.indexOf("4000") < 0){
                            OpManagerLogger.printLog( 1, "APM_Plugin: AppManagerRequestUtil :: Exception Occurred in updating user : " + response);

                        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.audit.userapm.update.failure"));
                    }
                    else{
                        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.audit.userapm.update.success"));
                    }
                }
                else{
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addUserAPM")+"");
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.username") + username + " : " + NmsUtil.GetString("webclient.api.adduser.successmsg"));
                }

                // Exactly one audit entry per non-operator user that gets this far.
                AuditUtil.getInstance().auditEntry(auditProps);              

            }catch(Exception e){
            	e.printStackTrace();
            }
    }

    /**
     * Utility method to call applyLicenseForAppManager()
     */
    public static void applyAppManagerLicense(){
        // Keeps the old entry point and drops the boolean result.
        applyLicenseForAppManager();
    }

     /**
     * Method to call API of AppManager to apply License to
     * the AppManager.
     */
    public static boolean applyLicenseForAppManager(){
    	String result = null;
    	try {
			result = applyAppManagerPluginLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
        // True only when the response contains "4000"; an exception leaves result null, so the
        // answer is false.
        return result!=null&&result.contains("4000");
    }
    
	/**
	 * Adds a query flag when local licensing counts elements; a failed call returns "" rather than
	 * throwing, so exceptions come only from the license API.
	 */
	public static String applyAppManagerPluginLicense() throws Exception {
		String params = "";
		if(LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
			params = "?isElementBasedLicense=true";
		}
		String result = getAPIResponse(AppManagerAuthUtil.applyAPMLicense_APM, params);
        OpManagerLogger.printLog( 4,"AppManager: applyLicenseForAppManager() result :"+result);
        return result;
	}

    /**
     * Caches the plugin's license state in the HTTP session: freeApm marks the edition, and
     * apmExpiryDays is set only for an expiring edition that is neither free nor Registered.
     * Because freeApm stops later calls, the lookup runs at most once per session.
     */
    public static void getApmLicenseDetails(HttpServletRequest req) {
        JSONObject jsonOutput = null;
        String result = null;
        try{
            String apmEdition = null;
            String apmExpiryDays = null;
        	// Called once the answer is sent: a request without a session gets none (one could no
        	// longer be handed to the caller), so there is nothing to keep the details in.
        	HttpSession session = req.getSession(false);
        	if(session == null || session.getAttribute("freeApm") != null){
        		return;
        	}
            result = getAPIResponse(AppManagerAuthUtil.getAPMLicenseInfo_APM, "");
            // An empty response from a failed call makes this parse throw a JSONException, which
            // sets freeApm to "" below, so the lookup is not retried in this session.
            jsonOutput = new JSONObject(result);

            if (jsonOutput.get("response-code").equals("4000")) {
                JSONObject jsonData = jsonOutput.getJSONObject("response");
                JSONArray jsonResult = jsonData.optJSONArray("result");
                if (jsonResult != null && jsonResult.length() > 0) {
                    JSONObject jsonLicenseInfo = jsonResult.optJSONObject(0);
                    // Missing fields default to Evaluation and 30 days; 30 does not pass the "<
                    // 30" test, so a missing day count never sets the warning.
                    apmEdition = jsonLicenseInfo.optString("LicenseType","Evaluation").trim();
                    apmExpiryDays = jsonLicenseInfo.optString("NumberOfDaysRemaining","30").trim();
                    Boolean isFreeEdition = "Free Edition".equals(apmEdition);
                    OpManagerLogger.printLog( 4,"AppManager: getApmLicenseDetails() Edition Type :"+apmEdition);
                    OpManagerLogger.printLog( 4,"AppManager: getApmLicenseDetails() Expiry Days :"+apmExpiryDays);
                    if (!isFreeEdition) {
                        // For example, LicenseType Professional with NumberOfDaysRemaining "12"
                        // sets apmExpiryDays to "12" and freeApm to "false". A non-numeric day
                        // count throws NumberFormatException, which the JSONException handler does
                        // not catch, so it reaches the caller.
                        if( (Integer.parseInt(apmExpiryDays) < 30 ) && (!(apmEdition.equalsIgnoreCase("Registered")))){
                            // Old values are cleared before the new day count is stored; freeApm
                            // is set again just after.
                            if(session.getAttribute("apmExpiryDays") != null){
                                session.removeAttribute("apmExpiryDays");
                                session.removeAttribute("freeApm");
                            }
                    session.setAttribute("apmExpiryDays", apmExpiryDays);
                        }
                    }
                    session.setAttribute("freeApm", isFreeEdition.toString());
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            req.getSession().setAttribute("freeApm", "");
        }

    }

    /**
     * The address is appended to the query string as is, without URL-encoding.
     */
    public static String getApplicationsDetails(String server) throws Exception {
    	String result = getAPIResponse(AppManagerAuthUtil.listServer_APM, "?ipaddress="+server);
        OpManagerLogger.printLog( 4,"AppManager: getApplicationsDetails() result :"+result);
        return result;
    }

    public static String getApiKeyForUser(String userId) {
    	String apikey = null;
    	// The user ID is part of the path. An empty response skips parsing, and the result is null
    	// unless the code is "4000" with a non-empty result; optString gives "" when the key is
    	// missing.
    	String rsp = getAPIResponse("/AppManager/json/getPluginUser/"+userId, "");
    	if (rsp.trim().length() != 0) {
        	JSONObject jsonOutput = null;
        	try {
				jsonOutput = new JSONObject(rsp);
	            if (jsonOutput.get("response-code").equals("4000")) {
	                JSONObject jsonData = jsonOutput.getJSONObject("response");
	                JSONArray jsonResult = jsonData.optJSONArray("result");
	                if (jsonResult != null && jsonResult.length() > 0) {
	                    JSONObject jsonLicenseInfo = jsonResult.optJSONObject(0);
	                    apikey = jsonLicenseInfo.optString("apikey");
	                }
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return apikey;
    }

	public static String getAPIResponse(String createUrlString, String userParams) {
		// Plain calls use POST; the pushes use GET or DELETE through the three-argument form.
		return getAPIResponse(createUrlString, userParams, "POST");
	}

	/**
	 * Sends the path plus query string through AppManagerAuthUtil.requestApmServer and reads the
	 * whole body. Every line is followed by '\r', so a body of "a" and "b" on two lines comes back
	 * as "a\rb\r". Any exception is logged and "" is returned, so the result is never null.
	 * Callers that parse it as JSON get a JSONException on that empty string.
	 */
	public static String getAPIResponse(String createUrlString, String userParams, String httpMethod) {
		URLConnection con = null;
		InputStream in = null;
		BufferedReader rd = null;
		String line = null;
		StringBuffer response = null;
		// Only this filtered copy of the parameters is logged, here and in the error path.
		String debugUserParams = AppManagerAuthUtil.removeSensitiveParams(userParams);
		try {

			con = AppManagerAuthUtil.requestApmServer(createUrlString + userParams, AppManagerAuthUtil.serverName, "application/x-www-form-urlencoded", true, true, httpMethod);

			in = con.getInputStream();
			rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			response = new StringBuffer();

			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}

			rd.close();

			String output = response.toString();
			// The response is also filtered before logging.
			OpManagerLogger.printLog(1, "AppManager: response after registering user props :" + debugUserParams + "\n response:" + AppManagerAuthUtil.removeSensitiveValuesFromResponse(output));

			in.close();

			return output;
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(1, "AppManager: Exeption in registering user props :" + debugUserParams);
		} finally {
			con = null;
			in = null;
			rd = null;
			line = null;
			response = null;
		}
		return "";
	}
    /**
     * Method to get the admin details
     * @return Properties
     */
    public static Properties getAdminDetails(){
     // Returns username and mailid from the first matching row, empty Properties when there is no
     // admin row, and null when the query fails.
     Properties adminProps= new Properties();
     ResultSet rs=null;
    try{
    
    rs = NmsUtil.relapi.query(adminQueryString);
    if(rs.next()){
            OpManagerLogger.printLog( 1,"Inside admin user details ");

                String userName = removeNull(rs.getString(1));
                String mailid = removeNull(rs.getString(2));  //NO I18N

                adminProps.setProperty("username", userName);
                adminProps.setProperty("mailid", mailid);  //NO I18N
           }
    OpManagerLogger.printLog( 1,"AppManagerRequestUtil: getAdminDetails() :"+adminProps);
    return adminProps;
    }
    catch(Exception ex){
    	ex.printStackTrace();
    return null;
    }
    finally{
    	try{
    		if(rs!=null)
    		rs.close();
    	} catch(Exception e)
    	{
    		OpManagerLogger.printLog( 1,"AppManagerRequestUtil : getAdminDetails() : Exception while closing result set");
    		e.printStackTrace();
    	}
    }
    
    }


    /**
     * Sends a user's name and password to the plugin server. It needs the plugin installed,
     * compatible versions and an auth token; if any of these is missing it returns false without a
     * request. Success requires a response whose first result carries the exact update message,
     * compared without regard to case.
     */
    public static boolean syncOPMUserDetailsInAPM(String userName,String password,String domainName) {
        
        boolean isUserSynced = false;
        
        if(!AppManagerAuthUtil.isAppManagerInstalled() || !AppManagerAuthUtil.isAPM_OPMversionsCompatible || AppManagerAuthUtil.apm_authToken == null) {
            if(AppManagerAuthUtil.apm_authToken == null) {
                OpManagerLogger.printLog(1, "APM_Plugin :: Error :: Unable to Sync OPM User details to APM because Authtoken is not generated in APM Plugin");
            }
            else{
        		OpManagerLogger.printLog(1, "APM_Plugin :: Error :: Unable to Sync OPM User details to APM because of incompatible Versions");
        	} 
        	return isUserSynced;
	}
		
        try {
        	// The server name is lowercased before the HTTPS URL is built; this call uses the
        	// HTTPClient library directly instead of getAPIResponse, so the token goes in a header
        	// and the credentials go in a form body.
        	String url = AppManagerAuthUtil.getHttpsURL(AppManagerAuthUtil.shareUserPwd_APM,AppManagerAuthUtil.serverName.toLowerCase());
			OpManagerLogger.printLog(1, "APM_Plugin :: syncOPMUserDetailsInAPM :: URL :: "+ url);

        	URI uri = new URI(url);
          	HTTPConnection con=new HTTPConnection(uri);
          	HTTPResponse rsp=null;
    		NVPair[] formelements=null;
			ArrayList paramlist = new ArrayList();
			// Same domain rule as getRegisteredUsers, except that "NULL" is matched in any case
			// here; no backslash doubling is applied, because the form body is not built through
			// the MySQL path.
			if(domainName!=null && !"NULL".equalsIgnoreCase(domainName) && !"-".equals(domainName)){
				userName = domainName+"\\"+userName;
			}
			paramlist.add(new NVPair("userName",userName));
			paramlist.add(new NVPair("password",password));
			// Copies the list into the array form that Post expects.
			formelements=new NVPair[paramlist.size()];
			for(int i=0;i<paramlist.size();i++){
				formelements[i]=(NVPair)paramlist.get(i);
			}
			NVPair nvpair1 = new NVPair("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
        	NVPair nvpair2 = new NVPair("authtoken",AppManagerAuthUtil.apm_authToken);
			NVPair headers[]= {nvpair1,nvpair2};
          	rsp = con.Post(url, formelements, headers);
			String responseStr = new String(rsp.getData(),"UTF-8");
			OpManagerLogger.printLog(1, "APM_Plugin :: Response of syncOPMUserDetailsInAPM :: " + userName + " :: "+ responseStr);
			
			if(responseStr != null) {
			    // A body that is not JSON, or that lacks response, result or its first element,
			    // throws and ends as false through the catch below.
			    JSONObject responseObject = new JSONObject(responseStr);
			    if(responseObject != null && responseObject.get("response") != null) {
        			JSONObject resultObj = (JSONObject) responseObject.get("response");
        			JSONArray resultArray = (JSONArray) resultObj.get("result");
        			JSONObject msgObj = (JSONObject) resultArray.get(0);
        			if(msgObj != null && msgObj.get("Message") != null && ((String)msgObj.get("Message")).equalsIgnoreCase("User details successfully updated.")) {
        			    isUserSynced = true;
        			}
			    }
			}
        } catch (Exception ex) {
        	OpManagerLogger.printLog(1, "APM_Plugin :: Exception in syncOPMUserDetailsInAPM :: " + userName + " :: " + ex);
        	ex.printStackTrace();
        }
        
        return isUserSynced;
    }
    
    
    /**
     * For a first-time sync: when no domain is given it is looked up by user ID. After a confirmed
     * remote sync a new APMUSERSYNC row marked true is inserted and the whole status cache is
     * reloaded.
     */
    public static void syncAPMUser(Long userId, String userName, String password, String domainName) {
    	try {
        	String userDomainName =domainName;
			if(userDomainName == null) {
        		Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(String.valueOf(userId));
        		userDomainName = userProps.getProperty("DOMAINNAME");
        	}
        	boolean isUserSynced = syncOPMUserDetailsInAPM(userName, password, userDomainName);
        	if(isUserSynced) {
        	    Row row = new Row("APMUSERSYNC");
        	    row.set("USER_ID", userId);
        	    row.set("SYNC_STATUS", true);
        	    DataObject d = DataAccess.constructDataObject();
        	    d.addRow(row);
        	    // Runs only after the remote update has succeeded; if the insert fails, the
        	    // password is already changed remotely but only a log line records it.
        	    DataAccess.add(d);  
        	    UserCacheUtil.getInstance().loadApmUserStatusCache();
                OpManagerLogger.printLog(1, "AppManager Password Sync Success");
			}
        	else{
        		OpManagerLogger.printLog(1, "AppManager Password Sync Failed :" +
					"userId : " + userId);
        	}
        }catch(Exception ex) {
			OpManagerLogger.printErr(1, "AppManager Password Sync Failed:: Exception Occured : ", ex);
        }
    }
    
    /**
     * Same as syncAPMUser but for a user that already has a sync row: the existing row is set to
     * true and only that cache entry is updated.
     */
    public static void updateAPMUserSyncStatus(Long userId, String userName, String password, String domainName) {
       	try {
            	String userDomainName =domainName;
    			if(userDomainName == null) {
            		Properties userProps = UserUtil.getInstance().getUserDetailsForUserId(String.valueOf(userId));
            		userDomainName = userProps.getProperty("DOMAINNAME");
            	}
    			boolean isUserSynced = syncOPMUserDetailsInAPM(userName, password, userDomainName);
        		if(isUserSynced) {
        		    Criteria criteria =  new Criteria(new Column("APMUSERSYNC","USER_ID"),userId,0);
            	    DataObject d = DataAccess.get("APMUSERSYNC", criteria);
            	    // If no row exists, row is null and the next call throws; the exception is
            	    // logged as a failed sync even though the remote update has already been made.
            	    Row row = d.getRow("APMUSERSYNC", criteria);
            	    row.set("SYNC_STATUS", true);         	   
            	    d.updateRow(row);           
            	    DataAccess.update(d);
            	    UserCacheUtil.getInstance().updateAPMUserSyncStatus(userId,true);
                    OpManagerLogger.printLog(1, "AppManager Password Sync Success");
        		}
        		else{
            		OpManagerLogger.printLog(1, "AppManager Password Sync Failed : "+"userId : " + userId);
            	}
           }catch(Exception ex) {
        	   OpManagerLogger.printErr(1, "AppManager Password Sync Failed :: Exception Occurred : ", ex);          
          }
       }

	/**
	 * call SAMBundle api (listLicenseCountForSAMBundle()) to fetch the total SAM bundle license available and total used from APM
	 * @return JSON Object
	 */
	public static JSONObject getLicenseCountDetailsFromAPM() {
		// Returns the first element of the SAM bundle license-count result. It returns null for an
		// empty response (the parse throws and is caught), for any code other than "4000" and for
		// an empty result.
		try {
			String result=getAPIResponse(AppManagerAuthUtil.getLicenseCountDetailsForSAMBundle_APM,"");
			if(result == null) {
				return null;
			}
			else {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput != null && jsonOutput.get("response-code").equals("4000")){
					JSONArray jsonResult=jsonOutput.getJSONObject("response").optJSONArray("result");
					if(jsonResult != null && jsonResult.length()>0){
						JSONObject jsonLicenseInfo= jsonResult.optJSONObject(0);
						return jsonLicenseInfo;
					}
				}
           }
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public static JSONObject getAPMAddonDetails() {
		try {
			// Same endpoint as getApmLicenseDetails, but the first license record is returned raw
			// instead of being stored in a session.
			String result = getAPIResponse(AppManagerAuthUtil.getAPMLicenseInfo_APM,"");
			if(result == null) {
				return null;
			}
			else {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput.get("response-code").equals("4000")){
					JSONArray jsonResult=jsonOutput.getJSONObject("response").optJSONArray("result");
					if(jsonResult != null && jsonResult.length()>0){
						JSONObject jsonLicenseInfo= jsonResult.optJSONObject(0);
						return jsonLicenseInfo;
					}
				}
        	}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * call SAMBundle api (listMonitorsForSAMBundle()) to fetch details of app monitors added from APM and details from OPM
	 * @param category is the resource type, managed is for app monitors already added/not added from APM
	 * @return JSON Array
	 */
	public static JSONArray getSAMBundleMonitorDetails(String category,String managed){
		// Starts with an empty array so that callers never get null; the category is sent
		// unencoded, and the managed filter is added only for "true" in any case.
		JSONArray samMonitorDetails = new JSONArray();
		try {
			String queryParams = "?samCategory=" + category;
			if(managed != null && "true".equalsIgnoreCase(managed)){
				queryParams += "&managed=true";
			}
			String result = getAPIResponse(AppManagerAuthUtil.listMonitorsForSAMBundle_APM,queryParams);
			if(result != null){
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput.get("response-code").equals("4000")){
					JSONArray jsonResult=jsonOutput.getJSONObject("response").optJSONArray("result");
					if(jsonResult != null && jsonResult.length()>0){
						samMonitorDetails = jsonResult;
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return samMonitorDetails;
	}

	/**
	 * call SAMBundle api (manageMonitorsForSAMBundle()/unManageMonitorsForSAMBundle()) to manage/unmanage.
	 * @param resourceId is the resource id, action is the value to add/unadd from APM
	 * @return Map containing the responseCode and message
	 */
	public static Map<String,String> manageOrUnManageSAMBundleMonitors(String resourceId,String action){
		// Any action other than "manage", in any case, unmanages. The map gets responseCode and
		// message only when the result array is non-empty, so every failure path leaves it empty.
		Map<String,String> output = new HashMap<String, String>();
		try {
			String queryParams = "?resourceid=" + resourceId;
			String apiName = "manage".equalsIgnoreCase(action) ? AppManagerAuthUtil.manageMonitorsForSAMBundle_APM : AppManagerAuthUtil.unManageMonitorsForSAMBundle_APM;
			String result = getAPIResponse(apiName, queryParams);
			if (result != null) {
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput != null){
					// Any response code is passed through, not only "4000"; a code that is not a
					// string fails this cast and the exception leaves the map empty.
					String responseCode = (String)jsonOutput.get("response-code");
					JSONArray jsonResult = jsonOutput.getJSONObject("response").optJSONArray("result");
					if (jsonResult != null && jsonResult.length() > 0) {
						JSONObject jsonObj = jsonResult.optJSONObject(0);
						String message = jsonObj.optString("message").trim();
						output.put("responseCode", responseCode);
						output.put("message", message);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return output;
	}


	/**
	 * call SAMBundle api (listMonitorTypesForSAMBundle()) to fetch the type details added from APM and total instance added of each type
	 * @param category is the resource type
	 * @return JSON Array
	 */
	public static JSONArray getSAMBundleMonitorTypes(String category){
		// Here the result is an object holding a TYPE_DETAILS array, unlike the other SAM calls; a
		// missing result object makes the next lookup throw, which is caught and leaves the empty
		// array.
		JSONArray samMonitorTypeDetails = new JSONArray();
		try{
			String queryParams = "?samCategory="+category;
			String result = getAPIResponse(AppManagerAuthUtil.listMonitorTypesForSAMBundle_APM,queryParams);
			if(result != null){
				JSONObject jsonOutput = new JSONObject(result);
				if (jsonOutput.get("response-code").equals("4000")) {
					JSONObject jsonDataObj = jsonOutput.getJSONObject("response");
					JSONObject jsonResultObj = jsonDataObj.optJSONObject("result");
					JSONArray jsonResult = jsonResultObj.optJSONArray("TYPE_DETAILS");
					if (jsonResult != null && jsonResult.length() > 0) {
						samMonitorTypeDetails = jsonResult;
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return samMonitorTypeDetails;
	}
	
	/**
	 * The primary and any secondary mail server are pushed first. When no secondary exists
	 * locally, a delete request clears any secondary left on the plugin. The proxy setting is
	 * pushed last.
	 */
	public static void pushBasicConfigurations(){
		pushMailServerConfigurations(false);
		if(MailServerHandler.getInstance().getSecondaryMailServer() == null){
			pushMailServerConfigurations(true);
		}
		pushProxyServerConfiguration();
	}
	
	/**
	 * Both push methods are static synchronized, so they never run at the same time. Each push
	 * runs only when the cached flag allows it; a missing or false flag returns without sending.
	 */
	public static synchronized void pushMailServerConfigurations(boolean deleteRequest){
		try{
			if(getBasicConfigurationStatusFromApm() == null || !(Boolean) getBasicConfigurationStatusFromApm().get("pushMailServerConfiguration")){
				return;
			}
			if(deleteRequest){
				// The delete request uses HTTP DELETE with a flag that limits it to the secondary
				// server, and returns before any primary data is handled.
				getAPIResponse("/AppManager/json/ConfigureMailServer", "?deleteOnlySecondaryMailServer=true", "DELETE");
				return;
			}

			OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Proceeding to check and push Mail server configuration to APM Plugin");
			Properties primaryMailProps = MailServerHandler.getInstance().getPrimaryMailServer();
			Properties secondaryMailServerProperties = MailServerHandler.getInstance().getSecondaryMailServer();

			NVPair[] formData = null;
			if(primaryMailProps != null){
				int index = 0;
				if(secondaryMailServerProperties != null){
					OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Secondary Mail server configuration found | "
							+ "Adding the necessary parameters to push it to APM Plugin");
					// Eight secondary fields are followed by eight primary fields, so the array is
					// sized 16; with no secondary the primary fills the 8 slots from index 0.
					// Adding a field means changing both sizes.
					formData = new NVPair[16];

					formData[index++] = new NVPair("secSmtpStatus", "true");
					formData[index++] = new NVPair("secSmtpServer", secondaryMailServerProperties.getProperty("mailservername"));
					formData[index++] = new NVPair("secSmtpPort", secondaryMailServerProperties.getProperty("mailserverport"));
					// A missing or empty sender, or one particular default sender value, is
					// replaced with the plugin's own default sender.
					formData[index++] = new NVPair("secSmtpEmail", (secondaryMailServerProperties.getProperty("fromemailid") == null || "".equals(secondaryMailServerProperties.getProperty("fromemailid")) ||
							"notification@netmon.example".equals(secondaryMailServerProperties.getProperty("fromemailid"))) ? "notification@appmon.example" : secondaryMailServerProperties.getProperty("fromemailid"));
					formData[index++] = new NVPair("secSmtpUserName", secondaryMailServerProperties.getProperty("mailusername"));
					formData[index++] = new NVPair("secSmtpPassword", secondaryMailServerProperties.getProperty("mailpassword"));
					formData[index++] = new NVPair("secTlsAuth", secondaryMailServerProperties.getProperty("tlsMode"));
					formData[index++] = new NVPair("secSslAuth", secondaryMailServerProperties.getProperty("securemode"));
				}else{
					formData = new NVPair[8];
				}
				OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushMailServerConfigurations() | Primary Mail server configuration found | "
						+ "Adding the necessary parameters to push it to APM Plugin");
				formData[index++] = new NVPair("smtpServer", primaryMailProps.getProperty("mailservername"));
				formData[index++] = new NVPair("smtpPort", primaryMailProps.getProperty("mailserverport"));
				formData[index++] = new NVPair("smtpEmail", (primaryMailProps.getProperty("fromemailid") == null || "".equals(primaryMailProps.getProperty("fromemailid")) ||
						"notification@netmon.example".equals(primaryMailProps.getProperty("fromemailid"))) ? "notification@appmon.example" : primaryMailProps.getProperty("fromemailid"));
				formData[index++] = new NVPair("smtpUserName", primaryMailProps.getProperty("mailusername"));
				formData[index++] = new NVPair("smtpPassword", primaryMailProps.getProperty("mailpassword"));
				formData[index++] = new NVPair("prmTlsAuth", primaryMailProps.getProperty("tlsMode"));
				formData[index++] = new NVPair("prmSslAuth", primaryMailProps.getProperty("securemode"));
				formData[index++] = new NVPair("forceAdd", "true");

				// Sent only when a primary server exists; with no primary nothing is posted.
				AppManagerAuthUtil.postToApm("/AppManager/json/ConfigureMailServer", formData, true);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static synchronized void pushProxyServerConfiguration(){
		try{
			if(getBasicConfigurationStatusFromApm() == null || !(Boolean) getBasicConfigurationStatusFromApm().get("pushProxyServerConfiguration")){
				return;
			}
			OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proceeding to check and push Proxy server status and configuration to APM Plugin");
			NVPair[] formData = null;
			if(ProxyUtil.getInstance().isProxyEnabled()){
				OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proxy enabled in OPM | Proceeding to push the data to APM Plugin");
				Properties proxyDetails = ProxyUtil.getInstance().getProxyProps();
				// Eight fields for an enabled proxy; the no-proxy list uses commas locally and
				// semicolons on the plugin, so "a,b" becomes "a;b". A missing list throws here and
				// is caught below, so nothing is sent.
				formData = new NVPair[8];

				formData[0] = new NVPair("useproxy", "true");
				formData[1] = new NVPair("host", proxyDetails.getProperty("host"));
				formData[2] = new NVPair("port", proxyDetails.getProperty("port"));
				formData[3] = new NVPair("updateCredentials", "true");
				formData[4] = new NVPair("username", proxyDetails.getProperty("username"));
				formData[5] = new NVPair("password", proxyDetails.getProperty("password"));
				formData[6] = new NVPair("bypassproxy", "false");
				formData[7] = new NVPair("dontProxyList", proxyDetails.getProperty("noproxyhostlist").replace(",", ";"));
			}else{
				OpManagerLogger.printLog(1,"AppManagerRequestUtil.pushProxyServerConfiguration() | Proxy disabled in OPM | Proceeding to disable in APM Plugin");
				// When the proxy is off locally, only the off switch is sent.
				formData = new NVPair[1];

				formData[0] = new NVPair("useproxy", "false");
			}
			AppManagerAuthUtil.postToApm("/AppManager/json/ConfigureProxyServer", formData, true);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the two push flags with a GET request and caches them. If the response is empty or
	 * the code is not "4000", the cache stays null, the caller skips its push, and the next call
	 * asks the server again.
	 */
	private static Map getBasicConfigurationStatusFromApm(){
		if(configDetails != null){
			return configDetails;
		}
		try{
			String result = AppManagerRequestUtil.getAPIResponse("/AppManager/json/getBasicConfigurationDetails","", "GET");
			
			if(result != null && !"".equals(result)){
				JSONObject jsonOutput = new JSONObject(result);
				if(jsonOutput.get("response-code").equals("4000")){
					JSONArray jsonArray = jsonOutput.getJSONObject("response").getJSONArray("result");
					// Only the first result element is read; getBoolean throws when a flag is
					// absent or not a boolean, and the exception is caught below.
					JSONObject configStatus = (JSONObject) jsonArray.get(0);
					configDetails = new HashMap<>();
					configDetails.put("pushMailServerConfiguration", configStatus.getBoolean("pushMailServerConfiguration"));
					configDetails.put("pushProxyServerConfiguration", configStatus.getBoolean("pushProxyServerConfiguration"));
				}
				OpManagerLogger.printLog(1,"AppManagerRequestUtil.getBasicConfigurationStatusFromApm() | configDetails received from APM: " + String.valueOf(configDetails));
			}
			OpManagerLogger.printLog(1,"AppManagerRequestUtil.getBasicConfigurationStatusFromApm() | Response from APM Plugin : " + result);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return configDetails;
	}

}
