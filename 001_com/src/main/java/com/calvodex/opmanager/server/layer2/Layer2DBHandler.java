/*
 * Reads and writes the rows of the layer-2 maps through the persistence DataAccess API and plain
 * SQL on the relapi connection. A map is created with addLayer2Configuration, and its MAPID, read
 * back after the add, keys the subnet, credential, protocol and visual rows that the add methods
 * put into a caller's DataObject; none of those rows is written until that DataObject is added or
 * updated. During a run, updateCacheToDO collects each poller's rows into a DataObject that
 * addDOToDB writes, and the ARP rows also feed Layer2Cache. The query methods then turn the stored
 * rows into the next level's devices, the router interfaces and the parent of each linked node.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The layer-2 maps in the database: each map's configuration (LAYER2CONFIGURATION with its subnets,
 * credentials and discovery protocols) and what its discovery found (the neighbour, route, ARP
 * and bridge tables of the devices polled, LAYER2DEVICES) and drew (LAYER2MAPPING).
 */
public class Layer2DBHandler {

	/**
	 * Created on first use by getInstance; the handler holds no other mutable state.
	 */
	private static Layer2DBHandler l2DBHandler = null;

	/** The table each poller's rows go to, by discovery type (1 CDP, 2 LLDP, 3 route, 4 ARP, 5 bridge). */
	private static final String[] DISCTABLES = {null, "LAYER2NEIGHBOUR", "LAYER2NEIGHBOUR", "LAYER2ROUTE", "LAYER2ARP", "LAYER2FDB"};

	/** The discovered tables of a run, emptied when the map is polled again. */
	private static final String[] ENTRYTABLES = {"LAYER2NEIGHBOUR", "LAYER2ROUTE", "LAYER2ARP", "LAYER2FDB", "LAYER2DEVICES"};

	/**
	 * Synchronized, so concurrent first calls still create only one handler.
	 */
	public static synchronized Layer2DBHandler getInstance() {
		if (l2DBHandler == null) {
			l2DBHandler = new Layer2DBHandler();
		}
		return l2DBHandler;
	}

	/**
	 * Matches MAPID equal to mapId on the named table; every per-map read and delete below uses
	 * it.
	 */
	private Criteria mapCriteria(String table, long mapId) {
		return new Criteria(new Column(table, "MAPID"), mapId, QueryConstants.EQUAL);
	}

	/**
	 * Turns a LAYER2CONFIGURATION row into the map form callers use; each of the two flags is true
	 * only when the stored value is Boolean.TRUE, so a null column reads as false.
	 */
	private Map toConfigMap(Row row) {
		Map l2Map = new HashMap();
		l2Map.put("mapId", row.get("MAPID"));
		l2Map.put("mapName", row.get("MAPNAME"));
		l2Map.put("seedDevice", row.get("SEEDDEVICE"));
		l2Map.put("scheduleInterval", row.get("SCHEDULEINTERVAL"));
		l2Map.put("lastUpdated", row.get("LASTUPDATED"));
		l2Map.put("autoDependency", Boolean.TRUE.equals(row.get("AUTODEPENDENCY")));
		l2Map.put("autoDiscovery", Boolean.TRUE.equals(row.get("AUTODISCOVERY")));
		return l2Map;
	}

	public List<Map> getAllLayer2Configuration() throws Exception {
		List<Map> l2MapsList = new ArrayList<>();
		// A null criteria reads every configuration row.
		DataObject dObj = DataAccess.get("LAYER2CONFIGURATION", (Criteria) null);
		for (Iterator ite = dObj.getRows("LAYER2CONFIGURATION"); ite.hasNext();) {
			l2MapsList.add(toConfigMap((Row) ite.next()));
		}
		return l2MapsList;
	}

	public DataObject getLayer2Configuration(String mapName) throws Exception {
		return DataAccess.get("LAYER2CONFIGURATION", new Criteria(new Column("LAYER2CONFIGURATION", "MAPNAME"), mapName, QueryConstants.EQUAL));
	}

	public Map getLayer2ConfigurationProps(long mapId) throws Exception {
		DataObject dObj = DataAccess.get("LAYER2CONFIGURATION", mapCriteria("LAYER2CONFIGURATION", mapId));
		// Gives an empty map, not null, when the ID is unknown, so getSeedDevice then gives null.
		return dObj.isEmpty() ? new HashMap() : toConfigMap(dObj.getRow("LAYER2CONFIGURATION"));
	}

	public Map getLayer2ConfigurationProps(String mapName) throws Exception {
		DataObject dObj = getLayer2Configuration(mapName);
		return dObj.isEmpty() ? new HashMap() : toConfigMap(dObj.getRow("LAYER2CONFIGURATION"));
	}

	/** The map's id, or -1 when there is no map of that name. */
	public long getMapId(String mapName) throws Exception {
		DataObject dObj = getLayer2Configuration(mapName);
		// Reads only the first matching row.
		return dObj.isEmpty() ? -1 : (Long) dObj.getRow("LAYER2CONFIGURATION").get("MAPID");
	}

	public String getSeedDevice(long mapId) throws Exception {
		return (String) getLayer2ConfigurationProps(mapId).get("seedDevice");
	}

	public long addLayer2Configuration(String mapName, String seedDevice, int scheduleInterval, boolean autoDependency, boolean autoDiscovery) throws Exception {
		DataObject dObj = new WritableDataObject();
		Row row = new Row("LAYER2CONFIGURATION");
		row.set("MAPNAME", mapName);
		row.set("SEEDDEVICE", seedDevice);
		// The column takes a long, so the int interval is widened here.
		row.set("SCHEDULEINTERVAL", (long) scheduleInterval);
		// The creation time, in milliseconds, is the first LASTUPDATED value.
		row.set("LASTUPDATED", System.currentTimeMillis());
		row.set("AUTODEPENDENCY", autoDependency);
		row.set("AUTODISCOVERY", autoDiscovery);
		dObj.addRow(row);
		DataAccess.add(dObj);
		// MAPID is not set above; it is read back from the row once DataAccess.add has stored it.
		return (Long) row.get("MAPID");
	}

	/** The map opens in the custom layout at full zoom (MAPUSERPROPS of the map's name). */
	public void addDefaultVisualProps(long mapId, DataObject dObj) throws Exception {
		// The rows are keyed by map name, so the configuration must already be stored; they are
		// only added to dObj, which the caller writes.
		String mapName = (String) getLayer2ConfigurationProps(mapId).get("mapName");
		String[][] defaults = {{"layout", "custom"}, {"customZoom", "1.0"}};
		for (String[] prop : defaults) {
			Row row = new Row("MAPUSERPROPS");
			row.set("MAPNAME", mapName);
			row.set("PROPNAME", prop[0]);
			row.set("PROPVAL", prop[1]);
			dObj.addRow(row);
		}
	}

	public boolean addSubnetConfiguration(long mapId, String startAddr, String endAddr, String subnetMask, DataObject dObj) throws Exception {
		// Nothing is added when either end is missing; the ends are trimmed and the mask is stored
		// as given.
		if (startAddr == null || endAddr == null) {
			return false;
		}
		Row row = new Row("LAYER2SUBNETCONFIGURATION");
		row.set("MAPID", mapId);
		row.set("STARTADDRESS", startAddr.trim());
		row.set("ENDADDRESS", endAddr.trim());
		row.set("SUBNETMASK", subnetMask);
		dObj.addRow(row);
		return true;
	}

	/** Maps the SNMP credentials of these names to the map; false when none of them is known. */
	public boolean addCredentialMap(long mapId, Set<String> credSet, DataObject dObj) throws Exception {
		// One mapping row is added for each credential found, so unknown names are passed over as
		// long as at least one name is known.
		DataObject credDO = getSnmpCredentialDO(credSet.toArray(new String[0]));
		if (credDO == null || credDO.isEmpty()) {
			return false;
		}
		for (Iterator ite = credDO.getRows("CredentialManager"); ite.hasNext();) {
			Row row = new Row("LAYER2CREDENTIALMAP");
			row.set("MAPID", mapId);
			row.set("CREDENTIALID", ((Row) ite.next()).get("CREDENTIALID"));
			dObj.addRow(row);
		}
		return true;
	}

	/** discoveryProtocols: the pollers' ids, comma separated (1 CDP, 2 LLDP, 3 route, 4 ARP, 5 bridge). */
	public boolean addDiscoveryProtocolMapping(long mapId, String discoveryProtocols, DataObject dObj) throws Exception {
		// For "1, 2,,5" rows are added for 1, 2 and 5; empty pieces are skipped, and a piece that
		// is not a number throws NumberFormatException. True comes back even when no row was
		// added.
		if (discoveryProtocols == null) {
			return false;
		}
		for (String protocol : discoveryProtocols.split(",")) {
			if (protocol.trim().isEmpty()) {
				continue;
			}
			Row row = new Row("LAYER2DISCOVERYPROTOCOL");
			row.set("MAPID", mapId);
			row.set("PROTOCOLID", Integer.parseInt(protocol.trim()));
			dObj.addRow(row);
		}
		return true;
	}

	public int editLayer2Map(String mapName, String seedDevice, String scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, Boolean autoDependency, Boolean autoDiscovery) throws Exception {
		// Returns -1 when no map has this name, and 1 once the update is written.
		DataObject dObj = getLayer2Configuration(mapName);
		if (dObj.isEmpty()) {
			return -1;
		}
		Row confRow = dObj.getRow("LAYER2CONFIGURATION");
		long mapId = (Long) confRow.get("MAPID");
		// The seed device and the two flags are always written as passed, even when null; the
		// interval is written only when given.
		confRow.set("SEEDDEVICE", seedDevice);
		if (scheduleInterval != null) {
			confRow.set("SCHEDULEINTERVAL", Long.parseLong(scheduleInterval));
		}
		confRow.set("AUTODEPENDENCY", autoDependency);
		confRow.set("AUTODISCOVERY", autoDiscovery);
		dObj.updateRow(confRow);
		if (startAddr != null && endAddr != null) {
			// These deletes run at once through DataAccess, while the new rows wait in dObj until
			// the update below, so a -1 returned further down comes after the old rows are gone.
			DataAccess.delete("LAYER2SUBNETCONFIGURATION", mapCriteria("LAYER2SUBNETCONFIGURATION", mapId));
			addSubnetConfiguration(mapId, startAddr, endAddr, subnetMask != null ? subnetMask : "255.255.255.0", dObj);
		}
		// An empty credential set keeps the current mapping.
		if (!credSet.isEmpty()) {
			DataAccess.delete("LAYER2CREDENTIALMAP", mapCriteria("LAYER2CREDENTIALMAP", mapId));
			if (!addCredentialMap(mapId, credSet, dObj)) {
				return -1;
			}
		}
		// A null protocol list keeps the current protocols, while an empty string clears them and
		// adds none.
		if (discoveryProtocols != null) {
			DataAccess.delete("LAYER2DISCOVERYPROTOCOL", mapCriteria("LAYER2DISCOVERYPROTOCOL", mapId));
			addDiscoveryProtocolMapping(mapId, discoveryProtocols, dObj);
		}
		// Writes the changed configuration row and all the new rows together.
		DataAccess.update(dObj);
		return 1;
	}

	public void deleteLayer2Map(long mapId) throws Exception {
		// The name is read first because MAPUSERPROPS is keyed by it and the configuration row is
		// deleted below.
		String mapName = (String) getLayer2ConfigurationProps(mapId).get("mapName");
		deleteLayer2Entries(mapId);
		// LAYER2CONFIGURATION is deleted last, after the rows that hang off its MAPID.
		for (String table : new String[] {"LAYER2MAPPING", "LAYER2DIFFMAPPING", "LAYER2SUBNETCONFIGURATION", "LAYER2CREDENTIALMAP", "LAYER2DISCOVERYPROTOCOL", "LAYER2CONFIGURATION"}) {
			DataAccess.delete(table, mapCriteria(table, mapId));
		}
		if (mapName != null) {
			DataAccess.delete("MAPUSERPROPS", new Criteria(new Column("MAPUSERPROPS", "MAPNAME"), mapName, QueryConstants.EQUAL));
		}
	}

	public void deleteLayer2Map(Long[] mapIdArr) throws Exception {
		for (Long mapId : mapIdArr) {
			// Skips -1, the value getMapId gives for an unknown name.
			if (mapId != -1) {
				deleteLayer2Map(mapId);
			}
		}
	}

	/** Empties what the map's last run found, before it is polled again (the drawn links stay until the new run redraws them). */
	public void deleteLayer2Entries(long mapId) throws Exception {
		// LAYER2MAPPING is not in ENTRYTABLES, so the drawn links stay.
		for (String table : ENTRYTABLES) {
			DataAccess.delete(table, mapCriteria(table, mapId));
		}
	}

	public DataObject getSnmpCredentialDO(String[] credNames) throws Exception {
		return DiscoveryUtil.getInstance().getSnmpCredentials(credNames);
	}

	public List getCredentialArray(long mapId) throws Exception {
		List credList = new ArrayList();
		// Gets the map's credential names by joining on CREDENTIALID.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT CredentialManager.CREDENTIALNAME FROM LAYER2CREDENTIALMAP INNER JOIN CredentialManager ON CredentialManager.CREDENTIALID=LAYER2CREDENTIALMAP.CREDENTIALID WHERE LAYER2CREDENTIALMAP.MAPID=?")) {
			ps.setLong(1, mapId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					credList.add(rs.getString(1));
				}
			}
		}
		return credList;
	}

	public DataObject getCredentialDO(long mapId) throws Exception {
		List credList = getCredentialArray(mapId);
		// The stored names are looked up again to get the full credentials.
		return getSnmpCredentialDO((String[]) credList.toArray(new String[credList.size()]));
	}

	public List<Properties> getSubnetIpRange(long mapId) throws Exception {
		List<Properties> props = new ArrayList<>();
		DataObject dObj = DataAccess.get("LAYER2SUBNETCONFIGURATION", mapCriteria("LAYER2SUBNETCONFIGURATION", mapId));
		for (Iterator ite = dObj.getRows("LAYER2SUBNETCONFIGURATION"); ite.hasNext();) {
			Row row = (Row) ite.next();
			Properties prop = new Properties();
			prop.setProperty("startAddress", (String) row.get("STARTADDRESS"));
			prop.setProperty("endAddress", (String) row.get("ENDADDRESS"));
			// String.valueOf turns a null mask into the text "null".
			prop.setProperty("subnetMask", String.valueOf(row.get("SUBNETMASK")));
			props.add(prop);
		}
		return props;
	}

	public List<Integer> getLayer2DiscoveryProtocols(long mapId) throws Exception {
		List<Integer> protocols = new ArrayList<>();
		DataObject dObj = DataAccess.get("LAYER2DISCOVERYPROTOCOL", mapCriteria("LAYER2DISCOVERYPROTOCOL", mapId));
		for (Iterator ite = dObj.getRows("LAYER2DISCOVERYPROTOCOL"); ite.hasNext();) {
			protocols.add(((Number) ((Row) ite.next()).get("PROTOCOLID")).intValue());
		}
		return protocols;
	}

	/** Adds the rows a poller collected for a device to the device's data object (written once all its pollers end). */
	public void updateCacheToDO(List<Map> mapsList, int discType, Layer2SnmpDevice l2SnmpDevice, DataObject dObj) throws Exception {
		for (Map rowMap : mapsList) {
			// discType indexes DISCTABLES: types 1 and 2 both go to LAYER2NEIGHBOUR, and index 0
			// has no table.
			Row row = new Row(DISCTABLES[discType]);
			for (Object o : rowMap.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Each key becomes its column name in upper case, so "endPhysAddress" fills
				// ENDPHYSADDRESS.
				row.set(entry.getKey().toString().toUpperCase(), entry.getValue());
			}
			// CDP and LLDP rows share one table, so DISCTYPE tells them apart.
			if (discType <= 2) {
				row.set("DISCTYPE", discType);
			}
			dObj.addRow(row);
			// ARP rows also record MAC to IP in the cache of the device's map; a MAC seen twice
			// keeps the last IP.
			if (discType == 4) {
				Layer2Cache.getInstance().getMacVsIPMap(l2SnmpDevice.getMapId()).put((String) rowMap.get("endPhysAddress"), (String) rowMap.get("endNetAddress"));
			}
		}
	}

	public void addDOToDB(DataObject dObj) {
		try {
			// A failed add is logged and not thrown, so the caller carries on.
			DataAccess.add(dObj);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2DBHandler: Error Occurred while adding the discovered rows", ex);
		}
	}

	/** The interface addresses of the map's routers (ARP entries of type other(1) are the router's own), each to its router's address. */
	public Properties getRouterIntfProp(long mapId) throws Exception {
		Properties props = new Properties();
		// Counts only ARP rows of type '1' on devices of TYPE 17, and leaves out each device's own
		// address.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT LAYER2ARP.ENDNETADDRESS, LAYER2ARP.DEVICEADDRESS FROM LAYER2ARP INNER JOIN LAYER2DEVICES ON LAYER2DEVICES.MAPID=LAYER2ARP.MAPID AND LAYER2DEVICES.DEVICEADDRESS=LAYER2ARP.DEVICEADDRESS WHERE LAYER2ARP.MAPID=? AND LAYER2DEVICES.TYPE=17 AND LAYER2ARP.TYPE='1' AND LAYER2ARP.ENDNETADDRESS<>LAYER2ARP.DEVICEADDRESS")) {
			ps.setLong(1, mapId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// An interface address found on two routers keeps the last router read.
					props.setProperty(rs.getString(1), rs.getString(2));
				}
			}
		}
		return props;
	}

	public Set getRouterInterface(long mapId) throws Exception {
		// Keeps only the interface addresses, in the order they were read.
		return new LinkedHashSet(getRouterIntfProp(mapId).keySet());
	}

	/** The neighbours, next hops and ARP entries that the devices of this level found: the devices of the next level. */
	public Set getNextLevelDevices(long mapId, int level) throws Exception {
		Set nextLevelSet = new LinkedHashSet();
		// Route rows count only with route type 4, whose next hop is another router; the route and
		// ARP parts select NULL as the type, and UNION drops repeated pairs.
		String query = "SELECT ENDNODEADDRESS, ENDNODETYPE FROM LAYER2NEIGHBOUR WHERE MAPID=? AND LEVEL=? UNION SELECT ROUTENEXTHOP, NULL FROM LAYER2ROUTE WHERE MAPID=? AND LEVEL=? AND ROUTETYPE=4 UNION SELECT ENDNETADDRESS, NULL FROM LAYER2ARP WHERE MAPID=? AND LEVEL=?";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			// Each of the three parts takes mapId then level, so i = 0, 1, 2 fill parameters 1-2,
			// 3-4 and 5-6.
			for (int i = 0; i < 3; i++) {
				ps.setLong(2 * i + 1, mapId);
				ps.setInt(2 * i + 2, level);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Drops null addresses and neighbours whose type is in the ignore list.
					if (rs.getString(1) != null && !Layer2DiscoveryHandler.layer2DeviceTypesToIgnore.contains(rs.getString(2))) {
						nextLevelSet.add(rs.getString(1));
					}
				}
			}
		}
		return nextLevelSet;
	}

	/** The devices at either end of the map's links (discovery passes over those already managed). */
	public List<String> getDevicesToDiscover(long mapId) throws Exception {
		List<String> deviceList = new ArrayList<>();
		// UNION lists each address once, even when it is at both ends of links.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT FROMNODEADDRESS FROM LAYER2MAPPING WHERE MAPID=? UNION SELECT ENDNODEADDRESS FROM LAYER2MAPPING WHERE MAPID=?")) {
			ps.setLong(1, mapId);
			ps.setLong(2, mapId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					deviceList.add(rs.getString(1));
				}
			}
		}
		return deviceList;
	}

	/** Each end node of the map's links to the node it hangs from. */
	public Map getParentMap(long mapId) throws Exception {
		Map parentMap = new HashMap();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ENDNODEADDRESS, FROMNODEADDRESS FROM LAYER2MAPPING WHERE MAPID=?")) {
			ps.setLong(1, mapId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A node with more than one parent keeps the last row read.
					parentMap.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		return parentMap;
	}

	public Map getParentMap(long mapId, List<String> deviceList) throws Exception {
		Map parentMap = getParentMap(mapId);
		// Removing keys from keySet removes their entries, leaving only the end nodes in
		// deviceList.
		parentMap.keySet().retainAll(deviceList);
		return parentMap;
	}
}
