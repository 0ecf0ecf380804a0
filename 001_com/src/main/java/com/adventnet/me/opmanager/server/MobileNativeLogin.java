/*
 * Handles the mobile app's login endpoint and its domain-list query. GET and POST both answer
 * operationName=getDomainList with the domain names and the radius flag; any other GET gets a 405
 * JSON error. Otherwise POST authenticates through PAM, with a domain login or with the default or
 * radius rule, and gets an API key for the user. It then returns that key with build, license,
 * time-zone and module details as an IphoneAuth JSON reply. Each rejection writes a JSON error and
 * returns at once.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.authentication.PAM;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OPMJsonUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.server.pns.PNSManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MobileNativeLogin extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Wrapping first lets doPost replace parameters such as AUTHRULE_NAME and the domain name on
    // the same request object; its casts to APIServletRequestWrapper depend on this.
    request = new APIServletRequestWrapper(request);
    String operName = request.getParameter("operationName");
    if("getDomainList".equals(operName)){
        getDomainList(response);
    }
    else {
    response.setContentType("text/html");
    try {
    // The message names POST as the supported method; every GET except the domain-list query ends
    // here.
    OPMJsonUtil.getInstance().sendJSONErrorResponse("405", MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"), "POST"), "error", response);
    } catch (Exception e) {
    e.printStackTrace();
    }
    }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    request = new APIServletRequestWrapper(request);
    String operName = request.getParameter("operationName");
    if("getDomainList".equals(operName)){
        getDomainList(response);
        return;
    }
    String format = "json";
    JSONObject jobj=new JSONObject();
    JSONObject resultElement = new JSONObject();
    JSONObject resultElement1 = new JSONObject();
    // Credentials are looked up in order: the userName and password parameters, then the
    // reqUserName and reqPasswd request attributes, then j_username and j_password. The first
    // non-null value wins.
    String userName = request.getParameter("userName");
    try{
        if( userName == null)
        {
        userName = (String)request.getAttribute("reqUserName");
        if(userName == null)
        {
            userName = request.getParameter("j_username");
        }
        }
        String password = request.getParameter("password");
        if(password == null)
        {
        password = (String)request.getAttribute("reqPasswd");
        if(password == null)
        {
        password = request.getParameter("j_password");
        }
        }
        // Blank or whitespace-only values are rejected with their own messages before any
        // authentication call is made.
        if((userName == null) ||(userName.trim().equals("")))
        {
            OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.username.required.message"), "IphoneAuth", response);
            return;
        }
        if((password == null) || (password.trim().equals("")))
        {
            OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.password.required.message"), "IphoneAuth", response);
            return;
        }

        /*
        * To get the remote host address check if Remote-Host has a valid IP or not.
        * If not get the RmoteAddr(IP)
        */
        String remoteHost = request.getRemoteHost();
        if ( remoteHost == null || remoteHost.trim().equals("") ) {
        remoteHost = request.getRemoteAddr();
        }

        Properties userProps = new Properties();
        userProps.setProperty( "hostname", remoteHost );
        String domainName = null;
        Subject subObj=null;
        String authenticationType= request.getParameter("authType");
        // A domain login forces the LDAP rule by overwriting AUTHRULE_NAME on the wrapper. It then
        // needs a non-blank domain name for which a domain controller is found; PAM.login runs
        // only after both checks pass.
        if(authenticationType!=null && authenticationType.equals("adUserLogin"))
        {
            APIServletRequestWrapper requestWarapper = (APIServletRequestWrapper)request;
            requestWarapper.removeParameter("AUTHRULE_NAME");
            requestWarapper.setParameter("AUTHRULE_NAME", "LDAPAuthenticator");

            domainName = request.getParameter("domainName");
            if((domainName == null) || (domainName.trim().equals("")))
            {
                OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
                return;
            }
            String domainControllerName = WinDomainDiscoveryUtil.getInstance().getDomainController(domainName);
            if (domainControllerName == null)
            {
                OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
                return;
            }
            boolean isAuthenticated = false;
            try {
                subObj = PAM.login(userName, password, domainName, request);
                if (subObj != null) {
                    isAuthenticated = true;
                }
                // A null subject and an exception from PAM.login both end with the same
                // not-authenticated message, so the client sees one failure reply.
                if (!isAuthenticated) {
                    OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), "IphoneAuth", response);
                    return;
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.notautheticated"), "IphoneAuth", response);
                    return;
                }

        }
        else{
        // Without a domain login the domain is the literal string "NULL", or "RADIUS" when the
        // radius rule is requested. That value is passed on to the user-id lookup, the APM user
        // lookup and the sync call.
        String authRuleName = request.getParameter("AUTHRULE_NAME");
        domainName="NULL";

        if(authRuleName!=null && authRuleName.equals("RadiusAuthenticator"))
        {
            APIServletRequestWrapper requestWarapper = (APIServletRequestWrapper)request;
            requestWarapper.removeParameter(PAM.DOMAINNAME);
            requestWarapper.setParameter(PAM.DOMAINNAME, "RADIUS");
            domainName="RADIUS";
        }

        // An exception here is not caught locally; the outer catch sends its message back as an
        // ErrorMessage reply.
        subObj= PAM.login(userName, password, domainName, request);




        if (subObj == null) {
            OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
            return;
        }
        }

        Long userId = MickeyLiteUtil.getUserId(userName,domainName);
        // This key is both the value returned to the client and the cache key for the
        // central-login check below.
        String apiKey = new APIKeyGenerator().checkAndGenerateApiKey(userId, -1L);

        // Central users may only log in when login is allowed for them
        if (FrameworkUtil.getProductId() == 4 && FrameworkUtil.getProductContext()==2) {
            OpManagerAPICache apicache = (OpManagerAPICache)OpManagerCache.getInstance().get("apicache", apiKey, true);
            boolean isAllowed = true;
            // Non-central users are always allowed; central users depend on the cached
            // login-allowed flag.
            if(apicache.isCentralUser()) {
                isAllowed = apicache.isLoginAllowed();
            }
            if(!isAllowed) {
                OPMJsonUtil.getInstance().sendJSONErrorResponse("Failure", NmsUtil.GetString("webclient.login.loginfailed.message"), "IphoneAuth", response);
                return;        
            }
        }

        // All reply fields go into one Properties object. The enabled-modules map is merged last,
        // so a module key equal to an earlier field name overwrites that field.
        Properties pr = new Properties();
        // Setting the values
        pr.put("message",NmsUtil.GetString("webclient.login.page.title"));
        pr.put("status", "Success");
        pr.put("apiKey", apiKey);
        pr.put("notificationEnabled", PNSManager.getInstance().getNotificationStatus(userId));
        pr.put("BUILD_NUMBER",OpManagerUtil.getInstance().getBuildNumber());
        pr.put("BUILD_VERSION", OpManagerUtil.getInstance().getBuildVersion());
        Wield licenseObj = Wield.getInstance();
        pr.put("productType",licenseObj.getLicenseTypeString());
        // Adds productContext only under an Enterprise license; other license types send no such
        // field.
        getProductContext(pr,licenseObj.getLicenseTypeString()); //to set the product context in ent license
        pr.put("ProductVersion",licenseObj.getProductVersion());
        pr.put("timeZone",(System.getProperty("user.timezone")));
        pr.put("timeFormat",ReportUtil.getInstance().getDefaultDateTimeformat().toPattern());
        pr.put("nfaTimeZone", ApiDBUtil.getInstance().getTimeZone(apiKey));
        pr.putAll(UserUtil.getInstance().getEnabledModules(userId));
        //Setting APM key if APM is installed and the same realm user exists in APM.
        if(AppManagerAuthUtil.isAppManagerInstalled()) {
            CommonUtil cm = new CommonUtil();
            String apm_userID = cm.getAPMUserIDFromDB(userName,domainName);
            if(apm_userID != null) {
                String apm_apiKey = AppManagerRequestUtil.getApiKeyForUser(apm_userID);
                if(apm_apiKey != null) {
                    pr.put("apm_apiKey", apm_apiKey);
                }
            }

            // The port is reported whenever APM is installed, even if no APM key was found for
            // this user.
            String apm_Port = AppManagerAuthUtil.getInstance().getAPMPortNumber();
            if(apm_Port != null) {
                pr.put("apm_Port", apm_Port);
            }
        }

        try {
            // The user's credentials are pushed to APM only when a user id exists and the cached
            // sync status is false. A failure is only printed, and the login reply is still sent.
            if((userId!=null) && AppManagerAuthUtil.isAppManagerInstalled() && !UserCacheUtil.getInstance().getUserSyncStatus(userId)){
                AppManagerRequestUtil.updateAPMUserSyncStatus(userId, userName, password, domainName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        } 
        jobj = OPMJsonUtil.getInstance().convertToElements(pr,resultElement);
        resultElement1.put("IphoneAuth",jobj);
        resultElement1.toString();
        OPMJsonUtil.getInstance().sendJSONResponseProp(pr, "IphoneAuth", response);
        return;
    }
    catch(Exception e)
    {
        // Any other exception is reported under ErrorMessage with its message; if writing that
        // reply fails too, the error is only printed.
        try{
        OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", e.getMessage(), "IphoneAuth", response);
        return;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    }

    /**
     * Method adds the product context info in the properties. Ent license specific
     * @param pr - Properties instance
     * @param licenseType - product type
     */
    private void getProductContext( Properties pr, String licenseType ) {
        if(licenseType.equals("Enterprise")) {
            // Only role 1 maps to OPMCentral; any other role value is reported as OPMProbe.
            String productContext = (NmsUtil.getServerRole()==1)?"OPMCentral":"OPMProbe";
            pr.put("productContext", productContext);
        }
    }

    /**
     * Collects DEFAULTDOMAIN from each ActiveDirectoryInfo row in row order, adds the
     * radiusUserEnabled flag and writes both wrapped under IphoneAuth as JSON. A null result from
     * the domain lookup fails at getRows and takes the generic error branch.
     */
    private void getDomainList(HttpServletResponse response) {
        DataObject domainList = WinDomainDiscoveryUtil.getInstance().getAllDomainsInfo();
        try {
            Iterator rows = domainList.getRows("ActiveDirectoryInfo");
            List domains = new ArrayList();
            while (rows.hasNext()) {
                Row r = (Row)rows.next();
                String domainName = (String)r.get("DEFAULTDOMAIN");
                domains.add(domainName);
            }
            JSONObject json = new JSONObject();
            json.put("domainNames", domains);
            NetFlowUtil.getInstance();
            json.put("isRadiusEnabled", NetFlowUtil.radiusUserEnabled);
            JSONObject jobj = OPMJsonUtil.getInstance().wrapOperationObject("IphoneAuth",json);
            OPMJsonUtil.getInstance().writeOutputResponse(jobj.toString(), response, "json");
            
        } catch (DataAccessException ex) {           
        try{
        OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", ex.getMessage(), "IphoneAuth", response);
        }
        catch(Exception ex1){
            ex1.printStackTrace();
        }
            ex.printStackTrace();
        }
        catch(Exception ex){
            try{
        OPMJsonUtil.getInstance().sendJSONErrorResponse("ErrorMessage", ex.getMessage(), "IphoneAuth", response);
        }
        catch(Exception ex1){
            ex1.printStackTrace();
        }
        ex.printStackTrace();
        }
    }

}
