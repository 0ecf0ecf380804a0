/*
 * Handles POST requests from the Applications Manager plugin after checking an auth token sent in
 * the APM_AUTHTOKEN header. Each rejection writes a Properties-format body whose SyncResult is
 * false and returns. Once the token checks pass and no legacy key parameter is present, the action
 * parameter picks initiateSync, which runs the sync through AppManagerRequestUtil and then fetches
 * license details, or checkStatus, which reports whether a port is in use and whether an API key
 * is known. Any other action gets an empty response.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppManagerServlet extends HttpServlet{
        private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
        OpManagerLogger.printLog(1,"APM_Plugin: initiateSync servlet invoked");
		String action = request.getParameter("action");
                String apm_api_key = request.getParameter("apm_key");

                String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
                Properties prop = new Properties();
                if(apmAuthToken != null){
                    OpManagerLogger.printLog(1,"APM_Plugin: OPM and APM Plugin communicates using AuthToken Model");
                    AppManagerAuthUtil auth = AppManagerAuthUtil.getInstance();
                    // A header that is present but fails validation is rejected the same way as a
                    // missing header.
                    if(!auth.validateAPMAuthToken(apmAuthToken)){
                	OpManagerLogger.printLog(1,"APM_Plugin: Error :: Invalid Authtoken passed from APM Plugin");
                        prop.setProperty("SyncResult","false");
                        prop.store(response.getOutputStream (),"AppManagerServlet - initiateSync - invalid authToken");
                	return;
                    }
                    OpManagerLogger.printLog(1,"APM_Plugin: Authtoken validation passed");
                    // This static flag stays set for every later request, not just this one.
                    AppManagerAuthUtil.isAuthTokenBasedAPMPlugin = true;
                    // The plugin's own database must also hold a generated token; a valid header
                    // alone is not enough.
                    String authToken = CommonUtil.getAuthTokenFromAPMDB();
                    if(authToken == null){
                        OpManagerLogger.printLog(1,"APM_Plugin: Error :: Authtoken is not generated in APM Plugin");
                        prop.setProperty("SyncResult","false");
                        prop.store(response.getOutputStream (),"AppManagerServlet - initiateSync - Authtoken is not generated in APM Plugin");
                	return;
                    }
                }else{
                    OpManagerLogger.printLog(1,"APM_Plugin: Error :: No Authtoken passed from APM Plugin");
                    prop.setProperty("SyncResult","false");
                    prop.store(response.getOutputStream (),"AppManagerServlet - initiateSync - invalid authToken");
                    return;
                }
                // A key passed as a parameter comes from an older plugin version
                if(apm_api_key != null) {
                    // The key is still stored, and the checkStatus branch later reads it to report
                    // "started".
                    CommonUtil.api_key = apm_api_key;
                    OpManagerLogger.printLog(1,"APM_Plugin: Error :: APM Plugin is in older version");
                    prop.setProperty("SyncResult","false");
                    prop.store(response.getOutputStream (),"AppManagerServlet - initiateSync - APM Plugin is in older version");
                    return;
                }
                // Action names are matched without regard to case, so "INITIATESYNC" is accepted.
                if(action != null && action.equalsIgnoreCase("initiateSync")){

                    AppManagerRequestUtil apmRequestUtil = new AppManagerRequestUtil();
                    // An API key is prepared for the super admin only when the plugin is not on
                    // the token model.
                    if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
                        getAPIKey();                            
                    }
                    Properties prop1 = new Properties();
                    String result = apmRequestUtil.initiateSync(request);
                    prop1.setProperty("SyncResult",result);
                    prop1.setProperty("PopulateFeedLoginResult","true");
                    prop1.store(response.getOutputStream (),"AppManagerServlet - initiateSync, insert into created users, returned performed");
                    // License details are fetched only after the sync result has been written to
                    // the response.
                    AppManagerRequestUtil.getApmLicenseDetails(request);
                }else if(action != null && action.equalsIgnoreCase("checkStatus")) {
                    // The port defaults to 9090 when no parameter is given; a non-numeric value
                    // makes parseInt throw NumberFormatException.
                    int port = Integer.parseInt((request.getParameter("port") != null) ? request.getParameter("port") : "9090");
                    boolean isPortOccupied = CommonUtil.isPortOccupied(port);
                    PrintWriter out = response.getWriter();
                    // The body's first line is "true" or "false" for the port check, followed by
                    // the status line written below.
                    out.println(isPortOccupied);
                    out.flush();
                    
                    //Preparing to send plain text response
                    response.setContentType("text/plain");    
                    response.setCharacterEncoding("UTF-8");
                    StringBuffer buffer = null;
                    buffer = new StringBuffer();
                    // The status reads "started" once an API key has been stored, for example by a
                    // legacy request, and "starting" otherwise.
                    buffer.append("apm_status" + ":" + (CommonUtil.api_key != null ? "started" : "starting"));
                    out.println(buffer);
                    out.flush();
                }
	}

    /**
     * Looks up the super admin's user id, which is -1 when it is not found, and generates an API
     * key only when that user has none yet. Errors are logged and not passed on.
     */
    private void getAPIKey() {
        try {
            Long userId = OpManagerDBUtil.getUserIdIfExistsInUserPasswordTable(ITOMAAAUtil.getSuperAdminUserName(),"NULL");
            if(userId !=-1){
                DataObject dataObj = APIDBUtil.getInstance().getAPIKeyDO(userId);
                if(dataObj.isEmpty()){
                    new APIKeyGenerator().generateAPIKey(userId,-1L);
                }
            }
        } catch(Exception ex){
            OpManagerLogger.printLog(4,"Exception while getting API Key in AppManagerServlet.java ");
            ex.printStackTrace();
        }
    }
}
