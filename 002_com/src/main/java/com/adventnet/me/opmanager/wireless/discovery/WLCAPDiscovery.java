/*
 * Drives access point discovery for wireless controllers through a single shared runnable.
 * initDiscovery lazily creates the singleton, registers a controller name through the inherited
 * addDeviceToDiscover, and submits the runnable to the "WLCAPDiscovery" executor. A run walks each
 * queued controller's AP instance table with GETBULK. Instances are handed to
 * WLCDiscoveryScheduler in batches of SNMP_MAX_REPETITION_COUNT as WLCAPDiscoveryThread jobs, both
 * during the walk and afterwards for any remainder. The static apCount, checked by
 * isAPMaxCountReached, stops the walk and suppresses the final partial batch once the limit is
 * reached.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class WLCAPDiscovery extends WLCDiscoveryThread {

	private static WLCAPDiscovery apDiscoveryThread = null;
	/**
	 * Seeded once at class load from WLCTopoUtil's stored total; within this class only
	 * increamentAndGetAPCount raises it.
	 */
	public static AtomicInteger apCount = new AtomicInteger(WLCTopoUtil.getInstance().getTotalAPCount(null));


	/**
	 * Returns false when addDeviceToDiscover refuses the name or on any exception other than a
	 * rejected submission, which still returns true.
	 */
	public static synchronized boolean initDiscovery(String wlcMoName) {
		try {
			if (apDiscoveryThread == null) {
				apDiscoveryThread = new WLCAPDiscovery();
			}

			// The same instance is submitted for every accepted controller, so runs from repeated
			// submissions queue on pollAndStoreData's lock.
			if(apDiscoveryThread.addDeviceToDiscover(wlcMoName, null)) {
				WLCExecutorService.getExecutorService("WLCAPDiscovery").submit(apDiscoveryThread);
			} else {
				return false;
			}
		} catch (RejectedExecutionException e) {
			//Ignore
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private WLCAPDiscovery() { }

	@Override
	public void run() {
		try {
			OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.run : Wireless AP Discovery initialized", 1);
			pollAndStoreData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The finally block clears the current devices and shuts the executor down whether or not
	 * discovery succeeded.
	 */
	private synchronized void pollAndStoreData() throws DataAccessException {
		try {
			Map<String, String> toDiscover = getAlldevicesToDiscover();
			if (toDiscover.isEmpty()) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : getAllObjectsToDiscover no WLCObjects to schedule", 1);
				return;
			}

			// The try wraps the whole loop, so an exception for one controller, such as the
			// no-response error from getInstanceData, also skips all controllers after it.
			for (String wlcMoName : toDiscover.keySet()) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover AP for WLC : " + wlcMoName, 4);
				TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				ManagedObject wlcObject = topoAPI.getByName(wlcMoName);
				if(wlcObject == null) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData :: MO not found : " + wlcMoName, 1);
					continue;
				}
				String sysOid = ((SnmpNode) wlcObject).getSysOID();
				// The AP template chosen from the controller's sysOID decides which instance table
				// OID is walked.
				String apTemplateName = WLCDBUtils.getAPTemplateName(sysOid);
				WLCInstanceDataOID instanceOIDObj = WLCOIDCacheUtils.getInstance().getAPInstanceOID(apTemplateName);
				String instanceOid = instanceOIDObj.getOID();

				List<String> instanceData = getInstanceData(wlcObject, instanceOid, apTemplateName);

				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName()
						+ ". Instance List size : " + instanceData.size() + " .", 4);

				int maxPartionSize = WLCConstants.SNMP_MAX_REPETITION_COUNT;

				// Worked example with a batch size of 10 and 23 instances: i = 0 and 1 schedule
				// ranges 0–10 and 10–20, and the remainder branch below schedules 20–23.
				for(int i= 0; i<instanceData.size()/maxPartionSize; i++){
					int partionFrom = i * maxPartionSize;
					int partionTo = (i * maxPartionSize) + maxPartionSize ;
					OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName()
							+ ". Partioned from " + partionFrom + " to " + partionTo + ".", 4);

					List<String> instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));

					scheduleDiscovery(instanceTodiscover, wlcObject, apTemplateName);
				}

				// The trailing partial batch is skipped once the AP limit is reached, while full
				// batches above are not checked.
				if(instanceData.size() % maxPartionSize != 0 && !isAPMaxCountReached()) {
					int partionFrom = instanceData.size() - instanceData.size() % maxPartionSize;
					int partionTo = instanceData.size();
					OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.pollAndStoreData : Going to discover APObject for  " + wlcObject.getName()
							+ ". Partioned from " + partionFrom + " to " + partionTo + ".", 4);

					List<String>instanceTodiscover = new ArrayList<>(instanceData.subList(partionFrom, partionTo));

					scheduleDiscovery(instanceTodiscover, wlcObject, apTemplateName);
				}
			}

		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCAPDiscovery : Exception while poll and store data", ex);
			ex.printStackTrace();
		} finally {
			clearCurrentDevices();
			WLCExecutorService.shutDownExecutorService("WLCAPDiscovery");
		}
	}

	/**
	 * this will return list of WLC whose AP discovery is yet to happen
	 */
	@Override
	protected Map<String, String> getAlldevicesToDiscover() throws DataAccessException {

		Map<String, String> returnMap = super.getAlldevicesToDiscover();
		// A null from the parent yields an empty map, so the caller logs and returns; an empty map
		// falls back to WLCDiscoveryUtils' list, and either result is recorded as the current
		// devices.
		if (returnMap == null) {
			return new HashMap<>();
		} else if (returnMap.isEmpty()) {

			returnMap = WLCDiscoveryUtils.getWLCListForAPDiscovery();

		} else {
			OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getAllObjectsToDiscover : Scheduled Objects to discover " + returnMap, 1);
		}

		super.updateCurrentDevices(returnMap);

		return returnMap;
	}

	private List<String> getInstanceData(ManagedObject wlcObject, String instanceOid, String apTemplateName) {
		SnmpNode snmpNode = (SnmpNode) wlcObject;
		SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget(snmpNode);
		snmpTarget.setObjectID(instanceOid);
		// The bulk row count equals the batch size used for scheduling.
		snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
		snmpTarget.setAttemptPartial(true);
		int retryCount = 3;
		List<String> instanceData = new ArrayList<>();

		// One deadline covers the whole walk of this controller, across all GETBULK rounds and
		// retries.
		long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;

		while (true) {

			// Limit the AP Count
			if(isAPMaxCountReached()) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : Maximum count reached for Access points", 1);
				break;	
			}
			// Limit the Time taken to Poll the AP Data 
			if (isTimeLimitExceeded(endTimeMillis)) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : Time limit exceeded for AP Discovery", 1);
				break ;
			}
			// If the last element returned by GETBULK is in the subtree, all the elements are,
			// so only the last element is checked first.
			boolean	lastelsubTree = true;


			SnmpVarBind[][] varBinds = snmpTarget.snmpGetBulkVariableBindings();
			if (varBinds != null && snmpTarget.getErrorCode() == 0) {

				// Only the first column of each row is read; the last row's OID decides whether
				// the whole response lies inside the table.
				SnmpVarBind lastVarBind = varBinds[varBinds.length - 1][0];
				if (lastVarBind.getErrindex() == 0)  {

					SnmpOID lastOID = varBinds[varBinds.length - 1][0].getObjectID();

					if(SnmpTarget.isInSubTree(new SnmpOID(instanceOid), lastOID)){
						for (int i = 0; i < varBinds.length; i++) {
							String oidWithIntance=varBinds[i][0].getObjectID().toString();
							// The instance is the OID text after the table prefix; for table "1.2"
							// and returned "1.2.5" it is ".5", keeping the leading dot.
							String instance = oidWithIntance.substring(instanceOid.length());
							scheduleInstanceForDiscovery(instance, instanceData,wlcObject, apTemplateName);
						}

						// The next GETBULK starts after the last OID returned, continuing the
						// table walk.
						snmpTarget.setObjectID(lastOID.toString());
						continue;

					} else  {

						// Rows are taken until the first OID outside the table, and that stop
						// makes this the final pass.
						for(int i = 0 ; i < varBinds.length; i++){
							if(!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
								lastelsubTree=false;
								break;
							}
							String oidWithIntance=varBinds[i][0].getObjectID().toString();
							String instance = oidWithIntance.substring(instanceOid.length());
							scheduleInstanceForDiscovery(instance, instanceData,wlcObject, apTemplateName);
						}
						
					}

				}else {
					for(int i = 0 ; i < varBinds.length; i++){
						if(!SnmpTarget.isInSubTree(new SnmpOID(instanceOid), varBinds[i][0].getObjectID())) {
							lastelsubTree = false;
							break;
						}
						String oidWithIntance=varBinds[i][0].getObjectID().toString();
						String instance = oidWithIntance.substring(instanceOid.length());
						scheduleInstanceForDiscovery(instance, instanceData, wlcObject, apTemplateName);
					}

				}
			} else {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : getInstanceData: Return 1. Instance List size : "
						+ instanceData.size() + " .Error : " + snmpTarget.getErrorString() + " for OID : " + instanceOid, 4);
				// Any error code other than 22 ends the walk. instanceData is cleared after each
				// full batch, so empty here also covers the case where all instances so far were
				// already scheduled.
				if (snmpTarget.getErrorCode() != 22) {
					if (instanceData.isEmpty()) {
						throw new RuntimeException("AP Discovery failed, no response from the device " + snmpTarget.getTargetHost()
						+ " for OID : " + instanceOid);
					} else {
						return instanceData;
					}
				}
				// retryCount starts at 3, so code 22 is retried three times and the fourth failure
				// returns what was collected.
				if (retryCount == 0) {
					return instanceData;
				} else {
					retryCount--;
					OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscovery.getInstanceData : getInstanceData: Retry count : " + retryCount
							+ ".Instance List size : " + instanceData.size() + ". Snmp Node : " + snmpNode.getIpAddress(), 4);
				}
				continue;
			}
			// A pass that stopped outside the table ends the walk, while full in-table passes
			// already continued above.
			if(!lastelsubTree) {
				break;
			}

		}

		snmpTarget.releaseResources();
		return instanceData;

	}

	/**
	 * An empty batch is ignored, and a scheduler initialisation failure is printed and the batch
	 * dropped.
	 */
	private void scheduleDiscovery(List<String> instanceTodiscover, ManagedObject wlcMo, String apTemplateName) {
		if(instanceTodiscover.isEmpty()) {
			return;
		}

		WLCDiscoveryScheduler discoveryScheduler;
		try {
			discoveryScheduler = WLCDiscoveryScheduler.getInstance();
			WLCAPDiscoveryThread discoveryThread = new WLCAPDiscoveryThread(instanceTodiscover, wlcMo, apTemplateName);
			discoveryScheduler.scheduleNow(discoveryThread);
		} catch (BadInitializeException e) {
			e.printStackTrace();
		}
	}

	private void scheduleInstanceForDiscovery(String instance, List<String> instanceData, ManagedObject wlcMo, String apTemplateName) {
		instanceData.add(instance);
		// After a successful handoff the list is cleared, so the list getInstanceData returns is
		// normally shorter than a batch and goes through pollAndStoreData's remainder branch.
		if (instanceData.size() == WLCConstants.SNMP_MAX_REPETITION_COUNT) {
			WLCDiscoveryScheduler discoveryScheduler;
			try {
				discoveryScheduler = WLCDiscoveryScheduler.getInstance();

				// A copy is passed because the list is cleared right after scheduling.
				WLCAPDiscoveryThread discoveryThread = new WLCAPDiscoveryThread(new ArrayList<String>(instanceData), wlcMo, apTemplateName);
				discoveryScheduler.scheduleNow(discoveryThread);
				instanceData.clear();

			} catch (BadInitializeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any count at or above the limit counts as reached.
	 */
	static boolean isAPMaxCountReached() {
		//Maximum 2500 access points can be discovered
		if (apCount.get() < 2500) {
			return false;
		}
		return true;
	}

	/**
	 * Atomic so that concurrently running discovery jobs can raise the shared count; returns the
	 * new value.
	 */
	static int increamentAndGetAPCount() {
		return apCount.incrementAndGet();
	}


}
