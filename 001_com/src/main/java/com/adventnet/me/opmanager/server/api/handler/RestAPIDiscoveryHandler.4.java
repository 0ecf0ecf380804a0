package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryHandler;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryUtil;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {
	
	/*
	 * Adds an IPMI device: validates the request, tests the given credentials
	 * over the vendor REST API and SNMP, runs discovery and stores the IPMI details.
	 */
	private int addIPMIDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if(deviceName == null) {
			params.resp.prop.put("params", "deviceName" );
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
			auditProps.put("LEVEL",1);
			return 5003;
		}
		// Requests are handled only when the name has no HTML content and isValidDeviceName
		// returns false; otherwise 5007 is returned.
		if(!util.isHTMLContentPresent(deviceName) && !util.isValidDeviceName(deviceName)) {
			String netmask = null;
        		String networkAddr = null;
        		// IPv6 addresses get a network address built from everything before the last colon
        		// plus ":0", e.g. "fe80::1:5" gives "fe80::1:0"; IPv4 addresses get a fixed /24
        		// netmask instead.
        		boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
        		if (isIPv6Addr) {
            			if (networkAddr == null) {
               				int index = deviceName.lastIndexOf(":");
               				networkAddr = deviceName.substring(0, index) + ":0";
            			}
        		} else {
            			netmask = "255.255.255.0";
				}
				String credName = request.getParameter("credentialName");
				if(credName!=null && !credName.isEmpty()) {
					String vendorName = request.getParameter("vendor");
					if(vendorName == null) {
						params.resp.prop.put("params", "vendorName" );
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "vendorName"));
						auditProps.put("LEVEL",1);
						return 5003;
					}
					try {
						// Rule sets are refreshed and any external object with this name is
						// removed before discovery; failures here are printed and do not stop the
						// add.
						DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                		if(DiscoveryUtil.discoverExternalNode) {
                    	    DiscoveryUtil.getInstance().deleteExternalObjectMO(Arrays.asList(deviceName.split(",")));
                		}
					}catch(Exception e) {
						e.printStackTrace();
					}
					auditProps.put("TIME", System.currentTimeMillis()+"");
					auditProps.put("MOID", -1);
					auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
					MessageProvider msgProvider = MessageProvider.getInstance();
					// credentialName may hold several comma-separated names; each is tried in
					// order below.
					String credNames[] = util.trimArray(credName.split(","));
					String ipmiCredential[] = new String[1];
					String apiCredential = null;
            		Properties userProps = new Properties();
            		String type = "";
            		String ipmiVirtualType = "";
            		String dellAPIVirtualType = "";
					String uniqueType = "";
					String oid = "";
					boolean isRestAPI = Boolean.FALSE;
					boolean isSNMP = Boolean.FALSE;
					// Any vendor other than exactly "Dell", "HP" or "IBM" (case-sensitive) is
					// rejected with 5603. HP has no SNMP OID, so oid stays empty.
					switch(vendorName){						
						case "Dell":
							type = IPMIConstants.dell_IDRAC_TYPE;
							oid= ".1.3.6.1.4.1.674.10892.5.1.1.1.0";
							ipmiVirtualType = IPMIConstants.dell_LOWER_VERSION_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							dellAPIVirtualType = IPMIConstants.dell_HIGHER_VERSION_VTYPE;
							uniqueType = IPMIConstants.dell_UNIQUE_TYPE;
							break;
						case "HP":
							type = IPMIConstants.hp_ILO_TYPE;
							ipmiVirtualType = IPMIConstants.hp_ILO_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							uniqueType = IPMIConstants.hp_UNIQUE_TYPE;
							break;
						case "IBM":
							type = IPMIConstants.ibm_IMM_TYPE;
							oid=".1.3.6.1.4.1.2.3.51.3.1.5.1.1.2.1";
							ipmiVirtualType = IPMIConstants.ibm_IMM_VTYPE;
							userProps.setProperty("addDeviceType", ipmiVirtualType);
							uniqueType = IPMIConstants.ibm_UNIQUE_TYPE;
							break;
						default:
							params.resp.prop.put("vendor", vendorName);
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), deviceName));
							auditProps.put("LEVEL",1);
							return 5603;
					}
					CredentialTest credentialTest = new CredentialTest();
					Map<String, Object> ipmiProps = new HashMap<>();
					int errorcode = 200;
					for(String credentialName : credNames){
						String testAPIResult = credentialTest.testIPMIAPICredential(deviceName,credentialName,vendorName);
						if("success".equals(testAPIResult)){
							// Each successful credential overwrites the previous one, so with
							// several working credentials the last one in the list is used for the
							// REST API.
							apiCredential = credentialName;
							ipmiCredential[0] = credentialName;
							// Dell devices reachable over the REST API are added with the
							// higher-version virtual type instead of the lower-version one set in
							// the switch.
							if("Dell".equalsIgnoreCase(vendorName)) {
                			   	ipmiVirtualType = dellAPIVirtualType;
                		  	 	userProps.setProperty("addDeviceType", ipmiVirtualType);
                			}
							ipmiProps = IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI(deviceName,apiCredential,vendorName);
							// A REST error only records the code; the loop goes on to try the
							// remaining credentials, and a later success sets isRestAPI while
							// errorcode keeps the last error.
							if(ipmiProps.get("error")!=null){
								errorcode = Integer.valueOf((String)ipmiProps.get("error"));
							}
							else{
								isRestAPI = Boolean.TRUE;
							}
						}
						else if("unsupported".equals(testAPIResult)) {
							// A 404 set here is sticky: a later successful credential does not
							// reset it, so the SNMP loop below can still report a vendor mismatch.
							errorcode = 404;              //credential could be any one of them. be it unsupported or unsuccessful.
						}
					}
					Properties testResult = null;
					// For Dell and IBM every credential is probed over SNMP with the vendor OID;
					// the first SNMP success wins and replaces the REST credential in
					// ipmiCredential. For HP no SNMP probe is made and the checks below run once
					// per credential on the REST result alone.
					for(String credentialName : credNames){
						if(!"HP".equals(vendorName)){
							testResult = credentialTest.checkSnmpWithErrorMsg(deviceName,credentialName,oid);
							// A null SNMP result with no REST success ends the request at once as
							// "no credential", without trying the remaining credentials.
							if(isRestAPI || testResult != null){
								if(testResult != null && "true".equalsIgnoreCase(testResult.getProperty("result"))){
									ipmiCredential[0] = credentialName;
									isSNMP = Boolean.TRUE;
									break;
								}
								else if(!isRestAPI && "false".equalsIgnoreCase(testResult.getProperty("result"))){
									String errorMsg = testResult.getProperty("errMsg");
									if (errorcode == 404 || (errorMsg!= null && errorMsg.indexOf("There is no such variable name in this mib")!=-1))
									{
										params.resp.prop.put("vendor",vendorName);
										auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
										auditProps.put("LEVEL", 1);
										return 5602;
									}
									else {
										auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
										auditProps.put("LEVEL", 1);
										return 5601;
									}
								}
							}
							else{
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.nocredential"));
								auditProps.put("LEVEL", 1);
								return 5600;//NoCredential case
							}
						}
						else{
							if(errorcode==404){
								params.resp.prop.put("vendor",vendorName);
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
								auditProps.put("LEVEL", 1);
								return 5602;
							}
							else if(!isRestAPI){
								auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
								auditProps.put("LEVEL", 1);
								return 5601;
							}
						}
					}
					// After the loops a 404 still counts as a vendor mismatch unless SNMP
					// succeeded, even if REST worked with another credential.
					if(errorcode==404 && !isSNMP){
						params.resp.prop.put("vendor",vendorName);
						auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
						auditProps.put("LEVEL", 1);
						return 5602;
					}
					if(!isRestAPI && !isSNMP){
							auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
							auditProps.put("LEVEL", 1);
							return 5601;
					}
					Discovery discovery = new Discovery();
					// Discovery uses whichever credential ended up in ipmiCredential[0]: the SNMP
					// one if SNMP succeeded, otherwise the last successful REST one.
					HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName,netmask,networkAddr,ipmiCredential,isIPv6Addr);
					if(masterMap != null) {
						String message = (String)masterMap.get("message");
						if(message != null) {
							if(message.equalsIgnoreCase("Device already exists")) {
								auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName ));
								auditProps.put("LEVEL",3);
								return 5123;
							}
						}
					}
					// The session flag picks which "not reachable" response code is used: 7000 for
					// API clients, 5124 otherwise.
					boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (boolean) request.getSession().getAttribute("isAPIClient");
					if(masterMap == null || masterMap.isEmpty()){
						if(isApiclient) {
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), deviceName));
							auditProps.put("LEVEL",3);
							params.resp.prop.put("deviceName", deviceName);
							return 7000;
						}
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), deviceName));
						auditProps.put("LEVEL",3);
						return 5124;
					}
					long rangeID = discovery.getNetworkID();
					Long moid = null;
					String moName = null;
					String ipAddress = null;
					Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, ipmiCredential, rangeID, userProps);
					// The add result is matched on fixed message text, so changes to those strings
					// in addDevice change which code is returned here.
					String resStr = respProp.get("result").toString().trim();
					if(resStr.equals("Node already exists in the database")){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5123;
					}
					if(resStr.indexOf("not reachable") != -1 ){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5124;
					}
					if(resStr.equals("IP Address does not exist")){
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), deviceName ));
						auditProps.put("LEVEL", 3);
						return 5125;
					}
					if(resStr.equals("LicenseCountExecceed")){
						String resStrMsg = respProp.get("resultMsg").toString().trim();
						params.resp.prop.put("resultMsg",resStrMsg);
						return 5274;
					}
					// If the result text matches none of the known cases and is not a success,
					// moid and moName stay null and are still passed to addIPMIDetails.
					if(resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1){
						try{
							// The name is resolved to an address because the device row is looked
							// up by IP; if resolution fails the original name is used.
							deviceName = InetAddress.getByName(deviceName).getHostAddress();
						}catch(Exception e){
							OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", e);
						}
						DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
						if (deviceDO.isEmpty()) {
							OpManagerLogger.printLog(1, "RestAPIDiscoveryHandler.addIPMIDevice : Given DeviceName: "+deviceName+" - Failed :: resStr :: "+resStr);
							auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), deviceName));
							auditProps.put("LEVEL",1);
							return 5127;
						}
						Row row = deviceDO.getRow("ManagedObject");
						moid = (Long)row.get("MOID");
						moName = (String)row.get("NAME");
						Row topoObjRow = deviceDO.getRow("TopoObject");
						if(topoObjRow != null) {
							ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
						}
					}
					Map<String,String> paramsMap = new HashMap<>();
					paramsMap.put("moName",moName);
					paramsMap.put("vendor",vendorName);
					paramsMap.put("type",type);
					paramsMap.put("category",IPMIConstants.ipmi_CATEGORY);
					paramsMap.put("ipmiVType",ipmiVirtualType);
					paramsMap.put("uniqueValueType",uniqueType);
					paramsMap.put("credentialName",apiCredential);
					Map deviceMap = new HashMap();
					// ipmiProps holds the details from the last successful REST call; when REST
					// never succeeded it is the empty map created above and isRestAPI is false.
					Map ipmiMap = new IPMIDiscoveryUtil().addIPMIDetails(moid,paramsMap,ipmiProps,isRestAPI,false);
					if(ipmiMap != null){
						if(ipmiMap.get("ErrorMessage") == null){
							deviceMap.put("message",NmsUtil.GetString("webclient.admin.addnode.success.added"));
							deviceMap.put("moid",moid);
							deviceMap.put("deviceName",moName);
							deviceMap.put("deviceIP",ipAddress);
							params.resp.prop.put("deviceMap",deviceMap);
							params.resp.addDeviceResponse(params, request, params.response);
							auditProps.put("MOID",String.valueOf(moid));
							auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), deviceName ));
							auditProps.put("LEVEL", 3);
							msgProvider.hideMessageForAction("ADD_IPMI");
							APIDBUtil.getInstance().updateMETrackFeatureDetails(IPMIConstants.ipmi_CATEGORY);
							return 3002;
						}
						else{
							deviceMap.put("message",ipmiMap.get("ErrorMessage"));
							deviceMap.put("moid",moid);
							deviceMap.put("deviceName",moName);
							deviceMap.put("deviceIP",ipAddress);
							auditProps.put("DESCRIPTION",ipmiMap.get("ErrorMessage"));
							auditProps.put("LEVEL",1);
							params.resp.prop.put("deviceMap",deviceMap);
							params.resp.addDeviceResponse(params, request, params.response);
							return 3002;
						}
					}
					else{
						return 3002;
					}
				}
				else{
					params.resp.prop.put("params", "credentialName" );
					auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "credentialName"));
					auditProps.put("LEVEL",1);
					return 5003;
				}
		}else{
			params.resp.prop.put("param1", "<>");
			params.resp.prop.put("param2", "deviceName");
			return 5007;
		}
	}
}
