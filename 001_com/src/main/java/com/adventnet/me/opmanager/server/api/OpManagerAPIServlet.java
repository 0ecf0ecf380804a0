/*
 * Dispatches API requests. The request URI is matched against the api path pattern and resolved to
 * an ApiOperation from the APIContainer, then passed through a chain of gates before the
 * operation's handler runs: MSP central hand-off, terminal web-session shortcut, API key lookup,
 * credential setup, probe and collector forwarding, export setup, method, support and module
 * checks, backup lock, internal-API check, and permission and scope checks. Any gate may write an
 * error or forwarded response and return early. Export settings and user data reach handlers and
 * the audit step through the map in APIThreadLocal, and a credential this request put on the
 * thread is flushed in finally.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.FwaEEReqValidator;
import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeFWUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiOperation;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.NFAAPICredentialHandler;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves every request, so its fields are shared. startTime is written by
 * doGet/doPost and read after the handler to work out processing time.
 */
public class OpManagerAPIServlet extends HttpServlet {
    /**
     * Millisecond timestamp taken on entry to doGet/doPost. It becomes StartTime in the audit
     * record and the base for ProcessTime and the final log line.
     */
    private long startTime = 0;
    /**
     * True only when the AUDIT_APIACCESS_ENABLED server parameter equals "true", ignoring case. A
     * missing parameter gives false, because of the null check before equalsIgnoreCase.
     */
    private boolean auditAPI = false;
    /**
     * Audit collector. Its auditPostVec list of operation names is read after each handled request
     * to decide whether an audit record is added.
     */
    private APIAccessAuditUtil apiaccessObj = null;
    private String opmroute = "";
    
    public OpManagerAPIServlet() {
        auditAPI = (NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED")!=null) && NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED").equalsIgnoreCase("true");
        apiaccessObj = APIAccessAuditUtil.getInstance();
    }
    
    /**
     * The body is empty, so PUT requests reach none of the processing in processRequest and
     * nothing is written to the response here.
     */
    @Override
    protected void doPut(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
    }
    
    /**
     * The body is empty, so DELETE requests are not routed to any API operation by this servlet.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
    }
    
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// The time is taken before any gate runs, so the audited ProcessTime covers cache lookups,
    	// permission checks and the handler together.
    	startTime = System.currentTimeMillis();
        processRequest(request, response);
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	startTime = System.currentTimeMillis();
        processRequest(request, response);
    }
    
    /**
     * Each early return inside the try skips the replicateConf step at the end, because that call
     * sits after the try/finally. It runs only when the try finishes normally: after a handled
     * operation, after the unknown-URL branch, or after an exception.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { 
        APIContainer container = APIContainer.getInstance();
        String uri = request.getRequestURI();
        ApiOperation operation = null;
        // Set true only when this request put a credential on the thread. This way finally flushes
        // only what this request added and leaves any credential set earlier untouched.
        boolean clearCrd = false;
        try {
            // URL patterns for API are
            // <Context_Path>/api/<Format>/<Module_Name>/<Opertion>
            // <Context_Path>/api/<Format>/<Version_insensitive_Module_Name>/<Version>/<Opertion>
            Matcher m = Pattern.compile("(/client|/apmplugin)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(uri);
            // Both the pattern match and a known operation are required. Any other URI falls to
            // the probe-forward attempt and then to the unknown-URL error at the bottom.
            if(m.matches() && ((operation = container.getOperation(m.group(4), m.group(5),m.group(3))) != null)) {
                //Start --MSP-REST-API--
                String mspRequestFlow = operation.getMSPRequestFlow();
                boolean mspRequestPriority = operation.getMSPRequestPriority();
                // On an MSP central server, MSPUtil may take over the whole request. When it
                // reports the request as processed, nothing further runs, including the credential
                // setup.
                if (NmsUtil.isMSPCentral) {
                    boolean isRequestProcessed = MSPUtil.getInstance().processMSPRequest(request, response, operation, mspRequestFlow, mspRequestPriority);
                    if (isRequestProcessed) {
                        return;
                    }
                }
                //End --MSP-REST-API--
                request.setCharacterEncoding("UTF-8");
                response.setCharacterEncoding("UTF-8");
                String apiKey  = request.getParameter("apiKey");

                String apmAuthToken = request.getHeader("APM_AUTHTOKEN");

                // On server role 2 with a failed upgrade, every POST is rejected as an unsupported
                // method, while GET requests continue.
                if ((NmsUtil.getServerRole() == 2) && (SPPRegionalSession.isUpgradeFailed) && (request.getMethod().equalsIgnoreCase("post"))) {
                    APIError.unSupportedMethod(request, response);
                    return;
                }

                // A missing attribute counts as false. When true, the flag later skips credential
                // construction, the module check and both the permission and scope checks.
                boolean isCentralAPIRequest = (request.getAttribute("isCentralAPIRequest") == null) ? false : (Boolean) request.getAttribute("isCentralAPIRequest");

                String webSessionId = request.getParameter("WEB_SESSION_ID");
                // Only for the operation named "t" with a WEB_SESSION_ID. A reporting server hands
                // the request to NFAEEReportUtil, and an admin server may consume it through
                // FwaEEReqValidator. Otherwise the handler runs with no API key check only when
                // the session's terminal map holds that id; in every other case the request falls
                // through to the normal key path.
                if(webSessionId != null && "t".equals(operation.getName())) {
                    if(NFAEEUtil.getInstance().isReportingServer()) {
                        NFAEEReportUtil.getInstance().handleCSRequest(request,response,true);  
                        return ;
                    }
                    else if(StartUPUtil.getInstance().isAdminServer()){
                        if(FwaEEReqValidator.getInstance().processReq(request,response)) {
                            return;
                        }
                    }
                    HashMap sessionMap = (HashMap)request.getSession().getAttribute("com.sshtools.terminal.web.WebSession");
                    if(sessionMap != null&&webSessionId != null && sessionMap.containsKey(webSessionId)){
                        operation.getHandler().processRequest(request, response);
                        return;
                    }
                }

                OpManagerLogger.printLog(4, "OpManagerAPIServlet:: processRequest:: uri : "+operation.getModulePath()  + "/" +operation.getName());

                OpManagerCache opmcache = OpManagerCache.getInstance();
                // A null result means the apiKey has no cache entry. That is allowed below only
                // when the APM_AUTHTOKEN header is present.
                OpManagerAPICache apicache = (OpManagerAPICache)opmcache.get("apicache", apiKey, true);

                // With neither a cached key nor an APM token, authFailed is written and processing
                // stops.
                if(apicache == null && apmAuthToken == null) {
                    if (apicache == null) {
                        APIError.authFailed(request, response);
                    }
                    else {
                        APIError.pluginAuthFailed(request, response);
                    }
                    return;
                }

                // apmAuthToken is null here, so the check above guarantees apicache is non-null
                // when its getters are called. GROUPLIST caches one Credential per apiKey, so the
                // database-backed construction runs once per key; a domain name of the string
                // "null" is passed as a real null.
                if(AuthUtil.getUserCredential() == null && !isCentralAPIRequest && apmAuthToken == null) {// validate credential here
                    if(! NFAAPICredentialHandler.GROUPLIST.containsKey(apiKey)) {
                        Credential crd = AuthDBUtil.constructCredential(apicache.getUserName(), apicache.getServiceName(), "null".equalsIgnoreCase(apicache.getDomainName())?null:apicache.getDomainName());
                        NFAAPICredentialHandler.GROUPLIST.put(apiKey, crd);
                    }
                    AuthUtil.setUserCredential((Credential)NFAAPICredentialHandler.GROUPLIST.get(apiKey));
                    clearCrd = true;
                }
                
                // On server role 1 with a valid NCM installation, requests meant for a probe are
                // handed off and not processed locally.
                if(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1 && NCMEEUtil.getInstance().isRequestForProbe(request, response)) {
                    NCMEEUtil.getInstance().handleProbeRequest(request, response);
                    return ;
                }

                // Called after credentials are set, so a request forwarded to a probe still
                // carries the thread credential until finally flushes it.
                if(handleOpmeeCSRequest(request, response)){ //Forward request to remote server
                    return;
                }

                // Skipped on a collector server when reqFrm is "CServ". Entries are added to the
                // existing thread-local map when there is one, so values stored earlier in this
                // request are kept.
                if((request.getParameter("exportV2WidData") != null) && ! ((NFAEEUtil.getInstance().isCollectorServer()) && "CServ".equalsIgnoreCase(request.getParameter("reqFrm")))) { //Exporting the Widget snapshot
                    Map threadHash = APIThreadLocal.get() != null ? (Map) APIThreadLocal.get() : new HashMap();
                    Map reqParams = new HashMap();
                  
                    threadHash.put("exportV2WidData", true);                    
                    if(request.getParameter("pdfSnapAssID") != null){
                        threadHash.put("pdfSnapAssID",request.getParameter("pdfSnapAssID"));
                    }   
                    // Exporting by mail needs a primary mail server. Without one, a generic error
                    // is sent before the handler runs. Subject, message and both addresses fall
                    // back to localized strings or the mail server's fromemailid and emailid
                    // properties.
                    if(request.getParameter("exportMail") != null) {
                        Properties mailServerProps = MailServerHandler.getInstance().getPrimaryMailServer();
                        threadHash.put("exportMail",request.getParameter("exportMail"));
                        if ( mailServerProps == null ) {
                            APIError.genError(request, response);
                            return;
                        }
                        threadHash.put("emailSubject",request.getParameter("emailSubject") != null ? request.getParameter("emailSubject") : NmsUtil.GetString("webclient.reports.netflow.pdf"));
                        threadHash.put("message",request.getParameter("message") != null ? request.getParameter("message") : NmsUtil.GetString("webclient.reports.default.mailmessage"));
                        threadHash.put("fromEmailid",request.getParameter("fromEmailid") != null ? request.getParameter("fromEmailid") : mailServerProps.getProperty("fromemailid"));
                        threadHash.put("toEmailid",request.getParameter("toEmailid") != null ? request.getParameter("toEmailid") : mailServerProps.getProperty("emailid"));
                    }
                    threadHash.put("defaultFileName",request.getParameter("defaultFileName") != null ? request.getParameter("defaultFileName") : "Report");

                    // Only the first value of each parameter is copied, because getParameter
                    // returns a single value even for repeated names.
                    Enumeration params = request.getParameterNames();

                    while(params.hasMoreElements()){
                        String key = (String) params.nextElement();
                        reqParams.put(key, request.getParameter(key));
                    }
                    Properties props = RebrandingUtil.getInstance().getRebrandProps();
                    threadHash.put("productName", props.getProperty("productName"));
                    threadHash.put("reportimage", FileConstants.FLUIDICV2_IMG_DIR+"opmanager_logo_report.gif");
                    threadHash.put("reqParams",reqParams);    
                    APIThreadLocal.set(threadHash);
                }
                // In enterprise edition, a false return means the collector/server hand-off has
                // already dealt with the response, so processing ends. Only a true return
                // continues.
                if(NFAEEUtil.getInstance().isEnterpriseEdition() && ! NFAEEReportUtil.getInstance().handleCSRequest(request, response,true)) {
                    return;
                }

                // Same setup as the export branch above, but every parameter value is URL-decoded
                // once more through getDecodedString before storage. Mail setup is also skipped on
                // a collector server when selColId is present.
                if(request.getParameter("exportFWAV2WidData") != null) { //Exporting the Widget snapshot
                    Map threadHash = APIThreadLocal.get() != null ? (Map) APIThreadLocal.get() : new HashMap();
                    Map reqParams = new HashMap();
                  
                    threadHash.put("exportFWAV2WidData", true);                    
                    if(request.getParameter("pdfSnapAssID") != null){
                        threadHash.put("pdfSnapAssID",request.getParameter("pdfSnapAssID"));
                    }   
                    if(request.getParameter("exportFWAMail") != null && !(StartUPUtil.getInstance().isCollectorServer() && request.getParameter("selColId") != null)) {
                        Properties mailServerProps = MailServerHandler.getInstance().getPrimaryMailServer();
                        threadHash.put("exportFWAMail",request.getParameter("exportFWAMail"));
                        if ( mailServerProps == null ) {
                            APIError.genError(request, response);
                            return;
                        }
                        threadHash.put("emailSubject",request.getParameter("emailSubject") != null ? request.getParameter("emailSubject") : NmsUtil.GetString("webclient.reports.netflow.pdf"));
                        threadHash.put("message",request.getParameter("message") != null ? request.getParameter("message") : NmsUtil.GetString("webclient.reports.default.mailmessage"));
                        threadHash.put("fromEmailid",request.getParameter("fromEmailid") != null ? request.getParameter("fromEmailid") : mailServerProps.getProperty("fromemailid"));
                        threadHash.put("toEmailid",request.getParameter("toEmailid") != null ? request.getParameter("toEmailid") : mailServerProps.getProperty("emailid"));
                    }
                    
                    if(request.getParameter("exportFileType") != null){
                        threadHash.put("exportFileType",request.getParameter("exportFileType"));
                        if(request.getParameter("columnheaders") != null)
                        	threadHash.put("columnheaders", getDecodedString(request.getParameter("columnheaders")));
                    }
                    
                    if(request.getParameter("defaultFileName") != null){
                      threadHash.put("defaultFileName", request.getParameter("defaultFileName"));
                    }
                    else{
                    	// The default name is the reportTitle, or "Report", followed directly by
                    	// the current time in the pattern MMM_dd_yyyy_HH_mm_ss with English month
                    	// names. There is no separator between title and time.
                    	String repTitle=request.getParameter("reportTitle")!=null ? request.getParameter("reportTitle") : "Report";
                        Locale currentLocale = new Locale(NmsUtil.language);
                        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
                        repTitle = repTitle+dateFormat.format(new Date());
                        threadHash.put("defaultFileName",repTitle);
                    }

                    Enumeration params = request.getParameterNames();

                    while(params.hasMoreElements()){
                        String key = (String) params.nextElement();
                        String paramValue = getDecodedString(request.getParameter(key));
                        reqParams.put(key, paramValue);
                    }
                    Properties props = RebrandingUtil.getInstance().getRebrandProps();
                    threadHash.put("productName", props.getProperty("productName"));
                    threadHash.put("reportimage", FileConstants.FLUIDICV2_IMG_DIR+"opmanager_logo_report.gif");
                    threadHash.put("reqParams",reqParams);    
                    APIThreadLocal.set(threadHash);
                }
                // On an admin server, the validator may answer the request itself. A true return
                // means the response is done.
                if((StartUPUtil.getInstance().isAdminServer()) && (FwaEEReqValidator.getInstance().processReq(request,response))) {
                    return;
                }
                
                // The comparison with the operation's declared HTTP method ignores case, so "post"
                // and "POST" both match.
                if(! operation.getMethod().equalsIgnoreCase(request.getMethod())) { // Unsupported request method for this API
                    APIError.unSupportedMethod(request, response);
                    return;
                }
                else if(!operation.isSupported()){ // Error if API is not supported in current UI
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString(APIContainer.noAuthMsg));
                    return;
                }

                int productId = FrameworkUtil.getProductId();
                // The session attribute is stored as a String and parsed with Boolean.valueOf.
                // Anything other than "true", ignoring case, counts as false.
                boolean isMSPRequest = request.getSession().getAttribute("isMSPCentralRequest") == null ? false : Boolean.valueOf((String)request.getSession().getAttribute("isMSPCentralRequest"));
                // The module check applies only for product ids 6 and 1, and never to central or
                // MSP requests.
                if (  (productId == 6 || productId == 1) && !isCentralAPIRequest && !isMSPRequest && !isModuleEnabled(operation.getModule(), request) ) {
                    OpManagerLogger.printLog(3, "OpManager API:: Access restricted as the module " + operation.getModule() + " is disabled");
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
                    return;
                }

                // Only POST is blocked while a backup runs. GET requests still reach their
                // handlers.
                if(request.getMethod().equalsIgnoreCase("post") && PureServerUtils.backUpInProcess) {// Send error to client if db is locked for backup
                    APIError.dbLocked(request, response);
                    return;
                }
                // The name and internal flag are stored in APIUtil first, because the check below
                // reads the internal flag back from there.
                APIUtil.getInstance().setAPIName(operation.getName());
                APIUtil.getInstance().setInternalAPI(operation.getInternalAPI());
                // Internal APIs are allowed only from a session flagged isAPIClient. The
                // exceptions are collector-server requests with reqFrm "CServ" or "CSConfUpdate",
                // and probe requests in an NCM enterprise edition.
                if(APIUtil.getInstance().isInternalAPI() && !(NFAEEUtil.getInstance().isCollectorServer() && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm")) || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")))) && !(NCMEEUtil.getInstance().isEnterpriseEdition() && NCMEEUtil.getInstance().isRequestForProbe(request, response))) {
                    boolean isApiclient = (request.getSession().getAttribute("isAPIClient") == null) ? false : (Boolean)request.getSession().getAttribute("isAPIClient");
                    if(!isApiclient){
                        APIError.internalAPI(request, response);
                        return;
                    }
                }

                boolean isApiclient = (request.getSession().getAttribute("isAPIClient") == null) ? false : (Boolean)request.getSession().getAttribute("isAPIClient");
                if(isApiclient){
                    APIUtil.getInstance().setTimeInSession(request.getSession());
                }
                
                // Central requests, NCM probe requests on this server type, and calls under the
                // /apmplugin prefix (group1 of the URI match) all bypass both the permission check
                // and the scope check.
                boolean isNCMProbeRequestFromOPM = (NmsUtil.isOPM) && NCMEEUtil.getInstance().isRequestForProbe(request, response);
                boolean isInternalAPMRequest = (m.group(1) != null && m.group(1).equals("/apmplugin")) ? true : false ;
                boolean skipPermissionScopeCheck = isCentralAPIRequest || isNCMProbeRequestFromOPM || isInternalAPMRequest;
                
                if(!skipPermissionScopeCheck && !isAPIAccessibleForUser(operation)) {
                	//handle access restriction of API based on RBAC here
                	OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized access of API without permission");
                	APIError.unAuthorizedAccess(request, response);
                	return;
                }
                
                // Read after both export branches, so the map holds their entries as well as
                // anything stored earlier. The scope handler receives it, and the audit step reads
                // USERNAME and USERID from it.
                Map threadLocal = (Map) APIThreadLocal.get();
                if(!skipPermissionScopeCheck && operation.getScopeParams()!=null && !operation.getScopeParams().isEmpty()) {
                	
                	Map respMap = ScopeFWUtil.getInstance().invokeScopeHandler(operation.getScopeParams(), threadLocal, request, response);
                	// A missing isAllowedToAccess entry counts as denied.
                	boolean isAllowedToAccess = (Boolean) respMap.getOrDefault("isAllowedToAccess", false);
                	if(!isAllowedToAccess) {
                		String errParamName = (String) respMap.get("paramName");
                		OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized value of "+errParamName+" param");
                		// The scope handler may already have written a response. Checking
                		// isCommitted avoids writing a second error on top of it.
                		if(!response.isCommitted()) {
                			APIError.unAuthorizedAccess(request, response);
                		}
                		return;
                	}
                }
                operation.getHandler().processRequest(request, response);
                String operType = request.getMethod();
                long endTime = System.currentTimeMillis();
                
                // A record is added when auditing is enabled, or when the operation name is absent
                // from auditPostVec. So with auditing off, only names listed in auditPostVec go
                // unaudited.
                if(auditAPI || !(apiaccessObj.auditPostVec.contains(operation.getName())) ) 
                {
                    String userName=null;
                    Long userId=-1L;
                    // APM-token calls are recorded as user "System" with id -1. Other calls need
                    // USERID in the thread-local map as a numeric string for Long.parseLong.
                    if(apmAuthToken != null) {
                        userName = "System";
                    }
                    else {
                        userName = (String)threadLocal.get("USERNAME");
                        userId = Long.parseLong((String)threadLocal.get("USERID"));
                    }
                    Properties auditProps = new Properties();
                    long ProcessTime = (endTime-startTime);
                    auditProps.put("StartTime", startTime);
                    auditProps.put("EndTime",endTime);
                    auditProps.put("ProcessTime",ProcessTime);
                    auditProps.put("OperationName", operation.getName());
                    auditProps.put("SourceIP", request.getRemoteAddr());
                    // Only the leading slash is removed, so "/device" becomes "device" and "/a/b"
                    // becomes "a/b".
                    auditProps.put("ModuleName", operation.getModulePath().replaceFirst("/", ""));
                    auditProps.put("UserName", userName);
                    auditProps.put("UserID", userId);
                    // AccessVia is chosen in order of precedence: an APM token wins, then an
                    // API-client session, and anything else is recorded as REST API.
                    if (apmAuthToken != null) {
                        auditProps.put("AccessVia", "APM Plugin");
                    }
                    else if(isApiclient) {
                        auditProps.put("AccessVia", "Client");
                    }
                    else {
                        auditProps.put("AccessVia", "REST API");
                    }
                    apiaccessObj.addAuditLogToObj(auditProps);

                }
                OpManagerLogger.printLog(4, "OpManagerAPIServlet:: Request uri : "+operation.getModulePath()  + "/" +operation.getName() +" & processing time : "+(endTime-startTime));
            }
            else if(! handleOpmeeCSRequest(request, response)) {
                APIError.unKnownURLErr(request, response);
            }
        }
        catch(Exception ex) {
            // A reflective call wraps the real failure, so the cause's stack trace is printed
            // separately before the generic log entry and error response.
            if(ex instanceof InvocationTargetException){
                Throwable trow = ((InvocationTargetException)ex).getCause();
                if(trow != null){
                    trow.printStackTrace();
                }
            }
            OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
            APIError.genError(request, response);
        }
        finally{
            if(clearCrd){
                AuthUtil.flushCredentials();
            }
        }

        // Runs only when the try block above finished without an early return, as noted on the
        // method, and only in enterprise edition.
        if(NFAEEUtil.getInstance().isEnterpriseEdition()) {
            NFAEEReportUtil.getInstance().replicateConf(request, response);
        }
    }
    
    /**
     * Evaluation order: holding any access-restrict permission denies outright. No declared
     * permissions allows. Holding any general permission allows. Otherwise, for a held restriction
     * permission R, access is allowed when the user's restricted map lists a general API
     * permission under R. Example: the API declares {P, R}, with R a restriction permission; a
     * user without P but with R passes only if the map's entry for R contains P.
     */
    private boolean isAPIAccessibleForUser(ApiOperation operation) {
    	Set<String> restrictionPermissionOnAPI = null;
    	Set<String> permissionsOnAPI = null;
    	Set<String> accessRestrictPermissions = operation.getAccessRestrictPermissions();
    	
    	// A user holding any of these permissions is denied even if they also hold the API's
    	// normal permissions.
    	if(accessRestrictPermissions != null && !accessRestrictPermissions.isEmpty() ) {  //skipping api that has permissions to restrict access for some admin paths (like itom api, NUCard, ...)   	
    		if( ITOMAAAUtil.checkUserHasAnyPermission(accessRestrictPermissions) ) {
    			return false;
    		}
    	}
    	
    	if(operation.getPermissions() == null || operation.getPermissions().isEmpty()) { //do not apply rbac to API which does not expects any permission
    		return true;
    	}
    	
    	permissionsOnAPI = new HashSet<String>(operation.getPermissions());
    	if(permissionsOnAPI != null) {
    		// removeAll returns true only when at least one restriction permission was present.
    		// The restriction set is then the intersection of the API's permissions with
    		// RESTRICTION_PERMISSIONS.
    		if(permissionsOnAPI.removeAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS)) {  //gets restriction permissions aka version number (itom6_1, itom6_6, ...) from permission set
    			restrictionPermissionOnAPI = new HashSet(operation.getPermissions());
    			restrictionPermissionOnAPI.retainAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);  //gets restricted permission set
    		}
    	}
    	
    	// When every declared permission is a restriction permission, the general set is empty.
    	// The disjoint test below is then always true against it, so such an API never passes
    	// through the restriction path.
    	if(permissionsOnAPI != null && !permissionsOnAPI.isEmpty()) {
        	//	check if user has any of general permission
        	if( ITOMAAAUtil.checkUserHasAnyPermission(permissionsOnAPI) ) {
        		return true;
        	}
    	}
    	
    	if(restrictionPermissionOnAPI != null) {
    		//check restriction permissions
    		if( ITOMAAAUtil.checkUserHasAnyPermission(restrictionPermissionOnAPI) ) {
    			// The map is keyed by restriction permission, and each value is the set of general
    			// permissions that user may use under it.
    			Map<String, Set<String>> restrictedPermissions = ITOMAAAUtil.getRestrictedPermissions(APIUtil.getInstance().getUserId());		//return type is map of <version number> -> set<permissions>
    			
    			for(String restrictionPermission: restrictionPermissionOnAPI) {
    				if( restrictedPermissions.containsKey(restrictionPermission) && !Collections.disjoint(restrictedPermissions.get(restrictionPermission), permissionsOnAPI)) { //check id any permission on API fits in restricted list for that version number
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

    /**
     * Builds and caches a Credential for the user behind apikey, and returns at once when one is
     * already cached. It reads login name, login id and account id for the key's user id, then the
     * roles authorized for that login name, then the role named for the key plus its implied
     * roles. Session and locale ids are -1, service is "System", and locale and time zone are the
     * JVM defaults.
     */
    public void constructCredential(HttpServletRequest request, String apikey) throws Exception{
                
        if(NFAAPICredentialHandler.GROUPLIST.containsKey(apikey)) {
            return;
        }
        long  userId = ApiDBUtil.getInstance().getuID(apikey);
        String role = ApiDBUtil.getInstance().getUserRole(apikey);
        String uname = "";
        Long loginId = new Long(0);
        Long accId = new Long(0);
        Long localeId = -1L;
        Long sessionId = -1L;
        DataObject accountDobj = null;
        String serviceName = "System";
        Locale locale = java.util.Locale.getDefault();
        Calendar now   = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        String hostadd = request.getRemoteAddr();
        
        
        try {
            List<String> accountTables = new ArrayList<>();
            accountTables.add("AaaLogin");
            accountTables.add("AaaAccount");
            accountTables.add("AaaService");
            Criteria criteria = new Criteria(new Column("AaaLogin", "USER_ID"), userId, 0);
            // A failed lookup is only printed, so the getFirstValue calls below run against
            // whatever DataAccess returned.
            accountDobj = DataAccess.get( accountTables, criteria );
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        uname = (String) accountDobj.getFirstValue("AaaLogin", "NAME");
        loginId =  (Long) accountDobj.getFirstValue("AaaLogin", "LOGIN_ID");
        accId =  (Long) accountDobj.getFirstValue("AaaAccount", "ACCOUNT_ID");
        List<String> toRet = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("AaaRole"));
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            Criteria c1 = new Criteria(new Column("AaaLogin", "NAME"), uname, 0);
            query.setCriteria(c1);
            DataObject dob = DataAccess.get(query);
            Iterator<Row> it = dob.getRows("AaaRole");
            while (it.hasNext()) {
                Row r = it.next();
                // Inserting at index 0 stores directly authorized role names in the reverse of row
                // order.
                toRet.add(0, (String) r.get("NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            SelectQuery query = new SelectQueryImpl(new Table("AaaRole"));
            String[] roleIdCol = {"ROLE_ID"};
            query.addJoin(new Join("AaaRole", "AaaImpliedRole", roleIdCol, roleIdCol, 1));
            query.addSelectColumn(new Column(null, "*"));
            DataObject roleDO = NetFlowPersistenceRemote.getPersistence().get(query);
            Iterator<Row> roleRows = roleDO.getRows("AaaRole", new Criteria(new Column("AaaRole", "NAME"), role, 0));
            Long roleID = null;
            // When several rows carry the role name, the last one's ROLE_ID is kept. With none,
            // roleID stays null for the implied-role filter.
            while (roleRows.hasNext()) {
                Row roleRow = roleRows.next();
                roleID = (Long) roleRow.get("ROLE_ID");
            }
            Iterator<Row> impRoleRows = roleDO.getRows("AaaImpliedRole", new Criteria(new Column("AaaImpliedRole", "ROLE_ID"), roleID, 0));
            while (impRoleRows.hasNext()) {
                Row impRoleRow = impRoleRows.next();
                Long impRoleId = (Long) impRoleRow.get("IMPLIEDROLE_ID");
                roleRows = roleDO.getRows("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), impRoleRow.get("IMPLIEDROLE_ID"), 0));
                if (roleRows.hasNext()) {
                    Row roleRow = roleRows.next();
                    // Implied roles are appended after the direct ones, and any name already in
                    // the list is skipped so each role appears once.
                    if (!toRet.contains((String) roleRow.get("NAME"))) {
                        toRet.add((String) roleRow.get("NAME"));
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
                
        Credential cr =new Credential(userId, loginId, accId, sessionId, localeId, uname, serviceName, hostadd, timeZone, locale, toRet);
        // Cached by apikey, so later calls for the same key return at the first check without
        // querying again.
        NFAAPICredentialHandler.GROUPLIST.put(apikey, cr);
    }
    /**
     * Decodes percent-escapes as UTF-8 and turns '+' into a space, so "a%2Cb+c" becomes "a,b c". A
     * failure, such as a malformed "%zz" or a null value, is printed and the input is returned
     * unchanged.
     */
    public String getDecodedString(String paramValue) throws Exception{
	
    	 try {
         	paramValue = URLDecoder.decode(paramValue, "UTF-8");
         	
         } catch (Exception e) {
 			e.printStackTrace();
 		}
 		return paramValue;
    }

    public boolean isModuleEnabled(String module, HttpServletRequest request) {
        /**
         * An API may belong to several comma separated modules, e.g. OPMANAGER,APPMANAGER;
         * it is enabled if any of them is enabled in the session.
         */
        if (module.equals("GENERAL")) {
            return true;
        }
        
        String[] modules = module.split(","); 
        for ( String eachModule : Arrays.asList(modules)) {
            // Example: "OPMANAGER,APPMANAGER" checks the session attributes enableOPMANAGERModule
            // and enableAPPMANAGERModule. Each must be the String "true", ignoring case; a missing
            // attribute parses as false.
            String key = "enable" + eachModule + "Module";
            if( Boolean.valueOf((String)request.getSession().getAttribute(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards to a probe only on server role 1 in this server mode when
     * DistributedNocUtil.callProbe allows it. The request must also be a GET carrying both
     * probeReqValue and probeReqToken, and its URI must not contain getProbeURL. Called for
     * matched operations after credential setup and for unmatched URIs before the unknown-URL
     * error.
     */
    private boolean handleOpmeeCSRequest(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String uri = request.getRequestURI();
        if(NmsUtil.getServerRole() == 1 && NmsUtil.isOPM && DistributedNocUtil.callProbe() && "GET".equalsIgnoreCase(request.getMethod()) && request.getParameter("probeReqValue") != null && request.getParameter("probeReqToken") != null && ! uri.contains("getProbeURL")) {
            DistributedNocUtil.getInstance().handleCSRequest(request, response);
            return true;
        }
        return false;
    }
}
