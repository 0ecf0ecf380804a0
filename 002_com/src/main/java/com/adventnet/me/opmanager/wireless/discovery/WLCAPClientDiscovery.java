/*
 * Gathers the wireless clients of access points in one background task. initDiscovery queues an AP
 * by name with its MAC in decimal and submits the shared instance to the executor. run takes all
 * queued APs and finds each one's controller. It then walks the client table under that controller
 * type's client-instance OID for the AP, clears the AP's stored clients and schedules the found
 * instances in batches.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Discovers the clients of access points: the AP names queue up through initDiscovery with the AP
 * MAC in decimal, and one submitted run walks each AP's client instances and polls them in batches
 * of SNMP_MAX_REPETITION_COUNT through WLCAPClientDiscoveryThread.
 */
public class WLCAPClientDiscovery extends WLCDiscoveryThread {

	/**
	 * One shared instance, created lazily under the class lock, that every submission reuses.
	 */
	private static WLCAPClientDiscovery clientDiscoveryThread = null;

	public static synchronized boolean initDiscovery(String apMoName, String apMacInDecimal) {
		try {
			if (clientDiscoveryThread == null) {
				clientDiscoveryThread = new WLCAPClientDiscovery();
			}
			// Submitted only when addDeviceToDiscover accepts the AP; otherwise false is returned
			// and nothing runs.
			if (clientDiscoveryThread.addDeviceToDiscover(apMoName, apMacInDecimal)) {
				WLCExecutorService.getExecutorService("WLCAPClientDiscovery").submit(clientDiscoveryThread);
			} else {
				return false;
			}
		} catch (RejectedExecutionException e) {
			//Ignore
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// A rejected submission is ignored and still reports true; any other exception reports
		// false.
		return true;
	}

	private WLCAPClientDiscovery() { }

	@Override
	public void run() {
		try {
			// The queued APs are taken as one snapshot and marked current; the finally block
			// clears that mark even when an AP fails.
			Map<String, String> toDiscover = getAlldevicesToDiscover();
			updateCurrentDevices(toDiscover);
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			for (Map.Entry<String, String> ap : toDiscover.entrySet()) {
				String apMoName = ap.getKey();
				String wlcMoName = WLCTopoUtil.getInstance().getWLCMoName(apMoName);
				ManagedObject wlcObject = (wlcMoName == null) ? null : topoAPI.getByName(wlcMoName);
				// An AP whose controller name is unknown or missing from the topology is skipped,
				// as is one whose controller type has no client instance OID.
				if (wlcObject == null) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.run :: controller not found for AP : " + apMoName, 1);
					continue;
				}
				WLCInstanceDataOID instanceOID = WLCOIDCacheUtils.getInstance().getClientInstanceOID(wlcObject.getType());
				if (instanceOID == null) {
					OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.run :: no client instance OID for " + wlcObject.getType(), 1);
					continue;
				}
				// The AP's decimal MAC is appended to the OID to walk and again put in front of
				// each walked index, so each instance is the full suffix after the client OID.
				String baseOid = instanceOID.getOID() + ap.getValue();
				List<String> instances = new ArrayList<>();
				for (String clientIndex : walkInstances(wlcObject, baseOid)) {
					instances.add(ap.getValue() + clientIndex);
				}
				OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscovery.run : Going to discover clients of " + apMoName + ". Instance List size : " + instances.size(), 4);

				// Old clients go first, the batches then add what is found now.
				WLCTopoUtil.getInstance().deleteAPClientDetails(apMoName);
				int batch = WLCConstants.SNMP_MAX_REPETITION_COUNT;
				// Example: 25 instances with a batch of 10 give tasks for 0-9, 10-19 and 20-24;
				// each part is copied because subList is only a view of the list.
				for (int from = 0; from < instances.size(); from += batch) {
					List<String> part = new ArrayList<>(instances.subList(from, Math.min(from + batch, instances.size())));
					WLCDiscoveryScheduler.getInstance().scheduleNow(new WLCAPClientDiscoveryThread(part, wlcObject, apMoName));
				}
			}
		} catch (BadInitializeException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCAPClientDiscovery : Exception while discovering clients", ex);
		} finally {
			clearCurrentDevices();
		}
	}
}
