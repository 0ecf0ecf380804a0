/*
 * Collects a device's RAM and total disk size from one of three sources: values the monitoring
 * agent left in the object's user properties, WMI queries, or SNMP host details. Each collector
 * checks out the device's topology object by name and reads a fresh size only when the matching
 * rediscovery flag (RAMSIZE or HARDDISKSIZE) is "true". It marks a change when a positive new
 * value differs from the old one, and on a change it writes the object back, stores both sizes in
 * AssetDetailsCache and adds an audit entry. It then unlocks the checked-out copy. The WMI
 * collectors retry through SNMP when both sizes come back zero on an SNMP-enabled device.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.server.cache.AssetDetailsCache;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * This class is to collect Inventory details
 */
public class InventoryCollection {

	/**
	 * Looked up by name in the constructor and used for every checkOut, updateObject, unlock and
	 * discovery-parameter read; releaseResources sets it to null.
	 */
	TopoAPI tApi = null;

	/**
	 * Lazily created single instance; releaseResources clears it so the next getInstance builds a
	 * new one that looks up TopoAPI again.
	 */
	private static InventoryCollection handle = null;
	/**
	 * Read only by the name-based WMI collector, as the baseline when the caller passes no old
	 * sizes.
	 */
	private AssetDetailsCache assetCache;

	private InventoryCollection() {
		tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		assetCache = AssetDetailsCache.getInstance();
	}

	/**
	 * Method to get instance of this class
	 */
	public static InventoryCollection getInstance() {
		if (handle == null) {
			handle = new InventoryCollection();
		}
		return handle;
	}

	/**
	 * Initiating inventory collection
	 * 
	 * @param type
	 *            the change type; only "Added" and "SpeedyDiscovery_Added"
	 *            trigger a collection
	 */

	public void performInventoryCollection(String type, TopoObject topoObj) {

		// The cast comes before any branch, so callers must pass an OpManagerObject even though a
		// later branch tests the type.
		OpManagerObject obj = (OpManagerObject) topoObj;
		String deviceName = obj.getName();

		// The branches are tried in order: agent, then WMI credentials, then SNMP. A MON-AGENT
		// device on "Added" goes to the agent path even if WMI credentials exist, and any other
		// change type does nothing.
		if (obj.getAgentType().equals("MON-AGENT") && (type.equals("Added") || type.equals("SpeedyDiscovery_Added"))) {
			performInventoryCollectionUsingAgent(obj);
		} else if ((type.equals("Added") || type.equals("SpeedyDiscovery_Added")) && CredentialsUtil.getInstance().isWMIPassedDevice(deviceName)) {
			// Passing 0 for both old sizes makes the comparison fall back to the asset cache.
			performInventoryCollectionUsingWMI(deviceName, 0, 0);
		} else if ((type.equals("Added") || type.equals("SpeedyDiscovery_Added")) && topoObj instanceof OpManagerObject && topoObj.getIsSNMP()) {
			performInventoryCollection(obj);
		}
	}

	/**
	 * Method for AssetDetails Rediscovery using WMI
	 */

	public void performInventoryCollectionUsingWMI(com.adventnet.me.opmanager.topodb.OpManagerObject obj) {

		// Set by either size so that the write-back, cache refresh and audit run once for both.
		boolean update = false;
		String deviceName = obj.getName();
		OpManagerObject opmNewObj = null;

		OpManagerLogger.printLog(4, "WMI Inventory Collection initiated for device ------> " + deviceName);

		try {
			// The checked-out copy is the one that gets modified and written, and it is released
			// by tApi.unlock below; a failed checkout returns before any WMI query runs.
			opmNewObj = (OpManagerObject) tApi.checkOut(deviceName, 5);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (opmNewObj == null) {
			// check for null also --- object may be deleted after the API call
			return;
		}

		// The same host-resource details feed the WMI query properties for both sizes.
		HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName); 

		int ramSize;

		// Boolean.valueOf is true only for a case-insensitive "true", so a missing flag keeps the
		// stored size and no query is made.
		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("RAMSIZE"))) {

			ramSize = opmNewObj.getRamSize();

		} else {

			// A result of 0 means no data or a failed query. Only a positive value is copied to
			// the caller's object, and it is copied even when it equals the stored value.
			ramSize = getRAMSize(deviceName, hrd);

			if (ramSize > 0) {
				obj.setRamSize(ramSize);
				if (ramSize != opmNewObj.getRamSize()) {
					opmNewObj.setRamSize(ramSize);
					update = true;
				}
			}

		}

		int diskSize;

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE"))) {

			diskSize = opmNewObj.getHardDiskSize();

		} else {

			diskSize = getHardDiskSize(deviceName, hrd);

			if (diskSize > 0) {
				obj.setHardDiskSize(diskSize);
				if (diskSize != opmNewObj.getHardDiskSize()) {
					opmNewObj.setHardDiskSize(diskSize);
					update = true;
				}
			}

		}

		if (update) {

			try {
				tApi.updateObject(opmNewObj, false, false);

				// The cache holds [ram, disk]; either entry may be the stored value when its flag
				// was off.
				Long[] ramAndHardDiskSize = new Long[] { new Long(ramSize), new Long(diskSize) };
				AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);

				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("MOID", obj.getMoID() + "");
				auditProps.put("LEVEL", new Integer(3));
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.assetdetails.update") + "");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.assetdetails.update"));
				auditProps.put("USERNAME", "System");
				// An exception from the host lookup or the audit call lands in the catch below, so
				// the audit entry is lost but the object update already happened.
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				AuditUtil.getInstance().auditEntry(auditProps);

			} catch (Exception e) {
				OpManagerLogger.printLog(4, "Unable to update Object " + e);
				e.printStackTrace();
			}

		}

		try {
			if (opmNewObj != null) {
				// Runs whether or not anything changed, releasing the earlier checkout.
				tApi.unlock(opmNewObj);
			}
		} catch (Exception eeee) {
			eeee.printStackTrace();
		}

		// Both sizes are zero either when both WMI queries failed or when the flags are off and
		// the stored sizes are zero. Example: RAMSIZE off with a stored 0, and the disk query
		// returning 0, also triggers the SNMP retry.
		if (ramSize == 0 && diskSize == 0 && obj.getIsSNMP()) {
			OpManagerLogger.printLog(4, "Retry started with SNMP,as rediscover with WMI is failed::::::::::");
			performInventoryCollection(obj);
		}

	}

	/**
	 * Method for AssetDetails Rediscovery using WMI
	 */
	public void performInventoryCollectionUsingWMI(String deviceName, int oldRamSize, int oldHardDiskSize) {

		boolean update = false;
		OpManagerObject opmNewObj = null;

		OpManagerLogger.printLog(4, "WMI Inventory Collection initiated for device ======> " + deviceName);

		try {
			opmNewObj = (OpManagerObject) tApi.checkOut(deviceName, 5);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (opmNewObj == null) {
			// check for null also --- object may be deleted after the API call
			return;
		}

		HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName); 

		int ramSize;

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("RAMSIZE"))) {

			ramSize = opmNewObj.getRamSize();

		} else {

			ramSize = getRAMSize(deviceName, hrd);
			// The baseline is chosen in three ways. A non-zero oldRamSize is compared directly;
			// otherwise the cached RAM at index 0 is used; with no cache entry, any positive value
			// counts as a change. Example: old 0, cache [8192, 500], WMI 8192 gives no update,
			// while WMI 16384 sets it.
			if (oldRamSize != 0) {
				if (ramSize > 0) {
					if (ramSize != oldRamSize) {
						opmNewObj.setRamSize(ramSize);
						update = true;
					}
				}

			} else {
				if (assetCache.get(deviceName) != null) {
					// The cached value is a long and is narrowed to int for the comparison.
					long cacheRamSize = assetCache.get(deviceName)[0];
					if (ramSize > 0) {
						if (ramSize != (int) cacheRamSize) {
							opmNewObj.setRamSize(ramSize);
							update = true;
						}
					}
				} else {
					if (ramSize > 0) {
						opmNewObj.setRamSize(ramSize);
						update = true;
					}
				}
			}

		}

		int diskSize;

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE"))) {

			diskSize = opmNewObj.getHardDiskSize();

		} else {

			diskSize = getHardDiskSize(deviceName, hrd);

			// Same three-way baseline as for RAM, using index 1 of the cached pair.
			if (oldHardDiskSize != 0) {
				if (diskSize > 0) {
					if (diskSize != oldHardDiskSize) {
						opmNewObj.setHardDiskSize(diskSize);
						update = true;
					}
				}

			} else {
				if (assetCache.get(deviceName) != null) {
					long cacheHardDiskSize = assetCache.get(deviceName)[1];
					if (diskSize > 0) {
						if (diskSize != (int) cacheHardDiskSize) {
							opmNewObj.setHardDiskSize(diskSize);
							update = true;
						}
					}
				} else {
					if (diskSize > 0) {
						opmNewObj.setHardDiskSize(diskSize);
						update = true;
					}
				}
			}

		}

		if (update) {
			try {
				tApi.updateObject(opmNewObj, false, false);

				Long[] ramAndHardDiskSize = new Long[] { new Long(ramSize), new Long(diskSize) };
				AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);

				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				auditProps.put("TIME", System.currentTimeMillis() + "");
				// Unlike the object-based overload, the MoID here comes from the checked-out copy.
				auditProps.put("MOID", opmNewObj.getMoID() + "");
				auditProps.put("LEVEL", new Integer(3));
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.assetdetails.update") + "");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.assetdetails.update"));
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				AuditUtil.getInstance().auditEntry(auditProps);

			} catch (Exception e) {
				OpManagerLogger.printLog(4, "Unable to update Object " + e);
				e.printStackTrace();
			}
		}

		try {
			if (opmNewObj != null) {
				tApi.unlock(opmNewObj);
			}

		} catch (Exception eeee) {
			eeee.printStackTrace();
		}

		// The old sizes are passed on, so the SNMP collector compares against the same baseline;
		// it checks the object out again by name because this copy is already unlocked.
		if (ramSize == 0 && diskSize == 0 && opmNewObj.getIsSNMP()) {
			OpManagerLogger.printLog(4, "Retry started with SNMP,as rediscover with WMI is failed::::::::::");
			performInventoryCollection(opmNewObj, oldRamSize, oldHardDiskSize);
		}
	}

	/**
	 * Queries Win32_ComputerSystem.TotalPhysicalMemory under ROOT\CIMV2 and reads the first cell
	 * of the first row. It divides that value by 1024 and hands it to HostDetail.getRamSizeInMB,
	 * and returns 0 when no rows come back or anything throws.
	 */
	private int getRAMSize(String deviceName, HRDetails hrd) {
		int ramSize = 0;
		java.util.ArrayList variableColumns = new java.util.ArrayList();
		variableColumns.add("TotalPhysicalMemory");

		String pollUsingIPorDNS = APIUtil.getInstance().getPollUsing(deviceName);

		// An empty or null poll address falls back to the device name.
		pollUsingIPorDNS = pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty() ? pollUsingIPorDNS : deviceName;

		Properties dataFetProps = WMIDataFetcherUtil.getDataFetcherProps(pollUsingIPorDNS, hrd, "ROOT\\CIMV2", "Win32_ComputerSystem", variableColumns, null, true);

		WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();

		try {
			DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetProps);
			if (dataTable != null && dataTable.getRowCount() != 0) {
				String physicalMemory = (String) dataTable.getValueAt(0, 0); 
				// Example: "8589934592" becomes 8388608 before the int cast; a non-numeric cell
				// throws and the method returns 0.
				long totalMemory = Long.parseLong(physicalMemory) / 1024;
				ramSize = new HostDetail().getRamSizeInMB((int) totalMemory);
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(4, "Exception thrown while taking RAM Size " + ex);
			ex.printStackTrace();
		}
		return ramSize;
	}

	/**
	 * Sums Win32_Volume.Capacity over the NTFS volumes, converts bytes to GiB and rounds. Example:
	 * rows 107374182400 and 53687091200 give 100 + 50 = 150. A total under 0.5 GiB rounds to 0,
	 * the same result as a failed query.
	 */
	private int getHardDiskSize(String deviceName, HRDetails hrd) {
		int diskSize = 0;
		java.util.ArrayList variableColumns = new java.util.ArrayList();
		variableColumns.add("Capacity");

		String pollUsingIPorDNS = APIUtil.getInstance().getPollUsing(deviceName);

		pollUsingIPorDNS = pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty() ? pollUsingIPorDNS : deviceName;

		Properties dataFetcherProps = WMIDataFetcherUtil.getDataFetcherProps(pollUsingIPorDNS, hrd, "ROOT\\CIMV2", "Win32_Volume", variableColumns, "FileSystem='NTFS'", true);

		WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();
		try {
			DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetcherProps);
			if (dataTable != null && dataTable.getRowCount() != 0) {
				double totalDiskMemory = 0;
				for (int i = 0; i < dataTable.getRowCount(); i++) {
					String harddiskSize = (String) dataTable.getValueAt(i, 0); 
					if (!harddiskSize.equals("-")) {   // skip volumes without a reported capacity
						// 1024*1024*1024 = 1073741824, which still fits in an int, so the divisor
						// does not overflow.
						totalDiskMemory = totalDiskMemory + (Double.parseDouble(harddiskSize) / (1024 * 1024 * 1024));
					}
				}
				// Math.round on a double returns a long, which is narrowed to int.
				diskSize = (int) Math.round(totalDiskMemory);
			}
		} catch (Exception ex) {
			OpManagerLogger.printLog(4, "Exception thrown while taking Hard Drive disk size " + ex);
			ex.printStackTrace();
		}
		return diskSize;
	}

	/**
	 * Method for AssetDetails Rediscovery
	 */
	public void performInventoryCollection(OpManagerObject obj) {
		// With old sizes of 0, any positive SNMP value counts as a change.
		performInventoryCollection(obj, 0, 0);
	}

	/**
	 * The SNMP collector compares only against the old sizes passed in, not against the
	 * checked-out copy or the cache, and it has no further fallback.
	 */
	public void performInventoryCollection(OpManagerObject obj, int oldRamSize, int oldHardDiskSize) {

		boolean update = false;

		SnmpTarget target = new SnmpTarget();

		OpManagerObject opmNewObj = null;
		try {
			// A failed checkout is only printed here; the null check below is what stops the
			// method.
			opmNewObj = (OpManagerObject) tApi.checkOut(obj.getName(), 5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (opmNewObj == null) {
			// check for null also --- object may be deleted after the API call
			return;
		}

		setTargetParameters(target, obj);

		HostDetail hd = new HostDetail();

		OpManagerLogger.printLog(4, "SNMP Inventory Collection initiated for device ------> " + obj.getName());

		// Fills hd from the device; getRAMSize and getDiskSize read the values it collected, so
		// this call must come first.
		hd.getHostDetail(obj);

		int ramSize;

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("RAMSIZE"))) {

			ramSize = opmNewObj.getRamSize();

		} else {

			ramSize = hd.getRAMSize();
			if (ramSize > 0) {
				// With oldRamSize 0 and a reading of 4096, the reading is set on both objects and
				// marked as an update.
				if (ramSize != oldRamSize) {
					obj.setRamSize(ramSize);
					opmNewObj.setRamSize(ramSize);
					update = true;
				}

			}

		}

		int diskSize;

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE"))) {

			diskSize = opmNewObj.getHardDiskSize();

		} else {

			diskSize = hd.getDiskSize();

			if (diskSize > 0) {
				if (diskSize != oldHardDiskSize) {
					obj.setHardDiskSize(diskSize);
					opmNewObj.setHardDiskSize(diskSize);
					update = true;
				}
			}

		}

		if (update) {

			try {
				tApi.updateObject(opmNewObj, false, false);
				target.releaseResources();

				Long[] ramAndHardDiskSize = new Long[] { new Long(ramSize), new Long(diskSize) };
				AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);

				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("MOID", obj.getMoID() + "");
				auditProps.put("LEVEL", new Integer(3));
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.assetdetails.update") + "");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.assetdetails.update"));
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				AuditUtil.getInstance().auditEntry(auditProps);

			} catch (Exception e) {
				OpManagerLogger.printLog(4, "Unable to update Object " + e);
				e.printStackTrace();
			}

		}
		try {
			if (opmNewObj != null) {
				tApi.unlock(opmNewObj);
			}
		} catch (Exception eeee) {
			eeee.printStackTrace();
		}

	}

	public void performInventoryCollectionUsingAgent(OpManagerObject obj) {
		performInventoryCollectionUsingAgent(obj, 0, 0);
	}

	/**
	 * Reads sizes that the agent already stored as user properties on the passed object, so no
	 * remote query is made. A missing property leaves that size at 0 and unchanged. Example:
	 * ramSize_Agent "4096" with diskSize_Agent absent and both flags on caches [4096, 0].
	 */
	public void performInventoryCollectionUsingAgent(OpManagerObject obj, int oldRamSize, int oldHardDiskSize) {
		boolean update = false;
		String deviceName = obj.getName();
		OpManagerObject opmNewObj = null;
		int ramSize = 0;
		int diskSize = 0;

		OpManagerLogger.printLog(4, "Agent Based WMI Inventory Collection initiated for device  ------> " + deviceName);

		try {
			opmNewObj = (OpManagerObject) tApi.checkOut(deviceName, 5);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (opmNewObj == null) {
			// check for null also --- object may be deleted after the API call
			return;
		}

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("RAMSIZE"))) {

			ramSize = opmNewObj.getRamSize();

		} else {

			if (obj.getUserProperty("ramSize_Agent") != null) {                                            // value reported by the agent, read from the obj userproperty
				ramSize = Integer.valueOf(obj.getUserProperty("ramSize_Agent"));
				if (ramSize > 0) {
					if (ramSize != oldRamSize) {
						obj.setRamSize(ramSize);
						opmNewObj.setRamSize(ramSize);
						update = true;
					}
				}

			}

		}

		if (!Boolean.valueOf((String) DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE"))) {

			diskSize = opmNewObj.getHardDiskSize();

		} else {
			if (obj.getUserProperty("diskSize_Agent") != null) {    // value reported by the agent, read from the obj userproperty
				diskSize = Integer.valueOf(obj.getUserProperty("diskSize_Agent"));

				if (diskSize > 0) {
					if (diskSize != oldHardDiskSize) {
						obj.setHardDiskSize(diskSize);
						opmNewObj.setHardDiskSize(diskSize);
						update = true;
					}
				}
			}
		}

		if (update) {
			try {
				tApi.updateObject(opmNewObj, false, false);

				Long[] ramAndHardDiskSize = new Long[] { new Long(ramSize), new Long(diskSize) };
				AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);

				Properties auditProps = new Properties();
				Map auditOperations = OpManagerServerUtil.auditOperations;
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("MOID", obj.getMoID() + "");
				auditProps.put("LEVEL", new Integer(3));
				auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.assetdetails.update") + "");
				auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.assetdetails.update"));
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				AuditUtil.getInstance().auditEntry(auditProps);

			} catch (Exception e) {
				OpManagerLogger.printLog(4, "Unable to update Object " + e);
				e.printStackTrace();
			}

		}

		try {
			if (opmNewObj != null) {
				tApi.unlock(opmNewObj);
			}
		} catch (Exception eeee) {
			eeee.printStackTrace();
		}
	}

	public void setTargetParameters(SnmpTarget target, OpManagerObject obj) {
		// "v2" maps to 1, "v3" to 3, and anything else, including a null version, to 0.
		String version = obj.getVersion() != null ? obj.getVersion().trim() : null;
		int ver = 0;

		if (version != null) {
			if (version.equals("v2")) {
				ver = 1;
			} else if (version.equals("v3")) {
				ver = 3;
			}
		}
		target.setSnmpVersion(ver);

		String pollUsingIPorDNS = APIUtil.getInstance().getPollUsing(obj.getName());

		// The fallback here is the IP address, not the device name as in the WMI lookups.
		pollUsingIPorDNS = pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty() ? pollUsingIPorDNS : obj.getIpAddress();

		target.setTargetHost(pollUsingIPorDNS);
		try {
			// Both values are parsed inside one try, so a missing or non-numeric timeout also
			// skips the retries, while the port and credentials are still set.
			target.setTimeout(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
			target.setRetries(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		target.setTargetPort(obj.getSnmpport());

		// Version 3 authenticates with a principal and context name; the other versions use the
		// community string.
		if (ver == 3) {
			target.setPrincipal(obj.getUserName());
			target.setContextName(obj.getContextName());
		} else {
			target.setCommunity(obj.getCommunity());
		}

	}

	/**
	 * Any caller still holding the old instance sees tApi as null afterwards.
	 */
	public void releaseResources() {
		tApi = null;
		handle = null;
	}

}
