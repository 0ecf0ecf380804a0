/*
 * Runs as one shared instance on the executor named WLCRogueAPDiscovery. Each accepted
 * initDiscovery call queues a controller and submits that same instance again, so one run may
 * drain several queued names and a later submitted run may find the queue empty and do nothing.
 * While a run works, its names are held as current, so they cannot be queued again until the run
 * ends. A controller's stored rows are replaced only after all of its rogue APs have been polled.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Discovers the rogue access points a controller sees: controller names queue up through
 * initDiscovery, and one submitted run walks each controller's rogue AP table, polls the rogue AP
 * properties of its template and replaces the stored WLCRogueAPDetails rows of that controller.
 */
public class WLCRogueAPDiscovery extends WLCDiscoveryThread {

	private static WLCRogueAPDiscovery rogueAPDiscoveryThread = null;

	public static synchronized boolean initDiscovery(String wlcMoName) {
		try {
			if (rogueAPDiscoveryThread == null) {
				rogueAPDiscoveryThread = new WLCRogueAPDiscovery();
			}
			// A name that is already queued or in progress returns false and is not submitted
			// again, so tasks for one controller do not pile up.
			if (rogueAPDiscoveryThread.addDeviceToDiscover(wlcMoName, null)) {
				WLCExecutorService.getExecutorService("WLCRogueAPDiscovery").submit(rogueAPDiscoveryThread);
			} else {
				return false;
			}
		} catch (RejectedExecutionException e) {
			//Ignore
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Also reached when the executor rejects the submission. The name then stays queued until
		// a later submitted run drains it.
		return true;
	}

	private WLCRogueAPDiscovery() { }

	@Override
	public void run() {
		try {
			Map<String, String> toDiscover = getAlldevicesToDiscover();
			// The drained names are marked as in progress before any polling starts, so
			// initDiscovery refuses them until the finally block clears them.
			updateCurrentDevices(toDiscover);
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			for (String wlcMoName : toDiscover.keySet()) {
				ManagedObject wlcObject = topoAPI.getByName(wlcMoName);
				if (wlcObject == null) {
					OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.run :: MO not found : " + wlcMoName, 1);
					continue;
				}
				WLCOIDCacheUtils wlcOIDUtils = WLCOIDCacheUtils.getInstance();
				// The managed object's type is used as the template name for every OID lookup.
				WLCInstanceDataOID instanceOID = wlcOIDUtils.getRogueAPInstanceOID(wlcObject.getType());
				if (instanceOID == null) {
					OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.run :: no rogue AP instance OID for " + wlcObject.getType(), 1);
					continue;
				}
				// Only the single-valued properties are fetched, with one GET per rogue AP.
				List<WLCOIDProps> oidProps = wlcOIDUtils.getRogueAPPollOID(wlcObject.getType()).getSingleOidProps();
				Map<String, WLCDiscoverdData> dataToSave = new HashMap<>();
				for (String instance : walkInstances(wlcObject, instanceOID.getOID())) {
					WLCDiscoverdData data = pollRogueAP(wlcObject, oidProps, instance, instanceOID.getIndexOIDs());
					if (data != null) {
						dataToSave.put(instance, data);
					}
				}
				OpManagerLogger.WIRELESS_OUT.log("WLCRogueAPDiscovery.run : rogue APs found for " + wlcMoName + " : " + dataToSave.size(), 1);
				// Delete and save run even when no rogue AP was found, which leaves the controller
				// with no stored rows. A walk cut short by an error or by the time limit saves
				// only the instances it returned.
				WLCTopoUtil.getInstance().deleteRogueAPDetails(wlcMoName);
				WLCTopoUtil.getInstance().saveRogueAPDetails(wlcMoName, dataToSave);
			}
		} catch (Exception ex) {
			OpManagerLogger.WIRELESS_ERR.fail("WLCRogueAPDiscovery : Exception while discovering rogue APs", ex);
		} finally {
			// Clears every in-progress name, not only the ones this run drained.
			clearCurrentDevices();
		}
	}

	/**
	 * @return the polled values of one rogue AP, or null when a non-nullable value is missing
	 */
	private WLCDiscoverdData pollRogueAP(ManagedObject wlcObject, List<WLCOIDProps> oidProps, String instance, String indexOIDs) {
		WLCDiscoverdData data = new WLCDiscoverdData(instance);
		// With no properties to poll, a record holding only the instance is kept rather than
		// dropped.
		if (oidProps.isEmpty()) {
			return data;
		}
		WLCSNMPUtils wlcsnmpUtils = WLCSNMPUtils.getInstance();
		SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcObject);
		// The OIDs line up with oidProps by position, and that order is what lets result[i] be
		// matched to oidProps.get(i) below.
		String[] oids = WLCOIDCacheUtils.getInstance().getOIDArray(oidProps, instance, indexOIDs);
		target.setObjectIDList(oids);
		SnmpVarBind[] result = target.snmpGetVariableBindings();
		target.releaseResources();
		if (result == null) {
			return null;
		}
		for (int i = 0; i < oids.length; i++) {
			WLCOIDProps props = oidProps.get(i);
			String convertType = props.getInstanceConvert();
			String value = wlcsnmpUtils.convertVarBind(result[i], convertType, convertType != null ? result[i].getObjectID().toString() : null);
			// A missing value, or the text NULL, rejects the whole rogue AP only when the property
			// is marked non-nullable. Otherwise the concatenation below stores a null value as the
			// text "null".
			if ((value == null || value.equals("NULL")) && "false".equals(props.getNullable())) {
				return null;
			}
			data.put(props.getPropertyName(), value + "");
		}
		return data;
	}
}
