package com.calvodex.opmanager.hardwaremonitoring.util;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.HashMap;

/**
 * The hardware details (maker, model, serial number, ...) of devices whose type has a known
 * hardware OID.
 */
public class HardwareInformation {

	/** Device type -> the OID its hardware details are read from. */
	public static HashMap hardwareTypeVsOIDMap = new HashMap();

	/** Puts the stored hardware details of the device into its properties. */
	public void fetchHardwareInfo(ManagedObject mo) {
		HardwareSensorUtil.populateHardwareInfo(mo, "hardware type " + mo.getType());
	}
}
