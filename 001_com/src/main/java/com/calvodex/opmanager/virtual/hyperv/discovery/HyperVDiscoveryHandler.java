/*
 * Starts and tracks Hyper-V host discovery. The invokeHyperVDiscovery entry point checks a host
 * before any work starts: Windows management support, that the host is not unmanaged, that no
 * discovery is already marked INPROGRESS, that its parameters initialize, and that it really is
 * Hyper-V. It then makes sure a managed object exists for the host, marks it INPROGRESS and hands
 * a HyperVDiscoveryParams to a new thread. That thread runs startHyperVDataDiscovery, which calls
 * start, startHostDiscovery, startRediscovery or startVmDiscovery for types 1 to 4 and then
 * releases the host's status entry. The three rediscovery entry points share their checks through
 * doCheckDiscoveryParams. The singleton also holds a scheduled pool and a moName-to-future map, so
 * that each host's HyperVEventMonitor reruns every scan interval (in hours), and that schedule can
 * be changed or cancelled later.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.events.HyperVEventMonitor;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVConstants;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HyperVDiscoveryHandler {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile HyperVDiscoveryHandler handler = null;
    /**
     * Shared helper singletons fetched once, when the handler is built.
     */
    private HyperVDiscoveryUtil discoveryUtil = HyperVDiscoveryUtil.getInstance();
    private HyperVUtil util = HyperVUtil.getInstance();
    /**
     * Created only when the server role is not 1; on that role it stays null and no event monitor
     * is scheduled at startup.
     */
    private ScheduledExecutorService schExecutor = null;
    /**
     * Per-host schedule, keyed by host moName, holding the periodic HyperVEventMonitor task. It is
     * read to find the remaining delay when a host is rescheduled, and entries are cancelled and
     * removed by removeFutureTask.
     */
    private Map<String, ScheduledFuture> hostVsSchedulefuture = null;

    /**
     * Lazy singleton: the first check skips locking once the instance exists, and the second check
     * inside the class lock stops two racing callers from each building a handler (and each
     * starting a scheduler).
     */
    public static HyperVDiscoveryHandler getInstance() {
        if (handler == null) {
            synchronized (HyperVDiscoveryHandler.class) {
                handler = (handler == null) ? new HyperVDiscoveryHandler() : handler;
            }
        }
        return handler;
    }

    private HyperVDiscoveryHandler() {
    	// The map is created before scheduling starts because the ScheduleRediscovery thread
    	// started below writes into it.
    	this.hostVsSchedulefuture = new HashMap<String,ScheduledFuture>();
        if (NmsUtil.getServerRole() != 1) {
			// Pool size comes from HyperVConstants.hyperVEventThread. The factory gets an empty
			// host name, so its threads are named "HyperVEvent__" followed by the date.
			schExecutor = Executors.newScheduledThreadPool(HyperVConstants.hyperVEventThread, new HyperVEventThreadFactory(""));
            scheduleHyperVEventMonitor();
        }
    }

    /**
     * Each call builds a new one-thread pool; startHyperVDataDiscovery passes it to
     * HyperVDiscoveryServer and shuts it down in its finally block, so pools are never shared
     * between runs.
     */
    private ExecutorService getDiscoveryExecutors() {
        ExecutorService executor = Executors.newFixedThreadPool(1, new HyperVDiscoveryThreadFactory());
        return executor;
    }

	/**
	 * Records the caller's discovery type for the host before delegating, with autoVMDisc false
	 * and isClient true. The main method reads that type back to choose credentials: type 2 uses
	 * credentialList, any other type uses the host's associated credential.
	 */
	public Map<String, Object> invokeHyperVDiscovery(String moName, String dnsName, List selectedVMs, boolean isFirstTimeDiscovery, int scan_interval, String[] credentialList, int onlyHost) {
		VMDiscoveryStatus.getInstance().setDiscoveryType(dnsName, onlyHost);
        return invokeHyperVDiscovery(moName, dnsName, selectedVMs, isFirstTimeDiscovery, scan_interval, credentialList, false, true);
    }
	
	/**
	 * Marks the host as migrating to the new model, which makes the main method use credentialList
	 * as given. It delegates with autoVMDisc true and isClient true.
	 */
	public Map<String, Object> invokeHyperVDiscovery(String moName, String dnsName, List selectedVMs, boolean isFirstTimeDiscovery, int scan_interval, String[] credentialList) {
		VMDiscoveryStatus.getInstance().setMigrateToNewModel(dnsName, true);
        return invokeHyperVDiscovery(moName, dnsName, selectedVMs, isFirstTimeDiscovery, scan_interval, credentialList, true, true);
    }

    /**
     * Returns a map whose "status" is "SUCCESS" once the worker thread has started, or a localized
     * failure message. A SUCCESS result only means discovery was launched; the outcome of the
     * discovery itself is not in this map.
     */
    public Map<String, Object> invokeHyperVDiscovery(String moName, String dnsName, List selectedVMs, boolean isFirstTimeDiscovery, int scan_interval, String[] credentialList, boolean autoVMDisc, boolean isClient) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        if (!WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
            VirtualLogger.logHyperVOut(1, "current machine is not windows machine " + moName);
            statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
            return statusMap;
        }
        try {
        	// State 4 stops the call before any other check and returns the unmanaged message. A
        	// moName the device cache does not hold ends up in the catch block below.
        	int stateOfHost = DeviceCacheHandler.getInstance().getDevice(moName).getState();
        	if(stateOfHost == 4) {
        		VirtualLogger.logHyperVOut(1, moName + " is unmanaged. So cannot proceed with updateInventory");
        		statusMap.put("status", NmsUtil.GetString("webclient.device.rediscovery.unmanaged"));
        		return statusMap;
        	} 
        	
            String hostDnsName = dnsName;
            statusMap.put("dnsName", hostDnsName);
            String status = VMDiscoveryStatus.getInstance().getStatus(hostDnsName);
            VirtualLogger.logHyperVOut(1, "HyperV Discover status for the hostName " + hostDnsName + " ::::" + status);
            // An INPROGRESS host is refused, so two discoveries never run on the same dnsName at
            // once. The marker is set further down, just before the worker starts.
            if ("INPROGRESS".equals(status)) {
                statusMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.inventory.failure.inprogress"),hostDnsName));
                VirtualLogger.logHyperVOut(1, " Stopping this discovery as hyperv server discovery already initiated for " + hostDnsName);
                return statusMap;
            }

            HyperVDiscoveryParams discoveryParams = new HyperVDiscoveryParams(moName);
            discoveryParams.initialize();
            if (!discoveryParams.isInitiliazed()) {
                VirtualLogger.logHyperVOut(1, "HyperV Discovery params not initialized");
                statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
                return statusMap;
            }

            // Collection starts from the standard Hyper-V collect-data prefix; the host-only and
            // VM-only rediscoveries replace it with a single class.
            discoveryParams.setCollectData(HyperVConstants.HYPERV_COLLECTDATA_PREFIX);
			// The Hyper-V type probe and the isHyperVMachine check both log on to
			// collectMachineName with the credentials held in the initialized params.
			Properties props = new Properties();
            props.put("userName", discoveryParams.getUserName());
            props.put("password", discoveryParams.getPassword());
			
			String collectMachineName = discoveryParams.getCollectMachineName();
			String type = discoveryUtil.getHyperVType(collectMachineName, props);
			discoveryParams.setHyperVType(type);
			boolean isHyperV = com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil.getInstance().isHyperVMachine(collectMachineName,props);
			
			if (!isHyperV) {
                VirtualLogger.logHyperVOut(1, "Not a HyperV machine" + hostDnsName);
                statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
                return statusMap;
            }
           
			String[] credentials = NmsUtil.isVMManagerPlus ? null : credentialList;
			
			if(NmsUtil.isVMManagerPlus){
				String matchedCred = discoveryParams.getMatchedCredName();
				if(matchedCred != null){
					credentials = new String[]{matchedCred};
				}
			}
			
            VirtualLogger.logHyperVOut(1, "HyperV Network discovery started for host ::::" + hostDnsName);

            // Credential choice: when the discovery type is 2 or the host is flagged for
            // migration, the passed credentialList is used. Otherwise the single credential
            // associated with moName is used. For example, onlyHost 1 with no migration flag gives
            // {associatedCredentialName}.
            int onlyHost = VMDiscoveryStatus.getInstance().getDiscoveryType(dnsName);
            Boolean isMigration = VMDiscoveryStatus.getInstance().isMigrateToNewModel(dnsName);
        	String[] credentialArr = null;
        	if (onlyHost == 2 || isMigration) {
        		credentialArr = credentialList;
        	}else {	
        		String credentialName = HyperVUtil.getAssociatedCredentials(moName);
        		credentialArr = new String[]{credentialName};
        	}
        	
        	Map<String, Object> discoveryMap = new HashMap<String, Object>();
        	// The two calls differ only in their seventh argument, which carries
        	// isFirstTimeDiscovery.
        	if (!isFirstTimeDiscovery) {
        		discoveryMap = discoveryUtil.checkAndDiscoverDevice(dnsName, null, null, credentialArr, null, false, false, true);
        	} else {
        		discoveryMap = discoveryUtil.checkAndDiscoverDevice(dnsName, null, null, credentialArr, null, false, true, true);
        	}
            VirtualLogger.logHyperVOut(1, "HyperV discoveryMap ::::" + discoveryMap);
            // Both flags must be present in discoveryMap. If one is missing, unboxing throws and
            // the catch block reports failure. Discovery goes on if the device already existed or
            // was newly discovered.
            boolean isDeviceExists = (boolean) discoveryMap.get("isDeviceExists");
            boolean isDeviceDiscovered = (boolean) discoveryMap.get("isDeviceDiscovered");
            if (!isDeviceExists && !isDeviceDiscovered) {
                VirtualLogger.logHyperVOut(1, "HyperV Host Not discovered ... so stopping the discovery." + discoveryMap);
                statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
                return statusMap;
            }

            // A missing or non-positive moId means no managed object could be tied to the host, so
            // no worker is started.
            Long mId = (Long) discoveryMap.get("moId");
            if (mId == null || mId <= 0) {
                VirtualLogger.logHyperVError(1, "ManagedObject Addition/Updation Failed.. No Moid found from doCheckDiscoveryParams for Server :" + hostDnsName, null);
                statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
                return statusMap;
            }

            discoveryParams.setHostMoid(mId);
            discoveryParams.setSelectedVMs(selectedVMs);
            discoveryParams.setAutoVMDiscovery(autoVMDisc);
            discoveryParams.setIsClient(isClient);
            discoveryParams.setScanInterval(scan_interval);
            discoveryParams.setIsFirstTimeDiscovery(isFirstTimeDiscovery);
            
            String mgdObjName = (String) discoveryMap.get("moName");
            // The initiate audit, the host MO update, the INPROGRESS marker and the stored
            // credential list all happen before the thread starts. The worker's release call then
            // ends the INPROGRESS state.
            util.auditForHyperVDevice(moName, "webclient.audit.hyperv.inventory.initiate", null);
            discoveryUtil.updateHyperVHostMO(mgdObjName, isFirstTimeDiscovery);
            VMDiscoveryStatus.getInstance().setStatus(hostDnsName, "INPROGRESS");
            VMDiscoveryStatus.getInstance().setCredentialArray(hostDnsName,credentialList);
            // The audit properties are read on the calling thread and carried in the params.
            // startHyperVDataDiscovery later reads them back through getAuditMap on the worker
            // thread for its failure audit.
            Properties auditMap = (Properties)APIThreadLocal.get();
            discoveryParams.setAuditMap(auditMap);
            // Type 1 makes the worker call server.start() and then reschedule the host's event
            // monitor.
            Thread discoveryThread = new Thread(new HyperVDataDiscovery(discoveryParams, 1));
            discoveryThread.start();
        } catch (Exception ex) {
            util.auditForHyperVDevice(moName, "webclient.audit.hyperv.inventory.failure", null);
            // Releases the host's status entry on failure too, so that a later call is not refused
            // as INPROGRESS.
            VMDiscoveryStatus.getInstance().releaseResources(dnsName);
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server discovery.", ex);
            statusMap.put("status", NmsUtil.GetString("webclient.virtual.hyperv.discovery.failed"));
            return statusMap;
        }

        statusMap.put("status", "SUCCESS");
        return statusMap;
    }

    /**
     * Reruns discovery for an existing host as type 3. The returned map is the one from
     * doCheckDiscoveryParams, with its status overwritten as needed.
     */
    public Map<String, Object> invokeHyperVReDiscovery(String hostName, String collectMachineName, String[] credentials, Properties credentialProps, String netMask) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        try {
            VirtualLogger.logHyperVOut(1, "HyperV Re Discovery called for ::::" + hostName);
            statusMap = doCheckDiscoveryParams(hostName, collectMachineName, credentials, credentialProps, netMask);
            VirtualLogger.logHyperVOut(1, "HyperV Re Discovery status Map for the hostName " + hostName + " ::::" + statusMap);
            String status = (String) statusMap.get("status");
            Long mId = (Long) statusMap.get("moId");
            // This moId check runs before the status check. Any early return from
            // doCheckDiscoveryParams, for example HOST_DISCOVERY_ALREADY_INITIATED or
            // INTITIALIZATION ERROR, has no "moId", so the caller sees "DISCOVERY ERROR" instead.
            if (mId == null || mId < 1) {
                VirtualLogger.logHyperVError(1, "ManagedObject Addition/Updation Failed.. No Moid found from doCheckDiscoveryParams for Server :" + hostName, null);
                statusMap.put("status", "DISCOVERY ERROR");
                return statusMap;
            }
            if ("SUCCESS".equals(status)) {

                String moName = (String) statusMap.get("moName");
                String dnsName = (String) statusMap.get("dnsName");
                // Passes false as the isFirstTimeDiscovery flag, as the first-time path does for a
                // host that was discovered before.
                discoveryUtil.updateHyperVHostMO(moName, false);
                VMDiscoveryStatus.getInstance().setStatus(dnsName, "INPROGRESS");
                HyperVDiscoveryParams discoveryParams = (HyperVDiscoveryParams) statusMap.get("discoveryParams");
                // doCheckDiscoveryParams already set this prefix; setting it again keeps the full
                // collect-data list for the rediscovery.
                discoveryParams.setCollectData(HyperVConstants.HYPERV_COLLECTDATA_PREFIX);
                discoveryParams.setHostMoid(mId);
                Thread discoveryThread = new Thread(new HyperVDataDiscovery(discoveryParams, 3));
                discoveryThread.start();
                statusMap.put("status", "SUCCESS");
            }

        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server Rediscovery.", ex);
            // Any exception here, including one in doCheckDiscoveryParams itself, is reported as
            // "HYPERV NOT SUPPORTED".
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        return statusMap;
    }

    /**
     * Host-only rediscovery (type 2): the same guard chain as invokeHyperVReDiscovery, but
     * collection is narrowed to the host class alone.
     */
    public Map<String, Object> invokeHyperVHostReDiscovery(String hostName, String[] credentialList, String netMask) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        try {
            statusMap = doCheckDiscoveryParams(hostName, null, credentialList, null, netMask);
            VirtualLogger.logHyperVOut(4, "HyperV Host rediscovery  statusMap::::" + statusMap);
            String status = (String) statusMap.get("status");
            Long mId = (Long) statusMap.get("moId");
            if (mId == null || mId < 1) {
                VirtualLogger.logHyperVError(1, "ManagedObject Addition/Updation Failed.. No Moid found from doCheckDiscoveryParams for Server :" + hostName, null);
                statusMap.put("status", "DISCOVERY ERROR");
                return statusMap;
            }
            if ("SUCCESS".equals(status)) {

                String dnsName = (String) statusMap.get("dnsName");
                VMDiscoveryStatus.getInstance().setStatus(dnsName, "INPROGRESS");
                VMDiscoveryStatus.getInstance().setCredentialArray(dnsName,credentialList);
                // A single-entry list replaces the prefix list, so only "HyperV.HostSystem" data
                // is collected.
                List<String> collectData = new ArrayList<String>(1);
                collectData.add("HyperV.HostSystem");
                HyperVDiscoveryParams discoveryParams = (HyperVDiscoveryParams) statusMap.get("discoveryParams");
                discoveryParams.setCollectData(collectData);
                discoveryParams.setHostMoid(mId);
                Thread discoveryThread = new Thread(new HyperVDataDiscovery(discoveryParams, 2));
                discoveryThread.start();
                statusMap.put("status", "SUCCESS");
            }

        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server Host Rediscovery.", ex);
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        return statusMap;
    }

    /**
     * VM-only rediscovery (type 4). Unlike the host variants, it neither checks nor sets the host
     * moId; a missing moId does not stop the worker from starting.
     */
    public Map<String, Object> invokeHyperVVMReDiscovery(String hostName, String[] credentialList, String netMask) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        try {
            statusMap = doCheckDiscoveryParams(hostName, null, credentialList, null, netMask);
            VirtualLogger.logHyperVOut(4, "HyperV Vm rediscovery  statusMap::::" + statusMap);
            String status = (String) statusMap.get("status");
            if ("SUCCESS".equals(status)) {

                String dnsName = (String) statusMap.get("dnsName");
                VMDiscoveryStatus.getInstance().setStatus(dnsName, "INPROGRESS");
                VMDiscoveryStatus.getInstance().setCredentialArray(dnsName,credentialList);
                // Collection is narrowed to "HyperV.VirtualSystem", so the worker calls
                // startVmDiscovery on VM data only.
                List<String> collectData = new ArrayList<String>(1);
                collectData.add("HyperV.VirtualSystem");
                HyperVDiscoveryParams discoveryParams = (HyperVDiscoveryParams) statusMap.get("discoveryParams");
                discoveryParams.setCollectData(collectData);
                Thread discoveryThread = new Thread(new HyperVDataDiscovery(discoveryParams, 4));
                discoveryThread.start();
                statusMap.put("status", "SUCCESS");
            }

        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server VM Rediscovery.", ex);
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        return statusMap;
    }

    public Map<String, Object> mapVmToHost(String[] vmNames, String hostName, String[] credentialList) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        if (!WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        try {
            List deviceList = Arrays.asList(vmNames);
            // Network discovery of the whole list is started first; checkAndDiscoverDevice is then
            // called for each name to get back its managed object id.
            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList, credentialList, "255.255.255.0", true);
            for (Object device : deviceList) {
                String deviceName = device.toString();
                Map<String, Object> discoveryMap = discoveryUtil.checkAndDiscoverDevice(deviceName, null, "255.255.255.0", credentialList, null, false);
                Long moId = (Long) discoveryMap.get("moId");
                // A VM with no moId is skipped without error, so "SUCCESS" can come back even if
                // none were mapped.
                if (moId != null) {
                    util.updateHyperVEntityMOMap(deviceName, moId);
                }
            }
            statusMap.put("status", "SUCCESS");
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server mapping .", ex);
            statusMap.put("status", "DISCOVERY ERROR");
        }
        return statusMap;
    }

    public Map<String, Object> unMapVmFromHost(String[] vmNames, String hostName) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        if (!WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        try {
            List deviceList = Arrays.asList(vmNames);
            for (Object device : deviceList) {
                String deviceName = device.toString();
                // Unmapping writes the fixed value -5 in place of a moId for each VM name; an
                // empty array still returns "SUCCESS".
                util.updateHyperVEntityMOMap(deviceName, Long.valueOf(-5L));
            }
            statusMap.put("status", "SUCCESS");
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server unmapping .", ex);
            statusMap.put("status", "DISCOVERY ERROR");
        }
        return statusMap;
    }
    
    /**
     * Runs ScheduleRediscovery on a separate plain thread, so the constructor that calls this
     * returns without waiting for the host list to load.
     */
    public void scheduleHyperVEventMonitor(){
    	ScheduleRediscovery scheduleRediscovery = new ScheduleRediscovery();
    	Thread eventscheduler =  new Thread(scheduleRediscovery);
    	eventscheduler.start();
    }
    
    /**
     * Reschedules one host's event monitor when its interval changes. Nothing happens for a null
     * or empty name or an unchanged interval.
     */
    public void scheduleHyperVEventMonitor(String moName, int scan_interval, int existingScanInterval) {
    	if(moName == null || moName.equals("")){
    		return;
    	}
    	if(scan_interval == existingScanInterval) {return;}
    	HyperVEventMonitor eventMonitor = HyperVEventMonitor.getInstance(moName);
    	if(eventMonitor != null) {
    		// The interval is in hours and converted to seconds. For example, scan_interval 6
    		// gives 21600 seconds, which is used as the first delay for a host with no existing
    		// schedule.
    		long currentSchedule = scan_interval * 60 * 60;
    		if(hostVsSchedulefuture.containsKey(moName)){
    			ScheduledFuture existingSchedule = hostVsSchedulefuture.get(moName);
    			// For a host already scheduled, its pending delay is carried over so the next run
    			// time stays put. For example, with 1200 s left and a new interval of 6, the first
    			// run is in 1200 s and then every 21600 s. The old task is cancelled only after
    			// its delay has been read.
    			currentSchedule = existingSchedule.getDelay(TimeUnit.SECONDS);
    			removeFutureTask(moName);
    		}
    		long nextSchedule = scan_interval * 60 * 60;
    		ScheduledFuture futureTask = schExecutor.scheduleAtFixedRate(eventMonitor, currentSchedule, nextSchedule, TimeUnit.SECONDS);
    		VirtualLogger.logHyperVOut(1, "Update inventory Scheduled for  " + moName);
    		// Replaces the entry that removeFutureTask just removed, so each host holds one
    		// tracked future.
    		hostVsSchedulefuture.put(moName, futureTask);
    	}else{
    		VirtualLogger.logHyperVError(1, "Unable to start the scheduler for " + moName);
    	}
	   
    }

    /**
     * Shared guard chain for the rediscovery entry points. On success the map has "status"
     * "SUCCESS" plus dnsName, moName, moId and the initialized discoveryParams. Early exits carry
     * only a status (and dnsName once resolved): "HYPERV NOT SUPPORTED",
     * "HOST_DISCOVERY_ALREADY_INITIATED", "INTITIALIZATION ERROR" or "DISCOVERY ERROR".
     */
    private Map<String, Object> doCheckDiscoveryParams(String hostName, String collectMachineName, String[] credentialList, Properties credentialProps, String netMask) {
        Map<String, Object> statusMap = new HashMap<String, Object>();
        if (!WindowsMgmtUtil.doesOpMSupportWinMgmt()) {
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }
        try {
            // When no separate collector is given, the host itself is probed for the Hyper-V type
            // and check.
            if(collectMachineName == null){
                collectMachineName = hostName;
            }

           	// The resolved DNS name, not hostName, is the key for the in-progress check and for
           	// the later status updates made by callers.
           	String hostDnsName  = discoveryUtil.getDnsName(hostName);
            statusMap.put("dnsName", hostDnsName);
            String status = VMDiscoveryStatus.getInstance().getStatus(hostDnsName);
            if ("INPROGRESS".equals(status)) {
                statusMap.put("status", "HOST_DISCOVERY_ALREADY_INITIATED");
                return statusMap;
            }


            HyperVDiscoveryParams discoveryParams = null;
            discoveryParams = new HyperVDiscoveryParams(hostName);
            discoveryParams.initialize();
            if (!discoveryParams.isInitiliazed()) {
                VirtualLogger.logHyperVOut(1, "HyperV Discovery params not initialized");
                statusMap.put("status", "INTITIALIZATION ERROR");
                return statusMap;
            }

            discoveryParams.setCollectData(HyperVConstants.HYPERV_COLLECTDATA_PREFIX);
			Properties props = new Properties();
            props.put("userName", discoveryParams.getUserName());
            props.put("password", discoveryParams.getPassword());
			String type = discoveryUtil.getHyperVType(collectMachineName, props);
			discoveryParams.setHyperVType(type);
			boolean isHyperV = com.calvodex.opmanager.vservers.discovery.HyperVDiscoveryUtil.getInstance().isHyperVMachine(collectMachineName,props);
			
			if (!isHyperV) {
                VirtualLogger.logHyperVOut(1, "Not a HyperV machine" + hostDnsName);
                statusMap.put("status", "HYPERV NOT SUPPORTED");
                return statusMap;
            }


            // Always called with the non-first-time flag.
            Map<String, Object> discoveryMap = discoveryUtil.checkAndDiscoverDevice(hostName, null, null, credentialList, null, false, false, true);
            String moName = (String) discoveryMap.get("moName");
            boolean isDeviceExists = ((Boolean) discoveryMap.get("isDeviceExists")).booleanValue();
            ((Boolean) discoveryMap.get("isDeviceDiscovered")).booleanValue();
            // Only an existing device is accepted here. A device that is only newly discovered in
            // this call is refused, unlike in invokeHyperVDiscovery.
            if (!isDeviceExists) {
                statusMap.put("status", "DISCOVERY ERROR");
                return statusMap;
            }
            statusMap.put("moName", moName);
            statusMap.put("moId", (Long) discoveryMap.get("moId"));
            statusMap.put("discoveryParams", discoveryParams);
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "Exception in HyperV Server discovery doCheckDiscoveryParams.", ex);
            statusMap.put("status", "HYPERV NOT SUPPORTED");
            return statusMap;
        }

        statusMap.put("status", "SUCCESS");
        return statusMap;
    }

    /**
     * Body of every worker thread. It builds a HyperVDiscoveryServer on a new one-thread pool,
     * runs the mode given by discoveryType, and releases the host's status entry on both the
     * normal and the exception path.
     */
    private void startHyperVDataDiscovery(HyperVDiscoveryParams params, int discoveryType) {
        ExecutorService executors = null;
        try {
            params.getHostName();
            executors = getDiscoveryExecutors();
            HyperVDiscoveryServer server = new HyperVDiscoveryServer(params, executors);
            Properties hostProps = this.util.getHyperVHostProps(params.getMOName());
            // SCAN_INTERVAL is read before the discovery runs, so type 1 compares against the
            // value stored at this point. If the key is missing, unboxing throws and the run is
            // audited as a failure.
            int existingScanInterval = (int) hostProps.get("SCAN_INTERVAL");
            switch (discoveryType) {
                case 1:
                    server.start();
                    // The event monitor is rescheduled only after start() returns, and only in
                    // type 1.
                    scheduleHyperVEventMonitor(params.getMOName(), params.getScanInterval(), existingScanInterval);
                    VirtualLogger.logHyperVOut(1, "[HyperVDiscovery]"+"::::100 percentage completed "+params.getMOName());
                    break;

                case 2:
                    server.startHostDiscovery();
                    break;

                case 3:
                    server.startRediscovery();
                    break;

                case 4:
                    server.startVmDiscovery();
                    break;
            }

            // Reached for any discoveryType, including values outside 1 to 4, which run no
            // discovery but still release.
            VMDiscoveryStatus.getInstance().releaseResources(params.getDNSName());
        } catch (Exception ex) {
            HyperVUtil.getInstance().auditForHyperVDevice(params.getMOName(), "webclient.audit.hyperv.inventory.failure", params.getAuditMap());
            VMDiscoveryStatus.getInstance().releaseResources(params.getDNSName());
            VirtualLogger.logHyperVError(1, "Exception in startHyperVDataDiscovery.", ex);
            return;
        } finally {
            if (executors != null) {
                // Shuts down the per-run pool whether the discovery succeeded or failed.
                executors.shutdown();
            }
        }
    }

    /**
     * Carries params and a discovery type (1 to 4) into a new thread. As an inner class it can
     * call the handler's private startHyperVDataDiscovery.
     */
    private class HyperVDataDiscovery implements Runnable {

        HyperVDiscoveryParams params;
        int discoveryType;

        HyperVDataDiscovery(HyperVDiscoveryParams params, int discoveryType) {
            this.params = params;
            this.discoveryType = discoveryType;
        }

        public void run() {
           startHyperVDataDiscovery(params, discoveryType);
        }
    }

    private class HyperVDiscoveryThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            // Thread names end with Date.toString() output, so names can repeat within the same
            // second.
            return new Thread(r, "HyperVDiscovery_" + new Date());
        }
    }

    private class HyperVEventThreadFactory implements ThreadFactory {

        String hostName;

        HyperVEventThreadFactory(String hostName) {
            this.hostName = hostName;
        }

        public Thread newThread(Runnable r) {
            return new Thread(r, "HyperVEvent_" + hostName + "_" + new Date());
        }
    }
    
    /**
     * Builds the startup schedule. For each host from getAllHyperVHostProps (moName to scan
     * interval in hours), the host's event monitor first runs after 3 minutes and then every
     * interval times 60 minutes. For example, an interval of 4 means the first run is at 3 minutes
     * and then every 240 minutes.
     */
    private class ScheduleRediscovery implements Runnable{

		public void run() {
			Map<String, Integer> hostVsScanInterval = util.getAllHyperVHostProps();
			for(String moName : hostVsScanInterval.keySet()){
			  HyperVEventMonitor eventMonitor = HyperVEventMonitor.getInstance(moName);	
	      		if(eventMonitor != null) {
	      			int scan_interval = hostVsScanInterval.get(moName);
	    			ScheduledFuture futureTask = schExecutor.scheduleAtFixedRate(eventMonitor, 3, scan_interval*60, TimeUnit.MINUTES);
	    			VirtualLogger.logHyperVOut(1, "update Inventory scheduled at for " + moName);
	    			// put keeps one tracked future per moName, which scheduleHyperVEventMonitor
	    			// and removeFutureTask use later.
	    			hostVsSchedulefuture.put(moName, futureTask);
	        	}else{
	        		VirtualLogger.logHyperVError(1, "EventMonitor not initialized for " + moName);
	        	}
			}	
		}
    }

    /**
     * Cancels and forgets a host's scheduled event monitor. An empty name or an unknown host only
     * logs.
     */
    public void removeFutureTask(String hostMoName){
    	if(hostMoName.equals("")){
    		VirtualLogger.logHyperVOut(4, "hostMoName is null or empty");
    		return;
    	}
    	if (!hostVsSchedulefuture.containsKey(hostMoName)) { 
    		VirtualLogger.logHyperVOut(4, "no such hostMoName exist");
    		return;
    	}
    	ScheduledFuture task = hostVsSchedulefuture.get(hostMoName);
    	// cancel(false) lets a run already in progress finish and stops later runs; it returns
    	// false if the task had already completed or been cancelled.
    	boolean taskRemovalStatus = task.cancel(false);
    	if(!taskRemovalStatus){
    		VirtualLogger.logHyperVOut(4, "hypervrescheduling unable to remove the futureTask");
    	}else{
    		VirtualLogger.logHyperVOut(4, "hypervrescheduling successfully removed the futureTask");
    	}
    	// The entry is removed whether or not cancel succeeded, so a later reschedule for this
    	// host starts from the full interval.
    	hostVsSchedulefuture.remove(hostMoName);
    }
}
