/*
 * Serves the JSON and XML API by matching the request URI to a registered ApiOperation, passing it
 * through a chain of edition, role, permission, scope and OTP gates, and then calling that
 * operation's handler. Static path sets filled by the constructor hold "modulePath/name" keys that
 * the gates compare against. An API key is turned into a Credential that is cached in
 * NFAAPICredentialHandler.GROUPLIST and bound to the thread for the request. Every gate that
 * rejects writes its reply through APIError and returns at once, so nothing after it runs. A
 * credential bound during the request is flushed in the finally block.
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
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.saml.ITOMSAMLUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeFWUtil;
import com.adventnet.me.itom.framework.usermgmnt.tfa.OTPManager;
import com.adventnet.me.itom.framework.usermgmnt.tfa.TFAUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.audit.APIAccessAuditUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiOperation;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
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

public class OpManagerAPIServlet extends HttpServlet {

	/**
	 * Set on entry to doGet and doPost and subtracted from endTime to give ProcessTime for the
	 * audit entry and the debug log line.
	 */
	private long startTime = 0;
	/**
	 * True only when the AUDIT_APIACCESS_ENABLED parameter equals "true", ignoring case; a missing
	 * parameter leaves it false. It is read together with auditPostVec when deciding whether to
	 * audit.
	 */
	private boolean auditAPI = false;
	private APIAccessAuditUtil apiaccessObj = null;
	private String opmroute = "";
	/**
	 * The "apicache" region of this cache maps an API key to the OpManagerAPICache entry that
	 * authenticates it.
	 */
	private static ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
	/**
	 * Each set holds keys built as operation.getModulePath() + "/" + operation.getName(), such as
	 * "/admin/checkNProfile". The exception is allowedAPIList, which holds full request URIs. Any
	 * set whose loader the constructor skips stays null, which is why processRequest null-checks
	 * most of them.
	 */
	private static Set<String> opmBVRestrictionList = null,allowedAPIList=null,eeCentralBVRestrictionList=null,rmmOnlyAPIList=null,dashboardOperatorRestrictionList=null,samlAuthnRestrictionList=null,eeCentralRestrictionList=null;

	/**
	 * Constructor method to initialize the Servlet.
	 *
	 */
	public OpManagerAPIServlet() {
		// A null parameter short-circuits to false, so the second getParameter call runs only when
		// the value exists.
		auditAPI = NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED") != null && NmsUtil.getParameter("AUDIT_APIACCESS_ENABLED").equalsIgnoreCase("true");
		apiaccessObj = APIAccessAuditUtil.getInstance();
		// The lists are loaded only for the editions and roles that read them.
		// samlAuthnRestrictionList is the exception: it is loaded on every server, and
		// processRequest uses it without a null check.
		if(NmsUtil.isOPM || NmsUtil.isOPMPLUS ){
			loadOPMBVRestrictionList();
		}
		if(NmsUtil.isOPMCentral){
			loadEECentralBVRestrictionList();
		}
		loadSamlAuthnRestrictionList();
        if(NmsUtil.isMSPCentral){
            loadRMMOnlyAPIList();
        }
		if(NmsUtil.isMSPProbe || NmsUtil.isRMMProbe){
			loadDashboardOperatorRestrictionList();
		}
		// Server role 1 is the same value that gates the eeCentralRestrictionList check and the
		// probe forwarding in processRequest, so the set is never read while it is null.
		if(NmsUtil.getServerRole() == 1){
			loadEECentralRestrictionList();
		}
	}
	
	/**
	 * Overridden method for PUT requests. PUT requests are not handled.
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
	
	/**
	 * Overridden method for DELETE requests. DELETE requests are not handled.
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
	
	/**
	 * Overridden method to service GET request. 
	 * Checks if the URI path has any structural 
	 * errors or any unsupported http methods. Validates
	 * the user-request before responding to it based on the API.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The timestamp is taken before any validation, so the audited ProcessTime covers the
		// checks as well as the handler.
		this.startTime = System.currentTimeMillis();
		processRequest(request, response);
	}
	
	/**
	 * Overridden method to service POST request. 
	 * Checks if the URI path has any structural 
	 * errors or any unsupported http methods. Validates
	 * the user-request before responding to it based on the API.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// As in doGet, processing time is measured from here.
		this.startTime = System.currentTimeMillis();
		processRequest(request, response);
	}
	
	/**
	 * Validation of the URI path ensures that the following conditions are
	 * met. <BR> <BR>
	 * <ul>
	 * <LI>API URI path may begin with '/client' or '/apmplugin', followed by '/api'.</LI>
	 * <LI> When JSON is returned as the response, the 2nd part of the URI
	 * path after '/api' must be '/json'. Similarly for XML.
	 * </LI> 
	 * <LI> If the version (v1 or v2) is added to the URI, the next part must be the '/module name'.</LI>
	 * <LI> If the version is not added, the first part of the URI after '/json or /xml'
	 *  must be the '/module name'.</LI>
	 * <LI> The URI must end in '/operation'.</LI>
	 * <LI> Ensure that the particular operation is available in the corresponding module's XML.</LI>
	 * <LI> Supported HTTP methods are also validated before starting the service of the client request.</LI>
	 * </ul>
	 *  
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The container resolves an operation from its module path, its name and an optional
		// version segment.
		APIContainer container = APIContainer.getInstance();
		String uri = request.getRequestURI();
		ApiOperation operation = null;
		boolean clearCrd = false;
		try {
			// Example: "/api/json/v2/admin/addUser" gives group 1 null, group 2 "json", group 3
			// "/v2", group 4 "/admin" and group 5 "addUser". For
			// "/client/api/xml/device/sub/list", group 4 is "/device/sub", because only the text
			// after the last slash goes to group 5. A trailing slash leaves group 5 empty.
			Matcher m = Pattern.compile("(/client|/apmplugin)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(uri);
			// The assignment inside the condition means that operation is non-null for every later
			// step; a URI that does not match and an unknown operation get the same unknown-URL
			// reply.
			if (!m.matches() || (operation = container.getOperation(m.group(4), m.group(5), m.group(3))) ==  null) {
				APIError.unKnownURLErr(request, response);
				return;
			}

			// On a probe, a request flagged with the isCentralAPIRequest attribute is refused
			// unless NCMEEUtil says it is for the probe or the operation sets ALLOW_EE_PROBE_REQ.
			if(NmsUtil.isOPMProbe && request.getAttribute("isCentralAPIRequest")!=null && (boolean) request.getAttribute("isCentralAPIRequest") && !NCMEEUtil.getInstance().isRequestForProbe(request,response) && !operation.getBooleanProp("ALLOW_EE_PROBE_REQ")){
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			// A missing attribute counts as false.
			boolean isCentralAPIRequest = request.getAttribute("isCentralAPIRequest") == null ? false : (boolean) request.getAttribute("isCentralAPIRequest");
			boolean isNCMProbeRequestFromOPM = NmsUtil.isOPM && NCMEEUtil.getInstance().isRequestForProbe(request, response);
			boolean isNFACollectorReqFromCS = NFAEEUtil.getInstance().isCollectorServer() && "CServ".equalsIgnoreCase(request.getParameter("reqFrm"));
			boolean isInternalAPMRequest = (m.group(1) != null && m.group(1).equals("/apmplugin"));
			// Any one of these four origins skips the BV operator check just below, the user
			// permission check and the scope-parameter check later on.
			boolean skipPermissionScopeCheck = isCentralAPIRequest || isNCMProbeRequestFromOPM
				|| isInternalAPMRequest || isNFACollectorReqFromCS;

			// rmmOnlyAPIList is loaded only when isMSPCentral is set, so this refusal can only
			// happen on such a server that is not also RMM central.
			if (!NmsUtil.isRMMCentral && rmmOnlyAPIList != null && rmmOnlyAPIList.contains(operation.getModulePath() + "/" + operation.getName())) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			
			// Here the user needs both operatorAccess and bvRestricted before the list is
			// consulted.
			if((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !skipPermissionScopeCheck && ITOMAAAUtil.checkUserPermission("operatorAccess") && ITOMAAAUtil.checkUserPermission("bvRestricted") && opmBVRestrictionList != null){
				if(opmBVRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())){
					APIError.unAuthorizedAccess(request, response);
					return;
				}
			}
			// On a central server, operatorAccess alone is enough, but only if
			// opmBVRestrictionList was loaded.
			if(NmsUtil.isOPMCentral && ITOMAAAUtil.checkUserPermission("operatorAccess") && opmBVRestrictionList != null){
				if(opmBVRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())){
                    APIError.unAuthorizedAccess(request, response);
                    return;
                }
			}
			// The same key format is reused for the central BV list and the dashboard operator
			// list.
			String apiPath = operation.getModulePath() + "/" + operation.getName();
			if(NmsUtil.isOPMCentral && ITOMAAAUtil.checkUserPermission("bvRestricted") && eeCentralBVRestrictionList != null && eeCentralBVRestrictionList.contains(apiPath)){
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			// When there is no current user this check passes, and so does the core-module check
			// below.
			if(operation.getBooleanProp("ALLOW_ALL_MODULE_USER_ONLY") && CurrentUserDetails.getCurrentUser() != null && !CurrentUserDetails.getCurrentUser().isAllModulesEnabled()) {
				OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked since all modules are not enabled for the user.");
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			if(operation.getBooleanProp("ALLOW_ALL_CORE_MODULE_USER_ONLY") && CurrentUserDetails.getCurrentUser() != null && !CurrentUserDetails.getCurrentUser().isAllCoreModulesEnabled()) {
				OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked since all core modules are not enabled for the user.");
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			// Operator users on an MSP or RMM probe cannot use the dashboard editing paths.
			if ((NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) && ITOMAAAUtil.checkUserPermission("operatorAccess")
				&& dashboardOperatorRestrictionList != null && dashboardOperatorRestrictionList.contains(apiPath))
			{
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			// These paths are refused only when SAML is enabled and other authentication is
			// disabled. Both flags are read as strings, so any value other than "true" (ignoring
			// case) counts as false.
			if(samlAuthnRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())){
				Map<String, String> samlDetails = ITOMSAMLUtil.getInstance().getSAMLDetails();
				boolean isSAMLEnabled = Boolean.valueOf(samlDetails.get("isSAMLEnabled"));
				if(isSAMLEnabled && Boolean.valueOf(samlDetails.get("otherAuthDisabled"))){
					APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
					return;
				}
			}

			// On an MSP central server, MSPUtil may reply to the request itself; true means the
			// response is done and nothing else may write it.
			String mspRequestFlow = operation.getMSPRequestFlow();
			boolean mspRequestPriority = operation.getMSPRequestPriority();
			if(NmsUtil.isMSPCentral) {
				boolean isRequestProcessed = MSPUtil.getInstance().processMSPRequest(request, response,operation,mspRequestFlow,mspRequestPriority);
				if(isRequestProcessed) {
					return;
				}
			}
			
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			// A caller authenticates either with the apiKey parameter or with the APM_AUTHTOKEN
			// header; later steps branch on which of the two is present.
			String apiKey = request.getParameter("apiKey");
			String apmAuthToken = request.getHeader("APM_AUTHTOKEN");
			//reject POST requests on the regional server when its upgrade has failed
			if(NmsUtil.getServerRole() == 2 && SPPRegionalSession.isUpgradeFailed && request.getMethod().equalsIgnoreCase("post")) {
				APIError.unSupportedMethod(request, response);
				return;
			}
			
			// Requests carrying WEB_SESSION_ID to the operation named "t" take a separate path. A
			// reporting server forwards them, and an admin server's validator may consume them.
			// Otherwise, if the HTTP session's terminal WebSession map holds this id, the handler
			// runs at once, before the API key lookup and every check that follows.
			String webSessionId = request.getParameter("WEB_SESSION_ID");
			if((webSessionId != null)	&& "t".equals(operation.getName())){
				if(NFAEEUtil.getInstance().isReportingServer()){
					NFAEEReportUtil.getInstance().handleCSRequest(request, response,true);
                    return;
				} else if(StartUPUtil.getInstance().isAdminServer() && FwaEEReqValidator.getInstance().processReq(request,response)){
                    return;
                }

				HashMap sessionMap = (HashMap)request.getSession().getAttribute("com.sshtools.terminal.web.WebSession");
				if (sessionMap != null && webSessionId != null && sessionMap.containsKey(webSessionId)) {
					operation.getHandler().processRequest(request, response);
					return;
				}
			}
			
			OpManagerLogger.printLog(4, "OpManagerAPIServlet:: processRequest:: uri : "+operation.getModulePath()+"/"+operation.getName());
			// A key with no cache entry yields null here.
			OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", apiKey); 
			// From this point, a request without an APM token always has a non-null apicache
			// entry, which the credential step below relies on.
			if(apicache == null && apmAuthToken == null){
				if(apicache == null){
					APIError.authFailed(request, response);
				} else {
					APIError.pluginAuthFailed(request, response);
				}
				return;
			}

			// A credential is bound only when none is on the thread, the request is not a central
			// one and no APM token is used. The Credential is built once per API key, kept in
			// GROUPLIST and reused on later requests. clearCrd makes the finally block flush it.
			if(AuthUtil.getUserCredential() ==null && !isCentralAPIRequest && apmAuthToken == null) {
				if(!NFAAPICredentialHandler.GROUPLIST.containsKey(apiKey)) {
					// A stored domain name of "null", in any case, means no domain.
					Credential crd = AuthDBUtil.constructCredential(apicache.getUserName(),apicache.getServiceName(),("null".equalsIgnoreCase(apicache.getDomainName())?null:apicache.getDomainName()));
					NFAAPICredentialHandler.GROUPLIST.put(apiKey, crd);
				}
				AuthUtil.setUserCredential((Credential) NFAAPICredentialHandler.GROUPLIST.get(apiKey));
				clearCrd = true;
			}
			// On a role 1 server with a valid installation, requests aimed at a probe are handed
			// to NCMEEUtil as a whole.
			if(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 1 && NCMEEUtil.getInstance().isRequestForProbe(request, response)){
				NCMEEUtil.getInstance().handleProbeRequest(request, response);
				return;
			} 
			
			// Export requests collect their options into the per-thread map in APIThreadLocal for
			// the handler to read. An existing map is reused, so entries already placed in it are
			// kept.
			if(request.getParameter("exportFWAV2WidData")!= null){
				Map threadHash = APIThreadLocal.get() != null ? (Map) APIThreadLocal.get() : new HashMap();
				Map reqParams = new HashMap();
				threadHash.put("exportFWAV2WidData", true);
				if(request.getParameter("pdfSnapAssID")!= null){
					threadHash.put("pdfSnapAssID", request.getParameter("pdfSnapAssID"));
				}
				// Mail options are taken unless this is a collector server and selColId is given.
				if(request.getParameter("exportFWAMail")!= null && (!StartUPUtil.getInstance().isCollectorServer() || request.getParameter("selColId") == null)){
					Properties mailServerProps = MailServerHandler.getInstance().getPrimaryMailServer();
					threadHash.put("exportFWAMail",request.getParameter("exportFWAMail"));
					// With no primary mail server configured, the export is answered with a
					// general error.
					if(mailServerProps == null){
						APIError.genError(request, response);
						return;
					}
					// Each mail field falls back to a localized default text or to the primary
					// mail server's properties.
					threadHash.put("emailSubject",request.getParameter("emailSubject")!= null ? request.getParameter("emailSubject") : NmsUtil.GetString("webclient.reports.netflow.pdf"));
					threadHash.put("message",request.getParameter("message")!= null ? request.getParameter("message") : NmsUtil.GetString("webclient.reports.default.mailmessage"));
					threadHash.put("fromEmailid",request.getParameter("fromEmailid")!= null ? request.getParameter("fromEmailid") : mailServerProps.getProperty("fromemailid"));
					threadHash.put("toEmailid",request.getParameter("toEmailid")!= null ? request.getParameter("toEmailid") : mailServerProps.getProperty("emailid"));
				}
				if(request.getParameter("exportFileType")!= null){
					threadHash.put("exportFileType", request.getParameter("exportFileType"));
					if(request.getParameter("columnheaders")!= null){
						// Column headers are passed through getDecodedString, which returns the
						// input unchanged if decoding fails.
						threadHash.put("columnheaders",this.getDecodedString(request.getParameter("columnheaders")));
					}
				}
				if(request.getParameter("defaultFileName")!= null){
					threadHash.put("defaultFileName", request.getParameter("defaultFileName"));
				}else{
					// Without defaultFileName, the name is the report title (default "Report")
					// followed directly, with no separator, by the English month abbreviation,
					// day, year, 24-hour hour, minute and second joined by underscores.
					String repTitle =  request.getParameter("reportTitle")!= null ? request.getParameter("reportTitle") : "Report";
					Locale locale = new Locale(NmsUtil.language);
					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss", Locale.ENGLISH);
					String backupTime = dateFormat.format(new Date());
					repTitle = repTitle + backupTime;
					threadHash.put("defaultFileName",repTitle);
				}
				// Every parameter is decoded once more and stored under its name. getParameter
				// gives only the first value, so extra values of a multi-valued parameter are
				// dropped.
				Enumeration params = request.getParameterNames();
				while(params.hasMoreElements()) {
				    String key = (String)params.nextElement();

					String paramValue = this.getDecodedString(request.getParameter(key));
					reqParams.put(key, paramValue);
				 }
				Properties props = RebrandingUtil.getInstance().getRebrandProps();
				threadHash.put("productName", props.getProperty("productName"));
				threadHash.put("reportimage", FileConstants.FLUIDICV2_IMG_DIR+"opmanager_logo_report.gif");
				threadHash.put("reqParams",reqParams);
				// The map is stored only after it is complete, so the handler sees every export
				// option.
				APIThreadLocal.set(threadHash);
			}
			
			// The admin server's validator may reply by itself; true ends processing here.
			if(StartUPUtil.getInstance().isAdminServer() && FwaEEReqValidator.getInstance().processReq(request,response)){
				return;
			}
			
			// The request's HTTP method must equal the method configured for the operation,
			// ignoring case; for example, POST to a GET operation is rejected.
			if (!operation.getMethod().equalsIgnoreCase(request.getMethod())) {
				APIError.unSupportedMethod(request, response);
				return;
			}

			if(!operation.isSupported()) {
				APIError.sendResponse(request, response, 5000, NmsUtil.GetString(APIContainer.noAuthMsg));
				return;
			}
			//Check if the particular module is enabled
			int productId = FrameworkUtil.getProductId();
			// The session stores this flag as a String, so only "true", ignoring case, counts.
			boolean isMSPRequest = request.getSession().getAttribute("isMSPCentralRequest") == null ? false :  Boolean.valueOf((String)request.getSession().getAttribute("isMSPCentralRequest"));
			// The module check applies only for the listed product ids, and not to central, MSP or
			// internal APM requests.
			if((productId == 6 || productId == 1 || productId == 2) && !isCentralAPIRequest && !isMSPRequest && !isInternalAPMRequest && !isModuleEnabled(operation.getModule(),request)){
				OpManagerLogger.printLog(3, "OpManager API:: Access restricted as the module " + operation.getModule() + " is disabled");
				APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.noprivilege"));
				return;
			}

			//Check for the DB backup lock to process any POST request
			if(request.getMethod().equalsIgnoreCase("post") && PureServerUtils.backUpInProcess){
				APIError.dbLocked(request, response);
				return;
			}
			// APIUtil records the operation name and its internal flag before any decision that
			// reads them.
			APIUtil.getInstance().setAPIName(operation.getName());
			APIUtil.getInstance().setInternalAPI(operation.getInternalAPI());
			// An internal API is allowed only for collector-server requests whose reqFrm is CServ
			// or CSConfUpdate, for probe-bound enterprise requests, for sessions marked
			// isAPIClient, or in the RMM edition for URIs in allowedAPIList. That list holds full
			// URIs, so a URI with a /client or /apmplugin prefix does not match it.
			if(APIUtil.getInstance().isInternalAPI()){
					if((!NFAEEUtil.getInstance().isCollectorServer() || (!"CServ".equalsIgnoreCase(request.getParameter("reqFrm"))  && !"CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")))) &&  ( !NCMEEUtil.getInstance().isEnterpriseEdition() || !NCMEEUtil.getInstance().isRequestForProbe(request, response) )){
						boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ?  false : (boolean)request.getSession().getAttribute("isAPIClient");
						if(!isApiclient){
							// The allowed list is built on first use and then kept.
							loadRMMAllowedAPIList();
							if(!NmsUtil.isRMMEdition || !allowedAPIList.contains(uri)){
								APIError.internalAPI(request, response);
								return;
							}
						}
					}
			}
			
			// The flag is read again for all requests; client sessions get their time refreshed in
			// the session.
			boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ?  false : (boolean)request.getSession().getAttribute("isAPIClient");
			if(isApiclient){
				APIUtil.getInstance().setTimeInSession(request.getSession());
			}
			
			// Permission denial is logged before the unauthorized reply is sent.
			if(!skipPermissionScopeCheck && !isAPIAccessibleForUser(operation))
			{
				OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized access of API without permission");
				APIError.unAuthorizedAccess(request, response);
				return;
			}

			// This is the same per-thread map the export step may have filled; the scope handler
			// and the audit step read from it.
			Map threadLocal = (Map) APIThreadLocal.get();
			if(!skipPermissionScopeCheck && operation.getScopeParams() != null && !operation.getScopeParams().isEmpty()) {
				Map respMap = ScopeFWUtil.getInstance().invokeScopeHandler(operation.getScopeParams(), threadLocal, request, response);
				// If the scope handler does not return isAllowedToAccess, access is denied, and
				// paramName names the parameter whose value was rejected.
				boolean isAllowedToAccess = (boolean)respMap.getOrDefault("isAllowedToAccess", false);
				if(!isAllowedToAccess) {
					String errParamName = (String)respMap.get("paramName");

					OpManagerLogger.printLog(1, "OpManagerAPIServlet:: Request blocked due to Unauthorized value of " + errParamName + " param");
					
					// The handler may already have written a reply, so the error is sent only when
					// the response is not yet committed.
					if(!response.isCommitted()){
						APIError.unAuthorizedAccess(request, response);
					}
					return;
				}
			}

			// This is the last gate before dispatch; false means a reply has already been written.
			if(!checkAndValidateOTP(operation, request, response))
			{
				return;
			}

			String reqMethod = request.getMethod();

			if (NmsUtil.isOPMCentral)
			{
				// On a central server, GET requests from an API client that carry eeProbeID are
				// forwarded to DistributedNocUtil, but only for operations that allow probe
				// requests.
				if (isApiclient && (request.getParameter("eeProbeID") != null) &&
					operation.getBooleanProp("ALLOW_EE_PROBE_REQ") && "GET".equals(reqMethod))
				{
					DistributedNocUtil.getInstance().handleCSRequest(request, response);
					return;
				}

				// Operations not allowed in this context are answered as unknown URLs, the same as
				// a bad path.
				if (!APIContainer.isAPIAllowedInContext(operation))
				{
					APIError.unKnownURLErr(request, response);
					return;
				}
			}
			
			// In the enterprise edition, processing stops here whenever handleCSRequest returns
			// false.
			if(NFAEEUtil.getInstance().isEnterpriseEdition() && !NFAEEReportUtil.getInstance().handleCSRequest(request, response, true)){
				return;
			}
			// This list is loaded only on role 1 servers, which is the same condition checked
			// here.
			if(NmsUtil.getServerRole() == 1 && eeCentralRestrictionList.contains(operation.getModulePath() + "/" + operation.getName())){
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			
			operation.getHandler().processRequest(request, response);
			long endTime = System.currentTimeMillis();
			// With auditAPI on, every operation is audited. With it off, only operations whose
			// names are not in auditPostVec are audited.
			if(auditAPI || !apiaccessObj.auditPostVec.contains(operation.getName())){
				
				String userName = null; 
				Long userId = -1L;
				// APM plugin calls are recorded as "System" with user id -1. Other calls take
				// USERNAME and USERID from the per-thread map, parsing USERID from its String
				// form.
				if(apmAuthToken != null){
					userName = "System";
				}else{
					userName = (String) threadLocal.get("USERNAME");
					userId = Long.parseLong((String) threadLocal.get("USERID"));
				}
				
				Properties auditProps = new Properties();
				long ProcessTime = endTime - startTime;
				auditProps.put("StartTime", startTime);
				auditProps.put("EndTime", endTime);
				auditProps.put("ProcessTime", ProcessTime);
				auditProps.put("OperationName",operation.getName());
				auditProps.put("SourceIP", request.getRemoteAddr());
				// Only the leading slash is removed, so "/admin" is recorded as "admin".
				auditProps.put("ModuleName", operation.getModulePath().replaceFirst("/", ""));
				auditProps.put("UserName", userName);
				auditProps.put("UserID", userId);
				// The access channel is chosen in this order: an APM token first, then an API
				// client session, then plain REST.
				if(apmAuthToken != null){
					auditProps.put("AccessVia", "APM Plugin");
				}else if(isApiclient){
					auditProps.put("AccessVia", "Client");
				}else{
					auditProps.put("AccessVia", "REST API");
				}
				apiaccessObj.addAuditLogToObj(auditProps);
				
			}
			OpManagerLogger.printLog(4, "OpManagerAPIServlet:: Request uri : "+operation.getModulePath()+"/"+operation.getName()+" & processing time : "+(endTime - startTime));
		}
		catch (Exception ex) {
			// For a reflective call failure, the wrapped cause's stack trace is printed before the
			// general error is logged and returned.
			if(ex instanceof InvocationTargetException){
				Throwable trow = ((InvocationTargetException)ex).getCause();
				if(trow!=null){
					trow.printStackTrace();
				}
			}
			OpManagerLogger.printErr(1, "OpManager API:: Exception Occured : ", ex);
			APIError.genError(request, response);
		}
		finally {
			// Only a credential bound by this request is flushed, so one that was already on the
			// thread stays in place.
			if(clearCrd) {
				AuthUtil.flushCredentials();
			}
		}

		// An early return inside the try block skips this step. Replication runs only after a
		// normal finish or a caught exception.
		if (NFAEEUtil.getInstance().isEnterpriseEdition()) {
			 NFAEEReportUtil.getInstance().replicateConf(request,response);
		}
	}

	/**
	 * Checks whether the current user has the permission for using the opmanager api.
	 * @param operation
	 * @return
	 */
	public static boolean isAPIAccessibleForUser(ApiOperation operation)
	{
		// Users with intfGroupRestricted are decided entirely by InterfaceGroupUserAccess, and the
		// rules below are skipped.
		if ( ITOMAAAUtil.checkUserPermission("intfGroupRestricted") ) {
			return InterfaceGroupUserAccess.checkAccess(operation);
		}

		Map<Integer, Set<String>> permissionsOnAPI = null;
		Set<String> allowedPermissionForAPI = null;
		Set<String> restrictionPermissionOnAPI = null;

		//In case of Access restriction, accessRestrictPermissions map is not null
		//If current user has any of access restriction permission, we should give permission denial
		Map<Integer, Set<String>> accessRestrictPermissions = operation.getAccessRestrictPermissions();
		// If the user holds any deny permission of an enabled module (or product 0), access is
		// refused before the allow rules are checked.
		if(accessRestrictPermissions != null && !accessRestrictPermissions.isEmpty()) {
			if(ITOMAAAUtil.checkUserHasAnyPermission(getProductsPermissions(accessRestrictPermissions))) {
				return false;
			}
		}

		// An operation with no permission map is open to every user who got this far.
		if(operation.getPermissions() == null || operation.getPermissions().isEmpty()) {
			return true;
		}

		permissionsOnAPI = new HashMap<>(operation.getPermissions());

		// Only the permissions of enabled modules and product 0 count.
		Set<String> apiPermissions = getProductsPermissions(permissionsOnAPI);

		//Allowed permissions exclude the restriction permissions
		allowedPermissionForAPI = new HashSet<>(apiPermissions);
		
		// removeAll returns true only if something was removed, so restrictionPermissionOnAPI
		// stays null when the API lists no restriction permission. Example: API permissions {A,
		// R}, with R a restriction permission, give allowed {A} and restriction {R}.
		if(allowedPermissionForAPI != null && allowedPermissionForAPI.removeAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS)) {

			//Restricted permissions contain only the restriction permissions
			restrictionPermissionOnAPI = new HashSet<>(apiPermissions);
			restrictionPermissionOnAPI.retainAll(ITOMAAAUtil.RESTRICTION_PERMISSIONS);
		}

		// If the API lists only restriction permissions, the allowed set is empty and this direct
		// grant is skipped.
		if(permissionsOnAPI != null && !permissionsOnAPI.isEmpty() && allowedPermissionForAPI != null && !allowedPermissionForAPI.isEmpty()) {

			if(ITOMAAAUtil.checkUserHasAnyPermission(allowedPermissionForAPI)) {

				return true;
			}
		}

		if(restrictionPermissionOnAPI != null) {

			// Continuing the example: a user without A but with R is allowed only if the user's
			// restricted-permission map has an entry for R that shares at least one permission
			// with {A}.
			if(ITOMAAAUtil.checkUserHasAnyPermission(restrictionPermissionOnAPI)) {

				Map<String, Set<String>> restrictedPermissions = ITOMAAAUtil.getRestrictedPermissions(APIUtil.getInstance().getUserId());

				for(String restrictionPermission : restrictionPermissionOnAPI) {

					if(restrictedPermissions.containsKey(restrictionPermission)) {
						if(!Collections.disjoint(restrictedPermissions.get(restrictionPermission),
								allowedPermissionForAPI)) {
							return true;
						}
					}
				}
			}
		}

		// Every case not granted above is refused.
		return false;
	}

	/**
	 * Merges the permission sets of every enabled module id, plus key 0 whether or not it is
	 * enabled. Example: {0:{x}, 5:{y}} with module 5 disabled gives {x}. An empty map gives an
	 * empty set.
	 */
	public static Set<String> getProductsPermissions(Map<Integer, Set<String>> permissionsOnAPI) {

		Set<String> permissionForModules = new HashSet<>();

		Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds();

		for(Integer permissionProductId : permissionsOnAPI.keySet()) {

			if(enabledModuleIds.contains(permissionProductId) || permissionProductId == 0) {
				permissionForModules.addAll(permissionsOnAPI.get(permissionProductId));
			}
		}

		return permissionForModules;
	}

	
	
	/** Construct Credential from apikey for API Authentication */
	
	public void constructCredential(HttpServletRequest request, String apikey) throws Exception{
		// An API key that already has a cached Credential is left untouched.
		if(NFAAPICredentialHandler.GROUPLIST.containsKey(apikey)){
			return;
		}
		// The user id and the role name both come from the API key record; the role name is used
		// below to find implied roles.
		long userId = ApiDBUtil.getInstance().getuID(apikey);
		String role = ApiDBUtil.getInstance().getUserRole(apikey);	  
		String uname ="";
		Long loginId = new Long(0);
		Long accId = new Long(0);
		Long localeId = -1L;
		Long sessionId = -1L;
		DataObject accountDobj = null;
		String serviceName = "System";
		Locale locale = Locale.getDefault();
		Calendar now = Calendar.getInstance();
		TimeZone timeZone = now.getTimeZone();
		String hostadd = request.getRemoteAddr();
		
		// Reads the login name, login id and account id of the user from the login, account and
		// service tables.
		try{
			List<String> accountTables = new ArrayList<String>();
			accountTables.add("AaaLogin");
			accountTables.add("AaaAccount");
			accountTables.add("AaaService");
			Criteria criteria = new Criteria(new Column("AaaLogin","USER_ID"), userId , 0);
		    accountDobj = DataAccess.get(accountTables, criteria);
		}catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    uname = (String)accountDobj.getFirstValue("AaaLogin", "NAME");
	    loginId = (Long)accountDobj.getFirstValue("AaaLogin", "LOGIN_ID");
	    accId = (Long)accountDobj.getFirstValue("AaaAccount", "ACCOUNT_ID");
	    
	    List<String> toRet = new ArrayList<String>();
	     try {

            // Collects the names of the roles authorized for this login name through the account
            // tables. Each name is put at the front, so the list is in the reverse of row order.
            SelectQuery query  =  new SelectQueryImpl(new Table("AaaRole"));
            query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" },
                    new String[] { "ROLE_ID" }, 2));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" },
                    new String[] { "ACCOUNT_ID" }, 2));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" },
                    new String[] { "LOGIN_ID" }, 2));
            query.addSelectColumn(new Column(null, "*"));
            Criteria c1 = new Criteria(new Column("AaaLogin", "NAME"),uname, 0);
            query.setCriteria(c1);
            DataObject dob = DataAccess.get(query);
	        Iterator<Row> it =  dob.getRows("AaaRole");
            while (it.hasNext()) {
                    Row r = it.next();
                    toRet.add(0,(String)r.get("NAME"));
            }  
	     }catch(Exception ex){
	    	ex.printStackTrace();
	     }
	     
	     // Finds the id of the role named by ApiDBUtil, with the last matching row winning. It
	     // then appends the name of each role implied by it, unless that name is already in the
	     // list.
	     try{
	    	 SelectQuery query  =  new SelectQueryImpl(new Table("AaaRole"));
             String[] roleIdCol = {"ROLE_ID"};
             query.addJoin(new Join("AaaRole", "AaaImpliedRole", roleIdCol, roleIdCol, 1));
             query.addSelectColumn(new Column(null, "*"));
             DataObject roleDO = (DataObject)NetFlowPersistenceRemote.getPersistence().get(query);
             Iterator<Row> roleRows = roleDO.getRows("AaaRole",new Criteria(new Column("AaaRole", "NAME"), role, 0));
             Row roleRow;
             Long roleID = null;
             Long impRoleId;
             while (roleRows.hasNext()) {
                     roleRow = roleRows.next();
                     roleID = (Long) roleRow.get("ROLE_ID");
             }
             Iterator<Row> impRoleRows = roleDO.getRows("AaaImpliedRole",new Criteria(new Column( "AaaImpliedRole", "ROLE_ID"), roleID, 0));
             while (impRoleRows.hasNext()) {
                     Row impRoleRow = impRoleRows.next();
                     impRoleId = (Long) impRoleRow.get("IMPLIEDROLE_ID");
                     roleRows = roleDO.getRows("AaaRole", new Criteria(new Column("AaaRole", "ROLE_ID"), impRoleRow.get("IMPLIEDROLE_ID"), 0));
                     if (roleRows.hasNext()) {
                             Row roleRow1 = roleRows.next();
                             if (!toRet.contains((String)roleRow1.get("NAME"))) {
                                     toRet.add((String)roleRow1.get("NAME"));
                             }
                     }
             }
	     }catch(Exception ex ){
	    	 ex.printStackTrace();
	     }
	     // The credential gets session and locale ids of -1, the "System" service, the server's
	     // default locale and time zone, and the caller's remote address, and is cached in
	     // GROUPLIST under the key.
	     Credential cr = new Credential(userId, loginId, accId, sessionId,
	    	localeId, uname, serviceName, hostadd, timeZone, locale, toRet);
	     NFAAPICredentialHandler.GROUPLIST.put(apikey, cr);
	}
	
	/** URLDecoding the ParamValue for Export Form */
	public String getDecodedString(String paramValue) throws Exception {
		// Standard UTF-8 form decoding: "a%20b+c" becomes "a b c". If decoding throws, for example
		// on null or a malformed escape, the exception is printed and the input is returned
		// unchanged.
		try {
			paramValue = URLDecoder.decode(paramValue, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramValue;
	}
	
	/**
	 * Paths refused on role 1 servers. Unlike the other loaders this one has no null check, so
	 * each call replaces the set.
	 */
	private static void loadEECentralRestrictionList(){
		eeCentralRestrictionList = new HashSet<String>();
		eeCentralRestrictionList.add("/discovery/addDiscoveryProfile");
		eeCentralRestrictionList.add("/ncmtags/associateTagtoResource");
		eeCentralRestrictionList.add("/ncmtags/addCredentialRule");
		eeCentralRestrictionList.add("/ncmdevice/unmanage");
		eeCentralRestrictionList.add("/ncmdevice/manage");
		eeCentralRestrictionList.add("/ncmdevice/addCustomTerminalDevice");
		eeCentralRestrictionList.add("/ncmdevice/updateSNMPMapping");
		eeCentralRestrictionList.add("/ncmdevice/updateDevSummary");
		eeCentralRestrictionList.add("/ncmdevice/changeDeviceTemplate");
		eeCentralRestrictionList.add("/ncmdevice/updateIpAddress");
		eeCentralRestrictionList.add("/ncmdevice/exeChangeDetection");
		eeCentralRestrictionList.add("/ncmdevice/exeLabelCurrConfig");
		eeCentralRestrictionList.add("/ncmdevice/uploadConfigDevices");
		eeCentralRestrictionList.add("/ncmdevice/exeUploadConfig");
		eeCentralRestrictionList.add("/ncmdevice/updateHostUsingSNMP");
		eeCentralRestrictionList.add("/ncmdevice/deleteDevice");
		eeCentralRestrictionList.add("/ncmdevice/updateDNS");
		eeCentralRestrictionList.add("/ncmdevice/updateHostNamefromFile");
		eeCentralRestrictionList.add("/ncmdevice/updateHostNamefromFileImp");
		eeCentralRestrictionList.add("/ncmdevice/executePromotedAction");
		eeCentralRestrictionList.add("/ncmdevice/bulkExecuteCommands");
		eeCentralRestrictionList.add("/ncmdevice/doSyncPasswords");
		eeCentralRestrictionList.add("/ncmdevice/checkPMPEnabled");
		eeCentralRestrictionList.add("/ncmdevice/updateNCMInterfaceDetails");
		eeCentralRestrictionList.add("/ncmdevice/discoverVlanDetails");
		eeCentralRestrictionList.add("/ncmdevice/addCustomTerminalDeviceGroup");
		eeCentralRestrictionList.add("/ncmconfig/exeConfigSyncAction");
		eeCentralRestrictionList.add("/ncmconfig/addChangeRule");
		eeCentralRestrictionList.add("/ncmconfig/exeNewDraft");
		eeCentralRestrictionList.add("/ncmconfig/exeAssocRulefromDevSnap");
		eeCentralRestrictionList.add("/ncmconfig/changeAssocDev");
		eeCentralRestrictionList.add("/ncmconfig/exeAuthorize");
		eeCentralRestrictionList.add("/ncmconfig/assocLabel");
		eeCentralRestrictionList.add("/ncmconfig/exeSetasBaseLine");
		eeCentralRestrictionList.add("/ncmconfig/exeComplianceCheck");
		eeCentralRestrictionList.add("/ncmconfiglets/getMKeyObjectList");
		eeCentralRestrictionList.add("/ncmconfiglets/execAPI");
		eeCentralRestrictionList.add("/ncmconfiglets/execAPIAndGetResult");
		eeCentralRestrictionList.add("/ncmbackup/exeBackup");
		eeCentralRestrictionList.add("/ncmbackup/addScheduleforConfig");
		eeCentralRestrictionList.add("/ncmcompliance/addRule");
		eeCentralRestrictionList.add("/ncmcompliance/addRuleGroup");
		eeCentralRestrictionList.add("/ncmcompliance/associateToPolicy");
		eeCentralRestrictionList.add("/ncmcompliance/addCompPolicy");
		eeCentralRestrictionList.add("/ncmcompliance/exeValidateRule");
		eeCentralRestrictionList.add("/ncmcompliance/reviewPCI");
		eeCentralRestrictionList.add("/ncmsettings/updateSSHSettings");
		eeCentralRestrictionList.add("/ncmsettings/updateSCPDetails");
		eeCentralRestrictionList.add("/ncmsettings/importSSHKey");
		eeCentralRestrictionList.add("/ncmsettings/assocCredential");
		eeCentralRestrictionList.add("/ncmsettings/execConfiglet");
		eeCentralRestrictionList.add("/ncmsettings/syncPassword");
		eeCentralRestrictionList.add("/ncmsettings/addDiscoveredResources");
		eeCentralRestrictionList.add("/ncmsettings/addDevice");
		eeCentralRestrictionList.add("/ncmsettings/addDiscovery");
		eeCentralRestrictionList.add("/ncmsettings/addReviewer");
		eeCentralRestrictionList.add("/ncmsettings/updateSysLocationDesc");
		eeCentralRestrictionList.add("/ncmsettings/importDevices");
		eeCentralRestrictionList.add("/ncmsettings/discoverDeviceFile");
		eeCentralRestrictionList.add("/ncmsettings/approveRequest");
		eeCentralRestrictionList.add("/ncmsettings/updateSysOIDForResources");
		eeCentralRestrictionList.add("/ncmsettings/addSharedProfile");
		eeCentralRestrictionList.add("/ncmsettings/saveandTestResult");
	}
	
	/**
	 * Full request URIs that internal-API calls may still use in the RMM edition; the set is built
	 * once on first use.
	 */
	private static void loadRMMAllowedAPIList(){
		if(allowedAPIList == null){
			allowedAPIList = new HashSet<>();
			allowedAPIList.add("/api/json/admin/addCustomerInfo");
			allowedAPIList.add("/api/json/admin/addProbe");
			allowedAPIList.add("/api/json/admin/deleteCustomer");
			allowedAPIList.add("/api/json/admin/deleteProbe");
			allowedAPIList.add("/api/json/admin/deleteUser");
			allowedAPIList.add("/api/json/admin/getCustomerInfo");
			allowedAPIList.add("/api/json/admin/getProbeDetails");
			allowedAPIList.add("/api/json/admin/getUserDetails");
			allowedAPIList.add("/api/json/admin/listCustomerNames");
			allowedAPIList.add("/api/json/admin/listProbes");
			allowedAPIList.add("/api/json/admin/updateCustomer");
			allowedAPIList.add("/api/json/admin/updateProbeDetails");
			allowedAPIList.add("/api/json/nfausers/getAllUsers");
			allowedAPIList.add("/api/json/v2/admin/addUser");
			allowedAPIList.add("/api/json/v2/admin/getPasswordPolicy");
			allowedAPIList.add("/api/json/v2/admin/updateUserConfiguration");
			allowedAPIList.add("/api/json/admin/configureNATSettings");
			allowedAPIList.add("/api/json/admin/getNATSettings");
			allowedAPIList.add("/api/json/admin/GetRebrandDetails");
			allowedAPIList.add("/api/json/admin/rebrandOpManager");
			allowedAPIList.add("/api/json/v2/admin/addOrUpdatePasswordPolicy");
			allowedAPIList.add("/api/json/admin/registerLicense");
			allowedAPIList.add("/api/json/admin/importSSLCertificate");
			allowedAPIList.add("/api/json/admin/updateLanguageSettings");
			allowedAPIList.add("/api/json/v2/admin/assignNewPassword");
			allowedAPIList.add("/api/json/admin/changePassword");
		}
	}
	/**
	 * Paths refused to operator users with bvRestricted on these editions, and to any operator
	 * user on a central server once this set has been loaded.
	 */
	private void loadOPMBVRestrictionList(){
		if(opmBVRestrictionList == null){
			opmBVRestrictionList = new HashSet<String>();
			opmBVRestrictionList.add("/admin/getSMSGatewayConfiguration");
			opmBVRestrictionList.add("/admin/getInBuiltSMSGateways");
			opmBVRestrictionList.add("/admin/getMailVariables");
			opmBVRestrictionList.add("/admin/isMailServerConfigured");
			opmBVRestrictionList.add("/admin/checkNProfile");
			opmBVRestrictionList.add("/admin/updateNotificationProfileStatus");
			opmBVRestrictionList.add("/admin/getWebAlarmSoundFiles");
			opmBVRestrictionList.add("/admin/listWebAlarmUsers");
			opmBVRestrictionList.add("/admin/saveWebAlarmSoundFile");
			opmBVRestrictionList.add("/admin/getSlackChannels");
			opmBVRestrictionList.add("/admin/getSlackUsers");
			opmBVRestrictionList.add("/admin/getServiceNowDefaultLogaTicketValues");
			opmBVRestrictionList.add("/admin/getServiceNowLogaTicketSubcategory");
			opmBVRestrictionList.add("/admin/getServiceNowLogaTicketTechnicians");
			opmBVRestrictionList.add("/admin/refreshSDPTicketFields");
			opmBVRestrictionList.add("/admin/getDefaultLogaTicketValues");
			opmBVRestrictionList.add("/admin/getLogaTicketSubcategory");
			opmBVRestrictionList.add("/admin/getLogaTicketItems");
			opmBVRestrictionList.add("/admin/getLogaTicketTechnicians");
			opmBVRestrictionList.add("/admin/getSDPOnDemandCategories");
			opmBVRestrictionList.add("/admin/getSDPOnDemandSubCategories");
			opmBVRestrictionList.add("/admin/getSDPOnDemandItems");
			opmBVRestrictionList.add("/admin/getSDPOnDemandGroups");
			opmBVRestrictionList.add("/admin/getSDPOnDemandTechnicians");
			opmBVRestrictionList.add("/admin/checkForAddon");
			opmBVRestrictionList.add("/admin/getJiraIssueTypes");
			opmBVRestrictionList.add("/admin/getJiraProjects");
			opmBVRestrictionList.add("/admin/getJiraIssueFields");
			opmBVRestrictionList.add("/admin/listCredentials");
		}
	}
	
	/**
	 * Checks whether the Module is enabled
	 * @param request
	 * @param module
	 * @return
	 */
	public boolean isModuleEnabled(String module,HttpServletRequest request){
		// "GENERAL" modules are always enabled.
		if(module.equals("GENERAL")){
			return true;
		}
		// Access is granted if any listed module is enabled in the session. Example: "A,B" checks
		// the session attributes enableAModule and enableBModule. Names are not trimmed, so "A, B"
		// checks "enable BModule".
		String[] modules = module.split(",");
		for(String eachModule : Arrays.asList(modules)){
			String key = "enable"+eachModule+"Module";
			if(Boolean.valueOf((String)request.getSession().getAttribute(key))){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Paths refused on a central server to users with bvRestricted.
	 */
	private void loadEECentralBVRestrictionList() {
		if(eeCentralBVRestrictionList == null){
			eeCentralBVRestrictionList = new HashSet<String>();
			eeCentralBVRestrictionList.add("/admin/getNProfile");
			eeCentralBVRestrictionList.add("/admin/addNProfile");
			eeCentralBVRestrictionList.add("/admin/testNProfile");
			eeCentralBVRestrictionList.add("/admin/updateNProfile");
			eeCentralBVRestrictionList.add("/admin/checkNProfile");
			eeCentralBVRestrictionList.add("/admin/updateNotificationProfileStatus");
			eeCentralBVRestrictionList.add("/admin/getMailVariables");
			eeCentralBVRestrictionList.add("/admin/getProfileCriteriaList");
			eeCentralBVRestrictionList.add("/admin/getWebAlarmSoundFiles");
			eeCentralBVRestrictionList.add("/admin/listWebAlarmUsers");
			eeCentralBVRestrictionList.add("/admin/saveWebAlarmSoundFile");
			eeCentralBVRestrictionList.add("/admin/listNotificationProfiles");
			eeCentralBVRestrictionList.add("/admin/deleteNotificationProfile");
			eeCentralBVRestrictionList.add("/admin/getInBuiltSMSGateways");
			eeCentralBVRestrictionList.add("/admin/getSMSGatewayConfiguration");
			eeCentralBVRestrictionList.add("/admin/getSlackChannels");
			eeCentralBVRestrictionList.add("/admin/getSlackUsers");
			eeCentralBVRestrictionList.add("/admin/getServiceNowDefaultLogaTicketValues");
			eeCentralBVRestrictionList.add("/admin/getServiceNowLogaTicketSubcategory");
			eeCentralBVRestrictionList.add("/admin/getServiceNowLogaTicketTechnicians");
			eeCentralBVRestrictionList.add("/admin/refreshSDPTicketFields");
			eeCentralBVRestrictionList.add("/admin/getDefaultLogaTicketValues");
			eeCentralBVRestrictionList.add("/admin/getLogaTicketSubcategory");
			eeCentralBVRestrictionList.add("/admin/getLogaTicketItems");
			eeCentralBVRestrictionList.add("/admin/getLogaTicketTechnicians");
			eeCentralBVRestrictionList.add("/admin/getSDPOnDemandCategories");
			eeCentralBVRestrictionList.add("/admin/getSDPOnDemandSubCategories");
			eeCentralBVRestrictionList.add("/admin/getSDPOnDemandItems");
			eeCentralBVRestrictionList.add("/admin/getSDPOnDemandGroups");
			eeCentralBVRestrictionList.add("/admin/getSDPOnDemandTechnicians");
			eeCentralBVRestrictionList.add("/admin/checkForAddon");
			eeCentralBVRestrictionList.add("/admin/getJiraIssueTypes");
			eeCentralBVRestrictionList.add("/admin/getJiraProjects");
			eeCentralBVRestrictionList.add("/admin/getJiraIssueFields");
		}
	}

	 /**
	  * Paths refused when SAML is enabled and other authentication is disabled; loaded on every
	  * server.
	  */
	 private void loadSamlAuthnRestrictionList() {
		if(samlAuthnRestrictionList == null){
			samlAuthnRestrictionList = new HashSet<String>();
			samlAuthnRestrictionList.add("/admin/saveSingleSignonDetails");
			samlAuthnRestrictionList.add("/admin/fetchSingleSignonDetails");
			samlAuthnRestrictionList.add("/admin/testSingleSignon");
			samlAuthnRestrictionList.add("/admin/addDomain");
			samlAuthnRestrictionList.add("/admin/addDomainselGroups");
			samlAuthnRestrictionList.add("/admin/modifyDomainSelGroups");
			samlAuthnRestrictionList.add("/admin/deleteDomainSelGroups");
			samlAuthnRestrictionList.add("/admin/updateSelDomainDetails");
			samlAuthnRestrictionList.add("/admin/deleteDomain");
			samlAuthnRestrictionList.add("/admin/updateDomainDetails");
			samlAuthnRestrictionList.add("/nfaadmin/confRadiusSettings");
		}
	}

    /**
     * Paths served only on RMM central; other MSP central servers refuse them.
     */
    private void loadRMMOnlyAPIList(){
        if(rmmOnlyAPIList == null){
            rmmOnlyAPIList = new HashSet<String>();
            rmmOnlyAPIList.add("/device/getManagedEndpoints");
            rmmOnlyAPIList.add("/admin/getLicenseInfo");
            rmmOnlyAPIList.add("/discovery/deleteEndpoint");
            rmmOnlyAPIList.add("/admin/listProbeDetails");
            rmmOnlyAPIList.add("/dashboard/getActiveAlarmsCountBySeverity");
            rmmOnlyAPIList.add("/dashboard/getDeviceCountBySeverity");
            rmmOnlyAPIList.add("/dashboard/getDeviceCountByCategory");
            rmmOnlyAPIList.add("/device/listEndpoints");
            rmmOnlyAPIList.add("/admin/listProbeDetailsOfCustomer");
            rmmOnlyAPIList.add("/admin/getProbeMachineDetails");
        }
    }

	/**
	 * Dashboard paths refused to operator users on MSP and RMM probes.
	 */
	private void loadDashboardOperatorRestrictionList(){
		if(dashboardOperatorRestrictionList == null){
			dashboardOperatorRestrictionList = new HashSet<String>();
			dashboardOperatorRestrictionList.add("/dashboard/addWidgets");
			dashboardOperatorRestrictionList.add("/dashboard/deleteDashboard");
			dashboardOperatorRestrictionList.add("/dashboard/deleteWidget");
			dashboardOperatorRestrictionList.add("/dashboard/embedWidget");
			dashboardOperatorRestrictionList.add("/dashboard/editWidget");
			dashboardOperatorRestrictionList.add("/dashboard/updateDashboardLayout");
			dashboardOperatorRestrictionList.add("/dashboard/updateWidget");
			dashboardOperatorRestrictionList.add("/dashboard/createDashboard");
			dashboardOperatorRestrictionList.add("/dashboard/showWidgets");
		}
	}

	private static boolean checkAndValidateOTP(ApiOperation operation, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// OTP is asked for only when two-factor authentication is on and the operation sets
			// OTP_REQUIRED; otherwise the request passes.
			if (!TFAUtil.isTFAEnabled() || !operation.getBooleanProp("OTP_REQUIRED"))
			{
				return true;
			}
			// OTPManager decides and writes any challenge or error reply itself; false makes the
			// caller stop.
			return OTPManager.getInstance().handleTFA(request, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure is answered with code 5000 and the unknown-error text, and false is
			// returned so the caller writes nothing more.
			APIError.sendResponse(request, response, 5000, NmsUtil.GetString("webclient.general.unknownerror"));
			return false;
		}
	}
}
