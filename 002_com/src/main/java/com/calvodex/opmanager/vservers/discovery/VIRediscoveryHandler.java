/*
 * Queues VMware discovery and rediscovery requests by device name, and drains each queue on its
 * own worker thread; it also resolves host and VM names found in discovery templates into
 * addresses for network discovery. discover and rediscover drop devices that are already queued or
 * being discovered, put the rest in ConcurrentHashMaps, and call lock-guarded status setters that
 * start a worker only when none is flagged as running. Each worker runs VmwareInventorySync for
 * every queued device (mode 1 for discovery, 2 for rediscovery), then clears its running flag only
 * if its queue is empty, so entries added during a pass get another pass. discoverHostAndVms
 * spreads name lookups over a thread pool, counts pending lookups in an AtomicInteger, and polls
 * until the count is zero before starting network discovery. The handler is a lazily created
 * singleton, so all callers share its queues, flags and lookup collections.
 */
package com.calvodex.opmanager.vservers.discovery;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.templates.HostSystemTemplate;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ManagedObjectReference;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VIRediscoveryHandler {

	private static VIRediscoveryHandler rediscoveryHandle = null;
	
	/**
	 * Keys are DNS names and values are the entity type; a present key makes rediscover drop later
	 * triggers for that name.
	 */
	private Map <String, String> viRediscoverQueue = new ConcurrentHashMap<String, String>();
	/**
	 * Set and cleared only while vmRediscoverProcessLock is held.
	 */
	private boolean viRediscoverProcessStatus = Boolean.FALSE;
	private Lock vmRediscoverProcessLock = new ReentrantLock();
	
	/**
	 * Pending discovery requests, each with the credentials to use; the worker removes an entry at
	 * the moment it hands those credentials to the sync.
	 */
	private Map <String, VMwareHostCredInfo> viDiscoverQueue = new ConcurrentHashMap<String, VMwareHostCredInfo>();
	private boolean viDiscoverProcessStatus = Boolean.FALSE;
	private Lock vmDiscoverProcessLock = new ReentrantLock();
	
	private VIRediscoveryHandler() {

	}
	
	public synchronized static VIRediscoveryHandler getInstance() {
		if (rediscoveryHandle == null) {
			rediscoveryHandle = new VIRediscoveryHandler();
		}
		return rediscoveryHandle;
	}
	
	/**
	 * Returns false when the device is already queued or its discovery status is INPROGRESS;
	 * otherwise it marks the device in progress, queues it and returns true.
	 */
	public boolean discover (String deviceName, VMwareHostCredInfo hostCredInfo) {
		if (viDiscoverQueue.containsKey(deviceName)) 
		{
			OpManagerLogger.printLog(1,"[vimonitor.info] Device already present in Discovery queue, hence ignoring Discovery ADD! : Name : " + deviceName);
			return false;
		}
		String hostDiscStatus = DiscoveryStatusHolder.getInstance().getStatus(deviceName);
		if (!"INPROGRESS".equalsIgnoreCase(hostDiscStatus)) 
		{	
				OpManagerLogger.printLog(1,"[vimonitor.info] Discover process ADD : Name : " + deviceName );
				setDiscoverProcessStatus (Boolean.TRUE, deviceName, hostCredInfo);			
		} 
		else
		{
			OpManagerLogger.printLog(1,"[vimonitor.info] Discovery is in progress - Discarding discover trigger for device : "+deviceName);
			return false;
		}
		return true;
	}
	
/**
 * If the vCenter check throws, nothing is queued and the exception is only logged.
 */
public void rediscover(String agentDNSName){
		
		try{
			if(VMWareAPIUtil.isVirtualCenter(agentDNSName)){
				rediscover(agentDNSName,"vCenter");
			}else{
				rediscover(agentDNSName,"HostSystem");
			}
		}catch(Exception exp){
			OpManagerLogger.printLog(1,"[vimonitor.info] Rediscover Device : Exception caught while checking for VirtualCenter "+agentDNSName);
		}
	}

	/**
	 * The checks run in order: already queued, discovery in progress, device missing from the DB.
	 * "INITIATED" is returned even when the trigger is dropped, so the result does not show
	 * whether anything was queued.
	 */
	public String rediscover(String dnsName, String viType) {
		
		boolean continueRediscover = Boolean.TRUE;
		if (viRediscoverQueue.containsKey(dnsName)) 
		{
			OpManagerLogger.printLog(1,"[vimonitor.info] Device already present in rediscovery queue, hence discarding rediscovery trigger : Type : "+viType+" : Name : "+dnsName);
			continueRediscover = Boolean.FALSE;
		}else if (DiscoveryStatusHolder.getInstance().isDiscoveryInProgress(dnsName)) {
			OpManagerLogger.printLog(1,"[vimonitor.info] Discovery is in progress - Discarding rediscover trigger for device : " + dnsName);
			continueRediscover = Boolean.FALSE;
		}else if (!VMMonitorDBUtil.isDeviceExist(dnsName, viType)) {
			OpManagerLogger.printLog(1, "[vimonitor.info] Device not present in DB - Discarding rediscover trigger for device : " + dnsName);
			continueRediscover = Boolean.FALSE;
		}
		if (continueRediscover) {
			viRediscoverQueue.put(dnsName, viType);
			OpManagerLogger.printLog(1,"[vimonitor.info] Rediscover process ADD : Type : "+viType+" : Name : "+dnsName);
			setRediscoverProcessStatus(Boolean.TRUE);
		} 
		
		return "INITIATED";
	}
	
	/**
	 * true starts a worker only if none is flagged running and the queue has entries; false clears
	 * the flag only when the queue is empty. Holding the lock stops two callers from both starting
	 * a worker.
	 */
	private void setRediscoverProcessStatus(boolean status){
		try{
			vmRediscoverProcessLock.lock();
			if(status){
				if(!viRediscoverProcessStatus && viRediscoverQueue.size() > 0){
					viRediscoverProcessStatus = Boolean.TRUE;
					//start process
					new Thread(new VIRediscoveryThread()).start();
				}
			}else{
				if(viRediscoverProcessStatus && viRediscoverQueue.isEmpty()){
					viRediscoverProcessStatus = Boolean.FALSE;
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on changing rediscover process to : " + status, ex);
		}finally{
			vmRediscoverProcessLock.unlock();
		}
	}
	
	private void setDiscoverProcessStatus(boolean status, String hostName, VMwareHostCredInfo hostCredInfo){
		try {
			if (status) {
				// The status is set before the lock is taken, so a concurrent discover for the
				// same host already sees INPROGRESS and is rejected.
				DiscoveryStatusHolder.getInstance().setStatus(hostName, "INPROGRESS");
			}
			vmDiscoverProcessLock.lock();
			if (status) {
				// The entry goes in while the lock is held, so a worker that is clearing its flag
				// under the same lock cannot miss it.
				viDiscoverQueue.put(hostName, hostCredInfo);
				if (!viDiscoverProcessStatus && viDiscoverQueue.size() > 0) {
					viDiscoverProcessStatus = Boolean.TRUE;
					// start process
					new Thread(new VIDiscoveryThread()).start();
				}
				
			} else {
				if (viDiscoverProcessStatus && viDiscoverQueue.isEmpty()) {
					viDiscoverProcessStatus = Boolean.FALSE;
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on changing rediscover process to : " + status, ex);
		} finally {
			vmDiscoverProcessLock.unlock();
		}

	}
	
	class VIRediscoveryThread implements Runnable{
		
		@Override
		public void run(){
			OpManagerLogger.printLog(1,"[vimonitor.info] vmware rediscovery queue started!!!");
			// Passes repeat until shutdown or until setRediscoverProcessStatus(false) finds the
			// queue empty and clears the flag.
			while(!VMWareSessionHandler.shutdown && viRediscoverProcessStatus){
				for(String host : viRediscoverQueue.keySet()){
					// Only HostSystem and vCenter entries are synced.
					if(!("HostSystem".equals(viRediscoverQueue.get(host)) || "vCenter".equals(viRediscoverQueue.get(host)))){
							continue;
					}
					OpManagerLogger.printLog(1,"[vimonitor.info] Device rediscovery to be initiated from rediscover queue : " + host + " of entity type : "+viRediscoverQueue.get(host));
					try{
						VmwareInventorySync vmwareSync = new VmwareInventorySync(host, 2);
						vmwareSync.inventorySync();
					}catch(Exception ex){
						OpManagerLogger.printErr(1,"[vimonitor.info] Device rediscovery failed  for : " + host, ex);
					}finally{
						// Done in finally, so the device leaves the queue and its status resources
						// are released whether or not the sync succeeded, which lets it be
						// triggered again.
						viRediscoverQueue.remove(host);
						DiscoveryStatusHolder.getInstance().releaseResources(host);
					}
				}
				setRediscoverProcessStatus(Boolean.FALSE);
			}
			OpManagerLogger.printLog(1,"[vimonitor.info] vmware rediscovery queue shutdown!!!");
		}
		
	}
	class VIDiscoveryThread implements Runnable{
		
		@Override
		public void run(){
			OpManagerLogger.printLog(1,"[vimonitor.info] vmware discovery queue started!!!");
			while(!VMWareSessionHandler.shutdown && viDiscoverProcessStatus){
				// keySet iteration over a ConcurrentHashMap is weakly consistent, so entries added
				// during a pass may be missed; the outer loop picks them up.
				for(String deviceName : viDiscoverQueue.keySet()){					
					OpManagerLogger.printLog(1,"[vimonitor.info] Device discovery to be initiated from discover queue : " + deviceName );
					try {
						VmwareInventorySync vmwareSync = new VmwareInventorySync(deviceName, 1);
						// remove dequeues the device and returns its credentials in one step.
						vmwareSync.setApiCredential(viDiscoverQueue.remove(deviceName));
						vmwareSync.inventorySync();
					} catch (Exception ex) {
						OpManagerLogger.printErr(1, "[vimonitor.info] Device discovery failed  for : " + deviceName, ex);
						// Status resources are released here only when the sync throws.
						DiscoveryStatusHolder.getInstance().releaseResources(deviceName);
					} 
				}
				// With status false the host name and credentials are not used; only the flag
				// check runs.
				setDiscoverProcessStatus(Boolean.FALSE, "", null);
			}
			OpManagerLogger.printLog(1,"[vimonitor.info] vmware discovery queue shutdown!!!");
		}
		
	}
	
	// Filled concurrently by the ResolveInetAddr tasks
	Set<String> devicesToDiscover = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Each successful lookup adds both the canonical name and the name as given; the list is
	 * passed to setDeviceToBeDiscover.
	 */
	List<String> resolvedDevices = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled before any lookup task starts, then only read by the tasks.
	 */
	List existIpList = new ArrayList();
	
	/**
	 * Lookups not yet finished: it starts at 1 for the target device, goes up before each later
	 * submit and down in each task's finally.
	 */
	private AtomicInteger remAddrToResolve;
	ExecutorService inetAddrExecutor;	
	
	
	/**
	 * Needs a non-empty list, because the target device name comes from the first template.
	 * Nothing is resolved unless that target's discovery mode is 1.
	 */
	public void discoverHostAndVms(List templateObjectsList) {
		
		// Get all the Devices Under Virtual Infra Category - To Ignore Already
		// Discovered Devices
		try {

			// Addresses of VirtualDevice objects already known, which are skipped later; if this
			// lookup fails, the stack trace is printed and the list stays empty.
			TopoAPI topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			Properties props = new Properties();
			props.setProperty("category", "VirtualDevice");
			Vector existDevices = topoAPI.getObjects("OpManagerObject", props);
			if (existDevices != null) {
				int length = existDevices.size();
				for (int i = 0; i < length; i++) {
					OpManagerObject obj = (OpManagerObject) existDevices.get(i);
					if (obj != null) {
						existIpList.add(obj.getIpAddress());
					}
				}
			}

			OpManagerLogger.printLog(1, "[vimonitor.info] VI Devices Already Discovered :::: " + existIpList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		int numTemplateObj = templateObjectsList.size();

		DiscoveryStatusHolder ddsH = DiscoveryStatusHolder.getInstance();
		DefaultTemplateObject defTemp = (DefaultTemplateObject) templateObjectsList.get(0);
		String tagrgetDevName = defTemp.getTargetDeviceName();
		
		if (ddsH.getDiscoveryMode(tagrgetDevName) != 1) {
			return;
		}
		boolean autoVMDisc = ddsH.isAutoVMDiscoveryEnabledForHost(tagrgetDevName);
		
		int executorCount = (DiscoveryUtil.getInstance()).getThreadCount(numTemplateObj, 40, 100);
		// Starts at 1 because the target device's own lookup is submitted next.
		remAddrToResolve = new AtomicInteger(1);
		inetAddrExecutor = (new ThreadPoolExecutor(executorCount, executorCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()));
		inetAddrExecutor.execute(new ResolveInetAddr(tagrgetDevName, null));

		for (int i = 0; i < numTemplateObj; i++) 
		{
			DefaultTemplateObject templateObj = (DefaultTemplateObject) templateObjectsList.get(i);
			if (templateObj instanceof HostSystemTemplate) 
			{
				String hostName = (String) templateObj.getDeviceProp("hostsystem.name");
			
				String hostDNSName = (String) templateObj.getDeviceProp("hostsystem.config.network.dnsConfig.hostName");
				// A null or blank DNS name falls back to hostsystem.name.
				hostDNSName = (hostDNSName == null || hostDNSName.trim().equals("")) ? hostName : hostDNSName;
				
				// The count goes up before execute, so it cannot reach zero while a submitted task
				// is still uncounted.
				remAddrToResolve.incrementAndGet();
				inetAddrExecutor.execute(new ResolveInetAddr(hostDNSName, null));
				
				ArrayOfManagedObjectReference vmachines = (ArrayOfManagedObjectReference)templateObj.getDeviceProp("hostsystem.vm");
				// VMs under the host are queued for lookup only when auto VM discovery is enabled
				// for the target.
				if(autoVMDisc){	
					ManagedObjectReference[] morArray = vmachines.getManagedObjectReference();			
					if(morArray !=null && morArray.length >0){			
						for(ManagedObjectReference mor:morArray){
							Map vHash = templateObj.getDevicePropMap(mor.val);
							String vmName = (String) vHash.get("virtualmachine.name");
							
							String uuid = (String) vHash.get("virtualmachine.summary.config.uuid");
							String vmIpAddress = (String) vHash.get("virtualmachine.summary.guest.ipAddress");
							
							// VMs without a name or uuid are skipped.
							if(VIEntityUtil.isNullOrBlank(vmName) || VIEntityUtil.isNullOrBlank(uuid))
								continue;
							
							vmName = vmName.trim();
							
							String vmDnsName=(String)vHash.get("virtualmachine.summary.guest.hostName");
							// A guest host name replaces the VM name when present; e.g. name
							// "db-vm" with guest host name "db1" resolves "db1", with the guest IP
							// as fallback.
							if (vmDnsName != null) {
								vmName = vmDnsName.trim();
							}
							remAddrToResolve.incrementAndGet();
							inetAddrExecutor.execute(new ResolveInetAddr(vmName, vmIpAddress));
						}
					}
				}
			}
		}
		
		// shutdown refuses new tasks but lets queued lookups finish; completion is tracked by the
		// counter, polled once per second.
		inetAddrExecutor.shutdown();
		// An exception while polling restarts the wait; once the count reaches zero, the body runs
		// once and returns.
		for (;;) 
		{
			try {
				int remainingCount;
				for(remainingCount = remAddrToResolve.get(); remainingCount > 0; remainingCount = remAddrToResolve.get()){
					Thread.sleep(1000L);
				}
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "[vimonitor.info] Error While Resolving InetAddress : ", ex);
				continue;
			}
			ddsH.setDeviceToBeDiscover(tagrgetDevName, resolvedDevices);
			OpManagerLogger.printLog(1, "[vimonitor.info] VI Devices To Network Discovery :::: " + devicesToDiscover);
			// The set is copied before discovery starts; it is then cleared along with
			// existIpList, so the next call starts from empty.
			NetworkDiscovery.getInstance().startDevicesDiscovery((new ArrayList(devicesToDiscover)), ddsH.getCredentialArray(tagrgetDevName), ddsH.getNetmask(tagrgetDevName));
			devicesToDiscover.clear();
			existIpList.clear();
			return;
		}

	}
	
	/**
	 * Resolves one name: on success it keeps the resolved IP, and on failure it falls back to the
	 * given address (the VM's guest IP, or null). The result is added for discovery unless it is
	 * already in existIpList.
	 */
	class ResolveInetAddr implements Runnable {
		String devName = null;
		String ipAddr = null;
		
		ResolveInetAddr(String devName, String ipAddr) 
		{
			this.devName = devName;
			this.ipAddr = ipAddr;
		}
		
		@Override
		public void run()
		{
			String deviceToAdd = null;
			try 
			{
				InetAddress inAddr = InetAddress.getByName(devName);
				String dnsName = inAddr.getCanonicalHostName();
				String ipAddress = inAddr.getHostAddress();
				if (ipAddress != null && !ipAddress.trim().equals("")) 
				{
					deviceToAdd = ipAddress;
				}
				resolvedDevices.add(dnsName);
				resolvedDevices.add(devName);
			} 
			catch (Exception ex) 
			{
				if (ipAddr != null && !ipAddr.trim().equals("")) 
				{
					deviceToAdd = ipAddr;
				}
			}
			finally
			{
				if (deviceToAdd != null && !existIpList.contains(deviceToAdd)) 
				{
					devicesToDiscover.add(deviceToAdd);
				}
				// Done in finally so that a failed lookup still lowers the count; otherwise the
				// waiting loop in discoverHostAndVms would never end.
				remAddrToResolve.decrementAndGet();
			}
		}
	}


}
