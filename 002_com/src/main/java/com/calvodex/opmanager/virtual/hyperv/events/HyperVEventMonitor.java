/*
 * Keeps one Runnable per managed host name, and each one re-runs Hyper-V discovery for its host
 * when executed. getInstance builds and caches a monitor only after the host's stored credentials
 * are found, the discovery params initialize and the machine passes the Hyper-V check; otherwise
 * it returns null and caches nothing, so a later call tries again. run() gathers the host's stored
 * properties and its already discovered VM UUIDs and hands them to HyperVDiscoveryHandler.
 * deleteEventMonitorTask drops the cached entry, so the next getInstance call rebuilds it.
 */
package com.calvodex.opmanager.virtual.hyperv.events;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryHandler;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryParams;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HyperVEventMonitor implements Runnable {

	/**
	 * Static cache keyed by host name and shared by all callers.
	 */
	private static HashMap<String,HyperVEventMonitor> eventMonitorHandleMap = new HashMap<String,HyperVEventMonitor>();
	private HyperVDiscoveryParams params;
	private String moName;

	private HyperVEventMonitor(HyperVDiscoveryParams params, String moName){
		this.params = params;
		this.moName = moName;
	}

	/**
	 * Returns the cached monitor, a newly built one, or null when any check fails or throws.
	 */
	public static synchronized HyperVEventMonitor getInstance(String moName){
		HyperVEventMonitor eventMonitorHandle  = null;
		try{
			if(eventMonitorHandleMap.containsKey(moName)){
				eventMonitorHandle = (HyperVEventMonitor)eventMonitorHandleMap.get(moName);
			}else{
				//checking host is hyper v or not

				// get cli credential
				HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(moName);
				// Without stored credentials there is nothing to check the host with, so null is
				// returned and nothing is cached.
				if(hrDetails == null) return eventMonitorHandle;

				Properties credentialProps = new Properties();
				credentialProps.put("userName",hrDetails.getUserName());
				credentialProps.put("password",hrDetails.getPassWord());

				HyperVDiscoveryParams discoveryParams = new HyperVDiscoveryParams(moName);
				discoveryParams.initialize();

				// clearCredential is called on every branch below, so the params are cleared
				// before being cached in the success case.
				if(discoveryParams.isInitiliazed()){
					String collectMachineName = discoveryParams.getCollectMachineName();
					// The detected type is stored on the params and also passed to the Hyper-V
					// check on the next line.
					String type = HyperVDiscoveryUtil.getInstance().getHyperVType(collectMachineName, credentialProps);
					discoveryParams.setHyperVType(type);
					boolean isHyperV = HyperVDiscoveryUtil.getInstance().isHyperVMachine(collectMachineName, credentialProps, type);
					if(isHyperV){
						// delete credential from params
						discoveryParams.clearCredential();
						eventMonitorHandle = new HyperVEventMonitor(discoveryParams, moName);
						eventMonitorHandleMap.put(moName,eventMonitorHandle);
					}
					else {
						discoveryParams.clearCredential();
					}	
				} else {
					discoveryParams.clearCredential();
				}					
			}
		}catch(Exception ex){
			VirtualLogger.logHyperVError(1,"Exception while getting instance for "+moName,ex);
		}

		return eventMonitorHandle;	

	}

	public static void deleteEventMonitorTask(String hostName){
		eventMonitorHandleMap.remove(hostName);
	}

	@Override
	public void run() {
		// Returns without running discovery in these editions or while the device is in downtime.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition || VirtualizationUtil.isDeviceInDownTime(moName)){
			VirtualLogger.logHyperVOut(1,"Skipping this rediscovery schedule for this hyperv server "+moName);
			return;
		}
		// trigger discovery 
		String collectMachineName = "";
		String dnsName = "";
		try
		{
			// A host missing from the device cache throws here, and the catch below logs it.
			dnsName =  DeviceCacheHandler.getInstance().getDevice(moName).getDnsName();
			Properties hostProps = HyperVUtil.getInstance().getHyperVHostProps(moName);
			// below list contains all vm objects uuid.
			List selectedVMs = HyperVUtil.getInstance().getAlreadyDiscoveredVMUUIDForHost((Long)hostProps.get("HOSTID"));
			String[] credArray = (String[]) VirtualizationUtil.get_SNMP_WMI_CLI_CredentialsAlone();
			Map<String,Object> statusMap = HyperVDiscoveryHandler.getInstance().invokeHyperVDiscovery(moName ,dnsName ,selectedVMs, false, (Integer)hostProps.get("SCAN_INTERVAL"), credArray, (Boolean)hostProps.get("AUTOVM_DISCOVERY"), false, null);

			// The outcome is only logged; nothing is retried here.
			if(statusMap.get("status").equals("SUCCESS")){
				VirtualLogger.logHyperVOut(4,"rescheduling success for " + moName);

			}
			else{
				VirtualLogger.logHyperVOut(4,"rescheduling failure for " + moName);
			}
		} 
		catch(Exception ex)
		{
			VirtualLogger.logHyperVError(1,"Exception in Runnable of " + moName,ex);
		}

	}

}
