/*
 * Answers POST requests from the APM plugin. Each request first marks the sync as IN_PROGRESS and,
 * when plugin URL properties exist, probes the plugin on the local host name to update its running
 * state. Requests carrying the old apm_key parameter or lacking a valid APM_AUTHTOKEN header are
 * rejected. So are requests when the plugin has no auth token stored in its database. Each
 * rejection returns SyncResult=false in Properties text. Once accepted, action initiateSync runs
 * the user sync and returns its result with an EAR key. Action checkStatus reports port use and
 * start status. Results also go into static status fields of AppManagerAuthUtil for other code to
 * read.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles sync requests from the APM Plugin. The auth token sent by the
 * plugin is validated before the requested action is performed.
 */
public class AppManagerServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //Update synchronization status
		AppManagerAuthUtil.apmSyncStatus = "IN_PROGRESS";
				
		//Update the APM Server running status based on the availability of the connection between OPM and APM Plugin
		Properties apmProps = AppManagerAuthUtil.getAppManagerURLProperties();
		if(apmProps!=null && !apmProps.isEmpty()){
		// getLocalHost can throw UnknownHostException, an IOException that leaves doPost before
		// any response is written.
		String hostName = InetAddress.getLocalHost().getHostName();
        hostName = (hostName != null) ? hostName : "localhost";
        String protocol = apmProps.get("PROTOCOL") != null ? (String)apmProps.get("PROTOCOL") : NmsUtil.getProtocolName();
        // Uses PORT when it is present and non-empty. Otherwise the port is 9090 for "http" and
        // 8443 for any other protocol; for example, https with no PORT gives 8443. A non-numeric
        // PORT makes parseInt throw out of doPost.
        int port = (apmProps.get("PORT") != null && !"".equals(apmProps.get("PORT"))) ? Integer.parseInt((String)apmProps.get("PORT")) : ("http" .equals(protocol) ? 9090 : 8443);
        boolean runningState = AppManagerAuthUtil.checkAPMRunning(protocol, hostName, port);
		AppManagerAuthUtil.apmRunningState = runningState;
		OpManagerLogger.printLog(1, "APM_Plugin: apmRunningState: "+runningState);
		}
		
        OpManagerLogger.printLog(1,"APM_Plugin: initiateSync servlet invoked");

        String action = request.getParameter("action");
        String apm_api_key = request.getParameter("apm_key");
        
        //Implementation to handle older version of plugin
        if (apm_api_key != null) {
            // Any apm_key value, even an empty one, marks an older plugin, which is refused before
            // the auth token header is looked at.
            Properties prop = new Properties();
            OpManagerLogger.printLog(1,"APM_Plugin: Error :: APM Plugin is in older version");
            prop.setProperty("SyncResult", "false");
            // Properties.store writes a comment line, a timestamp line and then
            // "SyncResult=false".
            prop.store(response.getOutputStream(), "AppManagerServlet - initiateSync - APM Plugin is in older version");
            return;
        }
        //Retrieve the Authtoken from Header Parameter and check the request is from valid sender.
        String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
		// Shared by every failure branch below, each of which stores it and returns.
		Properties prop = new Properties();
        if(apmAuthToken!=null)
        {
        	OpManagerLogger.printLog(1,"APM_Plugin: OPM and APM Plugin communicates using AuthToken Model");	        
        	//Validating the Authtoken passed from APM Plugin to OPM
	        if (!AppManagerAuthUtil.getInstance().validateAPMAuthToken(apmAuthToken))
	        {
	            OpManagerLogger.printLog(1,"APM_Plugin: Error :: Invalid Authtoken passed from APM Plugin");
	            prop.setProperty("SyncResult", "false");
	            prop.store(response.getOutputStream(), "AppManagerServlet - initiateSync - invalid authToken");
				AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";	            
	            return;
	        }
	        OpManagerLogger.printLog(1,"APM_Plugin: Authtoken validation passed");
	        AppManagerAuthUtil.isAuthTokenBasedAPMPlugin =true;
	        
	        //Checking the Authtoken is generated in APM Plugin to make call from OPM to APM Plugin
	        if(CommonUtil.getAuthTokenFromAPMDB()==null)
	        {
	            // This check covers calls from the server to the plugin. The header check above
	            // covers calls from the plugin to the server.
	            OpManagerLogger.printLog(1,"APM_Plugin: Error :: Authtoken is not generated in APM Plugin");
	            prop.setProperty("SyncResult", "false");
	            prop.store(response.getOutputStream(), "AppManagerServlet - initiateSync - Authtoken is not generated in APM Plugin");
				AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";	            
	            return;
	        }
	        
	        //Update synchronization status
			AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_SUCCESS";	           
	        
	        // The status is already INIT_SYNC_SUCCESS here. A missing or unrecognised action
	        // leaves it that way and writes no response body.
	        if (action != null && action.equalsIgnoreCase("initiateSync")) {
		        AppManagerRequestUtil apmRequestUtil = new AppManagerRequestUtil();
		        
		        //Ensure an API key exists for plugins that do not use the auth token
		        if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
		        	getAPIKey();
		         }
		        
		        //Perform the sync and return its result to the APM Plugin
	            Properties prop1 = new Properties();
	            // The sync result is written to the response before the license details are
	            // fetched and the basic configuration is pushed. A result of "true", in any case,
	            // also deletes the temporary APM license.
	            String result = apmRequestUtil.initiateSync(request);
	            prop1.setProperty("SyncResult", result);
	            prop1.setProperty("PopulateFeedLoginResult","true");
	            prop1.setProperty("EARKeyForAPIKey",ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("Auth_APIKey"));
	            prop1.store(response.getOutputStream(), "AppManagerServlet - initiateSync, insert into created users, returned performed");
	            AppManagerRequestUtil.getApmLicenseDetails(request);
	            if(result.equalsIgnoreCase("true")) {
	            	OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_LICENSE, true);
	            	AppManagerAuthUtil.apmUserSyncStatus = "USER_SYNC_SUCCESS";
	            } else {
	            	AppManagerAuthUtil.apmUserSyncStatus = "USER_SYNC_FAILURE";
	            }
		        AppManagerRequestUtil.pushBasicConfigurations();
		        
	         }else if(action != null && action.equalsIgnoreCase("checkStatus")){
                 // The port parameter defaults to 9090. The body is two lines, for example "true"
                 // then "apm_status:starting", where "started" appears only once
                 // CommonUtil.api_key is non-null.
                 int port = Integer.parseInt(request.getParameter("port") != null ? request.getParameter("port") : "9090");
                 boolean isPortOccupied = CommonUtil.isPortOccupied(port);
                 PrintWriter out = response.getWriter();
                 out.println(isPortOccupied);
                 out.flush();
                 response.setContentType("text/plain");
                 response.setCharacterEncoding("UTF-8");
                 StringBuffer buffer = null;
                 buffer = new StringBuffer();
                 buffer.append("apm_status:" + (CommonUtil.api_key != null ? "started" : "starting"));
                 out.println(buffer);
                 out.flush();
	         }
        }
        else
        {
            // Requests without the APM_AUTHTOKEN header are refused and mark the sync as failed.
            OpManagerLogger.printLog(1, "APM_Plugin: Error :: No Authtoken passed from APM Plugin");
            prop.setProperty("SyncResult", "false");
            prop.store(response.getOutputStream(), "AppManagerServlet - initiateSync - invalid authToken");
        	AppManagerAuthUtil.apmSyncStatus = "INIT_SYNC_FAILURE";	        
			return;	
        }
	}
    /**
     * Generates an API key for the super admin user if none exists yet.
     */
    private void getAPIKey() {
        // Looks up the super admin's user ID, where -1 means not found. A key is generated only
        // when no API key record exists for that user. Exceptions are logged and do not reach the
        // caller.
        try{
        	Long userId = OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(ITOMAAAUtil.getSuperAdminUserName(),"NULL");
            if(userId!=-1)
            {
               DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDO(userId);
            if(dataObj.isEmpty()) {									
               new APIKeyGenerator().generateAPIKey(userId, -1L);
               }
            }
           }catch(Exception ex)
           {
            OpManagerLogger.printLog(4,"Exception while getting API Key in AppManagerServlet.java ");
            ex.printStackTrace();
           }						
     }
}
