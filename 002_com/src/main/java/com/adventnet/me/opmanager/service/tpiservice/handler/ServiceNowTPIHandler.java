/*
 * Connects OpManager with a ServiceNow instance. It checks connectivity in both directions,
 * installs scripts, tables and columns in ServiceNow, and raises, annotates, reopens and closes
 * incidents for alarms. It also sends events and pushes managed devices and their child components
 * into the CMDB. Almost every remote call goes through one static ServiceNowService, whose stored
 * TPISettings supply the server URL, user name and password, except where a method receives
 * credentials for a connection not yet saved. Ticket and asset mappings are kept locally through
 * ServiceNowDao and TPIDao. setService has to run before most methods, because they dereference
 * the static service directly.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.service.tpiservice.constants.ServiceNowConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAsset;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowAssetModel;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowEvents;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowGroup;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowHostDetails;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowItem;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowMIDServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowPriority;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowScript;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowSubCategory;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowTechnician;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowUserRoles;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitch;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowFCSwitchPort;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowHyperVVm;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixCluster;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStorageContainer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixStoragePool;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowNutanixVM;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCS;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSBladeServer;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSChassis;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowUCSRackUnit;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVCenter;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareHost;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.asset.ServiceNowVMWareVM;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.ServiceNowDao;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.ServiceNowAssetUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.TPIAlertUtil;
import com.adventnet.me.opmanager.service.tpiservice.service.ServiceNowService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.start.StartupUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler reached through getInstance. Every field is static, so all instances share the
 * same service, loggers, site list and connection flag.
 */
public class ServiceNowTPIHandler implements TPIHandlerInterface{
	
	/**
	 * Both default loggers take the class name, so until setLogger runs they resolve to the same
	 * logger. setService swaps in the service's own pair.
	 */
	private static Logger tpilogout = Logger.getLogger(ServiceNowTPIHandler.class.getName()); 
	private static Logger tpilogerr = Logger.getLogger(ServiceNowTPIHandler.class.getName());
	
	/**
	 * Shared by static and instance methods alike. Replacing it through setService changes the
	 * target of every later ServiceNow call in the process.
	 */
	private static ServiceNowService service;
	/**
	 * Filled by updateIncidentLocation after it has made sure the location record exists in
	 * ServiceNow. Each call appends, with no check for a name already in the list.
	 */
	private static final List<String> SITE_DETAILS=new ArrayList<>();
	/**
	 * Last known reachability of ServiceNow. sendServiceNowAlert clears it when ticket processing
	 * gets error 5404. It is set again at the start of canConnectServiceNowFromOpm, after any
	 * successful pass of processServiceNowTicket, and by resetServiceNowinDB.
	 */
	public static boolean isServiceNowConnected = true;
	
	/**
	 * Returns the shared static service, which setService has already cast to ServiceNowService.
	 */
	public ServiceNowService getService()
	{
		return ServiceNowTPIHandler.service;
	}
	
	/**
	 * Stores the service for every caller of this class. The cast requires a ServiceNowService, so
	 * any other TPIService fails with ClassCastException before the loggers are adopted.
	 */
	@Override
	public void setService(TPIService service)
	{
		ServiceNowTPIHandler.service = (ServiceNowService)service;
		setLogger(service.getTpilogout(),service.getTpilogerr()); 
	}
	
	/**
	 * Replaces the class-wide loggers, so every instance and static method logs through the given
	 * pair from then on.
	 */
	@Override
	public void setLogger(Logger tpilogout,Logger tpilogerr)
	{
		ServiceNowTPIHandler.tpilogout=tpilogout;
		ServiceNowTPIHandler.tpilogerr=tpilogerr;
	}
	
	/**
	 * Lazily created singleton. getInstance tests for null once without the lock and once inside
	 * it, so two threads racing on the first call still end up with one handler.
	 */
	private static ServiceNowTPIHandler handle = null;
	public static ServiceNowTPIHandler getInstance() {
        if (handle == null) {
        	synchronized (ServiceNowTPIHandler.class) {
        		handle = (handle == null) ? new ServiceNowTPIHandler()
        				: handle; 
			} 
		}
        return handle;
    }
	
	/**
	 * Tests login with the saved settings rather than with passed-in credentials. A TPIException
	 * is logged and rethrown with its own code; any other failure becomes the connection_fail
	 * message with code 7030.
	 */
	public boolean canConnectToServiceNow() throws TPIException
	{
		try
		{
			boolean isConnected = service.canConnectToServiceNow(service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			return isConnected;
		}
		catch(TPIException ex)
		{
			tpilogout.log(Level.INFO,"Cannot connect to ServiceNow "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 7030);
		}
	}
	
	/**
	 * Boolean.parseBoolean gives false for a missing or non-"true" ServiceNowReopenTicket value.
	 * As a result, the entity's ticket mapping is removed unless reopening is switched on, and is
	 * kept when it is.
	 */
	public void removeTicketMappingForEntity(String entity) {
		boolean reopenFlag = Boolean.parseBoolean(ServiceNowDao.getAddonPropValue("ServiceNowReopenTicket"));
		if(!reopenFlag) {
			ServiceNowDao.removeTicketMappingForEntity(entity);
		}
	}
	
	/**
	 * Fetches the role list, passing user both as the login and as the last argument. Returns true
	 * at the first role whose name equals "admin" in any letter case. A null role object or an
	 * empty list yields false. Any TPIException, 403 or otherwise, is swallowed and leaves the
	 * result false. Other exceptions become error_checking_role with code 7030.
	 */
	private boolean checkAdminUser(String url, String user, String pass) throws TPIException {
		boolean isAdmin = false;
		try {
			ServiceNowUserRoles roles = service.getUserRoleList(url, user, pass, user);
			if(roles!=null) {
				if(roles.getRoles()!=null &&!roles.getRoles().isEmpty()) {
					for(ServiceNowUserRoles.Roles iter : roles.getRoles()) {
						if(iter.getRoleName().equalsIgnoreCase("admin")) {
							isAdmin = true;
							break;
						}
					}
				}
			}
		}
		catch (TPIException ex) {
			if(ex.getErrorCode()==403) {
				isAdmin = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_checking_role"), 7030);
		}
		return isAdmin;
	}

	/**
	 * Marks ServiceNow unreachable and pushes a UI alert. The alert text is the connection_fail
	 * message, a line break, then the configured server URL. processServiceNowTicket calls this
	 * when it gets error 5404.
	 */
	private void sendServiceNowAlert() 
	{
		isServiceNowConnected = false;
		new TPIAlertUtil(TPIConstants.SN_ERROR_CODES.get("connection_fail")+"\n ServiceNow : "+service.getTpiSettings().getServerURL(), "sendTPIAlert", false).sendAlertToUI();
	}
	
	/**
	 * Each PROPSMAP entry maps a request parameter name to the property name stored in TPIProps. A
	 * missing or empty parameter is stored as "". In NetFlow, FWA or NCM builds a non-empty
	 * autoSync is always stored as "false"; for example, autoSync=true in an NCM build gives the
	 * mapped name with value "false". If anything throws, the list built so far is returned.
	 */
	public List<TPIProps> setDetailsInPropsList(HttpServletRequest request) {
		List<TPIProps> propsModel = new ArrayList<>();
        TPIProps newProps = null;
        try {
            Map<String, String> propsMap = ServiceNowConstants.PROPSMAP;
            for (Map.Entry<String, String> entry : propsMap.entrySet()) {
                if (request.getParameter(entry.getKey()) == null || request.getParameter(entry.getKey()).equals("")) {
                    newProps = new TPIProps(entry.getValue(), "");
                } else {
                	if(entry.getKey().equals("autoSync") && (NmsUtil.isNetFlow || NmsUtil.isFWA || NmsUtil.isNCM)) {
                		newProps = new TPIProps(entry.getValue(), "false");
                	}
                	else {
                		newProps = new TPIProps(entry.getValue(), request.getParameter(entry.getKey()));
                	}
                }
                propsModel.add(newProps);
            }
        } catch (Exception e) {
            tpilogout.log(Level.INFO, "Error while settings props in model from request. " + e.getMessage());
            e.printStackTrace();
        }
        return propsModel;
	}
	
	/**
	 * A saved ServiceNowEventEnabled property decides on its own when present, parsed with
	 * Boolean.parseBoolean. Only without it does the opmServiceNowEvent environment variable
	 * count, and only the value "true" in any letter case enables events.
	 */
	public boolean isEventsEnabled() {
		TPIProps prop = service.getTpiSettings().getTPIPropWithKey("ServiceNowEventEnabled");
		if(prop!=null) {
			return Boolean.parseBoolean(prop.getValue());
		}
		return (System.getenv("opmServiceNowEvent")!=null && System.getenv("opmServiceNowEvent").equalsIgnoreCase("true"));
	}
	
	/**
	 * Installs or refreshes a scripted REST API definition and a POST operation under it that runs
	 * check_opm_script. Returns the definition's base URI. The definition is written first because
	 * the operation refers to it by name through setWeb_service_definition. If the definition
	 * result has no sys id, the method returns "" but still attempts the operation. Errors other
	 * than TPIException become update_script.
	 */
	public String createOpmConnectionCheckScriptInSN(String url, String user, String pass) throws TPIException {
		String restAPIUrl = "";
		try {
			ServiceNowScript restAPI = new ServiceNowScript();
			restAPI.setName("opmanager_connect_script_v1");
			restAPI.setSys_class_name("sys_ws_definition");
			restAPI.setActive(true);
			ServiceNowScript resultScript = addOrUpdateScript(restAPI,url,user,pass);
			if(resultScript!=null  && resultScript.getSys_id()!=null) {
				restAPIUrl = resultScript.getBase_uri();
				tpilogout.log(Level.INFO, "Rest API Script opmanager_connect_script_v1 has been updated in ServiceNow");
			}
			ServiceNowScript restAPIService = new ServiceNowScript();
			restAPIService.setName("checkopm_script_v1");
			restAPIService.setOperation_script(ServiceNowConstants.check_opm_script);
			restAPIService.setWeb_service_definition("opmanager_connect_script_v1");
			restAPIService.setMethodType("POST");
			restAPIService.setSys_class_name("sys_ws_operation");
			restAPIService.setActive(true);
			resultScript = addOrUpdateScript(restAPIService,url,user,pass);
			if(resultScript!=null  && resultScript.getSys_id()!=null) {
				tpilogout.log(Level.INFO, "Rest API Service "+restAPIService.getName()+" has been updated in ServiceNow");
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Exception while creating Scripted Rest API and Service "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("update_script"),7030);
		}
		return restAPIUrl;
	}
	
	/**
	 * Runs the checks in sequence, each only when the previous one passed: login, creating and
	 * deleting a test incident, then the admin role. A non-admin must also be able to read
	 * categories, groups and priorities, otherwise the TPIException from that read propagates. The
	 * map holds canConnect and isAdmin; isAdmin stays false whenever an earlier step failed. The
	 * connection flag is reset to true before any check runs.
	 */
	public Map<String, Boolean> canConnectServiceNowFromOpm(String url, String user, String pass) throws TPIException
	{
		isServiceNowConnected = true;
		boolean canConnect = false;
		Map<String, Boolean> returnMap = new HashMap<>();
		try
		{
			canConnect = service.canConnectToServiceNow(url, user, pass);
			boolean isSuccess = false;
			if(canConnect) {
				//Try creating an incident and then deleting
				isSuccess = checkIncidentCreation(url,user,pass);
			}
			boolean isAdmin = false;
			if(canConnect && isSuccess) {
				isAdmin = checkAdminUser(url,user,pass);	
				if(!isAdmin){
					checkForMetaData(url,user,pass);
				}
			}
			returnMap.put("canConnect", canConnect);
			returnMap.put("isAdmin", isAdmin);
			return returnMap;
		}
		catch (TPIException ex) 
		{
			throw ex; 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 7030);
		}
	}
	
	/**
	 * Only probes read access. The three lists fetched are discarded, so the method either returns
	 * true or throws, and non-TPI failures become connection_fail.
	 */
	private static boolean checkForMetaData(String url, String user,String pass) throws TPIException
	{
		boolean canGetAllData = true;
		try {
			service.getAllCategories(url, user, pass);
			service.getAllGroups(url, user, pass);
			service.getAllPriorities(url, user, pass);
			return canGetAllData;
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 7030);
		}
	}
	
	/**
	 * Proves write access by creating a test incident (state 1, active, caller set to the login
	 * user) and deleting it straight away. The delete runs only when a non-empty sys id came back.
	 * The result is true unless one of the calls throws.
	 */
	private static boolean checkIncidentCreation(String url, String user,String pass) throws TPIException
	{
		boolean isRaised = true;
		try {
			ServiceNowRequest request = new ServiceNowRequest();
			request.setShort_description("Test Incident");
			request.setDescription("Test Incident from OpManager");
			request.setState(1);
			request.setActive(true);
			request.setCaller_id(user);
			request = service.createTestRequest(request, url, user, pass);
			if(request.getSys_id()!=null && !request.getSys_id().equals("")) {
				isRaised = true;
				service.deleteTestRequest(request.getSys_id(), url, user, pass);
			}
			return isRaised;
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("connection_fail"), 7030);
		}
	}
	
	/**
	 * Looks the script up first. A null result or a null or empty sys id means add. Otherwise the
	 * found sys id is copied into the passed script object, changing the caller's object, and the
	 * record is updated. Every exception, TPIException included, is rewrapped as
	 * add_or_update_script_failed with the cause message appended and code 7030, so the original
	 * error code does not reach callers.
	 */
	private ServiceNowScript addOrUpdateScript(ServiceNowScript script, String url, String user, String pass) throws TPIException {
		try {
			ServiceNowScript checkScript = service.checkForScript(script,url,user,pass);
			ServiceNowScript resultScript;
			if(checkScript==null || checkScript.getSys_id() == null || checkScript.getSys_id().equals("")) {
				tpilogout.log(Level.INFO, "Script "+script.getName()+" is not present. Hence adding");
				resultScript =  service.addScript(script,url,user,pass);
			}
			else
			{
				tpilogout.log(Level.INFO, "Script "+script.getName()+" is present. Hence updating");
				script.setSys_id(checkScript.getSys_id());
				resultScript =  service.updateScript(script,url,user,pass);
			}
			if(resultScript!=null  && resultScript.getSys_id()!=null)
			{
				tpilogout.log(Level.INFO, "Script "+resultScript.getName()+" has been added or updated successfully");
			}
			return resultScript;
		}
		catch(Exception ex) {
			tpilogout.log(Level.INFO, "Exception while adding or updating script in ServiceNow "+ex.getMessage());
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("add_or_update_script_failed")+"\n"+ex.getMessage(),7030);
		}
	}

	/**
	 * Asks ServiceNow, through the given connect script and MID server, to call back into
	 * OpManager. It tries up to four addresses and stops at the first that works: manual host URL,
	 * browser URL, local host name, local host address. The last two pass port and protocol
	 * separately. A missing or empty API key throws rev_conn_unable before any attempt. The map
	 * always has isConnected as "true" or "false"; opmHost and opmapikey are added only on
	 * success.
	 */
	public Map<String,String> canConnectFromServiceNow(String connectScriptURI, String midServerName, String hostUrl, String opmBrowserUrl, String url, String user, String pass) throws TPIException {
		Map<String,String> retMap = new HashMap<>();
		boolean isConnected = false;
		boolean isManualUrl = false;
		boolean isBrowserUrl = false;
		String hostNameOrIP="";
		String hostAddressOrIP="";
		// Port and protocol are read before the try, so a failure here reaches the caller
		// unwrapped. Inside the try they are used for both host-based attempts and for building
		// opmHost.
		String port= StartupUtil.getServerPort(PureUtils.rootDir);
		String protocol=NmsUtil.getProtocolName();
		boolean isHostName = false;
		boolean isHostAddress = false;
		String opmHost = "";
		String apikey = ServiceNowDao.getOpmApiKey();
		try {
			hostNameOrIP = InetAddress.getLocalHost().getHostName();
			hostAddressOrIP = InetAddress.getLocalHost().getHostAddress();
			if(apikey == null || apikey.equals("")) {
				throw new TPIException(TPIConstants.SN_ERROR_CODES.get("rev_conn_unable"), 7030);
			}
			else {
				// check with manual url
				if(hostUrl!=null && !hostUrl.isEmpty()) {
					tpilogout.log(Level.INFO,"Checking connectivity with host url - manual " +hostUrl);
					// Appending the slash makes a stored opmHost end in "/" in every branch,
					// matching the URLs built from the host name and address below.
					if(!hostUrl.endsWith("/")) {
						hostUrl += "/";
					}
					isConnected = service.canConnectFromServiceNow(connectScriptURI, midServerName,apikey,hostUrl, url, user, pass);
					if(isConnected) {
						tpilogout.log(Level.INFO,"Connected using host url - manual");
						isManualUrl = true;
					}
				}
				// check with opmbrowser url
				if(!isConnected) {
					tpilogout.log(Level.INFO,"Checking connectivity with browser url " +opmBrowserUrl);
					if(opmBrowserUrl!=null && !opmBrowserUrl.isEmpty()) {
						if(!opmBrowserUrl.endsWith("/")) {
							opmBrowserUrl += "/";
						}
						isConnected = service.canConnectFromServiceNow(connectScriptURI, midServerName,apikey, opmBrowserUrl, url, user, pass);
						if(isConnected) {
							tpilogout.log(Level.INFO,"Connected using browser url");
							isBrowserUrl = true;
						}
					}
				}
				// check with hostname
				if(!isConnected) {
					tpilogout.log(Level.INFO,"Checking connectivity with host name " +hostNameOrIP+ " Port "+port + " Protocol "+protocol + " MIDServer "+midServerName);
					// Uses the overload that takes host, port and protocol separately instead of a
					// full URL; the host address attempt below uses the same overload.
					isConnected = service.canConnectFromServiceNow(connectScriptURI, hostNameOrIP, port, protocol,midServerName,apikey, url, user, pass);
					if(isConnected) {
						tpilogout.log(Level.INFO,"Connected using host name");
						isHostName = true;
					}
				}
				// check with host address
				if(!isConnected){
					tpilogout.log(Level.INFO,"Checking connectivity with host address " +hostAddressOrIP+ " Port "+port + " Protocol "+protocol + " MIDServer "+midServerName);
					isConnected = service.canConnectFromServiceNow(connectScriptURI, hostAddressOrIP, port, protocol,midServerName,apikey, url, user, pass);
					if(isConnected) {
						tpilogout.log(Level.INFO,"Connected using host address");
						isHostAddress = true;
					}
					
				}
				if(isConnected) {
					
					if(isManualUrl) {
						opmHost = hostUrl;
					}
					else if(isBrowserUrl) {
						opmHost = opmBrowserUrl;
					}
					else if(isHostName) {
						opmHost = protocol+"://"+hostNameOrIP+":"+port+"/";
					}
					else if(isHostAddress) {
						opmHost = protocol+"://"+hostAddressOrIP+":"+port+"/";
					}
					retMap.put("opmHost", opmHost);
					retMap.put("opmapikey", apikey);
				}
				retMap.put("isConnected", String.valueOf(isConnected));
			}
			return retMap;
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Exception while checking connection from ServiceNow to OpManager "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("rev_conn_unable"), 7030);
		}
	}
	

	/**
	 * flag true inserts the settings and false updates them. Either way the service keeps the
	 * object the DAO returns, so later calls read the persisted state. Non-TPI failures become
	 * common_db_error with code 7030.
	 */
	public void updateServiceNowServerSettings(TPISettings model, boolean flag) throws TPIException
	{
		try 
		{
			if(flag)
			{
				service.setTpiSettings(TPIDao.getInstance().addTPIService(model));
			}
			else
			{
				service.setTpiSettings(TPIDao.getInstance().updateTPIService(model));
			}
		}
		catch (TPIException e) 
		{
			tpilogout.log(Level.INFO,"Exception while updating settings "+e.getMessage());
			throw e;
		}
		catch (Exception ex) 
		{
			tpilogout.log(Level.INFO,"Exception while updating settings");
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("common_db_error"), 7030);
		}
	}
	
	/**
	 * Builds one {name, status} object per MID server. TPIException is logged and rethrown; any
	 * other failure is printed and the array built so far is returned.
	 */
	public JSONArray getMidServerDetails(String url,String user,String pass) throws TPIException {
		JSONArray retArray = new JSONArray();
		try {
			TPIModelList<ServiceNowMIDServer> list = service.getMidServerDetails(url, user, pass);
			for(TPIModelInterface iter : list) {
				ServiceNowMIDServer midServer = (ServiceNowMIDServer)iter;
				JSONObject object = new JSONObject();
				object.put("name", midServer.getName());
				object.put("status", midServer.getStatus());
				retArray.put(object);
			}
		}
		catch (TPIException ex) {
			tpilogout.log(Level.INFO,"Failed to get the MIDServer details from ServiceNow "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return retArray;
	}
	
	/**
	 * Installs or refreshes, in order, a client-callable script include and four business rules
	 * that run after the record change, all with the saved credentials. One try wraps all five,
	 * and addOrUpdateScript throws on any failure, so the first failing script skips every later
	 * one. Errors are only logged, never thrown.
	 */
	public void initializeServiceNowScripts() {
		try {
			TPISettings settings = service.getTpiSettings();
			tpilogout.log(Level.INFO, "Updating script OpmRestAPI_v1");
			ServiceNowScript script = new ServiceNowScript().setName("OpmRestAPI_v1")
					.setSys_class_name("sys_script_include")
					.setScript(ServiceNowConstants.script_include_script)
					.setDescription("Rest Api helper for OpManager Integration")
					.setSys_created_by(settings.getUserName())
					.setActive(true)
					.setAccess("package_private")
					.setClient_callable(true);
			addOrUpdateScript(script,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			
			tpilogout.log(Level.INFO, "Updating script OpManagerSync_v1");
			// Incident rule that runs after an update; both its filter and its condition restrict
			// it to the moment state changes to 6.
			script = new ServiceNowScript().setName("OpManagerSync_v1")
					.setSys_class_name("sys_script")
					.setScript(ServiceNowConstants.syncbusiness_rule_script)
					.setSys_created_by(settings.getUserName())
					.setAction_update(true)
					.setAdvanced(true)
					.setWhen("after")
					.setActive(true)
					.setCollection("incident")
					.setFilter_condition("state=6^EQ")
					.setCondition("current.state.changesTo(6)");
			addOrUpdateScript(script,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			
			tpilogout.log(Level.INFO, "Updating script OpManagerSyncActivity_v1");
			// Incident rule with an empty condition whose filter fires when any one of the listed
			// fields changes value (joined by ^OR).
			script = new ServiceNowScript().setName("OpManagerSyncActivity_v1")
					.setSys_class_name("sys_script")
					.setScript(ServiceNowConstants.activitybusiness_rule_script)
					.setSys_created_by(settings.getUserName())
					.setAction_update(true)
					.setAdvanced(true)
					.setWhen("after")
					.setActive(true)
					.setCollection("incident")
					.setCondition("")
					.setFilter_condition("assigned_toVALCHANGES^ORcmdb_ciVALCHANGES^ORimpactVALCHANGES^ORincident_stateVALCHANGES^ORopened_byVALCHANGES^ORpriorityVALCHANGES^ORclose_codeVALCHANGES^EQ");
			addOrUpdateScript(script,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			
			tpilogout.log(Level.INFO, "Updating script OpManagerSyncNotes_v1");
			// Watches sys_journal_field on insert and update. The ^NQ joins two alternatives,
			// incident work_notes and incident comments, so notes of either kind trigger it.
			script = new ServiceNowScript().setName("OpManagerSyncNotes_v1")
					.setSys_class_name("sys_script")
					.setSys_created_by(settings.getUserName())
					.setScript(ServiceNowConstants.notebusiness_rule_script)
					.setAction_insert(true)
					.setAction_update(true)
					.setAdvanced(true)
					.setWhen("after")
					.setActive(true)
					.setCollection("sys_journal_field")
					.setFilter_condition("name=incident^element=work_notes^NQname=incident^element=comments^EQ");
			addOrUpdateScript(script,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			
			tpilogout.log(Level.INFO, "Updating script NCM_DEVICE_SYNC_v1");
			// Runs after every insert or update on cmdb_ci, with no filter or condition set.
			script = new ServiceNowScript().setName("NCM_DEVICE_SYNC_v1")
					.setSys_class_name("sys_script")
					.setSys_created_by(settings.getUserName())
					.setScript(ServiceNowConstants.ncm_sync_sndevices_script)
					.setAction_insert(true)
					.setAction_update(true)
					.setAdvanced(true)
					.setWhen("after")
					.setActive(true)
					.setCollection("cmdb_ci");
			addOrUpdateScript(script,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO, "Exception while creating scripts in ServiceNow "+e.getMessage());
		}
	}
	
	/**
	 * Builds a Jelly page whose stylesheet link is the given sys_id followed by ".cssdbx?". It has
	 * menu items for device snapshot, alarm snapshot and remote control, a workflow item kept
	 * inside an HTML comment, and a hidden workflow list container with an empty list.
	 */
	private static String getOpmActionsPageHTML(String sys_id) {
		String html = "";
		try {
			html = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" + 
					"<j:jelly trim=\"false\" xmlns:j=\"jelly:core\" xmlns:g=\"glide\" xmlns:j2=\"null\" xmlns:g2=\"null\">\r\n" + 
					"\t<link href=\""+sys_id+".cssdbx?\" rel=\"stylesheet\" type=\"text/css\" />\r\n" + 
					"\t<ul class=\"opmMenulList\">\r\n" + 
					"\t\t<li onclick=\"gotoDeviceSnapshot()\">\r\n" + 
					"\t\t\tGo to Device Snapshot\r\n" + 
					"\t\t</li>\r\n" + 
					"\t\t<li onclick=\"gotoAlarmSnapshot()\">\r\n" + 
					"\t\t\tGo to Alarm Snapshot\r\n" + 
					"\t\t</li>\r\n" + 
					"\t\t<li onclick=\"gotoRemoteDesktop()\">\r\n" + 
					"\t\t\tTake Remote Control\r\n" + 
					"\t\t</li>\r\n" + 
					"<!-- \t\t<li onclick=\"getWorkflowList()\">\r\n" + 
					"\t\t\tExecute Workflow\r\n" + 
					"\t\t</li> -->\r\n" + 
					"\t</ul>\r\n" + 
					"\t<div class=\"workflowListWrapper\" style=\"display:none\">\r\n" + 
					"\t\t<div class=\"backButton\">Back</div>\r\n" + 
					"\t\t<header>WorkflowList</header>\r\n" + 
					"\t\t<ul class=\"workflowList\">\r\n" + 
					"\t\t\t\r\n" + 
					"\t\t</ul>\r\n" + 
					"\t</div>\r\n" + 
					"</j:jelly>";
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return html;
	}
	
	/**
	 * Creates or updates a scripted REST API definition with the given name and returns its
	 * result, or null if anything fails, since errors are only logged. Only for the name
	 * opm_clearintegdata_v1, compared without case, a POST operation running
	 * delete_instance_script is also installed under that definition.
	 */
	public ServiceNowScript createScriptedRestApiInSN(String scriptName) {
		ServiceNowScript resultScript=null;
		try {
			TPISettings settings = service.getTpiSettings();			
			tpilogout.log(Level.INFO, "Updating script "+scriptName);
			ServiceNowScript scriptContainer = new ServiceNowScript();
			scriptContainer.setName(scriptName);
			scriptContainer.setSys_class_name("sys_ws_definition");
			scriptContainer.setActive(true);
			resultScript = addOrUpdateScript(scriptContainer,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			if("opm_clearintegdata_v1".equalsIgnoreCase(scriptName)) {
				ServiceNowScript restAPIService = new ServiceNowScript()
						.setActive(true)
						.setName("opm_clearintegresource_v1")
						.setSys_class_name("sys_ws_operation")
						.setMethodType("POST")
						.setWeb_service_definition("opm_clearintegdata_v1")
						.setOperation_script(ServiceNowConstants.delete_instance_script);
				addOrUpdateScript(restAPIService,settings.getServerURL(),settings.getUserName(),settings.getPassword());
			}
		}
		catch(Exception ex) {
			tpilogout.log(Level.INFO, "Exception while creating RESTAPI in ServiceNow "+ex.getMessage());
		}
		return resultScript;
	}
	
	/**
	 * Appends a new property bound to the current settings id and persists the whole settings
	 * object, then adopts the DAO's returned copy. The list is appended to without looking for an
	 * existing entry with the same key. Failures are only printed.
	 */
	public void addNewConfigValue(String key, String val) {
		TPISettings settings = service.getTpiSettings();
		List<TPIProps> newList = settings.getTpiProps();
		try {
			TPIProps propsModel = new TPIProps(service.getTpiSettings().getId(), key, val);
			newList.add(propsModel);
			settings.setTpiProps(newList);
			service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes sure the u_opmhostdetails table exists by looking it up in sys_db_object. If it is
	 * missing, the table is inserted with the name "opmhostdetails", while lookups always use the
	 * u_ prefixed name. Then each listed column is checked in sys_dictionary under its u_ name and
	 * added or updated. Every failure becomes error_updating_sncolumn with the cause appended.
	 */
	public void createOPMTableInServiceNow(String url, String user, String pass) throws TPIException
	{
		tpilogout.log(Level.INFO, "Creating OPM Host Details table in ServiceNow");
		try {
			JSONArray array = service.queryTable("name=u_opmhostdetails", "sys_id", "sys_db_object", url, user, pass);
			String tableSysId = getSysIdFromResponse(array);
			if(tableSysId==null || tableSysId.equals("")) {
				JSONObject object = new JSONObject();
				object.put("label", "OPM Host Details");
				object.put("name", "opmhostdetails");
				service.addRecordInTable(object, "sys_db_object", url, user, pass);
				tpilogout.log(Level.INFO, "Created OPM Host Details table");
			}
			// Keyed by table name so more tables can share the same add-or-update column loop;
			// only u_opmhostdetails is listed.
			Map<String, String[]> tableColumnsMap = new HashMap<>();
			//u_opmhostdetails
			String[] opmdetailsCols = {"host","apikey","midservername","opm_version"};
			tableColumnsMap.put("u_opmhostdetails",opmdetailsCols);
			Iterator<String> it = tableColumnsMap.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				String[] cols = tableColumnsMap.get(key);
				for(int i=0;i<cols.length;i++) {
					// Example: column host on u_opmhostdetails queries
					// "element=u_host^name=u_opmhostdetails". An empty sys id means the column
					// must be added; otherwise that sys id is the record to update.
					JSONArray responseArray = service.queryTable("element=u_"+cols[i]+"^name="+key, "sys_id", "sys_dictionary", url, user, pass);
					String columnSysId = getSysIdFromResponse(responseArray);
					if(columnSysId==null || columnSysId.equals("")) {
						JSONObject object = getAddColumnJSONObject(cols[i],key);
						service.addRecordInTable(object, "sys_dictionary", url, user, pass);
					}
					else {
						JSONObject object = getUpdateColumnJSONObject(cols[i],key);
						service.updateRecordInTable(object,"sys_dictionary", columnSysId, url, user, pass);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			tpilogout.log(Level.INFO, "Exception while creating table in ServiceNow "+e.getMessage());
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_updating_sncolumn")+"\n"+e.getMessage(), 7030);
		}
	}
	
	/**
	 * Returns the sys_id of the first row, or "" for a null or empty array. A row without sys_id
	 * makes get throw JSONException, which is logged with the raw response and turned into
	 * unexpected_error.
	 */
	private String getSysIdFromResponse(JSONArray array) throws TPIException {
		String sysId = "";
		try {
			if(array!=null && array.length()>0) {
				JSONObject obj = (JSONObject) array.get(0);
				sysId = (String)obj.get("sys_id");
			}
		}
		catch (JSONException e) {
			tpilogout.log(Level.INFO, "SN :: "+e.getMessage());
			tpilogout.log(Level.INFO, "Response  :: "+array);
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("unexpected_error"), 7030);
		}
		return sysId;
	}
	
	/**
	 * Builds a sys_dictionary record for a new column: label and element both set to the column
	 * name, the table name, a string type of length 255. opm_mo_name gets string_full_utf8
	 * instead. Example: ("apikey", "u_opmhostdetails") gives element "apikey", internal_type
	 * "string", max_length "255".
	 */
	private static JSONObject getAddColumnJSONObject(String columnName, String tableName) {
		JSONObject object = new JSONObject();
		try
		{
			object.put("column_label", columnName);
			object.put("element", columnName);
			object.put("name", tableName);
			if("opm_mo_name".equalsIgnoreCase(columnName))
			{
				object.put("internal_type", "string_full_utf8");
			}
			else
			{
				object.put("internal_type", "string");
			}
			object.put("max_length", "255");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Update payload for an existing column. A column named description only has its type changed
	 * to html. Any other column gets label, table, type and length as in the add payload, but no
	 * element key, so the element name is not rewritten.
	 */
	private static JSONObject getUpdateColumnJSONObject(String columnName, String tableName) 
	{
		JSONObject object = new JSONObject();
		try
		{
			if("description".equalsIgnoreCase(columnName))
			{
				object.put("internal_type", "html");
			}
			else
			{
				object.put("column_label", columnName);
				object.put("name", tableName);
				if("opm_mo_name".equalsIgnoreCase(columnName))
				{
					object.put("internal_type", "string_full_utf8");
				}
				else
				{
					object.put("internal_type", "string");
				}
				object.put("max_length", "255");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Looks up the host details row by the sys id the model carries. If no row is found, it
	 * inserts one and returns the new sys id from result.sys_id. If a row is found, it updates
	 * that row and returns its sys id. JSON problems become unexpected_error and other failures
	 * become error_updating_opminstance, both with code 7030.
	 */
	public String updateOpmHostDetailsToSN(ServiceNowHostDetails hostDetails,String url, String user, String pass) throws TPIException {
		String instanceId="";
		try {
			JSONArray array = service.queryTable("sys_id="+hostDetails.getSys_id(), "sys_id", "u_opmhostdetails", url, user, pass);
			String entrySysId = getSysIdFromResponse(array);
			if(entrySysId==null || entrySysId.equals("")) {
				JSONObject response = service.addRecordInTable(hostDetails.toJSONObject(), "u_opmhostdetails", url, user, pass);
				if(response!=null && response.has("result") && response.getJSONObject("result").getString("sys_id")!=null) {
					instanceId = response.getJSONObject("result").getString("sys_id");
				}
			}
			else {
				instanceId = entrySysId;
				service.updateRecordInTable(hostDetails.toJSONObject(), "u_opmhostdetails",hostDetails.getSys_id(), url, user, pass);
			}
		}
		catch (JSONException jsonException) {
			tpilogout.log(Level.INFO, "Exception while updating host details to ServiceNow "+ jsonException.getMessage());
			throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("unexpected_error"), 7030);
		}
		catch (Exception e) {
			tpilogout.log(Level.INFO, "Exception while updating host details to ServiceNow "+ e.getMessage());
			throw new TPIException(TPIConstants.SN_ERROR_CODES.get("error_updating_opminstance")+"\n"+e.getMessage(), 7030);
		}
		return instanceId;
	}
	
	/**
	 * Returns null when the TopoAPI is unavailable or the lookup throws. Callers such as
	 * sendServiceNowEvent and sendServiceNowRequest check for null.
	 */
	public static ManagedObject getManagedObject(String objName) {
		ManagedObject obj = null;
		TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		try {
			if (tApi == null)
				return obj;

			obj = tApi.getByName(objName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Finds the CI mapped to the device's moID, using the CMDB class for its category, or cmdb_ci
	 * if none is mapped. A fresh asset holding only class, moid and sys id is used for the delete.
	 * Nothing happens when the fetched CI has no sys id. The moID argument is overwritten with the
	 * managed object's own moID property. TPIException is rethrown; other failures are only
	 * printed.
	 */
	public void deleteAssetInServiceNow(String name,String moID) throws TPIException { 
		 
		String category = "";
		try {
			ManagedObject obj = getManagedObject(name); 
			moID = obj.getProperties().getProperty("moID");
			String assetSysId = ServiceNowDao.getAssetSysIdfromMoid(moID);
			String className = getAssetApiName(obj.getProperties().getProperty("category"))!=null && !getAssetApiName(obj.getProperties().getProperty("category")).equals("") ? getAssetApiName(obj.getProperties().getProperty("category")) : "cmdb_ci";
			ServiceNowAsset assetwithSysId = service.getAssetDetails(assetSysId, className, service.getTpiSettings().getServerURL(),service.getTpiSettings().getUserName(),service.getTpiSettings().getPassword());
			assetwithSysId.setMoid(Long.parseLong(moID));  
			if(assetwithSysId.getSys_id() != null && !assetwithSysId.getSys_id().equals("")) 
			{
				TPISettings settings = service.getTpiSettings();
				ServiceNowAsset asset = new ServiceNowAsset();
				asset.setSys_class_name(assetwithSysId.getSys_class_name());
				asset.setMoid(assetwithSysId.getMoid());
				asset.setSys_id(assetwithSysId.getSys_id());
				// When the third character of the asset permission string is '1', the CI is
				// deleted in ServiceNow first, and the mapping row is removed only if the delete
				// reports success. Otherwise only the local mapping row is removed and the CI
				// stays.
				if(service.getTpiSettings().getAsset_permission().charAt(2)=='1')
				{
					ServiceNowAsset deleteAsset = service.deleteAsset(asset,settings.getServerURL(),settings.getUserName(),settings.getPassword());
					if(deleteAsset.isDeleted())
					{
						deleteAsset.setMoid(asset.getMoid());
						ServiceNowDao.deleteAssetinMappingTable(asset);
					}
				}
				else 
				{
					ServiceNowDao.deleteAssetinMappingTable(asset);
				}
			}
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the CMDB table for an OpManager category from SN_CMDB_CATEGORIES_API, falling back
	 * to cmdb_ci when the category has no entry.
	 */
	private static String getAssetApiName(String assetCategory) throws Exception {
        String apiName = ServiceNowConstants.SN_CMDB_CATEGORIES_API.get(assetCategory);
        if (apiName == null) apiName = "cmdb_ci";
        return apiName;
    }
	
	/**
	 * Updates RAM and disk size for a device from a ServiceNow request. The thread-local
	 * properties must hold a Boolean isUserAuthorized. The method returns without changes when
	 * Name is missing or empty, or the user is not authorized. Each of ram and hardDiskSize, if
	 * present and non-empty, must pass isValidNum; one bad value aborts the whole update. Only
	 * Name and the validated fields reach ServiceNowDao.updateDeviceDetails.
	 */
	public static void updateDeviceDetails(Properties prop) throws Exception 
	{
		tpilogout.log(Level.INFO,"SERVICENOW :: updateDeviceDetails");
		APIDBUtil dbUtil = APIDBUtil.getInstance();
		try {
			Properties userProps = (Properties) APIThreadLocal.get();
			boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
			String errmsg = "";
			if(prop.getProperty("Name")==null || prop.getProperty("Name").equals("")) 
			{
				tpilogout.log(Level.INFO,"SERVICENOW :: Name is null");
				return;
			}
			if(!isUserAuthorized) 
			{
				tpilogout.log(Level.INFO,"SERVICENOW :: User is not authorized");
				return;
			}
			else {
				errmsg = NmsUtil.GetString("webclient.devices.snapshot.successmsgs");
			}
			Properties moProps = new Properties();
			String deviceName = prop.getProperty("Name");
			moProps.setProperty("Name", deviceName);
			DataObject dataObj = dbUtil.getDeviceDO(deviceName);
			// An empty device data object is only logged; the update still goes ahead with the
			// given name.
			if(dataObj.isEmpty()) 
			{
				tpilogout.log(Level.INFO,"SERVICENOW :: Cannot find data object for this device " +deviceName);
			}
			if(prop.containsKey("ram")) 
			{
				String ramSize = prop.getProperty("ram");
				if(ramSize!=null && !"".equals(ramSize)) 
				{
					if(!isValidNum(ramSize,null)) 
					{
						tpilogout.log(Level.INFO,"SERVICENOW :: Not a valid ram Size");
						return;
					}
					moProps.setProperty("ramSize", ramSize);
				}
			}
			if(prop.containsKey("hardDiskSize")) 
			{
				String hardDiskSize = prop.getProperty("hardDiskSize");
				if(hardDiskSize!=null && !"".equals(hardDiskSize)) 
				{
					if(!isValidNum(hardDiskSize,null)) 
					{
						tpilogout.log(Level.INFO,"SERVICENOW :: Not a valid hardDiskSize");
						return;
					}
					moProps.setProperty("hardDiskSize", hardDiskSize);
				}
			}
			int requestid = 204;
			ServiceNowDao.updateDeviceDetails(moProps);
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Valid means a parseable, non-negative int no greater than max when max is given. Examples:
	 * ("512", null) is true; ("-1", null) is false; ("10", "8") is false; ("abc", null) is false
	 * because the parse error is caught. A negative value stays false even when it is under max.
	 */
	private static boolean isValidNum(String val,String max) 
	{
		boolean isValid = true;
		Integer num ;
		try {
			num = Integer.parseInt(val);
			if(num < 0 ) {
				isValid = false;
			}
			if(max == null) {
				return isValid;
			}
			Integer maxNum = Integer.parseInt(max);
			if(num <= maxNum) {
				return isValid;
			}
			isValid = false;
			return isValid;
		} 
		catch(Exception nfe) {
			isValid = false;
			return isValid;
		}
	}
	
	/**
	 * Gathers the three pick lists for the log-a-ticket form with the saved settings. The result
	 * has the form {"result": {"categoryDetails": [{label, value}], "priorityDetails": [{label,
	 * value}], "groupDetails": [{name, sys_id}]}}. A TPIException from any fetch is logged and
	 * rethrown. Other failures are printed, and the object may then lack "result".
	 */
	public static JSONObject getAllTicketFields() throws TPIException
	{
		JSONObject obj = new JSONObject();
		try
		{
			JSONObject responseObject = new JSONObject();
			ServiceNowCategory category;
			ServiceNowPriority priority;
			ServiceNowGroup group;
			JSONArray array = null;
			JSONObject innerObject = null;
			
			array = new JSONArray();
			TPIModelList<ServiceNowCategory> categoryList = service.getAllCategories(service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			for(TPIModelInterface iter:categoryList) {
				category = (ServiceNowCategory)iter;
				innerObject = new JSONObject();
				innerObject.put("label", category.getLabel());
				innerObject.put("value", category.getValue());
				array.put(innerObject);
			}
			responseObject.put("categoryDetails", array);
			
			//Get all priorities
			array = new JSONArray();
			TPIModelList<ServiceNowPriority> priorityList = service.getAllPriorities(service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			for(TPIModelInterface iter:priorityList) {
				priority = (ServiceNowPriority)iter;
				innerObject = new JSONObject();
				innerObject.put("label", priority.getLabel());
				innerObject.put("value", priority.getValue());
				array.put(innerObject);
			}
			responseObject.put("priorityDetails", array);
			
			//Get all Groups
			array = new JSONArray();
			TPIModelList<ServiceNowGroup> groupList = service.getAllGroups(service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			for(TPIModelInterface iter:groupList) {
				group = (ServiceNowGroup)iter;
				innerObject = new JSONObject();
				innerObject.put("name", group.getName());
				innerObject.put("sys_id", group.getSys_id());
				array.put(innerObject);
			}
			responseObject.put("groupDetails", array);
			obj.put("result", responseObject);
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Error while fetching log a ticket values"+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Fetches subcategories of the category with the given id and returns {label, value} pairs.
	 * Non-TPI failures return the entries gathered so far.
	 */
	public JSONArray getSubCategory(String categoryID) throws TPIException
	{
		JSONArray array = new JSONArray();
		try
		{
			ServiceNowCategory category = new ServiceNowCategory();
			category.setID(categoryID);
			TPIModelList<ServiceNowSubCategory> list = service.getSubCategory(category);
			for(TPIModelInterface iter:list) {
				ServiceNowSubCategory subCat = (ServiceNowSubCategory)iter;
				JSONObject innerObj = new JSONObject();
				innerObj.put("label", subCat.getLabel());
				innerObj.put("value", subCat.getValue());
				array.put(innerObj);
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO, " Exception while getting subcategories "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	

	/**
	 * A null or empty group id lists every technician; otherwise only members of that group are
	 * listed. Each entry is {name, sys_id}. TPIException is logged with the group id and rethrown.
	 */
	public JSONArray getTechnician(String groupID) throws TPIException
	{
		JSONArray array = new JSONArray();
		try
		{
			TPIModelList<ServiceNowTechnician> list = null;
			if(groupID == null || groupID.isEmpty())
			{
				list = service.getAllTechnicians();
			}
			else
			{
				ServiceNowGroup group = new ServiceNowGroup();
				group.setId(groupID);
				list = service.getTechniciansByGroup(group);
			}
			for(TPIModelInterface iter:list) {
				ServiceNowTechnician tech = (ServiceNowTechnician)iter;
				JSONObject object = new JSONObject();
				object.put("name", tech.getName());
				object.put("sys_id", tech.getSys_id());
				array.put(object);
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO," Exception while getting technicians for group "+groupID+". "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Serves one page of up to 50 items for a searchable picker. A null offset is treated as 0.
	 * more is true only when exactly 50 rows came back. The returned offset is always the given
	 * one plus 50; for example, offset "100" with 50 rows gives more=true and offset 150. A null
	 * list from getItemListFromServiceNow makes the loop throw, which the generic catch swallows,
	 * leaving an empty object.
	 */
	public static JSONObject getItems(String searchTerm, String offset) throws TPIException 
	{
		JSONObject returnJsonObject = new JSONObject();
		JSONArray array = new JSONArray();
		boolean paginationFlag = false;
		try {
			if(offset == null) {
				offset = String.valueOf(0);
			}
			JSONObject object;
			JSONObject newObject;
			int count = 0;
			
			JSONArray responseArray = getItemListFromServiceNow(searchTerm,offset,50);
			for(int i=0;i<responseArray.length();i++)
			{
				count++;
				object = responseArray.getJSONObject(i);
				newObject = new JSONObject();
				newObject.put("id", object.getString("sys_id"));
				newObject.put("text", object.getString("name"));
				array.put(newObject);
			}
			if(responseArray.length()==50)
			{
				paginationFlag = true;
			}
			else if(responseArray.length()<50)
			{
				paginationFlag = false;
			}

			returnJsonObject.put("results",array);
			JSONObject paginationObject = new JSONObject().put("more", paginationFlag);
			returnJsonObject.put("pagination", paginationObject);
			returnJsonObject.put("offset", Integer.parseInt(offset)+50);
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,"Excpetion while getting item details from ServiceNow "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return returnJsonObject;
	}
	
	/**
	 * Returns the result array from the items response, or null when the response has no result
	 * key or any non-TPI error occurs. TPIException is rethrown.
	 */
	public static JSONArray getItemListFromServiceNow(String searchTerm, String offset,int limit) throws TPIException {
		
		JSONArray array = new JSONArray();
		String responseString="";
		try {
			
			responseString = service.getItems(searchTerm,offset,limit, service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			JSONObject obj = new JSONObject(responseString);
			if(!obj.has("result")) {
				return null;
			}
			array = obj.getJSONArray("result");
			
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return array;
	}
	
	/**
	 * Fetches CMDB devices of category "network" with the saved settings. The method returns null
	 * when the response has no result key. It also returns null on every failure, TPIException
	 * included, since one catch handles all exceptions.
	 */
	public static JSONArray getDeviceListFromServiceNow() throws TPIException
	{
		JSONArray array = new JSONArray();
		try
		{
			String category = "network";
			OpManagerResponse responseString = service.getCMDBDevices(category,service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			JSONObject obj = new JSONObject(responseString.getContent());
			if(!obj.has("result"))
			{
				return null;
			}
			array = obj.getJSONArray("result");
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		
		return array;
	}
	
	/**
	 * The last item in the returned list supplies the name. An empty list or any failure,
	 * TPIException included, yields "".
	 */
	public static String getItemName(String itemSysID) throws TPIException 
	{
		String itemName = "";
		try {
			TPIModelList<ServiceNowItem> retList = service.getItemDetails(itemSysID, service.getTpiSettings().getServerURL(), service.getTpiSettings().getUserName(), service.getTpiSettings().getPassword());
			for(TPIModelInterface iter:retList)
			{
				ServiceNowItem item = (ServiceNowItem)iter;
				itemName = item.getName();
			}
		}
		catch(TPIException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return itemName;
	}
	
	/**
	 * Does nothing and returns null unless prop carries a source. The CI name is the managed
	 * object's displayName, or "" when the object is not found. The host field reads "OpManager on
	 * <local address>", or just "OpManager" if the address cannot be resolved. TPIException is
	 * logged and rethrown; other failures are only logged, and null is returned.
	 */
	public ServiceNowEvents sendServiceNowEvent(Properties prop) throws TPIException 
	{
		ServiceNowEvents responseEvent = null;
		String ciName = "";
		try 
		{
			
			if(prop != null && prop.getProperty("source")!=null)
			{
				ManagedObject mo = getManagedObject(prop.getProperty("source"));
				if(mo != null)
				{
					Properties moProps = mo.getProperties();
					ciName = moProps.getProperty("displayName");
				}
				String hostName = null;
				try
				{
					hostName = "OpManager on "+InetAddress.getLocalHost().getHostAddress();
				}
				catch(UnknownHostException ex)
				{
					hostName = "OpManager";
				}
				ServiceNowEvents event = new ServiceNowEvents( "OpManager", ciName, prop.getProperty("instance_eventtype"), ciName	, prop.getProperty("ALARMCODE"), hostName, prop.getProperty("severity"),prop.getProperty("ticketDescription"), ciName);
				responseEvent = addServiceNowEvent(event);
			}
		}
		catch(TPIException ex)
		{
			tpilogout.log(Level.INFO,"Exception occurred while sending events to ServiceNow "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) 
		{
			tpilogout.log(Level.INFO,"Exception occurred while sending events to ServiceNow "+e.getMessage());
		}
		return responseEvent;
	} 
	
	/**
	 * Builds an incident from the alarm properties and either closes the mapped ticket, when sev
	 * is clear, or opens or updates one through processServiceNowTicket with state 1. The request
	 * is assembled before the try block, so a non-numeric ticketPriority or impact throws
	 * NumberFormatException straight to the caller.
	 */
	public ServiceNowRequest sendServiceNowRequest(String sev, Properties prop, String ticketSysId) throws TPIException 
	{
		ServiceNowRequest responseRequest = null;
		TPISettings tpiSettings = service.getTpiSettings();
		// Impact and urgency are derived from the priority string. An unknown or missing priority
		// gives empty strings, so impact is left unset and urgency becomes "".
		HashMap<String, String> retMap = getImpactAndUrgencyFromPriority(prop.getProperty("ticketPriority"));
		ServiceNowRequest request = new ServiceNowRequest();
		request.setCategory(prop.getProperty("ticketCategory"));
		request.setSubcategory(prop.getProperty("ticketSubcategory"));
		request.setAssigned_to(prop.getProperty("ticketTechnician"));
		request.setAssignment_group(prop.getProperty("ticketGroup"));
		if(prop.getProperty("ticketPriority") != null && !prop.getProperty("ticketPriority").equals("")) {
			request.setPriority(Integer.parseInt(prop.getProperty("ticketPriority")));
		}
		if(retMap.get("impact")!=null && !retMap.get("impact").equals("")) {
			request.setImpact(Integer.parseInt(retMap.get("impact")));
		}
		request.setUrgency(retMap.get("urgency"));
		request.setDescription(prop.getProperty("ticketDescription"));
		request.setAlarmId(prop.getProperty("entity"));
		request.setOpened_by(tpiSettings.getUserName());
		request.setCaller_id(tpiSettings.getUserName());
		request.setClose_notes("Ticket Closed by OpManager - "+prop.getProperty("title"));
		request.setSys_created_on(prop.getProperty("createTime"));
		request.setSys_id(ticketSysId);
		request.setShort_description(prop.getProperty("title"));
		request.setActive(true);
		request.setCaller_id(tpiSettings.getUserName());
		// The CI is linked only when the source's managed object has a non-empty probeID; the link
		// uses its displayName.
		String alertSource=(String) prop.getOrDefault("source", "");
		if(!alertSource.equals("")){
			ManagedObject mo = getManagedObject(alertSource);
			if(mo != null)
			{
				Properties moProps = mo.getProperties();
				if( moProps != null && moProps.getProperty("probeID") != null && !moProps.getProperty("probeID").equals("") ) {
					String ciName = moProps.getProperty("displayName");
					request.setCmdb_ci(ciName);
				}
			}
		}
		try {
			// Closing needs a ticket sys id and a '1' as the third character of the incident
			// permission string. Otherwise nothing is sent and null is returned. The close sets
			// state 6, a fixed close code, and the description as the closing comment.
			if(sev.equalsIgnoreCase("clear"))
			{
				if(request.getSys_id() != null && !request.getSys_id().equals("") )
				{
					tpilogout.log(Level.INFO, "Closing incident in ServiceNow for incident ID "+request.getSys_id());
					if(tpiSettings.getIncident_permission().charAt(2)=='1'){
						request.setState(6);
						request.setCaller_id(tpiSettings.getUserName());
						request.setClose_code("Closed/Resolved by caller");
						request.setComments(request.getDescription());
						responseRequest = doCloseServiceNowRequest(request);
					}
				}
			}
			else
			{
				request.setState(1);
				responseRequest = processServiceNowTicket(request, false);
			}
		}
		catch(TPIException ex)
		{
			throw ex;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return responseRequest;
	}
	
	/**
	 * On success the local ticket mapping is removed. On a TPIException with code 404 the stale
	 * mapping is deleted by sys id. In both TPIException cases the exception is still rethrown,
	 * and non-TPI failures return null.
	 */
	private ServiceNowRequest doCloseServiceNowRequest(ServiceNowRequest request) throws TPIException 
	{
		ServiceNowRequest responseRequest = null;
		try
		{
			TPISettings settings = service.getTpiSettings();
			responseRequest = service.closeRequest(request,settings.getServerURL(), settings.getUserName(), settings.getPassword());
			if(responseRequest.getSys_id() != null)
			{
				tpilogout.log(Level.INFO, "Incident with sys id "+responseRequest.getSys_id() +" has been closed.");
				ServiceNowDao.getInstance().removeTicket(request);
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO,ex.getMessage());
			if(ex.getErrorCode() == 404) {
				tpilogout.log(Level.INFO,"Incident with sys id "+request.getSys_id()+" is not found. Hence removing mapping.");
				ServiceNowDao.deleteInvalidRequestID(request.getSys_id());
			}
			throw ex;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return responseRequest;
	}
	
	/**
	 * Runs the ticket flow in test mode, so no alarm-to-ticket mapping is stored. Returns 1 when
	 * the result has a non-empty sys id and 0 otherwise, including when the flow returned null and
	 * the check threw.
	 */
	public int addWorkflowTicket(ServiceNowRequest request) throws TPIException
	{
		int status = 0;
		try
		{
			ServiceNowRequest responseRequest = processServiceNowTicket(request,true);
			if(responseRequest.getSys_id() != null && !responseRequest.getSys_id().equals(""))
			{
				status = 1;
			}
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * With a ticket sys id, a closed ticket is reopened when ServiceNowReopenTicket is true and
	 * the second permission character is '1'; otherwise a new incident replaces it. An open ticket
	 * gets a note. Without a sys id a new incident is created. New incidents get their alarm
	 * mapping stored unless isTest is set or NCM/NCMEE is running. A 404 recreates the incident,
	 * 5404 raises the UI alert and returns null, and other codes are rethrown.
	 */
	public ServiceNowRequest processServiceNowTicket(ServiceNowRequest request,boolean isTest) throws TPIException
	{
		ServiceNowRequest responseRequest = null;
		boolean reopenFlag = Boolean.parseBoolean(ServiceNowDao.getAddonPropValue("ServiceNowReopenTicket"));
		// Holds the incoming object itself, not a copy. Once request is reassigned to the added
		// incident, it still carries the original alarm id used for the mapping.
		ServiceNowRequest backupRequest = request;
		try
		{
			TPISettings settings = service.getTpiSettings();
			if(request.getSys_id() != null && !request.getSys_id().equals(""))
			{
				// true means ServiceNow reports a non-blank close code, so the ticket counts as
				// closed.
				boolean isClose = checkTicketValidity(request);
				if(isClose) {
					if(reopenFlag) {
						if(settings.getIncident_permission().charAt(1)=='1') {
							request.setReopened_by(settings.getUserName());
							request.setComments(request.getDescription());
							responseRequest = service.updateRequest(request,settings.getServerURL(), settings.getUserName(), settings.getPassword());
						}
					}
					else {
						// Clearing the sys id makes the add create a fresh incident rather than
						// address the closed one. With reopen off and the permission missing, this
						// branch is skipped and the result stays null.
						request.setSys_id("");
						request = addServiceNowRequest(request);
						if(!isTest) {
							request.setAlarmId(backupRequest.getAlarmId());
							if(!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
								ServiceNowDao.getInstance().addTicketSysIDInDB(request);
							}
						}
						responseRequest = request;
					}
				}
				else {
					responseRequest = addNotesToServiceNowRequest(request);
				}
			}
			else {
				responseRequest = addServiceNowRequest(request);
				if(!isTest) {
					responseRequest.setAlarmId(backupRequest.getAlarmId());
					if(!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
						ServiceNowDao.getInstance().addTicketSysIDInDB(responseRequest);
					}
				}
			}
			isServiceNowConnected = true;
		}
		catch(TPIException ex)
		{
			tpilogout.log(Level.INFO,"Exception while processing ServiceNow Incident "+ex);
			// A 404 means the mapped incident no longer exists. The sys id and reopen marker are
			// cleared on the original object and a new incident is created and mapped. If this add
			// throws, the exception leaves the method.
			if(ex.getErrorCode() == 404)
			{
				backupRequest.setReopened_by("");
				backupRequest.setSys_id("");
				responseRequest = addServiceNowRequest(backupRequest);
				if(!isTest) {
					responseRequest.setAlarmId(backupRequest.getAlarmId());
					if(!NmsUtil.isNCM && !NmsUtil.isNCMEE) {
						ServiceNowDao.getInstance().addTicketSysIDInDB(responseRequest);
					}
				}
			}
			else if(ex.getErrorCode() == 5404)
			{
				sendServiceNowAlert();
			}
			else{
				throw ex;
			}
		}
		catch (Exception e) 
		{
			tpilogout.log(Level.INFO,"Exception while processing ServiceNow Incident "+e.getMessage());
		}
		return responseRequest;
	}
	
	/**
	 * Creates an incident with the saved settings and returns ServiceNow's copy. TPIException is
	 * logged and rethrown; other failures return null.
	 */
	private ServiceNowRequest addServiceNowRequest(ServiceNowRequest request) throws TPIException
	{
		ServiceNowRequest responseObject = null;
		try
		{
			TPISettings settings = service.getTpiSettings();
			responseObject = service.addRequest(request, settings.getServerURL(), settings.getUserName(), settings.getPassword());
		}
		catch (TPIException ex) 
		{
			tpilogout.log(Level.INFO,"Exception in addServiceNowRequest "+ex.getMessage());
			throw ex;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return responseObject;
	}
	
	/**
	 * Sends the event with the saved settings. There is no catch here, so TPIException and
	 * JSONException go to sendServiceNowEvent.
	 */
	private ServiceNowEvents addServiceNowEvent(ServiceNowEvents event) throws TPIException ,JSONException
	{
		ServiceNowEvents eventsObject = null;
		TPISettings settings = service.getTpiSettings();
		eventsObject = service.addEvent(event,settings.getServerURL(), settings.getUserName(), settings.getPassword());
		return eventsObject;
	}
	
	/**
	 * Adds the request's notes to the existing incident with the saved settings. TPIException is
	 * logged and rethrown; other failures return null.
	 */
	private ServiceNowRequest addNotesToServiceNowRequest(ServiceNowRequest request) throws TPIException
	{
		ServiceNowRequest responseObject = null;
		try
		{
			TPISettings settings = service.getTpiSettings();
			responseObject = service.addNotesToRequest(request,settings.getServerURL(), settings.getUserName(), settings.getPassword());
		}
		catch(TPIException ex)
		{
			tpilogout.log(Level.INFO,ex.getMessage());
			throw ex;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return responseObject;
	}
	
	/**
	 * A null close code throws inside the try and is caught by the generic catch, so the ticket is
	 * then treated as open and gets a note rather than being reopened or replaced.
	 */
	private boolean checkTicketValidity(ServiceNowRequest request) throws TPIException
	{
		boolean isValid = false;
		try
		{
			TPISettings settings = service.getTpiSettings();
			ServiceNowRequest responseRequest = service.getRequestDetails(request.getSys_id(), settings.getServerURL(), settings.getUserName(), settings.getPassword());
			String close_code = responseRequest.getClose_code();
			if(!close_code.equals(" ") && !close_code.equals(""))
			{
				isValid = true;
			}
		}
		catch(TPIException ex)
		{
			tpilogout.log(Level.INFO,ex.getMessage());
			throw ex;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isValid;
	}
	
	/**
	 * Maps priority 1 to 5 onto impact and urgency: "1" gives 1/1, "2" gives 1/2, "3" gives 1/3,
	 * "4" gives 2/3, and "5" gives 3/3. Null or any other value gives "" for both.
	 */
	public static HashMap<String, String> getImpactAndUrgencyFromPriority(String priority)
	{
		HashMap<String, String> toRet = new HashMap<String, String>();
		String impact = "";
		String urgency = "";

		if (priority != null) {
			switch (priority) {
			case "1":
				impact = "1";
				urgency = "1";
				break;
			case "2":
				impact = "1";
				urgency = "2";
				break;
			case "3":
				impact = "1";
				urgency = "3";
				break;
			case "4":
				impact = "2";
				urgency = "3";
				break;
			case "5":
				impact = "3";
				urgency = "3";
				break;
			}
		}

		toRet.put("impact", impact);
		toRet.put("urgency", urgency);
		return toRet;
	}
	
	/**
	 * Runs only when settings exist and carry an app instance id. The key is pushed to ServiceNow
	 * first and stored locally only afterwards, so a remote failure leaves the saved key
	 * unchanged.
	 */
	public void updateRegeneratedApiKeyToServiceNow(String key) throws TPIException 
	{
		try {
			TPISettings settings = service.getTpiSettings();
			if(settings != null) {
				String opmInstanceID = settings.getAppinstanceid();
				if(opmInstanceID!=null && !opmInstanceID.equals("")) {
					service.updateRegeneratedApiKey(opmInstanceID, key, settings.getServerURL(),settings.getUserName(),settings.getPassword());
					settings.setApikey(key);
					service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
				}
			}
		}catch(TPIException ex) {
			throw ex;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The clear-data API path comes from the ServiceNowClearDataAPI property, and if several
	 * entries match, the last one wins. Success is logged when result.result reads "true". Every
	 * failure, TPIException included, is only logged.
	 */
	public void deleteOpmHostDetailsFromSN(String instanceSysId) throws TPIException 
	{
		String api = "";
		JSONObject response = null;
		try
		{
			TPISettings settings = service.getTpiSettings();
			for(TPIProps iter : settings.getTpiProps()) {
				if(iter.getProperty().equals("ServiceNowClearDataAPI")) {
					api = iter.getValue();
				}
			}
			response = service.clearData(instanceSysId,api,settings.getApikey(),settings.getServerURL(),settings.getUserName(),settings.getPassword());
			if (response != null && !response.toString().equals("") && response.has("result")) {
				if (String.valueOf(response.getJSONObject("result").get("result")).equals("true")) {
					tpilogout.log(Level.INFO, "SERVICENOW :: OpmHostDetails Deleted Successfully in ServiceNow !!");
				}
			}
		}
		catch (Exception e) 
		{
			tpilogout.log(Level.INFO,"Exception while executing clear data API in ServiceNow "+e.getMessage());			
		}
	}
	
	/**
	 * Removes mapped assets, mapped tickets and the SERVICENOW integration row, then sets the
	 * service's settings to null and the connection flag back to true. Non-TPI failures go to the
	 * error logger.
	 */
	public void resetServiceNowinDB() throws TPIException 
	{
		try {
			isServiceNowConnected = true;
			ServiceNowDao.getInstance().deleteMappedAssets();
			ServiceNowDao.getInstance().deleteMappedTickets();
			TPIDao.getInstance().removeTPIService("SERVICENOW");
			TPISettings emptySettings = null;
			service.setTpiSettings(emptySettings);
		}
		catch(TPIException ex) {
			throw ex;
		}
		catch(Exception e) {
			e.printStackTrace();
			tpilogerr.log(Level.INFO, "SERVICENOW :: "+"Error occured in servicenow "+"resetSettings"+e);
		}
	}
	
	/**
	 * Status 7 is stored together with the current time in epoch seconds; for example,
	 * 1700000000123 ms becomes 1700000000. Status 6 leaves the last updated time unchanged.
	 * Failures are only printed.
	 */
	public void updateAssetSyncStatus(boolean assetSyncStatus) {
		try {
			TPISettings settings = service.getTpiSettings();
			if(assetSyncStatus){
				settings.setStatus(7);
				settings.setLastUpdatedTime(System.currentTimeMillis()/1000);
			}
			else {
				settings.setStatus(6);
			}
			service.setTpiSettings(TPIDao.getInstance().updateTPIService(settings));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the alarm entity mapped to the ticket, or "" if the lookup throws.
	 */
	public static String getEntityOfServiceNowTicket(String ticketSysId) 
	{
		String retString = "";
		try {
			retString = ServiceNowDao.getEntityOfTicket(ticketSysId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retString;
	}
	
	/**
	 * Stores name, moid as a decimal string, and sys id in the asset mapping table. Failures are
	 * only printed.
	 */
	private void updateAssetinMappingTable(ServiceNowAsset asset) 
	{
		try
		{
			ServiceNowDao.getInstance().updateAssetinMappingTable(asset.getName(), String.valueOf(asset.getMoid()), asset.getSys_id());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Syncs when the build is neither NCM nor NCMEE, or when the OPM or NetFlow flag is set.
	 * Virtual devices use the virtual-device model builder, and all others use the plain one. A
	 * null model skips the push. Errors are logged, not thrown.
	 */
	public void updateAsset(ManagedObject mo) {
		if ( !NmsUtil.isNCM && !NmsUtil.isNCMEE || ( NmsUtil.isOPM || NmsUtil.isNetFlow ) ) {
			tpilogout.log(Level.INFO, "ServiceNow Asset Sync - Asset name " +mo.getProperties().getProperty("displayName"));
			boolean isVirtual = isVirtualDevice(mo);
			ServiceNowAssetModel asset = null, responseAsset = null;
			try {
				if(!isVirtual) {
					asset = ServiceNowAssetUtil.getInstance().getAssetModelFromMoObj(mo);
				}
				else {
					asset = ServiceNowAssetUtil.getInstance().getVirtualDeviceProperties(mo);
				}
				if(asset != null)
					responseAsset = updateAsset(asset);
				if(responseAsset!=null && (responseAsset.isAdded() || responseAsset.isUpdated())) {
					tpilogout.log(Level.INFO,"Asset "+responseAsset.getName()+" has been added / updated successfully");
				}
			}
			catch(TPIException ex) {
				tpilogout.log(Level.INFO, ex.getMessage());
			}
			catch(Exception e) {
				e.printStackTrace();
				tpilogout.log(Level.INFO, e.getMessage());
			}
		}else {
			tpilogout.log(Level.INFO, "ServiceNow Asset Sync is disabled for NCM");
		}
	}
	
	/**
	 * Looks the CI up by name and class, makes sure its manufacturer, OS, device type and location
	 * records exist, and then updates or adds it. Afterwards it walks the child assets for
	 * composite categories. Each child goes through this same method, so a child's own category
	 * branch can sync its children in turn.
	 */
	public ServiceNowAssetModel updateAsset(ServiceNowAssetModel asset) {
		ServiceNowAssetModel resultantAsset = null;
		String assetSysId = checkForAssetInServiceNow(asset.getName(),asset.getClassName());
		
		Properties assetProps = asset.getAllProps();
		updateAssetMetaData(assetProps);
		
		if(assetSysId!=null && !assetSysId.equals("")) {
			asset.setSysId(assetSysId);
			resultantAsset = updateCIinServiceNow(asset);			
		}
		else {
			 resultantAsset = addCIinServiceNow(asset);
		}
		// Sync the child assets of the category
		if(asset.getCategory().equals("FCSwitch")) {
			syncFCSwitchDetails(asset,resultantAsset);
		}
		else if(asset.getCategory().equals("UCS")) {
			syncUCSRackAndChassis(asset,resultantAsset);
		}
		else if(asset.getCategory().equals("UCSChassis")) {
			syncBladeServers(asset,resultantAsset);
		}
		else if(asset.getCategory().equals("VMware-vCenter")) {
			syncAllVMWareHosts(asset,resultantAsset);
		}
		else if(asset.getCategory().equals("VMware-Host")) {
			syncAllVMWareVMs(asset,resultantAsset);
		}
		else if(asset.getCategory().equals("HyperV-Host")) {
			syncAllHyperVVms(asset);
		}
		else if(asset.getCategory().equals("Nutanix-Cluster")) {
			syncNutanixClusterDetails(asset);
		}
		else if(asset.getCategory().equals("Nutanix-Host")) {
			syncNutanixVms(asset);
		}
		
		return resultantAsset;
	}

	/**
	 * Syncs every host, storage container and storage pool of the cluster; null or empty lists are
	 * skipped.
	 */
	private void syncNutanixClusterDetails(ServiceNowAssetModel model)
	{
		ServiceNowNutanixCluster cluster = (ServiceNowNutanixCluster)model;
		if(cluster.getHosts()!=null && !cluster.getHosts().isEmpty()) {
			for(ServiceNowAssetModel iterator : cluster.getHosts()) {
				ServiceNowNutanixHost host = (ServiceNowNutanixHost)iterator;
				updateAsset(host);
			}
		} 
		if(cluster.getStorageContainers()!=null && !cluster.getStorageContainers().isEmpty()) {
			for(ServiceNowAssetModel iterator : cluster.getStorageContainers()) {
				ServiceNowNutanixStorageContainer container = (ServiceNowNutanixStorageContainer)iterator;
				updateAsset(container);
			}
		} 
		if(cluster.getStoragePools()!=null && !cluster.getStoragePools().isEmpty()) {
			for(ServiceNowAssetModel iterator : cluster.getStoragePools()) {
				ServiceNowNutanixStoragePool pool = (ServiceNowNutanixStoragePool)iterator;
				updateAsset(pool);
			}
		} 
	}

	/**
	 * Syncs each VM on the Nutanix host; a null or empty VM list is skipped.
	 */
	private void syncNutanixVms(ServiceNowAssetModel asset)
	{
		ServiceNowNutanixHost host = (ServiceNowNutanixHost)asset;
		if(host.getVms()!=null && !host.getVms().isEmpty()) {
			for(ServiceNowAssetModel iterator : host.getVms()) {
				ServiceNowNutanixVM vm = (ServiceNowNutanixVM)iterator;
				updateAsset(vm);
			}
		}
	}

	/**
	 * Syncs each VM on the Hyper-V host; a null or empty VM list is skipped.
	 */
	private void syncAllHyperVVms(ServiceNowAssetModel asset)
	{
		ServiceNowHyperVHost host = (ServiceNowHyperVHost)asset;
		if(host.getVms()!=null && !host.getVms().isEmpty()) {
			for(ServiceNowAssetModel iterator : host.getVms()) {
				ServiceNowHyperVVm vm = (ServiceNowHyperVVm)iterator;
				updateAsset(vm);
			}
		}
	}

	/**
	 * Syncs each VM of the VMware host. The VM list is read without a null check, so it must be
	 * non-null.
	 */
	private void syncAllVMWareVMs(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
		ServiceNowVMWareHost host = (ServiceNowVMWareHost) asset;
		if (!host.getVmList().isEmpty()) {
			for(ServiceNowAssetModel iterator : host.getVmList()) {
				ServiceNowVMWareVM vm = (ServiceNowVMWareVM)iterator;
				updateAsset(vm);
			}
		}
	}

	/**
	 * Syncs each host under the vCenter. Each host goes through updateAsset, which then syncs that
	 * host's VMs.
	 */
	private void syncAllVMWareHosts(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
		ServiceNowVCenter vCenter = (ServiceNowVCenter) asset;
		if (!vCenter.getVmWareHostList().isEmpty()) {
			for(ServiceNowAssetModel iterator : vCenter.getVmWareHostList()) {
				ServiceNowVMWareHost host = (ServiceNowVMWareHost) iterator;
				updateAsset(host);
			}
		}
	}

	/**
	 * Tags every rack unit and chassis with the UCS domain's ServiceNow sys id before syncing
	 * them. Each chassis then syncs its blade servers through updateAsset.
	 */
	private void syncUCSRackAndChassis(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
		ServiceNowUCS ucs = (ServiceNowUCS)asset;
		if(!ucs.getRackUnits().isEmpty()) {
			for(ServiceNowAssetModel iterator : ucs.getRackUnits()) {
				ServiceNowUCSRackUnit rack = (ServiceNowUCSRackUnit)iterator;
				rack.setUcsEquipment(resultantModel.getSysId());
				updateAsset(rack);
			}
		}
		if(!ucs.getChassisList().isEmpty()) {
			for(ServiceNowAssetModel iterator : ucs.getChassisList()) {
				ServiceNowUCSChassis chassis = (ServiceNowUCSChassis)iterator;
				chassis.setUcsEquipment(resultantModel.getSysId());
				updateAsset(chassis);
			}
		}
		
	}

	/**
	 * Tags each blade server with the chassis's ServiceNow sys id before syncing it.
	 */
	private void syncBladeServers(ServiceNowAssetModel asset, ServiceNowAssetModel resultantModel) {
		ServiceNowUCSChassis chassis = (ServiceNowUCSChassis)asset;
		if(!chassis.getServers().isEmpty()) {
			for(ServiceNowAssetModel iterator : chassis.getServers()) {
				ServiceNowUCSBladeServer bladeServer = (ServiceNowUCSBladeServer)iterator;
				bladeServer.setUcsChassis(resultantModel.getSysId());
				updateAsset(bladeServer);
			}
		}
	}

	/**
	 * Tags each port with the switch's ServiceNow sys id before syncing it.
	 */
	private void syncFCSwitchDetails(ServiceNowAssetModel asset, ServiceNowAssetModel resultantAsset) {
		ServiceNowFCSwitch fcSwitch = (ServiceNowFCSwitch)asset;
		if(!fcSwitch.getPorts().isEmpty()) {
			for(ServiceNowAssetModel model : fcSwitch.getPorts()) {
				ServiceNowFCSwitchPort port = (ServiceNowFCSwitchPort) model;
				port.setComputerSysId(resultantAsset.getSysId());					
				updateAsset(model);
			}
		}
	}

	/**
	 * True only when the category property is present and virtualType is non-empty and listed in
	 * VIRTUAL_TYPES. The category value itself is not compared.
	 */
	private boolean isVirtualDevice(ManagedObject mo) {
		Properties moProp = mo.getProperties();
		if(moProp != null && moProp.getProperty("category")!= null) {
			String category = moProp.getProperty("category");
			String virtualType = moProp.getProperty("virtualType");
			if(virtualType != null && !virtualType.equals("") && ServiceNowConstants.VIRTUAL_TYPES.contains(virtualType)) {
				return true;
			}
			return false;
		}
		else {
			return false;
		}
	} 
	
	/**
	 * Returns the CI's sys id, or "" when nothing matches or the lookup throws. An empty result
	 * makes updateAsset add the CI.
	 */
	private String checkForAssetInServiceNow(String name, String className) {
		ServiceNowAssetModel model = null;
		String assetSysID = "";
		try {
			model = service.checkForAssetInServiceNow(name, className);
			if(model == null)
			{
				return "";
			}
			else 
			{
			 assetSysID = model.getSysId();
			}
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO, "Exception in checkForAssetInServiceNow "+e);
			assetSysID = "";
		}
		return assetSysID;
	}
	
	/**
	 * Returns the service's result, or null on any failure, since errors are only logged.
	 */
	private ServiceNowAssetModel addCIinServiceNow(ServiceNowAssetModel asset) {
		ServiceNowAssetModel responseAssetModel = null;
		tpilogout.log(Level.INFO, "Adding CI in ServiceNow "+asset.getName()+" Class "+asset.getClassName());
		try {
			responseAssetModel = service.addCIinServiceNow(asset);
			if(responseAssetModel.isAdded()) {
				tpilogout.log(Level.INFO, "Asset added in ServiceNow "+responseAssetModel.getName()+" Class "+responseAssetModel.getClassName()+" Sys ID "+responseAssetModel.getSysId());
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO, "Exception while adding asset in ServiceNow "+ex);
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO, "Exception while adding asset in ServiceNow "+e);
		}
		return responseAssetModel;
	}
	
	/**
	 * Same contract as addCIinServiceNow, for an existing CI whose sys id has already been set.
	 */
	private ServiceNowAssetModel updateCIinServiceNow(ServiceNowAssetModel asset) {
		ServiceNowAssetModel responseAssetModel = null;
		tpilogout.log(Level.INFO, "Updating CI in ServiceNow "+asset.getName()+" Class "+asset.getClassName());
		try {
			responseAssetModel = service.updateCIinServiceNow(asset);
			if(responseAssetModel.isUpdated())
			{
				tpilogout.log(Level.INFO, "Asset updated in ServiceNow "+responseAssetModel.getName()+" Class "+responseAssetModel.getClassName()+" Sys ID "+responseAssetModel.getSysId());
			}
		}
		catch(TPIException ex) {
			tpilogout.log(Level.INFO, "Exception while updating asset in ServiceNow "+ex);
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO, "Exception while updating asset in ServiceNow "+e);
		}
		return responseAssetModel;
	}
	
	/**
	 * Looks the location up in cmn_location by exact name and inserts it when no row comes back,
	 * then records the name in SITE_DETAILS. Failures are only logged.
	 */
	private void updateIncidentLocation(String location) {
		try {
			JSONObject response;
			JSONArray jsonResponse = service.queryTable("name="+location,"sys_id","cmn_location"); 
			if(jsonResponse!=null && !jsonResponse.isEmpty() && jsonResponse.length() > 0) {
				response = jsonResponse.getJSONObject(0);
				if(!response.getString("sys_id").equals("")) {
					tpilogout.log(Level.INFO, "Location Present "+response.getString("sys_id")+" Name "+location );
				}
			}
			else {
				JSONObject object = new JSONObject();
				object.put("name", location);
				service.addRecordInTable(object, "cmn_location");
			}
			SITE_DETAILS.add(location);
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO, "Exception while updating incident location "+e.getMessage());
		}
	}
	
	/**
	 * Each lookup value must exist in its ServiceNow table before the CI refers to it. For each of
	 * manufacturer, os, device_type and location, a query runs first and a record is inserted only
	 * when no row comes back. A failure stops the remaining checks but is only logged, so the CI
	 * push still goes ahead.
	 */
	private void updateAssetMetaData(Properties properties) {
		tpilogout.log(Level.INFO, "Updating asset metadata for "+properties.getProperty("name"));
		try {
			String category = properties.getProperty("category");
			JSONObject response;
			JSONArray jsonResponse;
			
			if(properties.containsKey("manufacturer")) {
				jsonResponse = service.queryTable("name="+properties.getProperty("manufacturer"),"sys_id","core_company");
				if(jsonResponse!=null && !jsonResponse.isEmpty() && jsonResponse.length() > 0) {
					response = jsonResponse.getJSONObject(0);
					if(!response.getString("sys_id").equals("")) {
						tpilogout.log(Level.INFO, "Manufacturer present "+response.getString("sys_id"));
					}
				}
				else {
					JSONObject object = new JSONObject();
					object.put("name", properties.getProperty("manufacturer"));
					object.put("manufacturer", true);
					service.addRecordInTable(object, "core_company");
				}
			}
			
			// OS values become choices of the os field on cmdb_ci_computer, matched by both value
			// and label.
			if(properties.containsKey("os")) {
				jsonResponse = service.queryTable("name=cmdb_ci_computer^element=os^value="+properties.getProperty("os")+"^label="+properties.getProperty("os"),"sys_id","sys_choice");
				if(jsonResponse!=null && !jsonResponse.isEmpty() && jsonResponse.length() > 0) {
					response = jsonResponse.getJSONObject(0);
					if(!response.getString("sys_id").equals("")) {
						tpilogout.log(Level.INFO, "OS Present "+response.getString("sys_id"));
					}
				}
				else {
					JSONObject object = new JSONObject();
					object.put("name", "cmdb_ci_computer");
					object.put("element", "os");
					object.put("label", properties.getProperty("os"));
					object.put("value", properties.getProperty("os"));
					service.addRecordInTable(object, "sys_choice");
				}
			}
			
			// Only the device type "Wireless" is checked, as a choice of device_type on
			// cmdb_ci_netgear; other device types are skipped.
			if(properties.containsKey("device_type") && properties.getProperty("device_type").equals("Wireless")) {
				jsonResponse = service.queryTable("name=cmdb_ci_netgear^element=device_type^value="+properties.getProperty("device_type")+"^label="+properties.getProperty("device_type"),"sys_id","sys_choice");
				if(jsonResponse!=null && !jsonResponse.isEmpty() && jsonResponse.length() > 0) {
					response = jsonResponse.getJSONObject(0);
					if(!response.getString("sys_id").equals("")) {
						tpilogout.log(Level.INFO, "Device Type Present "+response.getString("sys_id"));
					}
				}
				else {
					JSONObject object = new JSONObject();
					object.put("name", "cmdb_ci_netgear");
					object.put("element", "device_type");
					object.put("label", properties.getProperty("device_type"));
					object.put("value", properties.getProperty("device_type"));
					service.addRecordInTable(object, "sys_choice");
				}
			}
			if(properties.containsKey("location")) {
				jsonResponse = service.queryTable("name="+properties.getProperty("location"),"sys_id","cmn_location");
				if(jsonResponse!=null && !jsonResponse.isEmpty() && jsonResponse.length() > 0) {
					response = jsonResponse.getJSONObject(0);
					if(!response.getString("sys_id").equals("")) {
						tpilogout.log(Level.INFO, "Location Present "+response.getString("sys_id"));
					}
				}
				else {
					JSONObject object = new JSONObject();
					object.put("name", properties.getProperty("location"));
					service.addRecordInTable(object, "cmn_location");
				}
			}
		}
		catch(Exception e) {
			tpilogout.log(Level.INFO,"Exception while updating asset metadata in ServiceNow "+e);
		}
	}
	
}
