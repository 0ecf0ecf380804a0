package com.calvodex.opmanager.vservers.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.OpManagerLicenseUtil;
import com.calvodex.opmanager.vservers.discovery.VmwareInventorySync;
import com.calvodex.opmanager.vservers.poll.VIThresholdUtil;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VIEntityUtil
{
	private static TopoAPI topoAPI = null;

	public static void registerVMForPolling(String devMOName)
	{
		try {
			Map vmMap = VMMonitorDBUtil.getVMProps(devMOName);

			// An empty map means no VM properties are stored for this MO, so there is nothing to
			// register.
			if(vmMap.size() == 0) return;

			String fromVendor = (String) vmMap.get("VENDOR_NAME");

			// Only VMware VMs are polled here; a missing vendor is treated like a non-VMware one
			// and skipped.
			if(fromVendor == null || !fromVendor.startsWith("VMware")) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] VM not registered for Polling :: Hyper-V VM:"+devMOName);
				return;
			}

			int markedForDelete = 0;

			// A missing MARKED_FOR_DELETE key counts as 0, meaning the VM is not orphaned.
			if(vmMap.containsKey("MARKED_FOR_DELETE")) markedForDelete = (Integer)vmMap.get("MARKED_FOR_DELETE");

			if(markedForDelete == 1) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] VM not registered for Polling :: Orphaned VM:"+devMOName);
				return;
			}

			Map vmProps = new HashMap();
			vmProps.put("entityType", "VirtualMachine");
			vmProps.put("entityName", (String)vmMap.get("VM_NAME"));
			vmProps.put("entityID", (Long)vmMap.get("ENTITY_ID"));
			String hostDNSName = (String)vmMap.get("VHOST_DNS_NAME");
			// The agent is resolved from the VM's MO name, not from the host DNS name read above.
			String agtDNSName = VICredentialUtil.getVMachineAgentDNSName(devMOName);
			String agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
			vmProps.put("agentDnsName", agtDNSName);
			vmProps.put("agentMoName", agtMOName);
			vmProps.put("moID", (Long)vmMap.get("MOID"));
			vmProps.put("name", devMOName);

			List deviceList = new ArrayList(2);
			deviceList.add(vmProps);

			String hostVersion = (String)vmMap.get("VHOST_VERSION");
			// The host version goes with the list so that polling matches the VMware version of
			// the host.
			VmwareInventorySync.registerForPolling(deviceList, hostVersion);
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] registerVMForPolling -> exception while register VM For Polling "+devMOName, e);
		}
	}

	private static void registerVMHostForPolling(HashMap hostMap)
	{
		try {
			// An empty map registers nothing.
			if(hostMap.size() == 0) return;

			List deviceList = new ArrayList(2);
			String devMOName = (String)hostMap.get("MONAME");
			Long hostMoid = (Long)hostMap.get("MAPPED_MOID");
			Long hostId = (Long)hostMap.get("ENTITY_ID");
			String hostVersion = (String)hostMap.get("VHOST_VERSION");
			String agtDNSName = (String)hostMap.get("AGENT_DNSNAME");
			String agtMOName = (String)hostMap.get("AGENT_MONAME");

			Map hostProps = new HashMap();
			hostProps.put("entityType", "HostSystem");
			hostProps.put("entityName", (String)hostMap.get("ENTITY_NAME"));
			hostProps.put("entityID", hostId);
			hostProps.put("agentDnsName", agtDNSName);
			hostProps.put("agentMoName", agtMOName);
			hostProps.put("moID", hostMoid);
			hostProps.put("name", devMOName);

			deviceList.add(hostProps);

			Map dsProps = null;
			Map<String, Map> hostDSMap = VMMonitorDBUtil.getDatastoreIndexMap(hostId);
			HashMap dsDetail = null;
			Long datastoreId = null;

			// Every datastore of the host reuses the host's MOID, MO name and agent, so all of
			// them are polled under the host device in a single registration call.
			for(Object key : hostDSMap.keySet()) {
				dsDetail = (HashMap)hostDSMap.get(key);

				datastoreId = (Long)dsDetail.get("VDATASTORE_ID");
				dsProps = new HashMap();
				dsProps.put("entityType", "Datastore");
				dsProps.put("entityName", (String)dsDetail.get("DATASTORE_NAME"));
				dsProps.put("entityID", datastoreId);
				dsProps.put("agentDnsName", agtDNSName);
				dsProps.put("agentMoName", agtMOName);
				dsProps.put("moID", hostMoid);
				dsProps.put("name", devMOName);

				deviceList.add(dsProps);
			}
			VmwareInventorySync.registerForPolling(deviceList, hostVersion);
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] registerVMHostForPolling -> exception while register VM Host For Polling "+hostMap, e);
		}
	}

	private static Map checkRestrictionForDeviceToBeMapped(Long moId, String parentId, String entityType, String moType)
	{
		// The result goes back as the string "true" or "false" under key "result", along with an
		// optional "message" and, on success, "moID".
		boolean result = Boolean.TRUE;

		Map rsltMap = new HashMap();
		try {
			// A host-type MO can never be mapped as a virtual device, so it is rejected before any
			// database lookup.
			if("ESXServer".equals(moType) || "HyperVServer".equals(moType)) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] discoverDevice : The given MOID  : "+moId+" was found as : "+entityType);
				Object[] var = {moType};

				String message = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.host.mapexist"), var);
				rsltMap.put("message", message);
				rsltMap.put("result", Boolean.FALSE+"");
				return rsltMap;
			}

			HashMap entityDetail = getEntityDetailsForVirtualDevice(moId, entityType);

			boolean emptyDetail = Boolean.FALSE;

			if(entityDetail == null || entityDetail.size()<0) emptyDetail = Boolean.TRUE;

			if("VirtualMachine".equals(entityType) && !emptyDetail) {
				Long oldVHostId = (Long)entityDetail.get("VHOST_ID");
				String vhostName = (String)entityDetail.get("VHOST_NAME");

				if(oldVHostId != null && oldVHostId.longValue() > 0) {
					// A non-numeric parentId throws here; the catch then returns result "false"
					// with the unknown-relation message.
					Long newVHostId = Long.parseLong(parentId);
					if(oldVHostId.equals(newVHostId)) {
						OpManagerLogger.printLog(4, "[vimonitor.info] New VM Disc: The given MOID : "+moId+" is assigned to another VM under the same parent : "+vhostName);
						rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.sameparent"));
					}
					else {
						OpManagerLogger.printLog(4, "[vimonitor.info] New VM Disc: The given MOID : "+moId+" is assigned to another VM under different parent : "+vhostName);
						Object[] args = {vhostName};
						
						String tmpStr = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.diffparent"), args);
						rsltMap.put("message", tmpStr);
					}

					// A VM row with a positive VHOST_ID means the MOID is already mapped to a VM,
					// whether the parent is the same or different.
					result = Boolean.FALSE;
				}		
			}
			else if("HostSystem".equals(entityType) && !emptyDetail) {
				Long entityId = (Long)entityDetail.get("ENTITY_ID");

				// A positive ENTITY_ID for this MOID means it is already mapped, so the host
				// cannot take it.
				if(entityId != null && entityId.longValue() > 0) {
					OpManagerLogger.printLog(1, "[vimonitor.exception] discoverDevice : The given MOID  : "+moId+" was found as : VirtualMachine");
					rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.device.vm.mapexist"));
					rsltMap.put("result", Boolean.FALSE+"");
					return rsltMap;
				}		
			}

			if(!result) {
				rsltMap.put("result", Boolean.FALSE+"");
				return rsltMap;
			}

			rsltMap.put("moID", moId);
		}
		catch (Exception ex) {
			result = Boolean.FALSE;
			rsltMap.put("message", NmsUtil.GetString("webclient.vimonitor.devices.unknown.vm.relation.error")); 
			OpManagerLogger.printErr(1, "[vimonitor.exception] MOIDForVirtualDeviceToBeMapped : Error occured for MOID : "+moId, ex);
		}

		rsltMap.put("result", result+"");
		return rsltMap;		
	}

		public static String getHostversion(Long vHostId)
		{
			// "4.0.0" is returned when no row is found or the query fails; a row with an empty
			// column returns null.
			String result = "4.0.0";
			String qry = "SELECT VHOST_VERSION FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE VHOST_ID=?";
			
			try {
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				ps.setLong(1, vHostId);
				List pollInfoList = VMMonitorDBUtil.executeQuery(ps);
				if(pollInfoList.size() > 0) {
					Map map = (Map)pollInfoList.get(0);
					result = (String)map.get("VHOST_VERSION");
				}		
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to getHostversion for Host vHostId : "+vHostId, ex);
			}
			return result;
		}

		private static void updateHostSelfMonitoredStatus(Long hostId, Properties updtProps)
		{
			try {
				Criteria criteria = new Criteria(new Column("VHostProps", "VHOST_ID"), hostId, 0);
				DataObject dataObject = DataAccess.get("VHostProps", criteria);

				if(dataObject != null) {
					Long vcId = (Long)updtProps.get("VCENTER_ID");
					String morid = (String)updtProps.get("MOR_ID");
					Boolean monitoredFromAgt = (Boolean)updtProps.get("MONITORED_FROM_MGMT_SERVER");
					Iterator iter = dataObject.getRows("VHostProps");
					Row updateRow = null;

					// Only the first matching row is checked; the update itself applies to every
					// row that matches the VHOST_ID criteria.
					if(iter.hasNext()) {
						updateRow = (Row) iter.next();

						if(updateRow != null) {
							ExtendedDataObject exDataObject = new ExtendedDataObject();
							UpdateQueryImpl updateQry = new UpdateQueryImpl("VHostProps");
							updateQry.setCriteria(criteria);
							updateQry.setUpdateColumn("MONITORED_FROM_MGMT_SERVER", monitoredFromAgt);
							updateQry.setUpdateColumn("VCENTER_ID", vcId);
							updateQry.setUpdateColumn("MOR_ID", morid);

							exDataObject.updateRow(updateQry);
							exDataObject.add();
						}
					}
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Updating MONITORED_FROM_MGMT_SERVER Status : "+updtProps+" for vhostid : "+hostId, ex);
			}
		}

		public static void removeDatastoreDetails(String removedDSName, String vHName, String agentDNSName)
		{
			if(isNullOrBlank(removedDSName)) return;

			try {
				Vector dsDetails = getDatastoreSupportedHostMODetails(removedDSName);
				if(dsDetails == null || dsDetails.size() == 0) return;
				OpManagerLogger.printLog(1, "[vimonitor.exception] Deleting the datastore details for datastore::"+removedDSName+" under agent::"+agentDNSName);
				HashMap dsPollAgtMap = new HashMap();

				for (int k = 0; k < dsDetails.size(); k++) {
				   	Properties dsDetailProp = (Properties)dsDetails.get(k);
				   	String hostName = (String)dsDetailProp.get("VHOST_NAME");
				   	Long moID = (Long)dsDetailProp.get("MOID");
				   	Long dsID = (Long)dsDetailProp.get("VDATASTORE_ID");
				   	String morId = (String)dsDetailProp.get("MOR_ID");
				   	String hostMO = (String)dsDetailProp.get("NAME");
				   	
					// The agent is looked up once per host MOID and cached only when it matches
					// agentDNSName, so rows for the same host under another agent are looked up
					// again and skipped.
					if(!dsPollAgtMap.containsKey(moID)) {
						String agtDNS = VICredentialUtil.getVHostAgentDNSName(hostMO);
						
						if(agtDNS.equals(agentDNSName))
							dsPollAgtMap.put(moID, agtDNS);
					}

					// This is null when the host's agent differs from agentDNSName; the check
					// below relies on that null to skip the row.
					String agtDNSName = (String)dsPollAgtMap.get(moID);
					String agentMOName = NetWatchUtil.getRealName(agtDNSName, null);

					if(vHName != null && !hostName.equals(vHName)) continue; // To handle same datastore exist in the different hosts.

					if(agtDNSName == null) continue; // To handle the datastore which is discovered through different host. Skip the one, whose moId does not matches with the host MO
					
					OpManagerLogger.printErr(1, "[vimonitor.exception] Deleting the datastore details for datastore::"+removedDSName+" under host:"+hostMO, null);
					
					// Thresholds are removed before the polled data and the datastore row, so
					// nothing is left keyed on a dsID that no longer exists.
					VIThresholdUtil.removeVIThreshold(moID, "Datastore", agentMOName, null, dsID);

		    		Map deletedObjects = new HashMap();
					List dsIDList = new ArrayList();
					dsIDList.add(dsID);
					deletedObjects.put("Datastore", dsIDList);

		    		VmwareInventorySync.removePolledData(deletedObjects, agtDNSName);

					// Delete from VDatastoreProps.
					deleteVDatastoreInfo(dsID);
				}
			}
			catch (Exception exp) {
				// Any exception ends the whole loop, so datastores after the failing row stay in
				// place.
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in removing Datastore detail for::"+removedDSName, null);
			}
		}
		
		private static Vector getDatastoreSupportedHostMODetails(String datastoreName)
		{
			Vector toReturn = new Vector();

			try {
				String qry = "SELECT VDATASTORE_ID AS \"VDATASTORE_ID\", VDatastoreProps.VHOST_ID AS \"VHOST_ID\", ManagedObject.NAME AS \"NAME\", Node.DNSNAME AS \"DNSNAME\", MOID AS \"MOID\", VHOST_NAME AS \"VHOST_NAME\", VDatastoreProps.MOR_ID AS \"MOR_ID\" FROM VDatastoreProps JOIN VHostProps ON VDatastoreProps.VHOST_ID=VHostProps.VHOST_ID JOIN VIEntityMOMap ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID JOIN ManagedObject ON VIEntityMOMap.MO_ID=ManagedObject.MOID JOIN Node ON ManagedObject.NAME=Node.NAME WHERE DATASTORE_NAME = ?";
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				// The name is escaped before binding, so DATASTORE_NAME has to be stored in the
				// same escaped form to match.
				ps.setString(1, VMMonitorDBUtil.escapeSpecialCharacters(datastoreName));
				List<Properties> resultList = IPSLADBUtil.executeVIQuery(ps);
				
				for(Properties prop : resultList) {
					toReturn.add(prop);
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in getting getDatastoreSupportedHostMODetails for datastore::"+datastoreName, ex);
			}

			return toReturn;
		}
		
		private static HashMap getEntityDetailsForVirtualDevice(Long moId, String entityType)
		{
			if(moId == null) return null;
			
			String qry = "";
			
			if("VirtualMachine".equals(entityType)) {
				qry = "SELECT VM_ID AS ENTITY_ID, VHostProps.VHOST_ID, VHOST_NAME, VHOST_VERSION, ENTITY_NAME, VCENTER_ID FROM VIEntityMOMap LEFT JOIN VMProperties ON VIEntityMOMap.ENTITY_ID=VMProperties.VM_ID LEFT JOIN VHostProps ON VMProperties.VHOST_ID=VHostProps.VHOST_ID WHERE VIEntityMOMap.MO_ID=?";
			}
			else if("HostSystem".equals(entityType)) {
				qry = "SELECT ENTITY_ID, VHOST_ID, VHOST_NAME, VHOST_VERSION, ENTITY_NAME, MANAGEMENT_SERVER AS VCENTER_NAME, VCENTER_ID FROM VIEntityMOMap LEFT JOIN VHostProps ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID WHERE VIEntityMOMap.MO_ID=?";
			}
			
			HashMap entityMap = null;
			
			try {
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
				ps.setLong(1, moId);
				List entDetails = VMMonitorDBUtil.executeQuery(ps);
				if(entDetails != null && entDetails.size() > 0) {
					entityMap = (HashMap)entDetails.get(0);
				}
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in getting getEntityDetailsForVirtualDevice for Moid::"+moId, ex);
			}

			return entityMap;
		}

	public static Map<String, String> checkDevicePresentInOPM(String ipAddress) throws Exception
	{
		String returnString = null;
		Map<String, String> resultMap = new HashMap<String, String>();

		// TopoAPI is fetched once and then reused from the static field.
		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		
		Properties criteria = new Properties();
		criteria.put("ipAddress", ipAddress);
		Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
		int size = devicesInDB.size();
		String moName = null;
		
		// With exactly one object for the IP, an interface entry is reported against its parent
		// node and the method returns without a "moName".
		if (size == 1) {
			String objectName = (String) devicesInDB.elementAt(0);
			ManagedObject mObj = topoAPI.getByName(objectName);
			if (mObj instanceof IpAddress) {
				String parent = ((IpAddress) mObj).getParentNode();
				ManagedObject parentNode = topoAPI.getByName(parent);
				if (parentNode != null) {
					if(parentNode instanceof OpManagerObject) {	
						Object[] args = { parentNode.getDisplayName() };
						returnString = MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.devices.iface.exists"), args);
					} else {
						// The interface's parent is not an OpManager node, so it is reported as a
						// stray entry.
						returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
					}
				} else {
					returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
				}
				resultMap.put("message", returnString);
				return resultMap;
			} else {
				// A single match that is neither an interface nor an OpManagerObject leaves both
				// "moName" and "message" unset.
				if (mObj instanceof OpManagerObject) {
					OpManagerLogger.printLog(4, "[vimonitor.info] checkDevicePresentInOPM: OBJECT IN OPM OBJ : "+objectName);
					moName = objectName;
					returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
				}
			}
		} else {
			// With zero or several matches, the node name is looked up directly by IP.
			moName = topoAPI.getNodeNameByIP(ipAddress);
			if (moName == null) {
				OpManagerLogger.printLog(1, "[vimonitor.exception] Couldn't get the name of the MO using the IP Address for : " + ipAddress);
				returnString = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
			}
			else {
				returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
			}
		}
		
		if(moName != null) 		resultMap.put("moName", moName);
		if(returnString != null) 	resultMap.put("message", returnString);
		
		return resultMap;
	}

	public static Map<String, String> unMapVMMO(Long vmId, String vmName, String vmMOName)
	{
		boolean result = Boolean.TRUE;
		Map<String, String> rsltMap = new HashMap<String, String>();
		try {
			List<Long> nameList = new ArrayList<Long>();
			nameList.add(vmId);

			Map vmTypeMap = new HashMap(2);
			vmTypeMap.put("VirtualMachine", nameList);

			// A blank or null MO name skips the threshold and polled-data cleanup, but the entity
			// map is still updated below.
			if(vmMOName != null && !vmMOName.trim().equals("")) {
				String agtDNSName = VICredentialUtil.getVMachineAgentDNSName(vmMOName);
				Long oldMOID = MODBUtil.getInstance().getIdForMOName(vmMOName);

				// Threshold objects are removed before the polled data, while the agent and MOID
				// of the VM can still be resolved.
				VIThresholdUtil.removeThresholdObjects(agtDNSName, vmMOName);

				ArrayList<Long> vMoidList = new ArrayList<Long>();
				vMoidList.add(oldMOID);
				VIThresholdUtil.removeVIThreshold(vMoidList, "VirtualMachine", null);
				vMoidList.clear();
				vMoidList = null;

				VmwareInventorySync.removePolledData(vmTypeMap, agtDNSName); 

				// The MO is moved back to the "Server" category with an empty parent, detaching it
				// from its host.
				updateVMCategoryAndParent(vmMOName, "", "Server");
			}

			// The VM entity is given the MOID -5 whether or not an MO name was supplied.
			updateVIEntityMOMap(vmId, -5l);

			rsltMap.put("status", NmsUtil.GetString("webclient.vimonitor.devices.vm.unmap.success"));
			OpManagerLogger.printLog(1, "[vimonitor.info] unMapVMMO : VM : "+vmName+" has been unmapped from "+vmMOName);
		}
		catch (Exception ex) {
			result = Boolean.FALSE;
			rsltMap.put("status", NmsUtil.GetString("webclient.vimonitor.devices.vm.unmap.failed"));
			OpManagerLogger.printErr(1, "[vimonitor.exception] unMapVMMO : Exception occured for : "+vmMOName, ex);
			// On failure, "status" carries the failure text and "result" is "false".
			ex.printStackTrace();
		}

		rsltMap.put("result", result+"");
		return rsltMap;
	}
	
	public static Integer getRowsCount(String tableName)
	{
		return MODBUtil.getInstance().getRowsCount(tableName);
	}
	
	public static void activateVIPolledData(boolean status)
	{
		// Both the default protocol and "VIWMI" polled data are switched to the same status.
		activateVIPolledData(null , null, null, status);
		OpManagerLicenseUtil.getInstance().activateVIPolledData(null , null,"VIWMI", null,null, status);
	}

	public static void activateVIPolledData(List dnsNames,List parentObjs,String protocol,boolean status)
		{
			OpManagerLicenseUtil.getInstance().activateVIPolledData(dnsNames , parentObjs,protocol, status);
		}

	public static boolean isVirtualCenter(String deviceName){
		boolean isVC = Boolean.FALSE;
		try{
			isVC = VMWareAPIUtil.isVirtualCenter(deviceName);
		}catch(Exception exp){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Checking is VirtualCenter : Exception Thrown : "+deviceName, exp);
		}	
		return isVC;
	}
}
