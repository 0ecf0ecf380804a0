/*
 * Discovers ACI controllers through a REST connector and keeps them, their tenants and endpoint
 * devices as managed objects in the topology. One lazily created instance owns a two-thread
 * scheduler that reruns REST discovery for every stored ACI object every sixty minutes, once with
 * the tenant-health type and once with the fault type. Scheduled refreshes and user-started
 * discovery both turn stored credentials into connection, auth and extra-property maps. They pass
 * these to the map-based discoverACI, which logs in, creates or updates the ACI managed object,
 * maps its credentials and then lets the connector process the request. Endpoint discovery is a
 * separate path: it runs a single-device discovery, adds the device through the discovery settings
 * API, enables it as an endpoint and writes an audit entry.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.restapi.RESTAPIConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIDiscoveryConnector;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPILogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

public class ACIDiscoveryHandler {
		/**
		 * Shared instance, assigned only inside the synchronized getInstance, so the constructor
		 * and its scheduling run once per class load.
		 */
		private static ACIDiscoveryHandler discHandler=null;
		/**
		 * Topology API fetched once per instance and used for every getByName, addObject and
		 * updateObject call on ACI and tenant objects.
		 */
		private TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		/**
		 * Two threads let the health-score task and the fault task run at the same time instead of
		 * queuing behind each other.
		 */
		private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

		/**
		 * Building the instance starts the periodic jobs, so the first getInstance call also
		 * starts background polling.
		 */
		private ACIDiscoveryHandler(){
			scheduleHealthScoreUpdate();
		}
		
		/**
		 * The class lock stops two concurrent first callers from each building an instance, which
		 * would schedule a second pair of polling jobs.
		 */
		public static synchronized ACIDiscoveryHandler getInstance(){
			
			if(discHandler==null){
				discHandler = new ACIDiscoveryHandler();
			}
			return discHandler;
		}
		    
		/**
		 * Helper class for health score polling.
		 */
		class HealthScoreRunnable implements Runnable {
			@Override
			public void run() {
				// Per-device failures are caught in updateACIChilds. This matters because an
				// exception escaping a fixed-rate task cancels all of its later runs.
				updateTenantHealthScore();
			}
		}
		
		/**
		 * Fault counterpart of HealthScoreRunnable, run by the same scheduler on its own schedule.
		 */
		class ACIFaultsRunnable implements Runnable {
			@Override
			public void run() {
				updateFaults();
			}
		}

		private void scheduleHealthScoreUpdate() {
			// The first run comes five minutes after construction, then every sixty minutes. If
			// one run takes longer than the period, the next one starts late rather than
			// overlapping it.
			scheduler.scheduleAtFixedRate(new HealthScoreRunnable(), 5, 60, TimeUnit.MINUTES);
			// Scheduled independently, so a slow fault refresh does not delay the health-score
			// refresh.
			scheduler.scheduleAtFixedRate(new ACIFaultsRunnable(), 5, 60, TimeUnit.MINUTES);
		}

		/**
		 * ACI objects are refreshed one after another on the scheduler thread, so a slow
		 * controller delays the ones after it.
		 */
		public void updateTenantHealthScore(){
			List<String> aciMoNames = ACIDBHandler.getInstance().getAllACIMONames();
			for(String aciName:aciMoNames){
				// The discovery-type string is the only difference from updateFaults. It reaches
				// the connector's instance builder through addnlProps.
				updateACIChilds(aciName, "fvTenant_Healthscore");
			}
		}
		
		public void updateFaults(){
			List<String> aciMoNames = ACIDBHandler.getInstance().getAllACIMONames();
			for(String aciName:aciMoNames){
				updateACIChilds(aciName, "faultDiscovery");
			}
		}
		
		/**
		 * Rebuilds discovery input from the credentials mapped to an existing managed object and
		 * from its stored DNS name. A missing credential key fails on toString; the exception is
		 * caught and logged, and only this device is skipped.
		 */
		private void updateACIChilds(String moName,String discoveryType){
			try{
				// Looks credentials up by managed-object name (the second argument is null),
				// whereas the public discoverACI looks them up by credential name.
				Map<String, Object> credentialDetails = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(moName,null);
				String hostName = OpManagerDBUtil.getInstance().getDNSName(moName);
				Properties discProps = new Properties();
				discProps.setProperty("discoveryType", discoveryType);
				
				Map<String, String> connectionProps = new HashMap<>();
				String port = credentialDetails.get("port").toString();
				String protocol = credentialDetails.get("protocol").toString();

				String userName = credentialDetails.get("userName").toString();
				String password = credentialDetails.get("password").toString();
				String credentialName = credentialDetails.get("credentialName").toString();
				String timeout = credentialDetails.get("timeout").toString();

				connectionProps.put("port", port);
				connectionProps.put("host", hostName);
				connectionProps.put("protocol", protocol);
				// discoverACI uses this device-type key to pick the connector class through
				// RESTAPIConstants.getConnector.
				connectionProps.put("apiDeviceType", "ACI");

				Map<String, String> authParams = new HashMap<>();
				authParams.put("userName", userName);
				authParams.put("password", password);
				authParams.put("timeout", timeout);
				authParams.put("authType", "RESTAPIUserAuth");

				Map<String, Object> addnlProps = new HashMap<>();
				addnlProps.put("hostName", hostName);
				// No childCredentials entry is set here, so the credential mapping done during
				// discovery receives null for the child credentials.
				addnlProps.put("credentialName", credentialName);
				addnlProps.put("discoveryType", discoveryType);
				
				// The returned map is ignored; a periodic run only changes what the connector and
				// addACIObjectMO write.
				discoverACI(connectionProps, authParams, addnlProps);
			}catch(Exception ex){
				RESTAPILogger.error("Exception occurred while updating Faults/TenantHealthScore ",ex);
			}
		}
		
		/**
		 * Wraps the map-based discovery for user requests, and the result always carries "error".
		 * It holds "success", the inner error text, "no_response" or an exception message.
		 * errorCode is 5123 for an existing device, 5133 for a login failure or empty result, and
		 * 5127 for a thrown exception.
		 */
		public Properties discoverACI(String hostName, String credentialName, String childCredentials, Properties discProps) {
			Properties respProps = new Properties();
			String response = "success";
			try {
				Map<String, Object> credentialDetails = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
				
				Map<String, String> connectionProps = new HashMap<>();
				String port = credentialDetails.get("port").toString();
				String protocol = credentialDetails.get("protocol").toString();

				String userName = credentialDetails.get("userName").toString();
				String password = credentialDetails.get("password").toString();
				String timeout = credentialDetails.get("timeout").toString();

				connectionProps.put("port", port);
				connectionProps.put("host", hostName);
				connectionProps.put("protocol", protocol);
				connectionProps.put("apiDeviceType", "ACI");

				Map<String, String> authParams = new HashMap<>();
				authParams.put("userName", userName);
				authParams.put("password", password);
				authParams.put("timeout", timeout);
				authParams.put("authType", "RESTAPIUserAuth");

				Map<String, Object> addnlProps = new HashMap<>();
				addnlProps.put("hostName", hostName);
				addnlProps.put("credentialName", credentialName);
				addnlProps.put("childCredentials", childCredentials);
				// Defaults to "discovery". Only that type turns an existing device into a
				// device_already_exists error; "rediscovery" updates the existing object instead.
				String discoveryType = discProps.getProperty("discoveryType", "discovery");
				addnlProps.put("discoveryType", discoveryType);
				
				Map<String, Object> responseData = discoverACI(connectionProps, authParams, addnlProps);
				// The inner discoverACI prints and swallows its own exceptions and returns its
				// starting empty map. Such failures therefore show up here as no_response with
				// code 5133, not 5127.
				if (responseData != null && !responseData.isEmpty()) {
					if (responseData.containsKey("error")) {
						response = responseData.get("error") + "";
						respProps.put("errorCode", responseData.get("errorCode"));
						// Only the duplicate case returns the existing object's name, so the
						// caller can refer to the device already present.
						if ("device_already_exists".equals(response)) {
							respProps.put("aciMOName", responseData.get("aciMOName"));
						}
					} else {
						if(discoveryType.equalsIgnoreCase("rediscovery")){
							respProps.setProperty("message", "rediscover_success");
						} else{
							// moid and deviceName come from the aciId and aciMOName that the inner
							// discoverACI put into the connector's response holder before
							// processing.
							Map deviceMap = new HashMap<>();
							deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
							deviceMap.put("moid", responseData.get("aciId"));
							deviceMap.put("deviceName", responseData.get("aciMOName"));
							respProps.put("deviceMap", deviceMap);
							respProps.setProperty("message", "success");
						}
					}
				} else {
					response = "no_response";
					respProps.put("errorCode", 5133);
				}
			} catch (Exception ex) {
				RESTAPILogger.error("Exception occurred while discovering ACI", ex);
				// Exceptions without a message fall back to the fixed key aci_discovery_failed.
				response = ex.getMessage() != null ? ex.getMessage() : "aci_discovery_failed";
				respProps.put("errorCode", 5127);
			}
			// Set on every path, so a successful call carries error=success.
			respProps.put("error", response);
			return respProps;
		}

		/**
		 * Creates the connector by reflection, logs in, creates or updates the ACI object, and on
		 * a new device or non-discovery type runs processRequest and returns the builder's
		 * response holder. Exceptions are printed and not rethrown, so callers get an empty or
		 * partly filled map. The finally block logs out whenever a connector was created,
		 * including after a failed login.
		 */
		public Map<String, Object> discoverACI(Map<String, String> connectionProps, Map<String, String> authParams, Map<String, Object> addnlProps) throws Exception {
			RESTAPIDiscoveryConnector connector = null;
			Map<String, Object> responseData =  new HashMap<String, Object>();
			try {
				RESTAPIInstanceBuilder builder = RESTAPIUtil.getInstance().createInstanceBuilder(connectionProps, authParams, addnlProps);
				String hostName = (String) addnlProps.get("hostName");
				String credentialName = (String) addnlProps.get("credentialName");
				String childCredentials = (String) addnlProps.get("childCredentials");
				
				String apiDeviceType = connectionProps.get("apiDeviceType");
				String connectorName = RESTAPIConstants.getConnector(apiDeviceType);
				// An unmapped device type throws here; the catch below turns that into an empty
				// result.
				if (apiDeviceType == null || connectorName == null) {
					throw new Exception("not supported connector " + apiDeviceType);
				}

				// The connector class is resolved by name at runtime, so it must be on the
				// classpath with a public no-argument constructor.
				connector = (RESTAPIDiscoveryConnector) Class.forName(connectorName).newInstance();
				connector.setInstanceBuilder(builder);
				String loginMessage = connector.login();
				Map<String, Object> responseProps =  new HashMap<String, Object>();
				// Only a login message equal to "success", ignoring case, lets discovery continue;
				// any other text is passed back as the error.
				if (loginMessage != null &&  loginMessage.equalsIgnoreCase("success")) {
					// The managed object is written before request processing, so its id and name
					// can be placed in the builder's holder for the connector to use.
					addACIObjectMO(hostName, credentialName, childCredentials, responseProps);
					// isExists defaults to false when addACIObjectMO failed before setting it.
					// Example: with discoveryType "rediscovery" and an existing device, the
					// condition is false and processing still runs.
					if("discovery".equals(builder.discoveryType) && (Boolean) responseProps.getOrDefault("isExists", false)) {
						responseData.put("error", "device_already_exists");
						responseData.put("errorCode", 5123);
						String aciMOName =  (String) responseProps.get("moName");
						responseData.put("aciMOName", aciMOName);
					} else {
						Long aciId = (Long) responseProps.get("moId");
						builder.responseDataHolder.put("aciId", aciId);
						String aciMOName =  (String) responseProps.get("moName");
						builder.responseDataHolder.put("aciMOName", aciMOName);
						connector.processRequest();
						// The returned map is the connector's own holder, so it contains aciId and
						// aciMOName plus whatever processRequest added.
						responseData = connector.builder.responseDataHolder;
					}
				} else {
					// A null login result is reported as login_failure with code 5133.
					loginMessage = loginMessage == null ? "login_failure" : loginMessage;
					responseData.put("error", loginMessage);
					responseData.put("errorCode", 5133);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (connector != null) {
					connector.logout();
				}
			}
			return responseData;
		}
		
		/**
		 * Resolves the host, then either updates the existing topology object or builds, stores
		 * and adds a new one. In both branches credentials are mapped before the topology write,
		 * and moId and moName go into responseProps. The ACI record is then registered through
		 * updateACIObject. Results reach discoverACI only through responseProps; exceptions are
		 * logged.
		 */
		public boolean addACIObjectMO(String hostName, String credentialName, String childCredentials, Map<String, Object> responseProps) {
			Properties deviceProps = getDeviceProps(hostName);
			String deviceName = deviceProps.getProperty("deviceName");
			String displayName = deviceProps.getProperty("displayName");
			String ipAddress = deviceProps.getProperty("ipAddress");
			try {
				OpManagerObject opmObj = new OpManagerObject();
				// A device counts as existing if the resolved name, IP address or display name
				// matches a known device, as decided by NetworkDiscovery.
				boolean isExists = NetworkDiscovery.getInstance().isExist(deviceName,ipAddress,displayName);
				Long moId = null;
				Properties moProps = null;
				if (isExists) {
					String name = DiscoveryUtil.getInstance().getNameOfTheDevice(deviceName,ipAddress,displayName);
					opmObj = (OpManagerObject) topoAPI.getByName(name);
					// An existing device is retyped as an SDN ACI device, whatever it was
					// discovered as before.
					opmObj.setType("Cisco ACI");
					opmObj.setCategory("SDN");
					Long vendorID = GraphInfoDBUtil.getInstance().getVendorID("Cisco");
					opmObj.setVendorID(vendorID);
					moId = opmObj.getMoID();
					
					updateCredentialMap(moId, credentialName, childCredentials);
					
					topoAPI.updateObject(opmObj, false, false);
					moProps = opmObj.getProperties();
					responseProps.put("isExists", true);
					RESTAPILogger.critical("ACIUtil ACIObject as MO has been updated successfully");
				} else {
					String moName = deviceName;
					// New nodes always get a fixed 24-bit mask.
					String networkMask = "255.255.255.0";
					// For server role 2 the probe batch start id is appended to the name. Example:
					// deviceName "aci1" with batch start id 1000000 gives "aci1.1000000", and
					// probe and site ids are set on the object.
					if (NmsUtil.getServerRole() == 2) {
						long probeID = NmsUtil.getBatch_StartID();
						moName = moName + "." + String.valueOf(probeID);
						opmObj.setProbeID(probeID);
						opmObj.setSiteID(DBServer.topodb.getSiteID());
					}
					String domainName = NetWatchUtil.getDomainName("");
					Node node = new Node(moName, ipAddress, networkMask, domainName);
					node.setDnsName(deviceName.toLowerCase());
					// Default properties from the filter list are copied first; the setters after
					// it overwrite name, display name, class and poller, so this order must be
					// kept.
					ManagedObject mgObj = DBServer.filterList.getMOProperties(node);
					opmObj.setProperties(mgObj.getProperties());
					opmObj.setName(moName);
					opmObj.setDisplayName(displayName);
					opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
					opmObj.setTester("usertest");
					opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
					opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
					// Persisting the details yields the id that setMoID, the credential mapping
					// and the topology add all depend on, so this call has to come before them.
					moId = MODBUtil.getInstance().addMODetails(opmObj).longValue();
					opmObj.setMoID(moId);
					opmObj.setType("Cisco ACI");
					opmObj.setCategory("SDN");
					Long vendorID = GraphInfoDBUtil.getInstance().getVendorID("Cisco");
					opmObj.setVendorID(vendorID);
					NetworkDiscovery.getInstance().addDefaultInterface(opmObj.getName(), ipAddress, networkMask, domainName);
					
					updateCredentialMap(moId, credentialName, childCredentials);

					// Added to the topology only after the credential mapping, so the object
					// already has credentials when it appears there.
					topoAPI.addObject(opmObj);
					moProps = opmObj.getProperties();
					RESTAPILogger.critical("ACIUtil ACIObject as MO has been added successfully");
				}
				responseProps.put("moId", moId);
				responseProps.put("moName", opmObj.getName());
				// isExists is passed as the update flag, so the ACI table row is updated for
				// existing devices and inserted for new ones.
				updateACIObject(moProps, isExists);
				RESTAPILogger.critical("ACIUtil ACIObject handled successfully");
			} catch (Exception ex) {
				RESTAPILogger.error("Exception occurred while adding ACI Objects", ex);
			}
			return false;
		}

		/**
		 * Looks up the template id by name, loads its package XML and applies it to the device;
		 * failures are printed and not rethrown.
		 */
		protected void applyDeviceTemplate(String devName, String deviceTemplateName)
		{
			try
			{
				ApplyDeviceType adt = new ApplyDeviceType();
				long typeid=DevicePackageHandler.getInstance().getDeviceTemplateID(deviceTemplateName);
				Element elem=DevicePackageHandler.getInstance().getDevicePackageContent(typeid);
				adt.applyDeviceType(devName, elem);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		/**
		 * Each tenant map is handled independently; a failing tenant logs and returns false, and
		 * the loop moves on.
		 */
		public void updateACITenants(List<Map<String, Object>> aciTenants, Long moId) throws Exception {
			for (Map<String, Object> aciTenant : aciTenants) {
				updateACITenants(aciTenant);
			}
		}
		
		/**
		 * Tenant objects are named "Tenant-<tenantName>-<aciId>". Example: tenant "common" under
		 * ACI id 42 becomes "Tenant-common-42", and the same name finds it on later runs. Returns
		 * false if any step throws.
		 */
		public boolean updateACITenants(Map<String, Object> aciTenantProps) {
			try {
				
				String tenantName = (String) aciTenantProps.get("tenantName");
				
				String nameAlias = (String) aciTenantProps.get("nameAlias");
				String dName = (String) aciTenantProps.get("dn");
				String desc = (String) aciTenantProps.get("desc");
				String uid = (String) aciTenantProps.get("uid");
				Long aciId = (Long) aciTenantProps.get("aciId");
				String health = (String) aciTenantProps.get("health");
				
				// A missing health value becomes -1, which keeps the current status. A non-numeric
				// value throws NumberFormatException and the tenant is skipped with false.
				int healthScore = health != null ? Integer.parseInt(health) : -1;
				String moname = "Tenant-"+tenantName+"-"+aciId;
				ACITenantsObject aciTenantObj = null;
				int previousStatus = 1;
				boolean isExists = ACIDBHandler.getInstance().isTenantExists(moname);
				if(isExists) {
					aciTenantObj = (ACITenantsObject) topoAPI.getByName(moname);
				}
				
				else {
					aciTenantObj = new ACITenantsObject();
					aciTenantObj.setName(moname);
				}
				aciTenantObj.setDisplayName(tenantName);
				aciTenantObj.setNameAlias(nameAlias);
				aciTenantObj.setDName(dName);
				aciTenantObj.setDescription(desc);
				aciTenantObj.setUID(uid);
				aciTenantObj.setHealth(healthScore);
				// Status is derived from the score by ACIUtil.getHSStatus only when a score was
				// supplied.
				if(healthScore != -1) {
					int status=ACIUtil.getInstance().getHSStatus(healthScore);
					aciTenantObj.setStatus(status);
				}
				aciTenantObj.setType("Tenant");
				aciTenantObj.setTester("usertest");
				aciTenantObj.setClassname("com.calvodex.opmanager.server.sdn.ACITenantsObject");
				aciTenantObj.setACIId(aciId);
				aciTenantObj.setTenantName(tenantName);

				
				// An existing tenant keeps its id; a new tenant is persisted first to get one.
				long moID= isExists ? aciTenantObj.getMoID() : MODBUtil.getInstance().addMODetails(aciTenantObj).longValue();
				
				if(isExists){
					topoAPI.updateObject(aciTenantObj, false,false);
					RESTAPILogger.critical("ACIUtil ACITenantsObject as MO has been updated successfully ::::"+aciTenantObj.getName());
				}else{
					aciTenantObj.setMoID(moID);
					// A new tenant's tenant id is set equal to its managed-object id.
					aciTenantObj.setTenantId(moID);
					
					topoAPI.addObject(aciTenantObj, false,false);
					RESTAPILogger.critical("ACIUtil ACITenantsObject as MO has been added successfully ::::"+aciTenantObj.getName());
				}
				return true;
					
			} catch (Exception ex) {
				RESTAPILogger.error("Exception occurred while updating ACI Tenants", ex);
				return false;
			}
		}
		
		/**
		 * Registers the ACI record keyed by the object's moID, using its name as both name and
		 * nodeName. A missing moID makes parseLong throw into the caller's catch, after
		 * responseProps has already been filled.
		 */
		private void updateACIObject(Properties moProps, boolean isUpdate) throws Exception {
			String name = moProps.getProperty("name");
			Long moId = Long.parseLong(moProps.getProperty("moID"));
			Map<String, Object> aciProps = new HashMap<String, Object>();
			aciProps.put("aciId", moId);
			aciProps.put("name", name);
			aciProps.put("nodeName", name);
			ACIDBHandler.getInstance().handleACIObject(aciProps, isUpdate);
		}
		
		/**
		 * Only the first id found for the main credential name is mapped, while every id found for
		 * the child credentials is mapped. A null or empty lookup skips that mapping.
		 */
		public void updateCredentialMap(Long moId, String credentialName, String childCredentials) throws Exception {
			Long[] crArray = ACIDBHandler.getInstance().getCredentialIds(credentialName);
			if(crArray!=null && crArray.length>0){
				RESTAPIUtil.getInstance().addRESTAPICredentialMap(moId, crArray[0]);
			}
			
			Long[] childCredArray = ACIDBHandler.getInstance().getCredentialIds(childCredentials);
			if(childCredArray!=null && childCredArray.length>0){
				RESTAPIUtil.getInstance().addDeviceChildCredentialMap(moId, childCredArray);
			}
		}
		
		/**
		 * Resolves the host to a canonical name and IP address. A canonical name ending in "."
		 * loses that final dot. If resolution fails, both names fall back to the raw host and
		 * ipAddress is left unset, so readers get null for it.
		 */
		private Properties getDeviceProps(String hostName) {
			Properties deviceProps = new Properties();
			try {
				InetAddress inetAddress = InetAddress.getByName(hostName);
				String deviceName = inetAddress.getCanonicalHostName();
				
				if (deviceName.endsWith(".")) {
					deviceName = deviceName.substring(0, deviceName.length()-1);
				}
				
				String ipAddress = inetAddress.getHostAddress();
				deviceProps.setProperty("displayName", deviceName);
				deviceProps.setProperty("deviceName", deviceName);
				deviceProps.setProperty("ipAddress", ipAddress);
			} catch (Exception ex) {
				ex.printStackTrace();
				deviceProps.setProperty("displayName", hostName);
				deviceProps.setProperty("deviceName", hostName);
			}
			return deviceProps;
		}
		
		
		/**
		 * Adds an endpoint device and reports the outcome as responseCode: 5123 for an existing
		 * device, 7000 for unreachable, 5274 for the license limit, 5127 for failure and 3002 for
		 * completion. A successful add also enables the endpoint, passes the device to the NCM and
		 * IPAM modules and writes an audit entry. Exceptions are printed and the properties
		 * gathered so far are returned.
		 */
		protected  Properties discoverEP(String ipAddr,Long epMemID , String credName, Properties userProps){
			Properties resultProps=new Properties();
			 try{
				 Properties auditProps=new Properties();
				auditProps.put("TIME",System.currentTimeMillis()+"");
				// The device has no managed-object id yet, so the audit entry uses -1.
				auditProps.put("MOID",-1);
				auditProps.put("OPERATIONID",OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");				
				auditProps.put("USERNAME",userProps.getProperty("USERNAME"));
				auditProps.put("CLIENTADDRESS",userProps.getProperty("clientAddress"));
				
				boolean isIPv6=false;
				String networkAddr=null;
				String netMask=null;
				
				isIPv6=IPv6UtilManager.getIpv6Util().isIpv6Address(ipAddr);
				if(isIPv6){
					/* calculating networkaddress for IPv6 by replacing last part(:abcd) with :0. */
					int index=ipAddr.lastIndexOf(":");
					networkAddr=ipAddr.substring(0, index)+":0";
					netMask=IPv6UtilManager.getIpv6Util().getNetMask(ipAddr, networkAddr);				
				}
				else{
					// IPv4 addresses get a fixed 24-bit mask and keep a null network address.
					netMask="255.255.255.0";
				}
				StringBuilder credSB=new StringBuilder();
				FillCredentialDetails credDetails=new FillCredentialDetails();
					// Requested names are split on commas and trimmed, and only names that exist
					// among all stored credentials are kept. Unknown names are dropped without
					// notice; if none remain, credNames stays null.
					if(credName!=null ){
						List credList=Arrays.asList(credDetails.getAllCredentials());
					
						String[] credArray=APIUtil.getInstance().trimArray(credName.split(","));				
						for(String credentialName: credArray){
							if(credList.contains(credentialName)){
								credSB.append(credentialName).append(",");
							}
						}
					}				
				
				String credNames[]=null;				
				if(!credSB.toString().isEmpty()){
					credNames=APIUtil.getInstance().trimArray(credSB.toString().split(","));	
				}
				
				Discovery discovery=new Discovery();
				java.util.HashMap masterMap=discovery.performNmapDiscoveryForADevice(ipAddr,netMask,networkAddr,credNames,isIPv6);
				String message = null;
				if(masterMap!=null){
	                message = (String)masterMap.get("message");
	                // The message is compared exactly, ignoring case. The existing device is
	                // enabled as an endpoint by the name the discovery returned.
	                if( (message!=null) && (message.equalsIgnoreCase("Device already exists"))){
	                    RESTAPILogger.critical("ProcessAdvanceMonitoring >>> EP with IP Address ::: "+ipAddr + " already exists as a device in OpManager");
	                    if(masterMap.get("moname")!=null){
							ACIDBHandler.getInstance().enableEPMO(ipAddr,String.valueOf(masterMap.get("moname")));
						}
	                    resultProps.put("responseCode", 5123);
	                }
	            }
				if(masterMap.isEmpty()){
					 RESTAPILogger.critical("ProcessAdvanceMonitoring >>> EP with IP Address ::: "+ipAddr + " is unreachable from OpManager");
	                 resultProps.put("responseCode", 7000);
				}

				// The network id created by this discovery is passed as the range for adding the
				// device.
				long rangeID = discovery.getNetworkID();
				Properties respProp = null;
	            respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap,ipAddr,credNames,rangeID);
				// The trimmed result text is classified below by exact match or by substring.
				String resStr = (respProp.get("result").toString()).trim();
				boolean isTimeOut_AddDev = Boolean.parseBoolean(respProp.getProperty("isTimeOut_AddDev", "false"));
				boolean newDevAdded = Boolean.FALSE;
				String newMOName = null;
				String newDNSName = null;
				if(resStr.equals("Node already exists in the database"))
				{
					RESTAPILogger.critical("ProcessAdvanceMonitoring >>> EP with IP Address ::: "+ipAddr + " already exists as a device in OpManager");
					if(respProp.getProperty("moname")!=null){
						ACIDBHandler.getInstance().enableEPMO(ipAddr,respProp.getProperty("moname"));
					}
                    resultProps.put("responseCode", 5123);
				}
				else if(resStr.indexOf("not reachable") != -1) // reachability failed
				{
					RESTAPILogger.critical("ProcessAdvanceMonitoring >>> EP with IP Address ::: "+ipAddr + " is unreachable from OpManager");
                    resultProps.put("responseCode", 7000);
				}
				else if(resStr.equals("LicenseCountExecceed"))
				{
					 RESTAPILogger.critical("ProcessAdvanceMonitoring >>> Unable to add EP with IP Address ::: "+ipAddr + " as License count exceeded.");
					 resultProps.put("responseCode", 5274);
				}
				else if(resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1)
				{
					try{
						// A host name is resolved to its IP address before the lookup, because
						// getDeviceDO is queried by IP address; if resolution fails, the original
						// value is kept.
						ipAddr =InetAddress.getByName(ipAddr).getHostAddress();
					}
					catch(Exception ex){
						OpManagerLogger.printErr(1,"REST API :: ADD DEVICE : Unable to resolve deviceName : ",ex);
					}
					DataObject deviceDO = APIDBUtil.getInstance().getDeviceDO(ipAddr);

					if(deviceDO.isEmpty())
					{
				   		if(isTimeOut_AddDev){
							resultProps.put("responseCode", 7007);
						}				 
						resultProps.put("responseCode", 5127);
					}

					Row row = deviceDO.getRow("ManagedObject");
					newDevAdded = Boolean.TRUE;
					newMOName = (String) row.get("NAME");
					
					// The Node row linked to the managed-object row supplies the DNS name.
					Row nodeRow = deviceDO.getRow("Node", row);

					if(nodeRow!=null)
					{
						newDNSName = (String) nodeRow.get("DNSNAME");
					}
				}
				
				if(!newDevAdded || newDNSName.isEmpty())
				{
					resultProps.put("responseCode",5127);
				}
				TopoAPI api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
	            if(api!=null){
					ManagedObject mo = api.getByName(newMOName);
					OpManagerLogger.printErr(1,"Add device : "+newMOName+" for NCM is : "+DiscoveryUtil.addToNCM+""+" add device for OpUtils is :: "+DiscoveryUtil.addToIPAM,null);
					// The NCM and IPAM flags are read from static DiscoveryUtil fields and passed
					// on as strings.
					OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mo, String.valueOf(DiscoveryUtil.addToNCM), String.valueOf(DiscoveryUtil.addToIPAM));
				}
	            ACIDBHandler.getInstance().enableEPMO(ipAddr,newMOName);
				resultProps.put("responseCode",3002);			
				// The audit text is the localized add-node message formatted with the endpoint's
				// address, logged at level 3.
				auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),ipAddr));
				auditProps.put("LEVEL",3);
				AuditUtil.getInstance().auditEntry(auditProps);				
	        } catch(Exception ex){
	            ex.printStackTrace();
	        }
			 return resultProps;
		}
}
