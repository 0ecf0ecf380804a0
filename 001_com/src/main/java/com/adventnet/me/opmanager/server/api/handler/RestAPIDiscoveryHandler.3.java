package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.OpmAddSwitchQue;
import com.adventnet.netutils.fw.util.SnmpUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixCredentialUtil;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.nutanix.NutanixRestAPIHandler;
import com.calvodex.opmanager.nutanix.NutanixStoreData;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * REST handler for adding devices. addDevice returns a numeric result code and fills params.resp
 * and auditProps; codes starting with 3 or 7 mark success or work started, codes starting with 5
 * mark errors.
 */
public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

	// Adds a single device (or starts discovery for a comma separated list) and fills the response and audit properties
	private int addDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception
	{
		String deviceName = request.getParameter( "deviceName" );
		String netmask = request.getParameter( "netmask" );
		String credName = request.getParameter( "credentialName" );
		String deviceType =request.getParameter("type");
		String displayName=request.getParameter("displayName");
		String networkAddr = request.getParameter("networkAddress");
		String isOpUSPM=request.getParameter("isOpUSPM");
		// The flag becomes "true" when the request asks for it or when the installation is NCM, so
		// the request cannot turn it off on NCM.
		String addDeviceToNCM = "true".equalsIgnoreCase(request.getParameter("addDeviceToNCM")) || NmsUtil.isNCM ? "true" : "false";
		// Same rule for the IPAM flag: an OpUtils installation always forces it to "true".
		String addDeviceToOpU =  "true".equalsIgnoreCase(request.getParameter("addDeviceToIPAM")) ||NmsUtil.isOpUtils ? "true":"false";
		// Audit fields are set before any validation so that even early error returns carry a
		// time, MOID -1 and the add-device operation id.
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", -1);
		auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
		
		if(deviceName == null)
		{
			params.resp.prop.put ("params", "deviceName");
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
			auditProps.put("LEVEL", 1);
			return 5003;
		}
		
		//Deny devicename with HTML content
		if(util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
			params.resp.prop.put ("param1", "<>");
			params.resp.prop.put ("param2", "deviceName");
			return 5007;
		}
		MessageProvider msgProvider = MessageProvider.getInstance();
		String addVirtualType = request.getParameter("addType");
		String addDeviceType =request.getParameter("addDeviceType");
		// Standard and Lite editions may not add virtual or UCS devices. Standard returns 5500 and
		// Lite returns 5800, and this happens before any discovery work starts.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
                       
            // The first three types are compared case sensitively and the last two ignore case, so
            // "addhyperv" is refused here while "addvmwarevc" passes.
            if(addVirtualType !=null && (addVirtualType.equals("addVMwareVC") || addVirtualType.equals("addVMwareESX") || addVirtualType.equals("addXen") || addVirtualType.equalsIgnoreCase("addHyperV") || addVirtualType.equalsIgnoreCase("addNutanix"))){
				if(NmsUtil.isOPMStandardEdition)
				{
					return 5500;
				}
				else if(NmsUtil.isOPMLiteEdition)
				{
					return 5800;
				}
			}
			// UCS is refused for the same two editions. The full UCS branch further down is
			// therefore reached only on other editions.
			if(addDeviceType !=null && !addDeviceType.equals("") && addDeviceType.equals("UCS")){
				if(NmsUtil.isOPMStandardEdition)
				{
					return 5500;
				}
				else if(NmsUtil.isOPMLiteEdition)
				{
					return 5800;
				}

			}
		}
		// Failures here are only printed and do not stop the add. Rule sets are refreshed first so
		// discovery uses the current logical group rules.
		try {
			LogicalGroupUtil  loganalsis =LogicalGroupUtil.getInstance(); 
			DiscoveryUtil.ruleSets = loganalsis.getRuleSets();
			if(DiscoveryUtil.discoverExternalNode){
				// For a comma separated list, every listed name is removed from external objects
				// before discovery.
				DiscoveryUtil.getInstance().deleteExternalObjectMO(Arrays.asList(deviceName.split(",")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isNonSNMP = false;
		// Boolean.valueOf treats null or any value other than "true" (ignoring case) as false.
		isNonSNMP = Boolean.valueOf(request.getParameter("isNonSNMP")); 
		// Devices without SNMP skip the netmask, credential and discovery steps and are added
		// directly from the supplied behaviour, series, model and column values.
		if(isNonSNMP){
			HashMap map = new HashMap();
			map.put("UserName",APIUtil.getInstance().getUserName());
			map.put("IPADDRESS",deviceName);
			map.put("DEVICE_BEHAVIOUR", params.request.getParameter("DEVICE_BEHAVIOUR"));
			map.put("SERIES", params.request.getParameter("SERIES"));
			map.put("MODEL", params.request.getParameter("MODEL"));
			map.put("COLUMNNAME1", params.request.getParameter("COLUMNNAME1"));
			map.put("COLUMNNAME2", params.request.getParameter("COLUMNNAME2"));
						
			HashMap resultMap = (HashMap) RESTApiQueryUtil.getInstance().addDevice(map,true);
			// Unboxing fails with an exception if the result has no "isSuccess" entry.
			boolean flag = ((Boolean)resultMap.get("isSuccess"));
			if(flag){
				params.resp.prop.put ("deviceMap", resultMap);
				params.resp.addDeviceResponse(params, request,params.response);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
				auditProps.put("LEVEL", 3);
				return 3002;
			}
			else{
				
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
				auditProps.put("LEVEL", 1);
				return 5127;  		
			}
					
		}
		boolean isIPv6Addr= IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
		if(isIPv6Addr)
		{
			// When no network address is given for an IPv6 device, one is built by replacing the
			// last group with 0. For example, "fe80::1:5" becomes "fe80::1:0".
			if(networkAddr == null )
			{
				int index = deviceName.lastIndexOf(":");
				networkAddr = deviceName.substring(0, index) + ":0";
			}
			// This check can never succeed, because networkAddr was set just above. A missing
			// address is caught instead by the isIpv6Address check that follows.
			if(networkAddr == null)
			{
				params.resp.prop.put ("params", "networkAddress");
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "networkAddress"));
				auditProps.put("LEVEL", 1);
				return 5003;
			}
			// The netmask parameter is ignored for IPv6. It is always worked out from the device
			// and the network address.
			netmask = IPv6UtilManager.getIpv6Util().getNetMask(deviceName, networkAddr);
			if(!IPv6UtilManager.getIpv6Util().isIpv6Address(networkAddr)){
			  params.resp.prop.put ("params", "networkAddress");
			  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "networkAddress"));
			  auditProps.put("LEVEL", 1);
			  return 5009;
			}
		}
		else
		{
			if(netmask != null)
			{
				if(!netmask.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
					params.resp.prop.put ("param", "netmask");
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "netmask"));
					auditProps.put("LEVEL", 1);
					return 5009;
				}
			}
			else
			{
				// An IPv4 device with no netmask defaults to a /24.
				netmask = "255.255.255.0";
			} 
		}
		netmask = netmask == null ? "255.255.255.0" : netmask;
		String credNames[] = null;
		StringBuilder sb = new StringBuilder();
		FillCredentialDetails credDetails = new FillCredentialDetails();
		HashMap selCredTypeMap = null;
		if(credName != null){
			List credList = Arrays.asList(credDetails.getAllCredentials());
			// Names are trimmed and kept only if they match a configured credential. Unknown names
			// are dropped silently, as long as at least one name matches.
			String[] credArray = util.trimArray(credName.split(","));
			for(String credentialName : credArray){
				if(credList.contains(credentialName)){
					sb.append(credentialName).append(",");
				}
			}
			// Every supplied name was unknown, so the request fails with 5126 instead of falling
			// back to no credentials.
			if(sb.toString().equals("")){
				params.resp.prop.put("credName",credName);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"),credName)); 
				auditProps.put("LEVEL", 1);
				return 5126;
			}
			
		}
		// credNames stays null when no credentialName was sent. Later loops over credNames, such
		// as the OpUtils SNMP check, would then throw.
		if(!sb.toString().isEmpty()){
			credNames = util.trimArray(sb.toString().split(","));
		}
		selCredTypeMap = credDetails.getCredentialsListByType(credNames);
		// The DO is fetched even when deviceType is null, but it is only checked when a type was
		// given.
		DataObject dataObj = dbUtil.getDeviceTypeDO(deviceType);
		if(deviceType != null)
		{
			if(dataObj.isEmpty() )
			{   
				params.resp.prop.put("deviceType", deviceType); 
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"),deviceType)); 
				auditProps.put("LEVEL", 1);
				return 5128;
			}
			// The supplied type is replaced by the DEVICETYPE value stored in DevicePackage, so
			// discovery receives the stored value.
			deviceType=dataObj.getFirstRow("DevicePackage").get("DEVICETYPE").toString();
		}
		
		//UCS Discovery
		if(addDeviceType !=null && !addDeviceType.equals("") && addDeviceType.equals("UCS")){
		          
			// For UCS, the user id comes from the apiKey parameter rather than from the session
			// thread local.
			Properties userProp = util.getUserDetailsForKey(request.getParameter("apiKey"));
		String userID = userProp.getProperty("USERID");
    		UCSDiscovery ucsdis = new UCSDiscovery();
    		String resultStr = ucsdis.discover(deviceName, netmask, credNames, userID);
    		// UCS results are matched by exact message text, so any change to UCSDiscovery's
    		// wording sends the result to the generic 5127 branch.
    		if(resultStr.equals("Device added successfully")){
    			DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
    			Map deviceMap = new LinkedHashMap();
    			Row row = deviceDO.getRow("ManagedObject");
    			deviceMap.put ("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
    			deviceMap.put ("moid", row.get("MOID"));
    			deviceMap.put ("deviceName", row.get("NAME"));
    			Row topoObjRow = deviceDO.getRow("TopoObject");
    			// The IP is left out of the response when no TopoObject row exists.
    			if(topoObjRow != null){
    				deviceMap.put ("deviceIp", topoObjRow.get("IPADDRESS"));
    			}
    			params.resp.prop.put ("deviceMap", deviceMap);
    			params.resp.addDeviceResponse(params, request,params.response);
    			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
    			auditProps.put("LEVEL", 3);
    			return 3002;
    		}
    		else{
    			if(resultStr.equals("No UCS Credential present in OpManager")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.discovery.nocredential.error"),addDeviceType));
    				auditProps.put("LEVEL", 1);
    				return 5203;
    			}
    			else if(resultStr.equals("Node already exists in the database")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
    				auditProps.put("LEVEL", 3);
    				return 5123;
    			}
    			else if(resultStr.equals("Unable to get device details")){
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
    				auditProps.put("LEVEL", 1);
    				return 5127;
    			}
    			else{
    				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
    				auditProps.put("LEVEL", 1);
    				return 5127;
    			}
    		}
    	}
		else
		{
			// ipAddress stays empty on the multi-device path. The shallow-discovery cleanup
			// further down uses it only on the single-device path.
			String ipAddress="";
			// for multiple device discovery with comma seperated
			if(deviceName.indexOf(",") != -1)
			{			
				List devicesList = Arrays.asList(deviceName.split(","));
				NetworkDiscovery.getInstance().startDiscovery(null, null, devicesList, credNames, netmask, networkAddr, false, 0,false);
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.discoverdevice.initiated"),deviceName));
				auditProps.put("LEVEL", 3);
				return 7008;
			}
			else if(!OpmCommonUtil.getInstance().isIPValid(deviceName))
			{
				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"),deviceName));
				auditProps.put("LEVEL", 1);
				return 5121;
			}
			else
			{
				 // Hostnames are resolved here. The network check below compares the resolved IP
				 // with its own network address.
				 ipAddress = WatchUtil.getIP(deviceName);
				/* IPAM INTEGRATION*/
				String networkIP = WatchUtil.getNetAddr(ipAddress, netmask);
				if(networkIP.equals(ipAddress)){
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkipnotallowed"),networkIP));
					auditProps.put("LEVEL", 1);
					return 5122;
				}
				if("true".equalsIgnoreCase(addDeviceToOpU)){
					addOpUtilsParamstoMap( ipAddress ,request );
				}
				// VMware credentials are tried in order until one gives SUCCESS or VM-103; both of
				// those results count as valid. If no credential passes, the request fails with
				// 5276 before the device is added.
				if(selCredTypeMap.containsKey("vmware") && addVirtualType !=null && addVirtualType.indexOf("addVMware") != -1) {
					//If vmware credentials alone are choosen from api
					//Already verfied the credential type in selCredTypeMap
					//Here we are validating the credetials before add the device
					String vcResult = "FAILED";
					List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(credNames);
	                    for(VMwareCredInfo credInfo : credList){
	                    	VMwareCredentialUtil.getInstance();
	                    	vcResult = VMwareCredentialUtil.checkWebService(deviceName,credInfo,false,true);
	                    	if(vcResult.equals("SUCCESS") || vcResult.equals("VM-103")) {
	    						break;
	    					}
	                    }
	                   
	                    if(!vcResult.equals("SUCCESS") && !vcResult.equals("VM-103")) {
	                    	return 5276;
	                  }
				}else if(selCredTypeMap.containsKey("nutanix") && addVirtualType !=null && addVirtualType.indexOf("addNutanix") != -1) {
					Map<String, String> result = new HashMap<>();
					List<NutanixCredential> credList = NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames);
	                for(NutanixCredential credInfo : credList){
	                   NutanixDiscoveryUtil utilObj = new NutanixDiscoveryUtil();
	    			   result = utilObj.testCredential(deviceName,credInfo,NutanixConstants.nutanix_CLUSTER,false);
	    			   // Throws if testCredential returns no "Success" key. With an empty
	    			   // credential list, result stays an empty map and this check throws.
	    			   if(result.get("Success").equals("true")){
	    				   break;
	    			   }
	                }
	                if(result.get("Success").equals("false")){
	                	// A proxy error gets its own code, 5284, so it can be told apart from bad
	                	// credentials, which return 5282.
	                	if(result.get("ErrorMsg") != null && result.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
	                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.proxy"),deviceName));
		    				auditProps.put("LEVEL", 1);
		    				return 5284;
		    			}
	                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.credential"),deviceName));
	    				auditProps.put("LEVEL", 1);
	    				return 5282;
		    		}
	                
				}
				Map hyperVCredential = null;
                // The lowercase "addHyperv" spelling is required here. Windows credentials are
                // mandatory, and the result is reused later for the inventory lookup.
                if (addVirtualType != null && addVirtualType.indexOf("addHyperv") != -1) 
                {
                    if(!selCredTypeMap.containsKey("windows")) {
						return 5281;
					} 					
    					hyperVCredential = HyperVDiscoveryUtil.getInstance().isHyperVConnectable(deviceName, credNames);
    					if (hyperVCredential.get("result").equals("false")) 
    					{
    						return 5280;
    					}
                }
                
				  
                Discovery discovery = new Discovery();
                // A null masterMap skips the message checks, but the isEmpty call a few lines
                // below would then throw.
                HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, credNames, isIPv6Addr, displayName, deviceType, true);				
				
                if(masterMap != null)
                {
                	String message = (String)masterMap.get("message");
                	if(message!=null)
                	{
                		
                		OpManagerLogger.printLog(1,"Add device - deviceName : "+deviceName+" - message : "+message);
                		// When the name is already known, the JSON error body is sent directly and
                		// 5123 is returned. Without a moname the row is treated as a stray entry
                		// and 5135 is returned.
                		if(message.equalsIgnoreCase("Device already exists"))
                		{
                			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
                			auditProps.put("LEVEL", 3);		
                			try {
	                			if(masterMap.get("moname")!=null)
	                			{
	                				Map tempMap = new HashMap();
	                				Map returnMap=new HashMap();
	                				tempMap.put("code", 5123);
	                				tempMap.put("deviceName", masterMap.get("moname"));
	                				tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
	                				returnMap.put("error", tempMap);
	    							params.resp.sendResponse(params.response,util.mapToJSON(returnMap));
	    							return 5123;
	                				
	                				
	                			
	                			}
	                			else
	                			{
	                				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
	                				auditProps.put("LEVEL", 3);
	                				return 5135;
	                			}
                			}
                			catch (Exception e) {
                				e.printStackTrace();
                				return 5123;
                                
							}
                			
                		}
                		else if ("IPAddress_As_Subnet".equals(message))
            			{
            				
            				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkip"),deviceName));
            				auditProps.put("LEVEL", 3);					
            				return 7006;
            			}

                	}
                }
                
                // API clients and web UI callers get different codes for an unreachable device:
                // 7000 for API clients and 5124 for the UI.
                boolean isApiclient= ( request.getSession().getAttribute("isAPIClient") == null)?false:(Boolean)request.getSession().getAttribute("isAPIClient");
	            	if(masterMap.isEmpty()) {
	            		if(isApiclient){
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
							auditProps.put("LEVEL", 3);
							params.resp.prop.put("deviceName", deviceName);
            				return 7000;
            			}
            			else
            			{
            				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
            				auditProps.put("LEVEL", 3);
            				return 5124;					
	            		}
	            	}
                long rangeID = discovery.getNetworkID();
                // rangeID must be read from the same Discovery instance that ran the nmap step.
                Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credNames, rangeID);
                String resStr = respProp.get("result").toString().trim();
                boolean isTimeOut_AddDev =  Boolean.parseBoolean(respProp.getProperty("isTimeOut_AddDev", "false"));
                boolean newDevAdded = Boolean.FALSE;
                Long newMoid = null;
                String newMOName = null;
                String newDeviceIp = null;
                String newDNSName = null;
                OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+" - Output: "+resStr);
                // A device added after shallow discovery is removed from the unapproved or ignored
                // list, and the discovery report is updated. Both the IP and the given name are
                // checked.
                if(resStr.contains("Device added successfully.")){
               	  List<String> unapprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
                  List<String> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                  ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
                  List deviceList = new ArrayList();
                  deviceList.add(ipAddress);
                  deviceList.add(deviceName);
                  if(unapprovedDevices.contains(ipAddress) || unapprovedDevices.contains(deviceName)){
                	  shallowUtil.removeFromUnApprovedDevices(deviceList);
                      ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully", deviceList);
               	}
                  else if(ignoredDevices.contains(ipAddress) || ignoredDevices.contains(deviceName)){
               	   shallowUtil.removeFromIgnoredDevices(deviceList);
               	   ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully", deviceList,true);
                  }
               }
                // On "already exists" with isOpUSPM=true, the existing ManagedObject is looked up
                // and added to OpUtils as a switch. Any other isOpUSPM value returns 5123 or 5135.
                if(resStr.equals("Node already exists in the database"))
        		{
        			  if(isOpUSPM!=null && isOpUSPM.equalsIgnoreCase("true"))
        			  {
        					  OpManagerLogger.printLog(1, deviceName+" || ManagedObject is present");
	        				  DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
	        				  // The lookup tries the name as given, then the reverse-resolved
	        				  // hostname, then the resolved address. It stops at the first one
	        				  // that has a ManagedObject row.
	        				  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	        				  {
	            			  String tempDeviceName = InetAddress.getByName(deviceName).getHostName();
	            			  OpManagerLogger.printLog(1,"Add device - deviceName: "+tempDeviceName+" || Going to get by name");
	            			  deviceDO = dbUtil.getDeviceDO(tempDeviceName);
	            			  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	            			  {
	                				  tempDeviceName = InetAddress.getByName(deviceName).getHostAddress();
	                				  OpManagerLogger.printLog(1,"Add device - deviceName: "+tempDeviceName+" || Going to get by address");
	                				  deviceDO = dbUtil.getDeviceDO(tempDeviceName);
	            			  }
	           				  		         				
	            			  
	        				  }
							  
	        				  if(deviceDO == null || deviceDO.size("ManagedObject") <1 )
	        				  { OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+ " in OpUtils failed");
	        					  
	        				  }
	        				  else
	        				  {
	        					  OpManagerLogger.printLog(1,"Add device - deviceName: "+deviceName+" || Got ManagedObject :: Going to add device in OpUtils"); 
	        					  Row moRow = deviceDO.getRow("ManagedObject");
		        				  Long moId = (Long)moRow.get("MOID");
		        				  deviceName = (String)moRow.get("NAME");
		        				  Row topoObjRow = deviceDO.getRow("TopoObject");
		        				  String deviceipAddress = null;
		        				  if(topoObjRow != null)
		        				  {
		        					  deviceipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
		        				  }
		        				if( OpUtilsLicenseManager.isSPMLicenceExceeded()) {
		        					String result = I18nUtil.getMsg("opu.spm.LINCESE_LIMIT_EXCEED", new Object[]{SPMUtil.getNoOfPorts(), SPMUtil.addedPortCount(), I18nUtil.getGenPropI18nValue("oputils_sales_email")});
		        					OpManagerLogger.printLog(1, "Error While adding device :: "+result);
		                            params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127,result));
		                            return  5127;
		        				}
		        				  if(SPMUtil.isExist(deviceipAddress, deviceName))
		        				  {
		        				  
		        					  OpManagerLogger.printLog(1,"Error While adding device :: "+getResponseData(params.resp, 5123));
		                              params.resp.sendResponse(params.response,getResponseData(params.resp, 5123));
		                              // A switch already in SPM sends a 5123 body but returns 5127
		                              // to the caller.
		                              return  5127;
		        					  		        					  
		        				  }
		        				  String deviceCredential = null;
		        				  // Quick SNMP checks run first. The slower retry loop runs only
		        				  // if none of the credentials passed.
		        				  for(String credentialNameTemp : credNames)
		        				  {  
		        					  CredentialTest credentialTest = new CredentialTest();
		        					  String result = credentialTest.checkSnmp(deviceName, credentialNameTemp);
		        		    		  if(result != null && result.equalsIgnoreCase("true"))
		        		    		  {
		        		    			  deviceCredential =  credentialNameTemp;
		        		    			  OpManagerLogger.printLog(1,"Device Credential ("+deviceCredential+") success for the device "+deviceName);
		        		    			  break;
		        		    		  }
		        				  }
		        				  
		        				  
		        				  if(deviceCredential == null )
		        				  { 
		        					  OpManagerLogger.printLog(1,"Going to Test Credential with configured Configured Retries, Since Selected SNMP Credentials not passed for the device "+deviceName);  
		        					
		        					  for(String credentialNameTemp : credNames)
		        					  {
		        						  CredentialTest credentialTest = new CredentialTest();
			        					  String result = credentialTest.checkSnmpWithRetries(deviceName, credentialNameTemp).getProperty("result");
			        		    		  if(result != null && result.equalsIgnoreCase("true"))
			        		    		  {
			        		    			  deviceCredential =  credentialNameTemp;
			        		    			  OpManagerLogger.printLog(1,"WITH SNMP RETRIES ::: Device Credential ("+deviceCredential+") success for the device "+deviceName);
			        		    			  break;
			        		    		  }
		        					  }
		        				  }
		        				  
		        				  
		        				  OpManagerLogger.printLog(1,"Add device ("+deviceName+") in SPM Module :::  "+(NmsUtil.isOpUtils?"<== OpUtils Standalone Installation ==>":" <== OpManager Installation ==>"));
		        				  OpManagerLogger.printLog(1,"SELECTED CREDENTIALS ::: "+( (deviceCredential == null ) ? " SNMP validation FAILED for selected credentials for this device": "Device Credential after SNMP Validation(OPM CredentialTest) :: "+deviceCredential));
				        		if(deviceCredential == null)
				        		{
				        			  // On a standalone OpUtils install, the ManagedObject is
				        			  // deleted when SNMP fails, so no orphan remains without a
				        			  // switch entry.
				        			  if(NmsUtil.isOpUtils) 
				        			  {
				        				  Properties userProps=(Properties) APIThreadLocal.get();
				         				  String userId=userProps.getProperty("USERID");
				         				  int errCode = DiscoverySettingsApi.getHandle().deleteObject(userId,deviceName);
				         				  if(errCode == 2)
				         				  {
				         					  OpManagerLogger.printLog(1,"Success :: Going to delete entry in ManagedObject, Since device is not added in OpUtils");  
				         					  
				         				  }
				         				  else
				         				  {
				         					  OpManagerLogger.printLog(1,"Oops!! Failure :: Unable to delete entry in ManagedObject");  
				         				  }
				        				  	
				        			  }
				        			// fail to validate credential                  
		        		              params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.ql.NO_RESPONSE_SNMP"))); 		
		        		              return 5127; 
				        			  
				        		}
		        				  
		        				  Row snmpRow;
		        				  HashMap opuCredMap = new HashMap();
		        				  DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredentialDO(deviceCredential);
		        				  if(!snmpCredDO.isEmpty())
		        				  {
		        					  // SNMPv3 details take priority when both tables have rows.
		        					  // The switch check passes timeout 5 and retries 3 in that
		        					  // argument order.
		        					  if( (snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null)	        	    			
		        	    			  {
		        	    				opuCredMap.put("snmpVersion", "v3");	        	    			
		        	    				opuCredMap.put("username", (String)snmpRow.get("USERNAME"));
		        	    				
		        	    				opuCredMap.put("coname", (String)snmpRow.get("CONTEXTNAME"));
		        	    				
		        	    				opuCredMap.put("authID", (String)snmpRow.get("AUTHPROTOCOL"));
		        	    				
		        	    				opuCredMap.put("authPassID", (String)snmpRow.get("AUTHPASSWORD"));
		        	    				
		        	    				opuCredMap.put("privID", (String)snmpRow.get("PRIVPROTOCOL"));
		        	    				
		        	    				opuCredMap.put("privPassID", (String)snmpRow.get("PRIVPASSWORD"));
		        	    					        	    				
		        	    			 // Validation for SWITCH. :: START :::
		        	    				SPMCsvModifyAction spmCsv = new SPMCsvModifyAction();
		        	    			    Hashtable snmpV3Credentials = spmCsv.getSnmpV3Settings(opuCredMap,deviceName);
		        	    			     if(!SnmpUtil.getIsSwitch(		        	    			            	 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 3, 
		        		        	    			            	 5,
		        		        	    			            	 snmpV3Credentials
		        		        	    			            	 ))
		        		        	   { OpManagerLogger.printLog(1,"Trying to add v3 device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
	        		                    return 5127; 
		        		        	   }
		        	    			 // Validation for SWITCH. :: END :::
		        	    			  }
		        	    			 	else if( (snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null)
		        	    		  	   {
		        	    			 opuCredMap.put("snmpVersion", "v1");
		        	    			 opuCredMap.put("readCommunity", (String)snmpRow.get("READCOMMUNITY"));
		        	    			 opuCredMap.put("writeCommunity", (String)snmpRow.get("WRITECOMMUNITY"));
		        	    			 // Validation for SWITCH. :: START :::
		        	    			  if(!SnmpUtil.getIsSwitch(deviceName,
		        		        	    			            	 opuCredMap.get("readCommunity")+"", 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 5, // timeout 
		        		        	    			            	 3, // retries
		        		        	    			            	 2 // version
		        		        	    			            	 ))
		        		        	           { OpManagerLogger.printLog(1,"Trying to add v2c device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    		params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
		        		        	    		return 5127; 
		        		        	    	  }
	        		        	    		if(!SnmpUtil.getIsSwitch(deviceName,
		        		        	    			            	 opuCredMap.get("readCommunity")+"", 
		        		        	    			            	 Integer.parseInt(snmpRow.get("PORT")+""), 
		        		        	    			            	 5, // timeout
		        		        	    			            	 3, // retries
		        		        	    			            	 1 // version
		        		        	    			            	 ))
		        		        	           { OpManagerLogger.printLog(1,"Trying to add v1 device in OpUtils and ended up with Not a Switch Error while validating given ip");
		        		        	    		params.resp.sendResponse(params.response,params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH"))); 		
	        		                    		return 5127; 
		        		        	    	  }
		        		        
		        	    			     // Validation for SWITCH. :: END :::
		        	    			  }
		        				  		        	    			
		        				  }
		        				  
		        				  opuCredMap.put("switchName", deviceName);
		        				  opuCredMap.put("ipAddress", deviceipAddress);
		        				  opuCredMap.put("isOpUSPM", isOpUSPM);
		        				  opuCredMap.put("moId", moId);
		        				  
		        				  // The switch is only queued here, so the response says the add
		        				  // is in progress rather than completed.
		        				  OpmAddSwitchQue.getInstance().addSwitchInQue(opuCredMap);
		        				  HashMap map = new HashMap();
		        				  Row row = deviceDO.getRow("ManagedObject");
		        				  map.put ("message", I18nUtil.getMsg("opu.api.ADD_SWITCH_IN_PROGRESS"));
		        				  map.put ("deviceName", deviceName);
		        				  map.put ("moid", row.get("MOID"));
		        				  map.put ("deviceIp", deviceipAddress);
		        				 
		        				  params.resp.prop.put("deviceMap", map);
		        				  params.resp.addDeviceResponse(params, request,params.response);
		        				  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
		      					  auditProps.put("LEVEL", 3);
		        	              return 3002;
		        		  

	        				  }
        			  }
        			 
        			  if(isOpUSPM == null || !isOpUSPM.equalsIgnoreCase("true"))
	        		  {
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName));
    					auditProps.put("LEVEL", 3);
    					if(respProp.getProperty("moname")!=null)
    					{
    						try {
    							Map returnMap=new HashMap();
    							Map tempMap = new HashMap();
                				tempMap.put("deviceName", respProp.getProperty("moname"));
                				tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                				tempMap.put("code", 5123);
                				returnMap.put("error", tempMap);
    							params.resp.sendResponse(params.response,util.mapToJSON(returnMap));
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    						return 5123;
    						
    					}
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
    					auditProps.put("LEVEL", 3);
    					return 5135;
	        		  }
                		
        		}
                else if(resStr.indexOf("not reachable")!=-1){
                	if(isApiclient){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
						auditProps.put("LEVEL", 3);
						params.resp.prop.put("deviceName", deviceName);
                		return 7000;
                	}else{
                		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                		auditProps.put("LEVEL", 3);
        		        return 5124;
                	}
                }
                else if(resStr.equals("IP Address does not exist"))
                {
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"),deviceName));
    				auditProps.put("LEVEL", 3);		
                    return 5125;		 
                }
                else if(resStr.equals("LicenseCountExecceed"))
                {
                	// Throws if the response has no resultMsg while the result is
                	// LicenseCountExecceed.
                	String resStrMsg = respProp.get("resultMsg").toString().trim();
                	params.resp.prop.put("resultMsg", resStrMsg);
                	return 5274;
                }
                else if(resStr.indexOf("successfully")!=-1 && resStr.indexOf("added")!=-1)
                { 
	                try
	                {
	                	// The name is switched to its resolved address for the DB lookup. If
	                	// resolution fails, the lookup uses the original name.
	                	deviceName = InetAddress.getByName(deviceName).getHostAddress();
	                }
	                catch(Exception ex)
	                {
	        			OpManagerLogger.printErr(1,"REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
	                }
	                
	                DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
				       // Success was reported but no row exists yet. A timeout flag gives 7007;
				       // otherwise the result is the generic 5127.
				       if(deviceDO.isEmpty())
			    	   {
				    	    
				    	   if(isTimeOut_AddDev)
				    	   {
				    		   OpManagerLogger.printErr(1,"Add device - deviceName : "+deviceName+" >>> Timeout Occured >>> resStr : "+resStr, null);
				    		   auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.timeout"), deviceName));
		            		   auditProps.put("LEVEL", 1); 
				    		   return 7007;
				    	   }
				    	   else
				    	   {
				    		   OpManagerLogger.printErr(1,"Add device - deviceName: "+deviceName+" - Failed :: resStr"+resStr, null);
				    		   auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
		            		   auditProps.put("LEVEL", 1); 
				    		   return 5127;
				    	   }
				       } 
			    	   else
			    	   {
			    		   
			    		   Row row = deviceDO.getRow("ManagedObject"); 
	                	   
			    		   newDevAdded = Boolean.TRUE;
	                	   newMoid = (Long)row.get("MOID");
	                	   newMOName = (String)row.get("NAME");
	                	   Row nodeRow = deviceDO.getRow("Node", row);
		                   if (nodeRow != null)
		                   {
		                       newDNSName = (String) nodeRow.get("DNSNAME");
		                   }
		                   Row topoObjRow = deviceDO.getRow("TopoObject");
		                   if (topoObjRow != null){
		                       newDeviceIp = String.valueOf(topoObjRow.get("IPADDRESS"));
		                   }
			    	   }
                }
                // newDNSName is still null if no Node row was found, and isEmpty would then throw.
                // When this block is skipped, the method falls through without a return.
                if(newDevAdded && !newDNSName.isEmpty())
	            {  
	            	Map viDeviceMap = new LinkedHashMap();
	            	if(selCredTypeMap.containsKey("vmware") && addVirtualType != null && addVirtualType.indexOf("addVMware") != -1) {
	            		DiscoveryApiUtil discUtil=new DiscoveryApiUtil();
	            		String discoveryVType = null;
	            		if(addVirtualType.equals("addVMwareVC")){
	            			discoveryVType = "VMware-vCenter";
	            		}
	            		else if(addVirtualType.equals("addVMwareESX")){
	            			discoveryVType = "VMware-Host";
	            		}
	            		// Only addVMwareVC and addVMwareESX set a type. Other addVMware variants
	            		// pass null.
	            		Map inventoryDetails =discUtil.getVMwareInventoryDevices(newDNSName,newMOName,credNames,discoveryVType);
	            		if(inventoryDetails != null && inventoryDetails.get("ErrorMessage") ==null){
	            			viDeviceMap.put("clusters",inventoryDetails.get("entitydetails"));
							viDeviceMap.put("cluster_first_node",inventoryDetails.get("cluster_first_node"));
							viDeviceMap.put("host_first_node", inventoryDetails.get("host_first_node"));
							viDeviceMap.put ("moid", newMoid);
							viDeviceMap.put ("deviceName", newMOName);
							params.resp.prop.put ("deviceMap", viDeviceMap);
							params.resp.addDeviceResponse(params, request,params.response);
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.add.progress"),deviceName));
							auditProps.put("LEVEL", 3);
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
							msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}else{
							// If inventoryDetails is null, this line throws. A failed inventory
							// still returns 3002, because the device itself was added.
							viDeviceMap.put ("message", inventoryDetails.get("ErrorMessage"));
							viDeviceMap.put ("moid",  newMoid);
							viDeviceMap.put ("deviceName", newMOName);
							auditProps.put("DESCRIPTION", inventoryDetails.get("ErrorMessage"));
							auditProps.put("LEVEL", 1);
							params.resp.prop.put ("deviceMap", viDeviceMap);
							params.resp.addDeviceResponse(params, request,params.response);
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
							msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}
	            	} 
	            	else if(selCredTypeMap.containsKey("nutanix") && addVirtualType != null && addVirtualType.contains("addNutanix")){
	            		String clusterName=newMOName;
		            	NutanixDiscoveryUtil utilObj=new NutanixDiscoveryUtil();
		            	Map discoverDetails = utilObj.getDiscoverableEntities(clusterName,NutanixConstants.nutanix_CLUSTER,credNames,false);
		            	HashMap nxInventory = new HashMap();
		            	if(discoverDetails != null && discoverDetails.get("ErrorMessage")==null && discoverDetails.get("entityProps")!=null){
		            			Map inventoryDetails = (Map) discoverDetails.get("entityProps");
		            			nxInventory.put("clusters",inventoryDetails.get("clusters"));
		        				nxInventory.put("host_first_node", inventoryDetails.get("host_first_node"));
		        				nxInventory.put("cluster_first_node",inventoryDetails.get("cluster_first_node"));
		        				nxInventory.put("containsPoweredOffVms",inventoryDetails.get("containsPoweredOffVms"));
		        				nxInventory.put ("deviceName", newMOName);
		        				nxInventory.put ("moid", newMoid);
		        				auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.progress"),deviceName));
		        				auditProps.put("LEVEL", 1);
		        				params.resp.prop.put ("deviceMap", nxInventory);
		        				params.resp.addDeviceResponse(params, request,params.response);
		        				
		        				// Assumes at least one cluster property set exists. The list's
		        				// first entry is stored with a 2 update interval and the
		        				// credential that worked.
		        				Properties clusterProps = (Properties) NutanixRestAPIHandler.getInstance().getClusterProps(clusterName).get(0);
	        					clusterProps.put("lastUpdatedTime",new Timestamp(System.currentTimeMillis()));
	        					clusterProps.put("updateInterval",2);
	        					clusterProps.put("moid",newMoid);
	        					clusterProps.put("moName",clusterName);
	        					clusterProps.put("nxCredential",(NutanixCredential)discoverDetails.get("credentail"));
	        					new NutanixStoreData().storeClusterData(clusterProps);	
		        				msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
								msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
		        				return 3002;
	            		}
	            		else{
	            			nxInventory.put ("message", discoverDetails.get("ErrorMessage"));
		        			nxInventory.put ("moid",  newMoid);
		        			nxInventory.put ("deviceName", newMOName);
		        			auditProps.put("DESCRIPTION", discoverDetails.get("ErrorMessage"));
		        			auditProps.put("LEVEL", 1);
		        			params.resp.prop.put ("deviceMap", nxInventory);
		        			params.resp.addDeviceResponse(params, request,params.response);
		        			msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
							msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
							return  3002;
	            		}
	            	}
	            	// This is the default message when no virtual path matches. Later branches
	            	// overwrite it.
	            	viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.nocred"));
	            	if(selCredTypeMap.containsKey("citrix"))
	            	{
            			Properties xenStatusProp = VMManagerDiscoveryUtil.checkForXenDiscovery(newMOName,newDNSName,credNames,1);
	        			String xenStatus = xenStatusProp.getProperty("success");
            		if(xenStatus != null && xenStatus.equals("true")) {
	            		viDeviceMap.put ("moid", newMoid);
	            		viDeviceMap.put ("deviceName", newMOName);
	            		viDeviceMap.put("message",MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), deviceName));
	            		params.resp.prop.put ("deviceMap", viDeviceMap);
	            		params.resp.addDeviceResponse(params, request,params.response);
	      			  auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), deviceName));
	      			  auditProps.put("LEVEL", 3);
	      			msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_XEN");
					msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
	            		return 3002;
	            		}
	            		else
	            		{
	            			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.virtual.xen.discovery.failed"), deviceName));
	            			auditProps.put("LEVEL", 1);
	            			viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.xen.discovery.failed"));
	            		}
	            	}// check for xen credential ends here
	            	if(addVirtualType !=null && addVirtualType.equals("addXen"))
	            	{
	            		viDeviceMap.put ("moid",  newMoid);
	        			viDeviceMap.put ("deviceName", newMOName);
	        			params.resp.prop.put ("deviceMap", viDeviceMap);
	        			params.resp.addDeviceResponse(params, request,params.response);
	            		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	      			  	auditProps.put("LEVEL", 3);
	      			  return 3002;
	            	}
                    // Hyper-V inventory is skipped on Standard and Lite editions, which fall back
                    // to a plain added response.
                    viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.hyperv.nocred"));
                    if (selCredTypeMap.containsKey("windows") && (addVirtualType !=null && addVirtualType.equals("addHyperv")) && (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition)) 
                    {
                        Map inventoryMap = HyperVDiscoveryUtil.getInstance().getHyperVInventoryDetails(newDNSName, newMOName, hyperVCredential);
                        if (inventoryMap != null) 
                        {
                            if (inventoryMap.get("ErrorMessage") == null) 
                            {
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                viDeviceMap.put("hostName", inventoryMap.get("hostName"));
                                viDeviceMap.put("vmList", inventoryMap.get("vmList"));
                                viDeviceMap.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
                                viDeviceMap.put("scanInterval", inventoryMap.get("scanInterval"));
                                viDeviceMap.put("autoVMDiscovery", inventoryMap.get("autoVMDiscovery"));
                                viDeviceMap.remove("message");
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.add.progress"), deviceName));
                                auditProps.put("LEVEL", 3);
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_HYPERV");
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                return 3002;
                            } 
                            else 
                            {
                                viDeviceMap.put("message", inventoryMap.get("ErrorMessage"));
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                auditProps.put("DESCRIPTION", inventoryMap.get("ErrorMessage"));
                                auditProps.put("LEVEL", 1);
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                return 3002;
                            }
                        }
                    }
                    if(addVirtualType !=null  && addVirtualType.equals("addHyperv"))
					{
						viDeviceMap.put ("moid",  newMoid);
	        			viDeviceMap.put ("deviceName", newMOName);
	        			params.resp.prop.put ("deviceMap", viDeviceMap);
	        			params.resp.addDeviceResponse(params, request,params.response);
	            		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	      			  	auditProps.put("LEVEL", 3);
	      			  return 3002;
					}
					if(NmsUtil.isVMManagerPlus)
	            	{
	            		viDeviceMap.put("moid",newMoid);
	            		viDeviceMap.put ("deviceName", newMOName);
	            		viDeviceMap.put("message",NmsUtil.GetString("webclient.virtual.discovery.failed"));
                        // Here the response is sent before deviceMap is set, unlike the other
                        // branches.
                        params.resp.addDeviceResponse(params, request,params.response);
	          			params.resp.prop.put ("deviceMap", viDeviceMap);
	          			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
	        			auditProps.put("LEVEL", 3);
	        			return 3002;
	            	}
	            	viDeviceMap.put("message",NmsUtil.GetString("webclient.admin.addnode.success.added"));
	            	viDeviceMap.put("moid",newMoid);
	            	viDeviceMap.put ("deviceName", newMOName);
		            viDeviceMap.put ("deviceIp", newDeviceIp);
		            params.resp.prop.put ("deviceMap", viDeviceMap);
		            params.resp.addDeviceResponse(params, request,params.response);
	        		auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName));
		       	    auditProps.put("LEVEL", 3);
		       	    
		       	    // Also add the new device to NCM and OpUtils as requested
		       	    TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		       	    if(api != null){
		       	        ManagedObject mo = api.getByName(newMOName);
		       	        OpManagerLogger.printErr(1,"Add device : " + newMOName +
		       	                                                      " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: "+addDeviceToOpU,null);
		       	        OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mo,addDeviceToNCM,addDeviceToOpU);
		       	    }
	               return 3002;
                
	    		}
                else
                {
                	OpManagerLogger.printErr(1,"Add device - deviceName: "+deviceName+" - Failed ", null);
                	auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
        			auditProps.put("LEVEL", 1);
                	return 5127;
                }
			}
		}
	}		
	
}
