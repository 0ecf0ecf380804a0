package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCConstants;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A discovery that queues the objects (controllers or access points) it is asked to discover, with
 * the instance each is known by, and hands them out to its run a batch at a time. An object queued
 * or being discovered is not queued again.
 */
public abstract class WLCDiscoveryThread implements Runnable {

	private final Object lock = new Object();
	private Map<String, String> devicesToDiscover = new LinkedHashMap<>();
	private Map<String, String> currentDevices = new HashMap<>();

	/**
	 * @return false when the object is already queued or being discovered
	 */
	protected boolean addDeviceToDiscover(String moName, String instance) {
		synchronized (lock) {
			if (devicesToDiscover.containsKey(moName) || currentDevices.containsKey(moName)) {
				return false;
			}
			devicesToDiscover.put(moName, instance);
			return true;
		}
	}

	/**
	 * Takes the queued objects off the queue; empty when none is queued.
	 */
	protected Map<String, String> getAlldevicesToDiscover() throws DataAccessException {
		synchronized (lock) {
			Map<String, String> toDiscover = new LinkedHashMap<>(devicesToDiscover);
			devicesToDiscover.clear();
			return toDiscover;
		}
	}

	protected void updateCurrentDevices(Map<String, String> devices) {
		synchronized (lock) {
			currentDevices.putAll(devices);
		}
	}

	protected void clearCurrentDevices() {
		synchronized (lock) {
			currentDevices.clear();
		}
	}

	protected boolean isTimeLimitExceeded(long endTimeMillis) {
		return System.currentTimeMillis() > endTimeMillis;
	}

	/**
	 * Walks the column baseOid of the controller with GETBULK and returns the instance part of each
	 * OID under it (the part after baseOid, with its leading dot), until the walk leaves the column,
	 * the device does not answer or the discovery time limit is reached.
	 */
	protected List<String> walkInstances(ManagedObject wlcObject, String baseOid) {
		List<String> instances = new ArrayList<>();
		SnmpTarget snmpTarget = WLCSNMPUtils.getInstance().getSnmpTarget((SnmpNode) wlcObject);
		snmpTarget.setObjectID(baseOid);
		snmpTarget.setMaxRepetitions(WLCConstants.SNMP_MAX_REPETITION_COUNT);
		long endTimeMillis = System.currentTimeMillis() + WLCConstants.DISCOVERY_THREAD_TIMEOUT;
		SnmpOID rootOID = new SnmpOID(baseOid);
		boolean inSubTree = true;
		while (inSubTree && !isTimeLimitExceeded(endTimeMillis)) {
			SnmpVarBind[][] varBinds = snmpTarget.snmpGetBulkVariableBindings();
			if (varBinds == null || varBinds.length == 0 || snmpTarget.getErrorCode() != 0) {
				OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryThread.walkInstances : walk of " + baseOid + " ended. Instance count : "
						+ instances.size() + ". Error : " + snmpTarget.getErrorString(), 4);
				break;
			}
			for (int i = 0; i < varBinds.length; i++) {
				SnmpOID oid = varBinds[i][0].getObjectID();
				if (!SnmpTarget.isInSubTree(rootOID, oid)) {
					inSubTree = false;
					break;
				}
				instances.add(oid.toString().substring(baseOid.length()));
			}
			snmpTarget.setObjectID(varBinds[varBinds.length - 1][0].getObjectID().toString());
		}
		snmpTarget.releaseResources();
		return instances;
	}
}
