/*
 * Turns one VMware host system's collected properties into monitoring values. getValues resolves
 * or creates the host's id and MO id, running device discovery when no MO id is known, then passes
 * the host identity through addVMachines, validateVMsFetchedVsDB and rediscoverDatastores to
 * register VMs, find missing or moved VMs and match datastores. Results leave through two channels
 * shared with the superclass: values recorded with updateValMap, and operations such as
 * MONITOR_ADD, MONITOR_DELETE, MONITOR_DISABLE and VMOTION queued on resultEvent. Behaviour
 * branches on the inherited isHostSystem flag and on dataType. When isHostSystem is false, the
 * host is recorded as monitored from a management server. getUpdateValues is a lighter refresh
 * that updates status and timing fields and stamps stored ids onto VM and datastore property maps.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.WatchUtil;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VCenterIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VDatastoreIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostMoIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMIdProvider;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ManagedObjectReference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts VMware host system properties into host, virtual machine and datastore values.
 */
public class VHostPropsConverter extends AbstractDataProvider {
	
	/**
	 * Names the boot time property as the inherited primaryPropKey; getValues reads the same
	 * property near its end and stores it as hostSysUpTime.
	 */
	public VHostPropsConverter() {
		primaryPropKey = "hostsystem.runtime.bootTime";
	}
	
	/**
	 * Builds the full set of host values. Identity is settled first: DNS and MO names, then the
	 * host MO id by DNS name, then the host id by UUID together with MO id and DNS name. When
	 * those lookups fail, the id comes from discovery, the ENTITY_VS_MO map or a fresh id. If
	 * identity cannot be settled, the method throws VirtualDeviceException or returns an empty
	 * map. Otherwise it records host values, handles VMs and datastores, and returns dataMap.
	 */
	@Override
	public Map getValues(String propKey) throws VirtualDeviceException {

		// These inherited fields are overwritten on every call; updateOldDatastoreList later reads
		// targetMOName, so they must be set before the helpers run.
		targetDevice = getTargetDeviceName();
		targetMOName = NetWatchUtil.getRealName(targetDevice, null);
		String hostName = (String) getDeviceProp("hostsystem.name");
		String hostDNSName = (String) getDeviceProp("hostsystem.config.network.dnsConfig.hostName");
		String hostMOName = null;
		String mgmtServerAddress = (String) getDeviceProp("hostsystem.summary.managementServerIp");
		// If the configured DNS host name does not resolve to a valid IP, the inventory name from
		// hostsystem.name is used instead for the lookups below.
		String hostIPAddr = WatchUtil.getIP(hostDNSName);
		if(!VIDiscoveryUtil.isValidIPAddress(hostIPAddr, Boolean.TRUE)){
			hostDNSName = hostName;
		}
		
		// Host-system path: the host is its own agent, so its DNS and MO names are taken from the
		// target.
		if (isHostSystem){
			hostDNSName = targetDevice;
			hostMOName = targetMOName;
			
			// A non-blank management server address that already has rows from
			// getVHostManagerDetails aborts the call with a VirtualDeviceException.
			if(!VIEntityUtil.isNullOrBlank(mgmtServerAddress)) {
				List vcenterProp = VMMonitorDBUtil.getVHostManagerDetails(mgmtServerAddress);
				if(!vcenterProp.isEmpty()) {
					VirtualDeviceException vde = new VirtualDeviceException(5);
					throw vde;
				}
			}			
		}
		else {
			// Otherwise the DNS name is expanded with getFullDNSName, retrying with the inventory
			// name when that yields null. The MO name is then resolved from the result.
			hostDNSName = VIEntityUtil.getFullDNSName(hostDNSName);
			if (hostDNSName == null) {
				hostDNSName = VIEntityUtil.getFullDNSName( hostName);
			}
			hostMOName = NetWatchUtil.getRealName(hostDNSName, null);
		}
		String hostUUID = (String) getDeviceProp("hostsystem.summary.hardware.uuid");
		// A UUID is required only on the host-system path; on the other path a null UUID still
		// goes into the criteria map.
		if(hostUUID == null && isHostSystem) {
			VirtualDeviceException vde = new VirtualDeviceException(9);
			throw vde;
		}
		DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
		//validate host mo id
		Map moCriteriaMap = new HashMap<>(2);
		moCriteriaMap.put("dnsname", hostDNSName);
		// getIdIfExist returns -1 when no MO id is indexed for this DNS name; the code below
		// treats every negative MO id as unresolved.
		long hostMOID = VHostMoIdProvider.getInstance().getIdIfExist(moCriteriaMap);
		
		// The same hoidCriteriaMap instance is filled step by step (uuid first, then mo_id and
		// dnsname) and is passed to the id provider for lookups, index updates and new ids alike.
		Map hoidCriteriaMap = new HashMap<>(2);
		
		//validate host id
		DefaultIdProvider hostIdProv = VHostIdProvider.getInstance();
		hoidCriteriaMap.put("uuid", hostUUID);
		
		long hostId = -1L;
		boolean alreadyExist = Boolean.TRUE;
		boolean discoverStatus = Boolean.FALSE;
		boolean monitorAdd = Boolean.FALSE;
		// Example: a non-host-system target whose MO lookup gives -1 gets hostMOID -5 and a host
		// id lookup with mo_id -5. If that lookup finds id 42, discovery and all later id lookups
		// are skipped, and the host keeps MO id -5.
		if (!isHostSystem && hostMOID == -1L) {
			hostMOID = -5L;
			hoidCriteriaMap.put("mo_id", "-5");
			hostId = hostIdProv.getIdIfExist(hoidCriteriaMap);
		}//Check whether host with -5 mo id exists
		// Runs device discovery when no MO id is known and no host id was found. hostMOID is set
		// to -4 first, so it stays -4 unless discovery succeeds and supplies a moID.
		if(hostMOID < 0 && hostId == -1L) {//Need to re-discover the host device OpManager
			hostMOID = -4L;
			Map updateProps = new HashMap<>(5);
			updateProps.put("category", "VirtualDevice");
			updateProps.put("type", "ESXServer");
			// isVIDiscovery is true only when the discovery mode recorded for the target is 1.
			updateProps.put("isVIDiscovery", ddsH.getDiscoveryMode(targetDevice) == 1);
			updateProps.put("devicesToDiscover", ddsH.getDeviceToBeDiscover(targetDevice));
			String netMask  = ddsH.getNetmask(targetDevice);
			Map discoveredProps = VIEntityUtil.discoverDevice(hostDNSName, null, ddsH.getCredentialArray(targetDevice), netMask, updateProps);
			discoverStatus = (Boolean) discoveredProps.get("result");
			if (discoverStatus) {
				hostMOID = (Long)discoveredProps.get("moID");
				hostMOName = (String)discoveredProps.get("name");
				// On the host-system path, the discovered name replaces the target MO name and the
				// discovered props become the event's target device props.
				if (isHostSystem) {
					targetMOName = hostMOName;
					resultEvent.setTargetDeviceProp(discoveredProps);
				}
				ddsH.setMessage(targetDevice, "Host discovered : "+hostDNSName);
			}
			// A hostMOID still at -4 after discovery ends the request. The host-system path
			// throws; the other path logs and returns an empty map, so no host values are written.
			if(hostMOID == -4L){
				monitorAdd = Boolean.FALSE;
				if(isHostSystem){
					OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Couldn't get MOID of Host " + hostDNSName + ", discarding request", null);
					VirtualDeviceException vde = new VirtualDeviceException(8);
					throw vde;
				}				
				else{
					OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Inaccessible ESX host found - Name : "+hostDNSName+" : skipping inventory!", null);
					return Collections.EMPTY_MAP;

				}
			}
		}
		
		// Second id lookup, now keyed by uuid, mo_id and dnsname; it is skipped when the -5 lookup
		// already found an id.
		if(hostId == -1L) {
			hoidCriteriaMap.put("mo_id", hostMOID+"");
			hoidCriteriaMap.put("dnsname", hostDNSName);
			hostId = hostIdProv.getIdIfExist(hoidCriteriaMap);
			if (!isHostSystem) { //Check with -4 once again
				// An id filed under mo_id -4 is adopted for a positive MO id that is not yet
				// indexed. Its -4 index entry is dropped, it is re-indexed under the real MO id,
				// and a monitor add is requested. Example: MO id 100 with nothing under 100 but id
				// 42 under -4 ends with 42 indexed under 100.
				if (hostId == -1L && hostMOID > 0L) {
					hoidCriteriaMap.put("mo_id", "-4");
					hostId = hostIdProv.getIdIfExist(hoidCriteriaMap);
					if (hostId != -1L) {
						monitorAdd = Boolean.TRUE;
						hostIdProv.deleteIndexMap(hoidCriteriaMap);//no need of map for 'mo_id=-4' criteria in memory.
						hoidCriteriaMap.put("mo_id", hostMOID+"");
						hostIdProv.updateIndexMap(hostId, hoidCriteriaMap);
					}
				}
			}
		
			// A positive MO id already mapped in ENTITY_VS_MO overrides any id found above. The
			// first entity holding that MO id becomes hostId and is indexed under the current
			// criteria.
			if(hostMOID > 0) {
				Map<Long, Long> entityVsMoId = getDeviceDBPropMap("ENTITY_VS_MO");
				if (entityVsMoId.containsValue(hostMOID)) {
					for (Map.Entry<Long, Long> entry : entityVsMoId.entrySet()) {
						if (hostMOID == entry.getValue()) {
							hostId = entry.getKey();
							hostIdProv.updateIndexMap(hostId, hoidCriteriaMap);
							break;
						}
					}
				}
			}
			
			// A new host id is created only when dataType is 1 or on the non-host-system path, and
			// alreadyExist becomes false only here. A creation failure is logged and rethrown as
			// VirtualDeviceException.
			if(hostId == -1L && (dataType == 1 || !isHostSystem)) {
				try {
					hostId = hostIdProv.getNewId(hoidCriteriaMap);
					alreadyExist = Boolean.FALSE;
				}
				catch(Exception e) {
					String expStr = "[vimonitor.exception] " + commonLogPrefix + "Could not create new host id for : "+hostName+" : criteria : "+hoidCriteriaMap;
					OpManagerLogger.printErr(1, expStr, e);
					VirtualDeviceException vde = new VirtualDeviceException(0);
					throw vde;
				}
			}
			// Reached on the host-system path with dataType other than 1 when no existing id
			// matched; nothing is recorded for the host.
			if(hostId == -1L){
				OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Couldn't able find hostId for : " + hostDNSName+" : criteria : "+hoidCriteriaMap, null);
				return Collections.EMPTY_MAP;
			}
		}
				
		// Enum-like properties go to VMWareConstantsUtil in string form and come back as Integer
		// codes; connection and power state below follow the same pattern.
		Object overallStatusObj = getDeviceProp("hostsystem.overallStatus").toString();
		
		Integer hostStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.overallStatus", overallStatusObj);
		
		Timestamp collectionTime = (Timestamp) getDeviceProp("hostsystem.collectiontime");
		String hostVersion = (String) getDeviceProp("hostsystem.summary.config.product.version");
		// Appending an empty string turns a missing build into the text null rather than a null
		// reference.
		String hostBuildNumber = ((String) getDeviceProp("hostsystem.summary.config.product.build")) + "";
		String hostVendorName = (String) getDeviceProp("hostsystem.summary.config.product.vendor");
		
		String hostHWVendorName = (String) getDeviceProp("hostsystem.summary.hardware.vendor");
		
		// The host version is stored on resultEvent before VMs are processed, because
		// validateVMsFetchedVsDB copies it into VMOTION data.
		if(isHostSystem){
			resultEvent.setHostVersion(hostVersion);
		}
		else{
			// Non-host-system path: the host id is queued under HOST_LIST.
			resultEvent.setOperationVsData("HOST_LIST", hostId);
		}
		
		// hostProp carries the resolved identity to addVMachines, validateVMsFetchedVsDB and
		// rediscoverDatastores, which read it back by these keys.
		Map hostProp = new HashMap<>();
		hostProp.put("vhostName", hostName);
		hostProp.put("vhostId", hostId);
		hostProp.put("vhostDnsName", hostDNSName);
		hostProp.put("targetDeviceName", targetDevice);
		hostProp.put("targetDeviceMoName", targetMOName);
		
		// The property map stored under templateKey is stamped with the resolved ids and names.
		final Map devicePropMap = getDevicePropMap(templateKey);
		devicePropMap.put("VHOST_ID", hostId);
		devicePropMap.put("MOID", hostMOID);
		devicePropMap.put("DNSNAME", hostDNSName);
		devicePropMap.put("NAME", hostMOName);
		devicePropMap.put("AGENT_DNSNAME", targetDevice);
		devicePropMap.put("AGENT_NAME", targetMOName);
		
		// Reports the host as a child of the target: alreadyExist tells the holder whether the
		// host is new, and discoverStatus feeds its success counter.
		if(!isHostSystem){
			ddsH.setChildDiscoveryStatus(targetDevice, hostId, "HostSystem", alreadyExist);
			ddsH.updateChildrenStatusCounter(targetDevice, discoverStatus);
		}
		
		ArrayOfManagedObjectReference vmachines = (ArrayOfManagedObjectReference) getDeviceProp("hostsystem.vm");
		// VMs are handled only when the host reports a vm list; without one,
		// validateVMsFetchedVsDB does not run either.
		if(vmachines != null) {
			addVMachines(vmachines, hostProp);
		}
		
		ArrayOfManagedObjectReference hostDatastores = (ArrayOfManagedObjectReference)getDeviceProp("hostsystem.datastore");
		rediscoverDatastores(hostDatastores, hostProp);
		
		Object hostConnectStatusObj = getDeviceProp("hostsystem.runtime.connectionState").toString();
		Integer hostConnectStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.runtime.connectionState", hostConnectStatusObj);
		
		Object hostPowerStatusObj = getDeviceProp("hostsystem.runtime.powerState").toString();
		Integer hostPowerStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.runtime.powerState", hostPowerStatusObj);
		
		Boolean hostInMaintenanceMode = (Boolean) getDeviceProp("hostsystem.runtime.inMaintenanceMode");
		Calendar hostSysUpTime = (Calendar) getDeviceProp("hostsystem.runtime.bootTime");
		// Core and thread counts accept any Number type and are narrowed with intValue.
		Integer hostNumCPUCores = new Integer(((Number) getDeviceProp("hostsystem.summary.hardware.numCpuCores")).intValue());
		Integer hostNumLogicalCPU = new Integer(((Number) getDeviceProp("hostsystem.summary.hardware.numCpuThreads")).intValue());
		Integer hostCpuAvgSpeedMhz = (Integer)getDeviceProp("hostsystem.summary.hardware.cpuMhz");
		String hostCpuModel = (String) getDeviceProp("hostsystem.summary.hardware.cpuModel");
		Long hostMemCapacity = (Long) getDeviceProp("hostsystem.summary.hardware.memorySize");
		// Converts bytes to megabytes with rounding: 17179869184 bytes gives 16384, and 1572864
		// bytes (1.5 MB) rounds to 2.
		int hostMemCapacityMB = divide(hostMemCapacity, 1024*1024);
		Integer hostNumHBA = (Integer) getDeviceProp("hostsystem.summary.hardware.numHBAs");
		Integer hostNumNIC = (Integer) getDeviceProp("hostsystem.summary.hardware.numNics");
				
		//look up the vCenter id of the target device
		Map vCenterCriteriaMap = new HashMap<>(2);
		// The vCenter id is looked up by the lowercased target name; -1 means no vCenter is
		// indexed under that name.
		vCenterCriteriaMap.put("dnsname", getTargetDeviceName().toLowerCase());
		long vCenterID = VCenterIdProvider.getInstance().getIdIfExist(vCenterCriteriaMap);
		
		// A newly created host gets a monitor add and base entity values; vCenterId is recorded
		// only when the lookup found one.
		if (!alreadyExist) {
			monitorAdd = Boolean.TRUE;
			updateValMap("viEntityId", hostId);
			updateValMap("viEntityType", "HostSystem");
			if (vCenterID != -1) {
				updateValMap("vCenterId", vCenterID);
			}
		}
		else{
			// An existing host seen through a management server with dataType 1 has its monitor
			// deleted and then re-added. The stored MO and DNS names replace the current ones
			// first, so the delete targets what the database holds. Those replaced names also flow
			// into MONITOR_ADD and the hostDNSName value below.
			if (!isHostSystem && dataType == 1) {
				updateValMap("vCenterId", vCenterID, alreadyExist);
				List entityPropsList = VMMonitorDBUtil.getPropsForEntityID("HostSystem", hostId + "");
				if (!entityPropsList.isEmpty()) {
					Map entityProp = (HashMap)entityPropsList.get(0);
					hostMOName = (String) entityProp.get("VHOST_MONAME");
					hostDNSName =  (String) entityProp.get("VHOST_DNSNAME");
				}				
				Map monitorDeleteProps = new HashMap<>(); 
				monitorDeleteProps.put("ENTITY_TYPE", "HostSystem");
				monitorDeleteProps.put("ENTITY_ID", hostId);
				monitorDeleteProps.put("AGENT_NAME", hostMOName);
				monitorDeleteProps.put("AGENT_DNSNAME", hostDNSName);
				monitorDeleteProps.put("DELETE_THRESHOLD", Boolean.FALSE);
				resultEvent.setOperationVsData("MONITOR_DELETE", monitorDeleteProps);
				monitorAdd = Boolean.TRUE;
			}
		}		

		// monitorAdd is true after a new id, after adopting a -4 index entry, or in the
		// delete-and-re-add case above.
		if (monitorAdd) {
			Map discoveredProps = new HashMap<>();
			discoveredProps.put("entityType", "HostSystem");
			discoveredProps.put("entityName", hostName);
			discoveredProps.put("entityID", hostId);
			discoveredProps.put("agentDnsName", targetDevice);
			discoveredProps.put("agentMoName", targetMOName);
			discoveredProps.put("moID", hostMOID);
			discoveredProps.put("name", hostMOName);
			resultEvent.setOperationVsData("MONITOR_ADD", discoveredProps);
		}
		
		// Every value from here carries alreadyExist except hostId, which uses the two-argument
		// form.
		updateValMap("viEntityMapId", hostId, alreadyExist);
		updateValMap("viEntityName", hostName, alreadyExist);
		updateValMap("viEntityMOID", hostMOID, alreadyExist);
		updateValMap("hostId", hostId);
		updateValMap("hostName", hostName, alreadyExist);
		updateValMap("hostDNSName",hostDNSName, alreadyExist);
		updateValMap("hostIdentifier", hostId, alreadyExist);
		updateValMap("hostStatus", hostStatus, alreadyExist);
		updateValMap("hostVersion", hostVersion, alreadyExist);
		updateValMap("hostBuildNumber", hostBuildNumber, alreadyExist);
		updateValMap("hostVendorName", hostVendorName, alreadyExist);
		updateValMap("hostHWVendor", hostHWVendorName, alreadyExist);
		updateValMap("hostUUID", hostUUID, alreadyExist);
		updateValMap("hostConnectStatus", hostConnectStatus, alreadyExist);
		updateValMap("hostPowerStatus", hostPowerStatus, alreadyExist);
		updateValMap("hostInMaintenanceMode", hostInMaintenanceMode, alreadyExist);
		// The boot time Calendar becomes a Timestamp through its epoch milliseconds.
		updateValMap("hostSysUpTime", new Timestamp(hostSysUpTime.getTimeInMillis()), alreadyExist);
		updateValMap("hostLastUpdatedTime", collectionTime, alreadyExist);
		updateValMap("hostNumCPUCores",hostNumCPUCores,  alreadyExist);
		updateValMap("hostNumLogicalCPU", hostNumLogicalCPU, alreadyExist);
		updateValMap("hostCPUAvgSpeedMhz", hostCpuAvgSpeedMhz, alreadyExist);
		updateValMap("hostCpuModel", hostCpuModel, alreadyExist);
		updateValMap("hostMemCapacityMB", hostMemCapacityMB, alreadyExist);
		updateValMap("hostNumHBA", hostNumHBA, alreadyExist);
		updateValMap("hostNumNIC", hostNumNIC, alreadyExist);
		
		updateValMap("hostMorId", templateKey, alreadyExist);
		updateValMap("hostManagementServer", mgmtServerAddress, alreadyExist);
		// hostMonitoredFromMgmtServer is the inverse of isHostSystem and is written only for
		// dataType 1 or a new host.
		if(dataType == 1 || !alreadyExist) {
			updateValMap("hostMonitoredFromMgmtServer", !isHostSystem, alreadyExist);
		}

		return dataMap;
	}
	
	/**
	 * Registers each VM listed for the host. For every managed object reference it reads the VM's
	 * property map and skips VMs with a blank name or UUID, as well as templates. It then finds or
	 * creates a VM id keyed by uuid, instance uuid and vCenter id, optionally discovers the VM as
	 * a device, and records its values flagged with vmAlreadyExist. The accepted ids go to
	 * validateVMsFetchedVsDB.
	 */
	private void addVMachines(ArrayOfManagedObjectReference morArrayObject, Map hostProp)	{
		
		boolean isHostSystem = Boolean.FALSE;
		if("HostSystem".equals(getTargetDeviceType())){
			isHostSystem = Boolean.TRUE;
		}
		
		String vhostName = (String) hostProp.get("vhostName");
		long hostId = (Long)hostProp.get("vhostId");
		
		String targetDevice = (String) hostProp.get("targetDeviceName");
		String targetMoName = (String) hostProp.get("targetDeviceMoName");
		
		// The vCenter id is part of the VM criteria, so equal UUIDs under different vCenters get
		// different VM ids.
		DefaultIdProvider vmIdProvider = VMIdProvider.getInstance();
		setIdProvider(vmIdProvider, hostId+"");
		
		//get vcenterid
		Map vCenterCriteriaMap = new HashMap<>(2);
		vCenterCriteriaMap.put("dnsname", getTargetDeviceName().toLowerCase());
		long vCenterID = VCenterIdProvider.getInstance().getIdIfExist(vCenterCriteriaMap);
		
		List currentVMList = new ArrayList<>();
		ManagedObjectReference[] morArray = morArrayObject.getManagedObjectReference();
		
		if(morArray != null && morArray.length > 0) {
			
			DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
			// entityVsMoId maps entity ids to MO ids. It is updated inside the loop, so a MO id
			// taken by one VM is seen as already mapped when the next VM is discovered.
			Map entityVsMoId = getDeviceDBPropMap("ENTITY_VS_MO");
			
			Map vmCriteriaMap = new HashMap<>(5);
			final boolean autoVMDisc = ddsH.isAutoVMDiscoveryEnabledForHost(targetDevice);
			
			for(ManagedObjectReference mor : morArray) {
				
				boolean existingObject = Boolean.TRUE;
				String morId = mor.val;
				Map vmPropHash = getDevicePropMap(morId);
				
				String vmName = (String) vmPropHash.get("virtualmachine.name");
				String uuid =(String) vmPropHash.get("virtualmachine.summary.config.uuid");
				
				// VMs without a name or UUID are logged and skipped, so they never reach
				// currentVMList.
				if( VIEntityUtil.isNullOrBlank(vmName) || VIEntityUtil.isNullOrBlank(uuid)) {
					OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Inaccessible vms found : VM Name : "+vmName+", skipping inventory", null);
					continue;
				}
				vmName = vmName.trim();				
				boolean isTemplate = Boolean.FALSE;
				// A missing template flag fails while unboxing, and a non-Boolean one fails while
				// casting. Either exception is logged and the VM is treated as a non-template.
				try{
					isTemplate = (Boolean) vmPropHash.get("virtualmachine.summary.config.template");
				}
				catch(Exception templateExc){
					OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Exception thrown while fetching the template object for the VM : "+vmName+" Exception trace: "+templateExc, null);
				}
				if(isTemplate){//Dont add templates as VM into the system
					OpManagerLogger.printLog(1, "[vimonitor.exception] " + "Template VM : " + vmName + " found so skipping it without adding in OpManager...");
					continue;
				}
				String vmInstanceUuid = (String) vmPropHash.get("virtualmachine.summary.config.instanceUuid");
				// A blank instance UUID is stored as -1, so the criteria always carry a value for
				// it.
				if(VIEntityUtil.isNullOrBlank(vmInstanceUuid)) {
					vmInstanceUuid = "-1";
				}
				String vmDnsName = (String) vmPropHash.get("virtualmachine.summary.guest.hostName");
				if(vmDnsName != null) {
					vmDnsName = vmDnsName.trim();
				}
				String vmIpAddress = (String) vmPropHash.get("virtualmachine.summary.guest.ipAddress");
				if(vmIpAddress != null) {
					vmIpAddress = vmIpAddress.trim();
				}
				
				Object connectionStateObj = vmPropHash.get("virtualmachine.summary.runtime.connectionState").toString();
				Integer vmConnectionState = (Integer) VMWareConstantsUtil.getValue("virtualmachine.summary.runtime.connectionState", connectionStateObj);
				String vmOSName = (String) vmPropHash.get("virtualmachine.summary.config.guestFullName");//Retrieve VM OS type from this
				String vmToolsVersion = (String) vmPropHash.get("virtualmachine.guest.toolsVersion");
				
				//generate vm_id
				vmCriteriaMap.put("uuid", uuid);
				// vmCriteriaMap is one instance reused for every VM; uuid, instance_uuid and
				// vcenter_id are overwritten on each pass.
				vmCriteriaMap.put("instance_uuid", vmInstanceUuid);
				vmCriteriaMap.put("vcenter_id", vCenterID+"");
				
				long vmId = vmIdProvider.getIdIfExist(vmCriteriaMap);
				boolean vmAlreadyExist = Boolean.TRUE;
				
				boolean addAsOPMObjAlone = Boolean.FALSE;
				Long vmMOID = -4L;
				// No existing id: a new one is created with vhost_id added to the criteria. A
				// failure is logged and the VM is skipped.
				if( vmId == -1) {
					try {
						vmCriteriaMap.put("vhost_id", hostId+"");
						vmId = vmIdProvider.getNewId(vmCriteriaMap);
						vmAlreadyExist = Boolean.FALSE;
					} catch (Exception ex) {

						OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix + "Could not get new Id for VM ->"+vmCriteriaMap, ex);
						continue;
					}//new entity
				} else {
					// Existing id: its MO id comes from ENTITY_VS_MO, and an id with no entry
					// there is logged as a duplicate and skipped. A stored -4 while the host has a
					// non-negative MO id flags the VM for discovery again; any other stored value
					// becomes vmMOID.
					Long moidFromDB = (Long)entityVsMoId.get(vmId);
					Long vmHostMoid = (Long)entityVsMoId.get(hostId);
					if(moidFromDB == null){
						OpManagerLogger.printLog(1, "[vimonitor.exception] " + commonLogPrefix + "Duplicate criteria found on adding vm "+vmName+"under the ESX host "+vhostName+" with vmId :"+vmId+" : criteria : "+vmCriteriaMap);
						continue;
					}
					if(moidFromDB.longValue() == -4L && ( vmHostMoid != null && vmHostMoid >= 0)){
						addAsOPMObjAlone = Boolean.TRUE;
					}
					else {
						vmMOID = moidFromDB;
					}
				}
					
				currentVMList.add(vmId);
				vmPropHash.put("VM_ID", vmId);
				vmPropHash.put("VHOST_ID", hostId);
				
				
				String ddshMsg = null;
				boolean ddshResult = Boolean.TRUE;
				// Discovery runs only when auto VM discovery is enabled for the target, and only
				// for new or flagged VMs. The guest DNS name is preferred as the device name,
				// falling back to the VM name, and the guest IP is passed along.
				if( autoVMDisc && (!vmAlreadyExist  || addAsOPMObjAlone)) {
					String vmDeviceName = null;
					if( !VIEntityUtil.isNullOrBlank(vmDnsName)) {
						vmDeviceName = vmDnsName;
					}
					else {
						vmDeviceName = vmName;
					}
					int vmOSType = VMMonitorUtil.getOSType(vmOSName);
					
					Map updateProps = new HashMap<>(5);
					updateProps.put("category", "VirtualDevice");
					updateProps.put("displayName", vmName);
					updateProps.put("isVIDiscovery", ddsH.getDiscoveryMode(targetDevice) == 1);
					updateProps.put("devicesToDiscover", ddsH.getDeviceToBeDiscover(targetDevice));
					updateProps.put("osType", VIEntityUtil.getOSType(vmOSType));
					String netMask  = ddsH.getNetmask(targetDevice);
					Map discoveredProps = VIEntityUtil.discoverDevice(vmDeviceName, vmIpAddress, ddsH.getCredentialArray(targetDevice), netMask, updateProps);
					
					vmMOID = (Long)discoveredProps.get("moID");
					ddshResult = (Boolean)discoveredProps.get("result");		
					if(!ddshResult) {
						ddshMsg = (String)discoveredProps.get("message");
					}
					// A discovered MO id other than -4 is kept only if no entity already holds it;
					// otherwise it is reset to -4 and no MONITOR_ADD is queued. Example: discovery
					// returns MO id 300 already mapped to another VM, so this VM is recorded with
					// -4.
					if(vmMOID.longValue() != -4L ){
						if(entityVsMoId.containsValue(vmMOID)){
							String log = "MO ID already mapped, hence discarding associating for id : "+vmId+" : props : "+discoveredProps;
							OpManagerLogger.printErr(1, "[vimonitor.exception] " + commonLogPrefix+log,null);	
							vmMOID = -4L;
						}
						else{
							discoveredProps.put("entityType", "VirtualMachine");
							discoveredProps.put("entityName", vmName);
							discoveredProps.put("entityID", vmId);
							discoveredProps.put("agentDnsName", targetDevice);
							discoveredProps.put("agentMoName", targetMoName);
							resultEvent.setOperationVsData("MONITOR_ADD", discoveredProps);
						}	
					}
					// The outcome, -4 included, is written back to entityVsMoId, and
					// existingObject tells the status holder the VM was newly added.
					entityVsMoId.put(vmId, vmMOID);
					existingObject = Boolean.FALSE;
				}
				
				if( ddshMsg == null ) {
					ddshMsg = vmName+"Device Added Successfully";
				}
				
				// Every accepted VM is reported, with ddshResult true unless discovery ran and
				// failed.
				ddsH.setChildDiscoveryStatus( targetDevice, vmId , "VirtualMachine", existingObject);
				ddsH.updateChildrenStatusCounter(targetDevice, ddshResult);
		
				updateValMap("viEntityId", vmId, vmAlreadyExist);
				updateValMap("viEntityType", "VirtualMachine", vmAlreadyExist);
				updateValMap("viEntityMOID", vmMOID, vmAlreadyExist);
				updateValMap("viEntityMapId", vmId, vmAlreadyExist);
				updateValMap("viEntityName", vmName, vmAlreadyExist);
				
				updateValMap("vmParentId", hostId, vmAlreadyExist);
				updateValMap("vmId", vmId, vmAlreadyExist);
				updateValMap("vmName", vmName, vmAlreadyExist);
				updateValMap("vmUUID", uuid, vmAlreadyExist);
				updateValMap("vmInstanceUUID", vmInstanceUuid, vmAlreadyExist);
				updateValMap("vmToolsVersion", vmToolsVersion, vmAlreadyExist);
				
				updateValMap("vmDnsName", vmDnsName, vmAlreadyExist);
				updateValMap("vmIpAddress", vmIpAddress, vmAlreadyExist);
				updateValMap("vmConnectionState", vmConnectionState, vmAlreadyExist);
				updateValMap("vmMarkedForDelete", Boolean.FALSE, vmAlreadyExist);
				updateValMap("vmMorId", morId, vmAlreadyExist);
			}
		}
		// Runs even when the host lists no VMs; in that case every VM stored under this host is
		// treated as missing.
		validateVMsFetchedVsDB(currentVMList, hostProp);
	}
	
	/**
	 * Compares the VMs accepted in this pass with the database. Stored VMs absent from the list
	 * are disabled, deleted or marked for deletion. Listed VMs stored under another host produce a
	 * VMOTION operation, and listed VMs with a positive MO id may be re-added or re-enabled.
	 */
	private void validateVMsFetchedVsDB(List currentVMList,Map hostProp){
		
		long hostId = (Long)hostProp.get("vhostId");
		String vhostName= (String)hostProp.get("vhostName");
		String vhostDnsName= (String)hostProp.get("vhostDnsName");
		String targetDeviceName= (String)hostProp.get("targetDeviceName");
		String targetDeviceMoName= (String)hostProp.get("targetDeviceMoName");
		
		String targetDeviceType = getTargetDeviceType();
		
		List missingVMs = new ArrayList<>(); 
	
		String vmDetailsQry = VMMonitorQueryGenerator.getInstance().qryForAllVMDetails();
		// The query selects VMs stored under this host or carrying a current id. Example: host 7
		// with current ids 11 and 12 gives where vm.VHOST_ID = 7 or vm.VM_ID in (11,12); with no
		// current ids only the host clause is used.
		vmDetailsQry = vmDetailsQry + " where vm.VHOST_ID = "+hostId;
		
		String vmCondition = null;
		int count = currentVMList.size();
		for(int i=0;i<count;i++){
			if(vmCondition == null){
				vmCondition = currentVMList.get(i)+"";
			}
			else
				vmCondition = vmCondition + ","+currentVMList.get(i);
		}
		if(vmCondition != null){
			vmDetailsQry = vmDetailsQry + " or vm.VM_ID in (" + vmCondition + ")";
		}
		
		try{
			List<HashMap> vmsList = VMMonitorDBUtil.executeQuery(vmDetailsQry);
			for(HashMap vmDetailsInDB : vmsList){
				long hostIdInDB = ((Number)vmDetailsInDB.get("VHOST_ID")).longValue();
				Long moID = (Long)vmDetailsInDB.get("MOID");
				long vmIDInDB = ((Number)vmDetailsInDB.get("VM_ID")).longValue();
				String vmMOName = (String)vmDetailsInDB.get("NAME");
				Integer markedForDelete_old = (Integer)vmDetailsInDB.get("MARKED_FOR_DELETE");
				// contains matches the boxed long because currentVMList holds Long ids.
				if(!currentVMList.contains(vmIDInDB)){//VM missing case
					missingVMs.add(vmIDInDB);
					// Missing VM on the management-server path: a positive MO id disables its
					// monitor, otherwise its viEntityId entry is deleted.
					if(!isHostSystem){
						if(moID != null && moID > 0){//monitor_disable
							resultEvent.setOperationVsData("MONITOR_DISABLE", vmMOName);
						}
						else{
							deleteValMap("viEntityId", vmIDInDB);
						}
					}
					else{
						// Missing VM on the host-system path: it is marked for deletion against
						// this host, and its monitor is also disabled when it has a positive MO
						// id.
						updateValMap("vmIdMarkDelete", vmIDInDB, Boolean.TRUE);
						updateValMap("vmParentIdMarkDelete", hostId, Boolean.TRUE);
						updateValMap("vmMarkDelete", Boolean.TRUE, Boolean.TRUE);
						if(moID != null && moID > 0){//monitor_disable
							resultEvent.setOperationVsData("MONITOR_DISABLE", vmMOName);
						}
					}
				}
				else{//VM listed
					// A listed VM stored under a different host has moved. The database row,
					// extended with the destination host's name, DNS name, id and version plus the
					// agent name, becomes the VMOTION data.
					if(hostIdInDB != hostId){
					//Vmotion
						vmDetailsInDB.put("DEST_HOST_ENTITY_NAME", vhostName);
						vmDetailsInDB.put("DEST_HOST_DNS_NAME", vhostDnsName);
						vmDetailsInDB.put("AGENT_DNS_NAME", targetDeviceName);
						
						vmDetailsInDB.put("DEST_HOST_ENTITY_ID", hostId);
						vmDetailsInDB.put("DEST_HOST_VERSION", resultEvent.getHostVersion());
						
						resultEvent.setOperationVsData("VMOTION", vmDetailsInDB);
					}
					else if(moID != null && moID > 0){
						// Listed VM on this host with a positive MO id: on the management-server
						// path with dataType 1 its monitor is re-added from the stored names. A
						// stored MARKED_FOR_DELETE of 1 re-enables it.
						if(!isHostSystem && dataType == 1){
							Map monitorAdd = new HashMap<>();
							monitorAdd.put("moID", moID);
							monitorAdd.put("name", (String)vmDetailsInDB.get("NAME"));
							monitorAdd.put("entityType", "VirtualMachine");
							monitorAdd.put("entityName", (String)vmDetailsInDB.get("VM_NAME"));
							monitorAdd.put("entityID", vmIDInDB);
							monitorAdd.put("agentDnsName", targetDeviceName);
							monitorAdd.put("agentMoName", targetDeviceMoName);
							resultEvent.setOperationVsData("MONITOR_ADD", monitorAdd);
						}
						if(markedForDelete_old.intValue() == 1){
							resultEvent.setOperationVsData("MONITOR_ENABLE", vmMOName);
						}
					}
				}
			}
		}catch(Exception e){
			// A query or row failure is logged and stops processing of the remaining rows; the
			// summary log below still runs.
			OpManagerLogger.printErr(4, "[vimonitor.exception] " + commonLogPrefix + "Error occured on validating VMs retrieved with DB for host id : " + hostId, e);
		}

		OpManagerLogger.printLog(1, "[vimonitor.info] " + commonLogPrefix + "ESX Host: " + hostId + " : current VMs: " + currentVMList);
		
	}

	/**
	 * Queues MONITOR_DELETE for each stale datastore id. Props come from the host's datastore
	 * index map, keyed by the id as a string; ids missing from the map are skipped, and a null or
	 * empty list does nothing. Each props map is extended in place with entity type, name and id,
	 * and with the target MO name as agent.
	 */
	private void updateOldDatastoreList(List<Number> staleDSIdList, Long hostId) {
		if ((staleDSIdList != null) && !staleDSIdList.isEmpty()) {
			Map<String, Map> dsNameIndex = VMMonitorDBUtil.getDatastoreIndexMap(hostId);
			String viEntityType = "Datastore";
			for (Number dsId : staleDSIdList) {
				Map dsProps = dsNameIndex.get(dsId+"");
				if (dsProps != null) {
					dsProps.put("ENTITY_TYPE", viEntityType);
					dsProps.put("ENTITY_NAME", dsProps.get("DATASTORE_NAME"));
					dsProps.put("ENTITY_ID", dsProps.get("VDATASTORE_ID"));
					dsProps.put("AGENT_NAME", targetMOName);
					resultEvent.setOperationVsData("MONITOR_DELETE", dsProps);
				}
			}
		}
	}	
	
	/**
	 * Matches the host's datastores to existing ids by vhost_id and datastore_name; it never
	 * creates datastore ids. Each matched datastore's property map gets a HOST_VS_DS entry from
	 * this host id to the datastore id, so a datastore shared by several hosts collects one entry
	 * per host. The matched ids go to deleteStaleEntries, and the ids it returns become monitor
	 * deletes.
	 */
	public void rediscoverDatastores(ArrayOfManagedObjectReference morArr, Map hostProp){
		long hostId = (Long)hostProp.get("vhostId");
		ManagedObjectReference[] morArray = morArr.getManagedObjectReference();
		
		DefaultIdProvider dsIdProvider = VDatastoreIdProvider.getInstance();
		setIdProvider(dsIdProvider, hostId+"");
		
		List currentDSList = new ArrayList<>(25);
		Map dsCriteriaMap = new HashMap<>(5);
		dsCriteriaMap.put("vhost_id", hostId+"");
		// A null reference array returns before stale handling, so no datastore is deleted on that
		// pass.
		if(morArray == null){
			OpManagerLogger.printLog(1, "[vimonitor.exception] "+"Error occured while re-discovering the datastore : ManagedObjectReference is null");
			return;
		}
		for(ManagedObjectReference mor : morArray) {
			
			String morId = mor.val;
			Map dsProp = getDevicePropMap(morId);
			String datastoreName = (String) dsProp.get("datastore.summary.name");
			
			dsCriteriaMap.put("datastore_name", datastoreName);
			
			long datastoreId= dsIdProvider.getIdIfExist(dsCriteriaMap);
			if(datastoreId != -1){
				currentDSList.add(datastoreId);
				Map hostVsDsId = (Map)dsProp.get("HOST_VS_DS");
				if(hostVsDsId == null){
					hostVsDsId = new HashMap<Long,Long>();
					dsProp.put("HOST_VS_DS", hostVsDsId);
				}
				hostVsDsId.put(hostId,datastoreId);
			}
		}
		//update stale entries
		List<Number> oldDSIdList = deleteStaleEntries("vdatastoreParentId_delete", hostId, "vdatastoreId_delete", currentDSList);
		updateOldDatastoreList(oldDSIdList, hostId);
	}
	
	/**
	 * Divides and rounds half up through Math.round on a double, then narrows to int. Example:
	 * 2621440 divided by 1048576 is 2.5, which rounds to 3.
	 */
	private static int divide(long x, int y) {
        int result = (int) Math.round(((double) x) / y);
        return result;
    }
	
	/**
	 * Lightweight refresh for a host already known by id. It updates status, collection time, boot
	 * time and the MO reference key, and stamps stored ids onto VM and datastore property maps. It
	 * creates no ids, runs no discovery and queues no operations. It returns an empty map when no
	 * host id is found or overall status is absent.
	 */
	@Override
	public Map getUpdateValues(String propKey) {
		
		Long hostId = (Long)getDeviceProp("VHOST_ID");
		// Without VHOST_ID on the raw props, the id and MOID are read from the database props
		// found by the host's unique key. They are written back to the raw map so later calls find
		// VHOST_ID directly.
		if( hostId == null) {
			Map hostRawProp = getDeviceProp();
			String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);				
			Map hostDBProp = getDeviceDBPropMap(hostKey);
			if( hostId == null &&  hostDBProp.containsKey("VHOST_ID") ) {
				hostId = (Long) hostDBProp.get("VHOST_ID");
				hostRawProp.put("VHOST_ID", hostId);
				hostRawProp.put("MOID", hostDBProp.get("MOID"));
			}
			if(hostId == null){
				OpManagerLogger.printErr(1, "[vimonitor.exception] "+"VHostPropsConverter.getUpdateValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey, null);
				return Collections.EMPTY_MAP;
			}
		}
		
		Object overallStatusObj = getDeviceProp("hostsystem.overallStatus");
		// A missing overall status yields an empty map before any value is recorded.
		if( overallStatusObj ==null ) {
			return Collections.EMPTY_MAP;
		}
		Timestamp collectionTime = (Timestamp) getDeviceProp("hostsystem.collectiontime");
		
		Integer hostStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.overallStatus", overallStatusObj.toString());
		Calendar hostSysUpTime = (Calendar) getDeviceProp("hostsystem.runtime.bootTime");
		
		updateValMap("hostIdentifier", hostId);
		updateValMap("hostStatus", hostStatus);
		updateValMap("hostLastUpdatedTime", collectionTime);
		updateValMap("hostSysUpTime",  new Timestamp(hostSysUpTime.getTimeInMillis()));
		updateValMap("hostMorId",  templateKey);
		
		ArrayOfManagedObjectReference vmachines = (ArrayOfManagedObjectReference) getDeviceProp("hostsystem.vm"); 
		// Each VM with a stored VM_ID gets VHOST_ID and VM_ID written to its raw props. VMs
		// without stored props are left untouched, and no VM values are recorded here.
		if(vmachines != null) {
			ManagedObjectReference[] morArray = vmachines.getManagedObjectReference();
			if(morArray != null && morArray.length > 0) {
				for(ManagedObjectReference mor : morArray) {
					String morId = mor.val;
					Map vmRawProp = getDevicePropMap(morId);
					String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
					Map vmDBProp = getDeviceDBPropMap(vmKey);
					long vmId = -1;
					if( vmDBProp.containsKey("VM_ID") ) {
						vmId = (Long) vmDBProp.get("VM_ID");
						vmRawProp.put("VHOST_ID", hostId);
						vmRawProp.put("VM_ID", vmId);
					}
				}
			}
		}
		
		ArrayOfManagedObjectReference hostDatastores = (ArrayOfManagedObjectReference)getDeviceProp("hostsystem.datastore");
        ManagedObjectReference[] dsMorArray = hostDatastores.getManagedObjectReference();
        // No datastores: returns with the host values already recorded.
        if(dsMorArray == null || dsMorArray.length == 0){
			OpManagerLogger.printLog(2, "[vimonitor.exception] "+"Datastore Managed Object Reference is null or empty");		        	
        	return dataMap;
        }
        
	    Map dsCriteriaMap = new HashMap<>(5);
	    dsCriteriaMap.put("vhost_id", hostId+"");

        // Same HOST_VS_DS stamping as rediscoverDatastores, but without stale datastore handling.
        for (ManagedObjectReference dsMor : dsMorArray) {
        	
            String morId = dsMor.val;
    		Map dsProp = getDevicePropMap(morId);
     
            String datastoreName = (String) dsProp.get("datastore.summary.name");
            dsCriteriaMap.put("datastore_name", datastoreName);
            
            long datastoreId = VDatastoreIdProvider.getInstance().getIdIfExist(dsCriteriaMap);
            if(datastoreId != -1){
            	Map hostVsDsId = (Map)dsProp.get("HOST_VS_DS");
				if(hostVsDsId == null){
					hostVsDsId = new HashMap<Long, Long>();
					dsProp.put("HOST_VS_DS", hostVsDsId);
				}
				hostVsDsId.put(hostId,datastoreId);
            }
            
            
        }
		return dataMap;	
	}	
	
	/**
	 * Returns a new 24-element array on each call, with host keys in slots 0 to 19 and VM keys in
	 * slots 20 to 23.
	 */
	@Override
	public String[] getSupportedPropKeys() {

		String[] vhostProps = new String[24];
		
		vhostProps[0] = "hostId";
		vhostProps[1] = "hostDNSName";
		vhostProps[2] = "hostName";
		vhostProps[3] = "hostStatus";
		vhostProps[4] = "hostVersion";
		vhostProps[5] = "hostBuildNumber";
		vhostProps[6] = "hostVendorName";
		vhostProps[7] = "hostHWVendor";
		vhostProps[8] = "hostUUID";
		vhostProps[9] = "hostConnectStatus";
		vhostProps[10] = "hostPowerStatus";
		vhostProps[11] = "hostInMaintenanceMode";
		vhostProps[12] = "hostSysUpTime";
		vhostProps[13] = "hostNumPhyCPU";
		vhostProps[14] = "hostNumLogicalCPU";
		vhostProps[15] = "hostCPUSpeedMhz";
		vhostProps[16] = "hostCPUModel";
		vhostProps[17] = "hostMemCapacityMB";
		vhostProps[18] = "hostNumHBA";
		vhostProps[19] = "hostNumNIC";
	
		vhostProps[20] = "vmParentId";
		vhostProps[21] = "vmId";
		vhostProps[22] = "vmName";
		vhostProps[23] = "vmUUID";
		
		return vhostProps;
	}
}
