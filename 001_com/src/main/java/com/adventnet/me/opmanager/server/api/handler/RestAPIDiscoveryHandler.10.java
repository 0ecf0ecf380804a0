package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.DisplayNameUpdater;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.AgentRemInstaller;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;
import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler{
	
	public void updateDeviceDisplayName(APIRequestParams req, HttpServletRequest request,HttpServletResponse response) throws Exception {

		Properties userProps = (Properties) APIThreadLocal.get();

		String MOName = null;
		String selectedDevices = "";
		String type = "";
		String ipAddress = "";
		String displayName = "";
		Map<String, String> csvDevices = null;
		String devicesArray[] = null;
		type = request.getParameter("type");
		// Any type other than "csv" takes its devices from the comma-separated selectedDevices
		// parameter, capped at 250 entries.
		if (!type.equalsIgnoreCase("csv")) {
			selectedDevices = request.getParameter("selectedDevices");
			devicesArray = selectedDevices.split(",");
			if (devicesArray.length > 250) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.devicescountexceeds")));
				return;
			}
		}

		if (type.equalsIgnoreCase("csv")) {
			BufferedReader buff = null;
			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
			ITOMSecurityRequestWrapper wrapper = new ITOMSecurityRequestWrapper(securityRequest);
			UploadedFileItem uploadedFileItem = wrapper.getMultipartParameter("file");
			InputStream istream = null;
			csvDevices = new HashMap<String, String>();

			File file = null;
			if (uploadedFileItem != null) {
				String uploadedFileName = uploadedFileItem.getFileName();
				String fileExt = FilenameUtils.getExtension(uploadedFileName);

				if (!fileExt.equalsIgnoreCase("csv"))
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
					return ;					
				}
				file = uploadedFileItem.getUploadedFile();
			
				Path path = Paths.get(file.getPath());
				long lineCount = Files.lines(path).count();
				// Allows 251 lines: one header row, which the read loop skips, plus at most 250
				// device rows, matching the 250-device limit on the selectedDevices path.
				if (lineCount > 251)
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.devicescountexceeds")));
					return;
				}		

				istream = new FileInputStream(file);

				if (istream == null) 
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.import.fileerror")));
					return;
				}	

				if (util.isHTMLContentPresent(new FileInputStream(file)))
				{
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.csv.html")));
					return;		
				}
			}	

			int ipIndex = 0, displayIndex = 1;

			// With the "ja" language setting the file is decoded with the configured
			// CHAR_ENCODING; otherwise it is read as UTF-8.
			if (NmsUtil.language.equals("ja")) {
				buff = new BufferedReader( new InputStreamReader(istream, NmsUtil.getParameter("CHAR_ENCODING")));
			} else {
				buff = new BufferedReader( new InputStreamReader(istream, Charset.forName("UTF-8")));
			}
			String line = "";
			// The first line is treated as a header row and discarded.
			buff.readLine();  // SKIP 1st LINE .. 
			while ((line = buff.readLine()) != null) 
			{
				String csvArry[] = line.split(",");
				// Only rows with exactly two fields are used; a display name containing a comma
				// makes more fields and that row is skipped without a log entry. With ipIndex 0
				// and displayIndex 1 the index checks always pass.
				if (csvArry.length == 2 && ipIndex < 2) {
					ipAddress = csvArry[ipIndex].trim();
					displayName = (displayIndex <= 1) ? csvArry[displayIndex].trim(): "";
					// A row whose IP or display name is blank after trimming is logged and
					// skipped, and the rest of the file is still processed.
					if ( !(ipAddress == null || ipAddress.equals("")) && !(displayName == null || displayName.equals("")) )
					{
						// A single row with HTML or a JavaScript event in either field rejects the
						// whole request, so no display name from the file is applied.
						if (util.isHTMLContentPresent(displayName) || util.isJSEventExist(displayName) || util.isHTMLContentPresent(ipAddress) || util.isJSEventExist(ipAddress))
						{
							req.resp.prop.put("param1", "\\/:*?\"<>|%#&");
							req.resp.prop.put("param2", "ipAddress/displayName");	
							req.resp.sendResponse( response, getResponseData(req.resp, 5007));
							return ;
						}
						// A repeated IP address in the file replaces the earlier row's display
						// name, so the last row for an IP wins.
						csvDevices.put(ipAddress,displayName);
					}
					else 
					{
						OpManagerLogger.printLog(1, "UpdateDeviceDisplayName:: " + "IpAddress/DisplayName is null or empty : IpAddress: "+ipAddress+" ,DisplayName: "+displayName);
					}
				}
			}   
		}


		try { 

			// The rename runs on a separate thread, and the in-progress response below is sent
			// without waiting for it. Failures during the rename itself are not reported to this
			// caller.
			DisplayNameUpdater displayNameUpdater = new DisplayNameUpdater(devicesArray, csvDevices, type);
			new Thread(displayNameUpdater).start(); 

		}catch(Exception e)
		{
			OpManagerLogger.printErr(1, "UpdateDeviceDisplayName:: " + "Error occured while trying to update display name for devices.",e );
		}

		req.resp.sendResponse( response, req.resp.generateResponse(NmsUtil.GetString("webclient.module.updateDeviceName.inProgress")));
	} 
	
	public void getInterfaceDiscoveryRuleProps(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map criteriaMap =  InterfaceDiscoveryUtil.getInstance().getIntfDiscCriteriaProps();
		req.resp.sendResponse(response, util.mapToJSON(criteriaMap));
	}
	
	
	public void startInterfaceDiscovery(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties props = util.JSONObjectToMap(new JSONObject(request.getParameter("intfRuleProps")));
		
		InterfaceDiscoveryUtil.getInstance().addEntryForShallowIntfDiscovery();
		
		String customerID = request.getParameter("selCustomerID"); 
		
		// The customer ID is added to the rule properties only when the request supplies it.
		if (customerID != null)
			props.put("customerID", customerID);
		
		InterfaceDiscoveryUtil.getInstance().startIntfDiscovery(props, req, response);
	}
	
	
	public void importInterfaces(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// On MSP central or probe setups the import is not performed and the request is answered
		// with code 5050.
		if (! (NmsUtil.isMSPCentral || NmsUtil.isMSPProbe)) {
			String intfNames = request.getParameter("interfaceNames");
			// The rule sets are loaded into the shared DiscoveryUtil.ruleSets field before the
			// interfaces are checked and added.
			DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
			ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
			boolean valid = shallowIntf.checkValidInterfaces(intfNames);
			if (valid == false) {
				req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.invalid")));
				return;
			} 
			List existIntf = shallowIntf.checkIfInterfaceExist(intfNames);
			// If any of the named interfaces already exists, the whole import is rejected and
			// nothing is added.
			if (existIntf.isEmpty() == false) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interface.exists")));
				return ;
			}

			if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
				return ;
			}
			boolean isImported = shallowIntf.addInterfaces(intfNames);

			if (isImported) {
				// Interfaces are removed from the shallow-discovery list only after they have been
				// added successfully.
				shallowIntf.removeFromShalloInterfaces(intfNames);
				req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.added")));
				return ;

			} else {
				// If the add fails, the count limit is checked again, so a failure caused by
				// reaching the limit returns the count-exceeded message rather than the generic
				// failure.
				if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
					req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand")));
					return ;
				}  	
				req.resp.sendResponse(response, req.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.discovery.interface.failed")));

				return ;
			}

		}
		req.resp.sendResponse(response,getResponseData(req.resp, 5050));
	}
	
	public void stopInterfaceDiscovery(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
		shallowIntf.stopShallowInterface();
		req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.stopped")));
		return;	
	}
	
	public void searchInterfacesDuringShallow(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String searchText = request.getParameter("searchTerm");
		// Only a missing searchTerm parameter is refused; an empty string is passed on to the
		// search.
		if (searchText == null) {
			req.resp.sendResponse(response, req.resp.generateResponse( NmsUtil.GetString("webclient.discovery.interface.search.notempty")));
			return;
		} else {
			ShallowInterfaceDiscovery shallowIntf = new ShallowInterfaceDiscovery();
			boolean isNumeric = Boolean.parseBoolean(request.getParameter("isNumeric"));
			req.resp.sendResponse(response, util.listToJSON(shallowIntf.searchInterfaces(searchText, isNumeric)));
			return;
		} 
	}
	
	
	public void deployAgent(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties auditProps = new Properties();
		// The audit entry is written after the response is sent, using the description filled in
		// by the private overload. Returns that set no DESCRIPTION, such as 5500, 5800 and 5007,
		// are audited without one.
		int respCode = deployAgent(req, request, auditProps);
		req.resp.sendResponse(response, getResponseData(req.resp, respCode));
		AuditUtil.getInstance().auditEntry(auditProps);
	}
	
	/**
	 * Fills auditProps and returns a response code. It never writes the response itself, so every
	 * exit path must return a code.
	 */
	private int deployAgent(APIRequestParams req , HttpServletRequest request, Properties auditProps) throws Exception
	{
		
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.deploy")+"");
		auditProps.put("LEVEL", 1);
		
		// The edition checks run before any parameter is read, so these editions get 5500 or 5800
		// whatever the request contains.
		if (NmsUtil.isOPMStandardEdition) {
			return 5500;
		}
		
		if(NmsUtil.isOPMLiteEdition) {
			return 5800;
		}
		
		String deviceName = null;
		String userName = null;
		String passWord = null;
		deviceName = request.getParameter("deviceName");
		String proceedDeploy = request.getParameter("proceedDeploy");
		if ( !util.checkParameter( deviceName ) )
		{
			req.resp.prop.put( "params","deviceName");
			auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName") );
			return 5003;
		}
		else if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			req.resp.prop.put("param1", "<>");
			req.resp.prop.put("param2", "deviceName");
			return 5007;
		}
		else
		{		

			String credName= request.getParameter("credentialName");
			// Without a credential name, both username and password must be given directly.
			if(!util.checkParameter(credName)){
				userName=request.getParameter("username");
				passWord=request.getParameter("password");
				if(!util.checkParameter(userName)||!util.checkParameter(passWord)){
					req.resp.prop.put( "params","Credential");
					auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "Credential") );
					return 5003;
				}
			}
			deviceName = deviceName.trim();
			if (!OpmCommonUtil.getInstance().isIPValid(deviceName)) {
				auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), deviceName) );
				return 5121;
			}
			
			String dnsName = null;
			String displayName = null;
			String netmask = "255.255.255.0";
			String ipAddress = null;
			
			// When deployment is confirmed, the name is resolved with a plain DNS lookup, and the
			// raw name is used if the host is unknown. The DNS and display names stay null in that
			// case.
			if (proceedDeploy != null && proceedDeploy.equalsIgnoreCase("true")) {
				
				try { 
					ipAddress = java.net.InetAddress.getByName(deviceName).getHostAddress();
				} catch(UnknownHostException uHE) {
					ipAddress = deviceName;	
				}
				
			} else {
				
				Properties deviceProps = (Properties)DiscoveryUtil.getInstance().getDeviceNameAndDisplayName(null, deviceName);
				
				// Each missing property falls back to the previous value: the IP defaults to the
				// given name, the DNS name to the IP, and the display name to the DNS name.
				ipAddress = deviceProps.getProperty("ipAddress", deviceName);
				dnsName = deviceProps.getProperty("DeviceName", ipAddress);
				displayName = deviceProps.getProperty("DisplayName", dnsName);
				
			}

			String networkIP = WatchUtil.getNetAddr(ipAddress, netmask);
			if(networkIP.equals(ipAddress))
			{
				auditProps.put( "DESCRIPTION" , MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkipnotallowed"), networkIP) );
				return 5122;
			}
			
			boolean isLocalHostDevice = new WindowsScriptExecuter().isResourceLocalHost(ipAddress);
			int resultCode = 0;
			// The pre-check runs only when proceedDeploy is absent. An explicit "false" skips it,
			// just as "true" does.
			if(proceedDeploy == null) {
				resultCode = DiscoverySettingsApi.getHandle().deployAgentPreCheck(dnsName, ipAddress, displayName);
				if (resultCode == 5051) {
					if (!DiscoverySettingsApi.getHandle().checkLicenseCnt()) {
						Properties resultProp = DiscoverySettingsApi.getHandle().getLicenseExceedErrorMsg();
						String resStrMsg = resultProp.get("resultMsg").toString().trim();
						auditProps.put( "DESCRIPTION" , resStrMsg );
						req.resp.prop.put("resultMsg", resStrMsg);
						return 5274;
					}
				} else if (resultCode == 8101 || (!isLocalHostDevice && resultCode == 8102) || resultCode == 8103) {
					auditProps.put( "DESCRIPTION" , com.calvodex.opmanager.agent.AgentRemInstaller.getErrorMsgForErrorCode(resultCode) );
					return resultCode;
				} 
			}
			
			// Credentials stored under the given name replace any username and password sent
			// directly with the request.
			if(credName!=null){
				DataObject credDO = new CredentialTest().getWmiCredentialDetails(credName);
				if(credDO!=null){
					userName=(String)credDO.getFirstValue("CommonCredential","USERNAME");
					passWord=(String)credDO.getFirstValue("CommonCredential","PASSWORD");	
				}
			}
			
			// The local machine is addressed as "localhost" for the deployment call.
			if (isLocalHostDevice) {
				ipAddress = "localhost";
			}
			
			int retCode=AgentUtil.getInstance().initDeployAgent(ipAddress, userName.trim(), passWord);
			// Code 8104 from the deployment is reported as 8112 when the pre-check returned 8112
			// or when the target is the local host.
			if ((resultCode == 8112 || isLocalHostDevice) && retCode == 8104) {
				retCode = 8112;
			}
			auditProps.put( "DESCRIPTION" , com.calvodex.opmanager.agent.AgentRemInstaller.getErrorMsgForErrorCode(retCode) );
			return retCode;
		}
	}
	
	public void addSDNDevice(APIRequestParams req , HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String deviceName = "";
		String credName = "";
		String childCredentialName = "";
		
		Properties auditProps = new Properties();
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
		
		deviceName = request.getParameter("deviceName");

		// Each validation failure sends its own response and falls through to the end of the
		// method, so only one response is ever sent.
		if (!util.checkParameter(deviceName)) 
		{
			req.resp.prop.put("params", "deviceName");


			req.resp.sendResponse(response,getResponseData(req.resp, 5003));
		
		}  else if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			req.resp.prop.put("param1", "<>");
			req.resp.prop.put("param2", "deviceName");

			req.resp.sendResponse(response,getResponseData(req.resp, 5007));
		
		} else {
			credName = request.getParameter("credentialName");
			childCredentialName = request.getParameter("childCredentialName");
			if ( ! util.checkParameter(credName)) 
			{ 
				req.resp.prop.put("params", "credentialName");
				req.resp.sendResponse(response,getResponseData(req.resp, 5003));
				
			} else if (util.isHTMLContentPresent(credName) || util.isValidDeviceName(credName)) {
				req.resp.prop.put("param1", "<>");
				req.resp.prop.put("param2", "credentialName");

				req.resp.sendResponse(response,getResponseData(req.resp, 5007));
				

			} else if (util.isHTMLContentPresent(childCredentialName) || util.isValidDeviceName(childCredentialName)){
				req.resp.prop.put("param1", "<>");
				req.resp.prop.put("param2", "childCredentialName");

				req.resp.sendResponse(response,getResponseData(req.resp, 5007));
				
			} else {
				Properties discProps = new Properties();
				Properties respProps = null;
				discProps.setProperty("discoveryType", "discovery");
				respProps = (Properties)ACIDiscoveryHandler.getInstance().discoverACI(deviceName, credName, childCredentialName, discProps);
				if(respProps != null) {
					String message = respProps.getProperty("message");
					if ("success".equals(message)) 
					{
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
						auditProps.put("LEVEL", 3);
						// Only a successful add is audited; failed adds are logged but produce no
						// audit entry.
						AuditUtil.getInstance().auditEntry(auditProps);
						MessageProvider msgProvider = MessageProvider.getInstance();
						if(msgProvider.getStatusForAction("ADD_CISCO_ACI")) {
							msgProvider.hideMessageForAction("ADD_CISCO_ACI");
						}
						APIDBUtil.getInstance().updateMETrackFeatureDetails("ACI");
						req.resp.prop.put("deviceMap", respProps.get("deviceMap"));			
						req.resp.addDeviceResponse(req, request, req.response);


					} else 
					{
						String errorMsg = (String) respProps.get("error");
						// A failure result is expected to carry an Integer errorCode, which is
						// also used as the response code below.
						int errorCode = (Integer)respProps.get("errorCode");
						OpManagerLogger.printLog(1, "ADD SDN : Failed with Error message : " + errorMsg + " >>> and Error Code ::: " + errorCode + " for the device ::: " + deviceName);
						// An already existing device gets a custom error body naming the existing
						// device, instead of the standard error response.
						if ("device_already_exists".equals(errorMsg)) 
						{
							Map tempMap = new HashMap();
							Map returnMap = new HashMap();
							tempMap.put("code",  errorCode);
							tempMap.put("deviceName",  respProps.get("aciMOName"));
							tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
							returnMap.put("error", tempMap);
							req.resp.sendResponse(req.response,util.mapToJSON(returnMap));

						} else {
							req.resp.prop.put("deviceName", deviceName);
							req.resp.sendResponse(response,getResponseData(req.resp, errorCode));
							
						}
					}
				}
			}
		}
	}
	
	
	
}
