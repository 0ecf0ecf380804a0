/*
 * Keeps one process-wide cache of device records keyed by MOID, held in the Ehcache named
 * "DeviceCache", with a second map from device name to MOID for lookups by name. The single
 * instance loads every device from the database when it is first requested. After that, the add,
 * remove and update calls keep both structures in step. Removing an HA secondary also clears HA
 * state on its primary, and HA updates are copied to the partner device. Interface calls do
 * nothing unless NmsUtil.leeEnabled is set, and otherwise pass the work to the owning DeviceCache.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class DeviceCacheHandler {

	private static DeviceCacheHandler singleton = null;
	private Cache cache = null;
	/**
	 * This index is written and removed next to every cache put and remove. If it falls out of
	 * step, lookups by name return null or a stale MOID.
	 */
	private Map<String, Long> deviceNameVsMoID = null;

	/**
	 * Construction loads all devices, so the first getInstance call bears the full database load.
	 */
	private DeviceCacheHandler() {
		deviceNameVsMoID = new HashMap<String, Long>();
		cache = (Cache) OpManagerCache.getInstance().getEhcache(
				"DeviceCache");
		loadDeviceDetails();
	}

	/**
	 * Creates the instance under the class lock. The inner null check stops two threads that both
	 * passed the outer check from building two instances.
	 */
	public static DeviceCacheHandler getInstance() {
		if (singleton == null) {
			synchronized (DeviceCacheHandler.class) {
				singleton = (singleton == null) ? new DeviceCacheHandler()
						: singleton;
			}
		}
		return singleton;
	}

	/**
	 * Builds one DeviceCache per result row and indexes it both by MOID and by name. Any exception
	 * stops the load and is logged, and rows read before the failure stay cached. The finally
	 * block closes the result set held in rs.
	 */
	private void loadDeviceDetails() {
		ResultSet rs = null;
		try {
			List<String> deviceMOQueryList = getDeviceMOQuery();
			for(String devQry : deviceMOQueryList) {
				rs = NmsUtil.relapi.query(devQry);
				while (rs.next()) {
					DeviceCache device = new DeviceCache(rs);
					cache.put(new Element(device.getMoID(), device));
					deviceNameVsMoID.put(device.getName(), device.getMoID());
				}
			}
			ApplnLogManager.APPLNOUT.log("DeviceCache: Device details has been loaded successfully.",3);
		} catch (Exception ex) {
			ApplnLogManager.APPLNERR.fail("DeviceCache: Exception while loading device details from db : ", ex);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
	}
	
	/**
	 * Returns a list holding exactly one query. With leeEnabled, the query also selects the SNMP
	 * credential columns. Otherwise, MSP central mode adds the region, probe and site columns and
	 * an inner join on RegionalServerInfo, which leaves out devices whose probe has no regional
	 * row. The left join adds HA columns only for pairs whose two MOIDs differ.
	 */
	private List<String> getDeviceMOQuery() {
		List<String> list = new ArrayList<String>(); 
		String qry = null;
		if(NmsUtil.leeEnabled) { 
			qry = "select MOID,mo.NAME,mo.DISPLAYNAME,mo.STATE,oo.CATEGORY,n.DNSNAME,oo.POLLUSINGIPADDRESS,oo.AGENTTYPE,topo.IPADDRESS,COMMUNITY,SNMPPORT,VERSION,USERNAME,CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES,ISSNMP, oo.VENDORID,ha.PRIMARYMOID,ha.SECONDARYIP, ha.PRIMARYSTATE,ha.SECONDARYSTATE,ha.MODE,ha.SECONDARYMOID from ManagedObject mo inner join TopoObject topo on mo.NAME=topo.NAME inner join Node n on mo.NAME=n.NAME inner join OpManagerObject oo on mo.NAME= oo.NAME left join HAMonitoringDetails ha on (ha.PRIMARYMOID=mo.MOID or ha.SECONDARYMOID=mo.MOID) and ( ha.PRIMARYMOID!=ha.SECONDARYMOID)"; 
		} else {
			String mspSelectColumns = NmsUtil.isMSPCentral ? ",RegionalServerInfo.NAME as REGIONID,PROBEID,SITEID " : ""; 
			String mspJoinColumns = NmsUtil.isMSPCentral ? " inner join RegionalServerInfo on RegionalServerInfo.STARTID=mo.PROBEID " : "";
			qry = "select MOID,oo.CATEGORY,mo.DISPLAYNAME,MO.NAME,MO.STATE,oo.POLLUSINGIPADDRESS,oo.AGENTTYPE,topo.IPADDRESS,n.DNSNAME , oo.VENDORID "+mspSelectColumns+",ha.PRIMARYMOID,ha.SECONDARYIP, ha.PRIMARYSTATE,ha.SECONDARYSTATE,ha.MODE,ha.SECONDARYMOID from ManagedObject mo inner join TopoObject topo on mo.NAME=topo.NAME inner join Node n on mo.NAME=n.NAME inner join OpManagerObject oo on mo.NAME= oo.NAME"+mspJoinColumns+" left join HAMonitoringDetails ha on (ha.PRIMARYMOID=mo.MOID or ha.SECONDARYMOID=mo.MOID) and ( ha.PRIMARYMOID!=ha.SECONDARYMOID)"; 
		}
		list.add(qry);
		return list;
	}

	/**
	 * Returns null when the MOID has no element in the cache.
	 */
	public DeviceCache getDevice(Long moID) {
		Element ele = cache.get(moID);
		if(ele == null) {
			return null;
		}
		return (DeviceCache) cache.get(moID).getObjectValue();
	}

	/**
	 * Two-step lookup: name to MOID, then MOID to record. Returns null if either step misses.
	 */
	public DeviceCache getDevice(String deviceName) {
		Long moID = deviceNameVsMoID.get(deviceName);
		if (moID == null) {
			return null;
		}
		return getDevice(moID);
	}
	
	public Long getDeviceMoID(String deviceName){
		return deviceNameVsMoID.get(deviceName);
	}
	
	/**
	 * Finds the device by the polled data's agent name. A miss is logged as a failed interface
	 * data collection.
	 */
	public DeviceCache getDevice(PolledData pd) {
		DeviceCache device = getDevice(pd.getAgent());
		if (device == null) {
			OpManagerLogger.INTF_OUT.log("Data Collection failed for interface "+pd.getParentObj()+". Reason: Device not found in cache - "+pd.getAgent(), 3);
			return null;
		}
		return device.loadDetailsAndGetDevice(device, pd);
	}

	public DeviceCache addDevice(OpManagerObject opmObj) {
		return addDevice(opmObj, null);
	}

	/**
	 * An existing entry for the same MOID is fully removed first, which runs its cleanup and HA
	 * handling. The entry is then rebuilt from opmObj. The region is set only in MSP central mode
	 * with a non-null regionID, so the one-argument overload never sets it.
	 */
	public DeviceCache addDevice(OpManagerObject opmObj, String regionID) {
		if (cache.isKeyInCache(opmObj.getMoID())) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: Device cache already present - "
							+ opmObj.getName(), 3);
			removeDevice(opmObj);
		}
		DeviceCache device = new DeviceCache(opmObj);
		if (NmsUtil.isMSPCentral && regionID != null) {
			device.setRegionID(regionID);
		}
		cache.put(new Element(device.getMoID(), device));
		deviceNameVsMoID.put(device.getName(), device.getMoID());
		ApplnLogManager.APPLNOUT
				.log("DeviceCache: Device has been successfully added to cache - "
						+ opmObj.getName(), 3);
		return device;
	}
	
	public void removeDevice(ManagedObject mo) {
		Element element = cache.removeAndReturnElement(mo.getMoID());
		if (element == null) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: remove device from cache failed. Device not found in the cache - "
							+ mo.getName(), 3);
			return;
		}
		DeviceCache device = (DeviceCache) element.getObjectValue();
		// When the removed device is the secondary of an HA pair in mode 1, the pair's monitoring
		// details are deleted and the primary's cached HA details are cleared.
		if(device.getHAMode() == 1 && mo.getMoID() == device.getHASecondaryMoID()) {
			Long moid = device.getHAPrimaryMoID();
			AvailabilityUtil.getInstance().removeHAMonitoringDetails(moid);
			DeviceCache deviceCache = getDevice(moid);
			deviceCache.removeHADetails();
		}
		// Cleanup runs on the removed record before its name mapping is dropped.
		device.doCleanup();
		deviceNameVsMoID.remove(device.getName());
		ApplnLogManager.APPLNOUT.log("DeviceCache: Device has been successfully removed from the cache for "+device.getName(),3);
	}
	
	/**
	 * Same flow as the ManagedObject version, but it starts from the name map. Both kinds of miss
	 * log the same message: an unknown name, or a name whose element is gone.
	 */
	public void removeDevice(String moName) {
		Long moID = deviceNameVsMoID.get(moName);
		if (moID == null) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: remove device from cache failed. Device not found in the cache - "
							+ moName, 3);
			return;
		}
		Element element = cache.removeAndReturnElement(moID);
		if (element == null) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: remove device from cache failed. Device not found in the cache - "
							+ moName, 3);
			return;
		}
		DeviceCache device = (DeviceCache) element.getObjectValue();
		if(device.getHAMode() == 1 && moID.equals(device.getHASecondaryMoID())) {
			Long moid = device.getHAPrimaryMoID();
			AvailabilityUtil.getInstance().removeHAMonitoringDetails(moid);
			DeviceCache deviceCache = getDevice(moid);
			deviceCache.removeHADetails();
		}
		device.doCleanup();
		deviceNameVsMoID.remove(device.getName());
		ApplnLogManager.APPLNOUT.log("DeviceCache: Device has been successfully removed from the cache for "+device.getName(),3);
	}

	public void updateDeviceDetails(OpManagerObject mo,
			Vector<String> keysModified) {
		DeviceCache device = getDevice(mo.getMoID());
		if (device == null) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: update device details failed. Device cache not found for "
							+ mo.getName(), 3);
			return;
		}
		device.updateDetails(mo, keysModified);
	}
	
	/**
	 * Order matters here. The partner is worked out from the old HA data, then again after the
	 * update. Example: A was paired with B, and the new data pairs A with C. B's HA details are
	 * cleared, A is updated, and then C gets the same data. The partner step runs only while the
	 * HA mode is 1.
	 */
	public void updateHADeviceDetails(String deviceName, DataObject dataObj) {
		DeviceCache device = getDevice(deviceName);
		if (device == null) {
			ApplnLogManager.APPLNOUT
					.log("DeviceCache: update HA Device details failed for the Device. Reason: Device cache not found for "
							+ deviceName, 3);
			return;
		}
		if(device.getHAMode() == 1) {
			// The partner is the secondary when this device is the primary, and the primary
			// otherwise.
			Long moid = device.getMoID() == device.getHAPrimaryMoID() ? device.getHASecondaryMoID() : device.getHAPrimaryMoID();
			DeviceCache deviceCache = getDevice(moid);
			deviceCache.removeHADetails();
		}
		device.updateHADetails(dataObj);
		if(device.getHAMode() == 1) {
			Long moid = device.getMoID() == device.getHAPrimaryMoID() ? device.getHASecondaryMoID() : device.getHAPrimaryMoID();
			DeviceCache deviceCache = getDevice(moid);
			deviceCache.updateHADetails(dataObj);
		}
		ApplnLogManager.APPLNOUT
		.log("DeviceCache: Successfully updated ha device details for the ha device - "
				+ deviceName, 4);
	}

	/**
	 * Interfaces are cached only when leeEnabled is set; otherwise the call returns silently.
	 */
	public void addInterface(SnmpInterface snmpIntf) {
		if(!NmsUtil.leeEnabled) {
			return;
		}
		DeviceCache device = getDevice(snmpIntf.getParentNode());
		if(device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: add interface failed for "+snmpIntf.getName()+". Reason: Device cache not found for "+snmpIntf.getParentNode(),3);
			return;
		}
		device.addInterface(snmpIntf);
	}

	public void addBulkInterface(OpManagerObject opmObj, List<SnmpInterface> interfaces) {
		if(!NmsUtil.leeEnabled) {
			return;
		}
		// Each interface is matched to its device through its own parent node name.
		for (SnmpInterface intf : interfaces) {
			addInterface(intf);
		}
	}

	public void removeInterface(SnmpInterface snmpIntf) {
		if(!NmsUtil.leeEnabled) {
			return;
		}
		// The device is resolved through the name map before the interface is removed by its MOID.
		Long devMoID = deviceNameVsMoID.get(snmpIntf.getParentNode());
		if(devMoID == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: remove interface from cache failed for "+snmpIntf.getName()+". Reason: Device cache not found for "+snmpIntf.getParentNode(),3);
			return;
		}
		DeviceCache device = getDevice(devMoID);
		device.removeInterface(snmpIntf.getMoID());
	}
	
	public void updateInterfaceDetails(SnmpInterface snmpIntf, Vector<String> keysModified) {
		
		if(!NmsUtil.leeEnabled) {
			return;
		}
		DeviceCache device = getDevice(snmpIntf.getParentNode());
		if(device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface details failed for "+snmpIntf.getName()+". Reason: Device cache not found for "+snmpIntf.getParentNode(),3);
			return;
		}
		device.updateInterfaceDetails(snmpIntf, keysModified);
		
	}
	
	/**
	 * Two-level lookup: device by name, then interface by MOID. It logs and stops at the first
	 * miss.
	 */
	public void updateIntfThresholdDetails(String deviceName, Long moID, DataObject intfThDO) {
		
		if(!NmsUtil.leeEnabled) {
			return;
		}
		DeviceCache device = getDevice(deviceName);
		if(device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface threshold details failed for the interface moid "+moID+". Reason: Device cache not found for "+deviceName, 3);
			return;
		}
		
		InterfaceCache intf = device.getInterface(moID);
		if(intf == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface threshold details failed for the interface moid "+moID+". Reason: Interface cache not found - "+deviceName, 3);
			return;
		}
		intf.updateThresholdDetails(intfThDO);
	}
	
	/**
	 * Fetches values for a snapshot of the current keys into a new list, so changing the returned
	 * list does not change the cache.
	 */
	public List<DeviceCache> getAllDevices() {
		List<Long> keys = cache.getKeysNoDuplicateCheck();
		List<DeviceCache> devices = new ArrayList<DeviceCache>();
		for(Element ele : cache.getAll(keys).values()) {
			devices.add((DeviceCache)ele.getObjectValue());
		}
		return devices;
	}

	/**
	 * Resolves the device through the name map, then clears the stored last value for that one
	 * interface.
	 */
	public void clearLastValueForInterface(String deviceName, Long intfMoID) {
		Long devMoID = deviceNameVsMoID.get(deviceName);
		if(devMoID == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: clearing the last collected value failed for "+intfMoID+". Reason: Device cache not found for "+deviceName,3);
			return;
		}
		DeviceCache device = getDevice(devMoID);
		device.clearLastValueForInterface(intfMoID);
	}
}
