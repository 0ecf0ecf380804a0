/*
 * Polls SNMP property values for a batch of wireless client instances on one controller and hands
 * the results to WLCTopoUtil, stored under the access point name. run loads the controller type's
 * client OID set once, then calls pollAndFillProperties for each instance. That method issues one
 * GET for the single-value OIDs and one GETNEXT for the multi-value OIDs, and passes each returned
 * varbind through manipulateVarBind to addDataToSave. dataToSave and removedInstance are
 * per-object state built up across all instances, and a single save call follows the last poll.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCInstanceDataOID;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCPropertyPollOIDs;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WLCAPClientDiscoveryThread implements Runnable {

	/*
		This thread will poll current instance data and store into db for the given instance list.
		If a non-nullable property has no value, the instance will be removed entirely.

		When discovery succeeds, it will associate to the map named dataToSave, which contains list of instance data.
		After discovery completes, WLCTopoUtil will take all discoverd data and store into db.
		Here, null handling for the instance data is done.
	 */

	private Map<String, String> removedInstance = new HashMap<>();
	/**
	 * Keyed by instance suffix, and each value maps property name to its string value;
	 * removedInstance records instances that must never be added back.
	 */
	private Map<String, WLCDiscoverdData> dataToSave = new HashMap<>();
	private List<String> instanceData = new ArrayList<>();
	private String apName;
	private ManagedObject wlcManagedObject;
	private WLCOIDCacheUtils wlcOIDUtils;
	private WLCPropertyPollOIDs clientOidsToPoll;
	private WLCSNMPUtils wlcsnmpUtils;

	public WLCAPClientDiscoveryThread(List<String> instanceData, ManagedObject wlcMO, String apMoName) {
		this.instanceData = instanceData;
		this.apName = apMoName;
		this.wlcManagedObject = wlcMO;

		wlcOIDUtils = WLCOIDCacheUtils.getInstance();
		wlcsnmpUtils = WLCSNMPUtils.getInstance();
	}


	@Override
	public void run() {
		try {
			// Must be set before pollAndFillProperties runs, because that method reads
			// clientOidsToPoll without checking it.
			clientOidsToPoll = wlcOIDUtils.getClientPollOID(wlcManagedObject.getType());

			long timeStart = System.currentTimeMillis();
			for (String instance : instanceData) {
				pollAndFillProperties(instance);
			}

			// Runs only after every instance is polled; an exception in any poll jumps to the
			// catch, so nothing from this batch is saved.
			WLCTopoUtil.getInstance().saveAPClientDetails(apName, dataToSave);

			OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.run : Time taken to add object : " + (System.currentTimeMillis() - timeStart)
					+ ", for instance count : "	+ instanceData.size(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pollAndFillProperties(String clientInstance) {
		List<WLCOIDProps> oidProps = clientOidsToPoll.getSingleOidProps();
		// getOIDArray builds one full OID per property in oidProps order, which is why result[i]
		// below is paired with oidProps.get(i).
		WLCInstanceDataOID instanceOID = wlcOIDUtils.getClientInstanceOID(wlcManagedObject.getType());
		if(!oidProps.isEmpty()) {
			SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
			String[] oids = wlcOIDUtils.getOIDArray(oidProps, clientInstance, instanceOID.getIndexOIDs());
			target.setObjectIDList(oids);
			SnmpVarBind[] result = target.snmpGetVariableBindings();
			// A nonzero error code is only logged; any non-null result is still processed.
			if(target.getErrorCode() != 0) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.pollAndFillProperties : getSingleOidProps: " + Arrays.asList(oids) + ", for AP : " + apName
						+ ", target.error response : " + target.getErrorString(), 1);
			}
			if (result != null) {
				for (int i = 0; i < oids.length; i++) {
					manipulateVarBind(result[i], oidProps.get(i), clientInstance);
				}
			}
			target.releaseResources();
		}

		oidProps = clientOidsToPoll.getMultipleOidProps();
		if(!oidProps.isEmpty()) {
			SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode) wlcManagedObject);
			String[] oids = wlcOIDUtils.getOIDArray(oidProps, clientInstance, instanceOID.getIndexOIDs());
			target.setObjectIDList(oids);
			// Multi-value properties use GETNEXT, so each returned varbind is the first object
			// after the OID that was built.
			SnmpVarBind[] result = target.snmpGetNextVariableBindings();
			if(target.getErrorCode() != 0) {
				OpManagerLogger.WIRELESS_OUT.log("WLCAPClientDiscoveryThread.pollAndFillProperties : getMultipleOidProps: " + Arrays.asList(oids) + ", for AP : " + apName
						+ ", target.error response : " + target.getErrorString(), 1);
			}
			if (result != null) {
				for (int i = 0; i < oids.length; i++) {
					manipulateVarBind(result[i], oidProps.get(i), clientInstance);
				}
			}
			target.releaseResources();
		}
	}


	private void manipulateVarBind(SnmpVarBind varbind, WLCOIDProps oidProps, String instance) {
		String convertType = oidProps.getInstanceConvert();
		WLCSNMPUtils wlcsnmpUtils = WLCSNMPUtils.getInstance();
		// Only when a conversion type is set is the varbind's own OID string passed along;
		// otherwise both extra arguments are null.
		if(convertType != null) {
			String value = wlcsnmpUtils.convertVarBind(varbind, convertType, varbind.getObjectID().toString());
			addDataToSave(value, oidProps, instance);
		} else {
			String value = wlcsnmpUtils.convertVarBind(varbind, null, null);
			addDataToSave(value, oidProps, instance);
		}
	}

	private void addDataToSave(Object valueToSave, WLCOIDProps oidProps, String instance) {
		// Once an instance is dropped, later properties for it, including those from the GETNEXT
		// pass, are ignored so it cannot be recreated.
		if(removedInstance.containsKey(instance)) {
			return;
		}
		// Both a real null and the literal text "NULL" count as missing, and only a nullable flag
		// equal to "false" drops the instance.
		if((valueToSave == null || valueToSave.equals("NULL")) && (oidProps.getNullable().equals("false"))) {
			removeInsFormDataToSave(instance);
		} else {
			WLCDiscoverdData discoveredClientData = dataToSave.get(instance);
			if(discoveredClientData == null) {
				discoveredClientData = new WLCDiscoverdData(instance);
			}
			// Concatenation turns a null value on a nullable property into the text "null" rather
			// than skipping it.
			discoveredClientData.put(oidProps.getPropertyName(), valueToSave + "");
			dataToSave.put(instance, discoveredClientData);
		}
	}

	private void removeInsFormDataToSave(String instance) {
		OpManagerLogger.WIRELESS_OUT.log("DiscoveryThread : removeInsFormDataToSave: instance " + instance, 4);
		dataToSave.remove(instance);
		removedInstance.put(instance, instance);
	}
}
