package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.List;

/**
 * Probe side of the Central/probe data sync: sends the stored rows of a device, its interfaces,
 * a polled data or an alarm to the Central server (module 318, the Central's copy of the probe's
 * data), so that the Central's copy matches the probe's.
 */
public class DataSyncHandler {

	private static final int DATA_SYNC_MODULE = 318;
	private static final String[] DEVICE_TABLES = {"ManagedObject", "TopoObject", "Node", "OpManagerObject"};
	private static final String[] INTERFACE_TABLES = {"ManagedObject", "TopoObject", "IpAddress", "SnmpInterface"};
	private static DataSyncHandler handler = null;

	private DataSyncHandler() {
	}

	public static synchronized DataSyncHandler getInstance() {
		if (handler == null) {
			handler = new DataSyncHandler();
		}
		return handler;
	}

	/**
	 * The rows of the object of that name in each of the tables that hold it.
	 */
	private DataObject getRowsByName(String[] tables, String name) throws Exception {
		DataObject dObj = DataAccess.constructDataObject();
		for (String table : tables) {
			dObj.append(DataAccess.get(table, new Criteria(new Column(table, "NAME"), name, 0)));
		}
		return dObj;
	}

	public boolean syncDevicesFromProbetoCentral(String deviceName) {
		try {
			DataObject deviceDO = getRowsByName(DEVICE_TABLES, deviceName);
			if (deviceDO.isEmpty()) {
				return false;
			}
			MonitorNotifier.sendData(deviceDO, DATA_SYNC_MODULE);
			return true;
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Unable to send the device " + deviceName + " to Central", e);
			return false;
		}
	}

	public void syncInterface(List interfaces) {
		for (Object intf : interfaces) {
			String name = ((ManagedObject) intf).getName();
			try {
				DataObject intfDO = getRowsByName(INTERFACE_TABLES, name);
				if (!intfDO.isEmpty()) {
					MonitorNotifier.sendData(intfDO, DATA_SYNC_MODULE);
				}
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Unable to send the interface " + name + " to Central", e);
			}
		}
	}

	public void syncPolledDatas(PolledData pd) {
		if (pd == null) {
			return;
		}
		try {
			DataObject pdDO = DataAccess.get("PolledData", new Criteria(new Column("PolledData", "ID"), pd.getId(), 0));
			if (!pdDO.isEmpty()) {
				MonitorNotifier.sendData(pdDO, DATA_SYNC_MODULE);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Unable to send the polled data " + pd.getKey() + " to Central", e);
		}
	}

	/**
	 * False when the probe has no such alarm or it could not be sent.
	 */
	public boolean sendAlertToCentral(String entity) {
		try {
			DataObject alertDO = DataAccess.get("Alert", new Criteria(new Column("Alert", "ENTITY"), entity, 0));
			if (alertDO.isEmpty()) {
				return false;
			}
			MonitorNotifier.sendData(alertDO, DATA_SYNC_MODULE);
			return true;
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Unable to send the alarm " + entity + " to Central", e);
			return false;
		}
	}
}
