package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layer-2 maps: the view settings a user gives a map (layout and its spacing, zoom of each layout),
 * kept in MAPUSERPROPS, and the places of the map's nodes (MapSymbol X, Y); and the state of each map's
 * layer-2 discovery run (its credentials, ranges, pollers still running, devices done) and the SNMP
 * walks' helpers.
 */
public class Layer2Util {

	private static Layer2Util layer2Util = null;

	public static synchronized Layer2Util getInstance() {
		if (layer2Util == null) {
			layer2Util = new Layer2Util();
		}
		return layer2Util;
	}

	/** The map's view settings, name to value; empty when it has none. */
	public Map getVisualProps(String mapName) {
		Map props = new LinkedHashMap();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT PROPNAME, PROPVAL FROM MAPUSERPROPS WHERE MAPNAME=?")) {
			ps.setString(1, mapName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					props.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Util:: getVisualProps " + mapName, ex);
		}
		return props;
	}

	public boolean updateVisualProps(String mapName, Properties visualProps) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO MAPUSERPROPS (MAPNAME, PROPNAME, PROPVAL) VALUES (?, ?, ?) ON CONFLICT (MAPNAME, PROPNAME) DO UPDATE SET PROPVAL=EXCLUDED.PROPVAL")) {
			for (String name : visualProps.stringPropertyNames()) {
				ps.setString(1, mapName);
				ps.setString(2, name);
				ps.setString(3, visualProps.getProperty(name));
				ps.executeUpdate();
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Util:: updateVisualProps " + mapName, ex);
			return false;
		}
	}

	/** Keeps the zoom of the map in that layout (setting "<layout>Zoom"). */
	public boolean updateLayer2Zoom(String mapName, String layout, double zoom) {
		Properties props = new Properties();
		props.setProperty(layout + "Zoom", String.valueOf(zoom));
		return updateVisualProps(mapName, props);
	}

	/** Moves the map's nodes: device name to its properties x and y. */
	public boolean updateLayer2Coordinates(String mapName, String layout, Map coordinates) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("UPDATE MapSymbol SET X=?, Y=? WHERE MAPNAME=? AND NAME=?")) {
			for (Object o : coordinates.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				Properties prop = (Properties) entry.getValue();
				ps.setInt(1, (int) Double.parseDouble(String.valueOf(prop.get("x"))));
				ps.setInt(2, (int) Double.parseDouble(String.valueOf(prop.get("y"))));
				ps.setString(3, mapName);
				ps.setString(4, String.valueOf(entry.getKey()));
				ps.executeUpdate();
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Util:: updateLayer2Coordinates " + mapName, ex);
			return false;
		}
	}

	// ---- Layer-2 discovery: what each map's run keeps while its levels are polled ----

	/** The discovery's rules that tell a device's type from its system OID. */
	public FoundFilterList fFilterList = DBServer.filterList;

	private Map<Long, ScheduledFuture> scheduledFutures = new ConcurrentHashMap<>();
	private Map<Long, Map> mapConfigProps = new ConcurrentHashMap<>();
	private Map<Long, DataObject> credentialDOs = new ConcurrentHashMap<>();
	private Map<Long, List<Properties>> subnetDeviceList = new ConcurrentHashMap<>();
	private Map<Long, List<Integer>> mapIdVsPollerPerDevice = new ConcurrentHashMap<>();
	private Map<Long, Integer> mapIdVsPollerCount = new ConcurrentHashMap<>();
	private Map<Long, Set<String>> completedList = new ConcurrentHashMap<>();
	private Map<Long, AtomicInteger> remainingCount = new ConcurrentHashMap<>();
	private Map<Long, CountDownLatch> levelLatch = new ConcurrentHashMap<>();
	private Map<Long, Map<String, Map<String, String>>> intfMap = new ConcurrentHashMap<>();
	private Map<Long, Map<String, Map<String, String>>> portVsIfIndexMap = new ConcurrentHashMap<>();
	private Map<Long, Properties> routerIntfProps = new ConcurrentHashMap<>();
	private Map<Long, Map<String, String>> sysNameVsAddress = new ConcurrentHashMap<>();
	private Map<Long, Set<String>> lldpSysNames = new ConcurrentHashMap<>();

	public void setScheduledFuture(long mapId, ScheduledFuture scheduleFuture) {
		scheduledFutures.put(mapId, scheduleFuture);
	}

	public void removeScheduledFuture(long mapId) {
		ScheduledFuture scheduleFuture = scheduledFutures.remove(mapId);
		if (scheduleFuture != null) {
			scheduleFuture.cancel(false);
		}
	}

	public void initializeCache(long mapId) {
		Layer2Cache.getInstance().clear(mapId);
		sysNameVsAddress.put(mapId, new ConcurrentHashMap<>());
		lldpSysNames.put(mapId, Collections.synchronizedSet(new HashSet<>()));
		routerIntfProps.put(mapId, new Properties());
		intfMap.put(mapId, new ConcurrentHashMap<>());
		portVsIfIndexMap.put(mapId, new ConcurrentHashMap<>());
	}

	public void clearCache(long mapId) {
		Layer2Cache.getInstance().clear(mapId);
		for (Map cache : new Map[] {mapConfigProps, credentialDOs, subnetDeviceList, mapIdVsPollerPerDevice, mapIdVsPollerCount, completedList, remainingCount, levelLatch, intfMap, portVsIfIndexMap, routerIntfProps, sysNameVsAddress, lldpSysNames}) {
			cache.remove(mapId);
		}
	}

	public void setMapConfigProps(long mapId, Map configProps) {
		mapConfigProps.put(mapId, configProps);
	}

	public void setCredentialDO(long mapId, DataObject credDO) {
		if (credDO != null) {
			credentialDOs.put(mapId, credDO);
		}
	}

	public DataObject getCredentialDO(long mapId) {
		return credentialDOs.get(mapId);
	}

	public void setSubnetDeviceList(long mapId, List<Properties> props) {
		subnetDeviceList.put(mapId, props);
	}

	public void setMapIdVsPollerPerDevice(long mapId, List<Integer> discProtocolList) {
		mapIdVsPollerPerDevice.put(mapId, discProtocolList);
	}

	public List<Integer> getMapIdVsPollerPerDevice(long mapId) {
		return mapIdVsPollerPerDevice.getOrDefault(mapId, Collections.emptyList());
	}

	public void setMapIdVsPollerCount(long mapId, int pollerCount) {
		mapIdVsPollerCount.put(mapId, pollerCount);
	}

	public Integer getMapIdVsPollerCount(long mapId) {
		return mapIdVsPollerCount.getOrDefault(mapId, 0);
	}

	public void addCompletedList(long mapId, Set deviceList) {
		completedList.put(mapId, Collections.synchronizedSet(deviceList));
	}

	public void addToCompletedSet(long mapId, String address) {
		completedList.computeIfAbsent(mapId, k -> Collections.synchronizedSet(new HashSet<>())).add(address);
	}

	public boolean isAlreadyDone(long mapId, String address) {
		Set<String> done = completedList.get(mapId);
		return done != null && done.contains(address);
	}

	/** The pollers still to finish on this level (devices times pollers per device) and the latch of its devices. */
	public void setRemainingCount(long mapId, int count, CountDownLatch cDownLatch) {
		remainingCount.put(mapId, new AtomicInteger(count));
		levelLatch.put(mapId, cDownLatch);
	}

	public int getRemainingCount(long mapId) {
		AtomicInteger count = remainingCount.get(mapId);
		return count == null ? 0 : count.get();
	}

	/** One poller of a device finished. */
	public void decRemainingCount(long mapId) {
		decRemainingCount(mapId, 1, false);
	}

	/** count pollers finished; deviceDone when that ends the device's polling on this level. */
	public void decRemainingCount(long mapId, Integer count, boolean deviceDone) {
		AtomicInteger remaining = remainingCount.get(mapId);
		if (remaining != null) {
			remaining.addAndGet(-count);
		}
		if (deviceDone) {
			decLevelRemainingCount(mapId);
		}
	}

	/** All pollers of a device finished: one device less for the level's latch. */
	public void decLevelRemainingCount(long mapId) {
		CountDownLatch cDownLatch = levelLatch.get(mapId);
		if (cDownLatch != null) {
			cDownLatch.countDown();
		}
	}

	/** The next level's devices less the router interfaces, those already polled and the LLDP neighbours known only by name. */
	public Set removeElems(long mapId, Set nextLevelSet, Set routerIntfList) {
		Set deviceList = new LinkedHashSet(nextLevelSet);
		if (routerIntfList != null) {
			deviceList.removeAll(routerIntfList);
		}
		Set<String> names = lldpSysNames.get(mapId);
		for (Iterator ite = deviceList.iterator(); ite.hasNext();) {
			String address = String.valueOf(ite.next());
			if (isAlreadyDone(mapId, address) || (names != null && names.contains(address))) {
				ite.remove();
			}
		}
		return deviceList;
	}

	private static long ipToLong(String address) {
		String[] octets = address.trim().split("\\.");
		if (octets.length != 4) {
			return -1;
		}
		long value = 0;
		for (String octet : octets) {
			if (!octet.matches("\\d{1,3}") || Integer.parseInt(octet) > 255) {
				return -1;
			}
			value = value * 256 + Integer.parseInt(octet);
		}
		return value;
	}

	/** Whether the address lies in one of the map's address ranges. */
	public boolean isInTheSubnetRange(long mapId, String address) {
		long ip = ipToLong(address);
		List<Properties> ranges = subnetDeviceList.get(mapId);
		if (ip == -1 || ranges == null) {
			return false;
		}
		for (Properties range : ranges) {
			if (ip >= ipToLong(range.getProperty("startAddress")) && ip <= ipToLong(range.getProperty("endAddress"))) {
				return true;
			}
		}
		return false;
	}

	/** Whether the address was learnt from an ARP table of this map. */
	public boolean isArpDevices(long mapId, String address) {
		return Layer2Cache.getInstance().getMacVsIPMap(mapId).containsValue(address);
	}

	private void storeDevice(long mapId, String address, String sysName, int type, int level, String status) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO LAYER2DEVICES (MAPID, DEVICEADDRESS, SYSNAME, TYPE, LEVEL, STATUS) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (MAPID, DEVICEADDRESS) DO UPDATE SET SYSNAME=EXCLUDED.SYSNAME, TYPE=EXCLUDED.TYPE, LEVEL=EXCLUDED.LEVEL, STATUS=EXCLUDED.STATUS")) {
			ps.setLong(1, mapId);
			ps.setString(2, address);
			ps.setString(3, sysName);
			ps.setInt(4, type);
			ps.setInt(5, level);
			ps.setString(6, status);
			ps.executeUpdate();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Util:: storeDevice " + address, ex);
		}
	}

	/** No credential of the map answered and the device does not answer a ping either. */
	public void setDeviceNotReachable(long mapId, String address) {
		storeDevice(mapId, address, null, -1, -1, "NotReachable");
	}

	/** Another address of the map already answered with the device's system name. */
	public void setMultipleIPAddress(long mapId, String address) {
		storeDevice(mapId, address, null, -1, -1, "SysnameExist");
	}

	/** Keeps what the poll found out about the device: its name, router (17), switch (18) or other (19) and its level. */
	public void updateDeviceProps(Layer2SnmpDevice l2SnmpDevice) {
		storeDevice(l2SnmpDevice.getMapId(), l2SnmpDevice.getTargetHost(), l2SnmpDevice.getSysName(), l2SnmpDevice.getType(), l2SnmpDevice.getPollingLevel(), "Polled");
	}

	private void setTarget(SnmpTarget target, Layer2SnmpDevice l2SnmpDevice) {
		target.setTargetHost(l2SnmpDevice.getTargetHost());
		target.setTargetPort(l2SnmpDevice.getPort());
		target.setCommunity(l2SnmpDevice.getCommunity());
		target.setSnmpVersion(l2SnmpDevice.getVersion());
		target.setTimeout(l2SnmpDevice.getTimeout());
		target.setRetries(l2SnmpDevice.getRetries());
	}

	public SnmpTarget getSnmpTarget(Layer2SnmpDevice l2SnmpDevice) {
		SnmpTarget target = new SnmpTarget();
		setTarget(target, l2SnmpDevice);
		return target;
	}

	public SnmpRequestServer getSnmpRequestServer(Layer2SnmpDevice l2SnmpDevice) {
		SnmpRequestServer reqSvr = new SnmpRequestServer();
		setTarget(reqSvr, l2SnmpDevice);
		return reqSvr;
	}

	public void removeResultListener(ResultListener resultListener, SnmpRequestServer reqSvr) {
		reqSvr.removeResultListener(resultListener);
	}

	/**
	 * The device with the first of the SNMP credentials that it answers (its sysName), or null when
	 * none answers. A second address of a device already polled in this map carries the error
	 * "SysnameExist".
	 */
	public Layer2SnmpDevice getLayer2SnmpDevice(long mapId, String address, DataObject credDO) throws Exception {
		if (credDO == null) {
			return null;
		}
		for (Iterator ite = credDO.getRows("SnmpCredentialDetails"); ite.hasNext();) {
			Row credRow = (Row) ite.next();
			Layer2SnmpDevice l2SnmpDevice = new Layer2SnmpDevice(mapId, address);
			l2SnmpDevice.setCommunity((String) credRow.get("READCOMMUNITY"));
			l2SnmpDevice.setVersion("v1".equalsIgnoreCase(String.valueOf(credRow.get("VERSION"))) ? 0 : 1);
			if (credRow.get("PORT") != null) {
				l2SnmpDevice.setPort(((Number) credRow.get("PORT")).intValue());
			}
			if (credRow.get("TIMEOUT") != null) {
				l2SnmpDevice.setTimeout(((Number) credRow.get("TIMEOUT")).intValue());
			}
			if (credRow.get("RETRIES") != null) {
				l2SnmpDevice.setRetries(((Number) credRow.get("RETRIES")).intValue());
			}
			SnmpTarget target = getSnmpTarget(l2SnmpDevice);
			target.setObjectID(".1.3.6.1.2.1.1.5.0");
			String sysName = target.snmpGet();
			target.releaseResources();
			if (sysName == null) {
				continue;
			}
			l2SnmpDevice.setSysName(sysName);
			Map<String, String> names = sysNameVsAddress.get(mapId);
			if (names != null) {
				String other = names.putIfAbsent(sysName, address);
				if (other != null && !other.equals(address)) {
					l2SnmpDevice.setError("SysnameExist");
				}
			}
			return l2SnmpDevice;
		}
		return null;
	}

	/** A router forwards IP (ipForwarding 1). */
	public boolean isRouterDevice(SnmpTarget target, String address, boolean isSeedDevice) {
		target.setObjectID(".1.3.6.1.2.1.4.1.0");
		boolean isRouter = "1".equals(target.snmpGet());
		OpManagerLogger.printLog(4, "Layer2Util:: isRouterDevice " + address + (isSeedDevice ? " (seed device)" : "") + " " + isRouter);
		return isRouter;
	}

	/** A switch has bridge ports (dot1dBaseNumPorts above 0). */
	public boolean isSwitchDevice(SnmpTarget target) {
		target.setObjectID(".1.3.6.1.2.1.17.1.2.0");
		String numPorts = target.snmpGet();
		return numPorts != null && isNumeric(numPorts.trim()) && Integer.parseInt(numPorts.trim()) > 0;
	}

	public void setIntfMap(long mapId, String address, Map<String, String> ifIndexVsName) {
		intfMap.computeIfAbsent(mapId, k -> new ConcurrentHashMap<>()).put(address, ifIndexVsName);
	}

	public Map<String, String> getIntfMapForDevice(long mapId, String address) {
		Map<String, Map<String, String>> devices = intfMap.get(mapId);
		return devices == null ? null : devices.get(address);
	}

	public void setPortVsIfIndexMap(long mapId, String address, Map portVsIfIndex) {
		portVsIfIndexMap.computeIfAbsent(mapId, k -> new ConcurrentHashMap<>()).put(address, portVsIfIndex);
	}

	public Map<String, String> getPortVsIfIndexMapForDevice(long mapId, String address) {
		Map<String, Map<String, String>> devices = portVsIfIndexMap.get(mapId);
		return devices == null ? null : devices.get(address);
	}

	public void setRouterIntfProps(long mapId, Properties props) {
		routerIntfProps.put(mapId, props);
	}

	/** The address of the router this interface address belongs to, or the address itself. */
	public String getRouterIntfAddress(long mapId, String address) {
		Properties props = routerIntfProps.get(mapId);
		return props == null ? address : props.getProperty(address, address);
	}

	public boolean isRouterInterface(long mapId, String address) {
		Properties props = routerIntfProps.get(mapId);
		return props != null && address != null && props.containsKey(address);
	}

	/** An LLDP neighbour known only by its system name. */
	public void setLLDPSysName(long mapId, String sysName) {
		lldpSysNames.computeIfAbsent(mapId, k -> Collections.synchronizedSet(new HashSet<>())).add(sysName);
	}

	public boolean isNumeric(String value) {
		return value != null && value.matches("-?\\d+");
	}

	private SnmpVarBind varBindAt(Vector varBindsVec, int index) {
		return (SnmpVarBind) varBindsVec.elementAt(index);
	}

	/** The rows of the response whose first column still lies in the first requested column. */
	public int getVarBindsCountInSubTree(Vector varBindsVec, SnmpOID[] oidList) {
		int count = 0;
		for (int i = 0; i < varBindsVec.size(); i += oidList.length) {
			if (!SnmpTarget.isInSubTree(oidList[0], varBindAt(varBindsVec, i).getObjectID())) {
				break;
			}
			count++;
		}
		return count;
	}

	/** Whether the last whole row of a bulk response still lies in the requested columns (the walk goes on). */
	public boolean isInSubTree(Vector varBindsVec, SnmpOID[] oidList) {
		int rows = varBindsVec.size() / oidList.length;
		if (rows == 0) {
			return false;
		}
		int lastRow = (rows - 1) * oidList.length;
		for (int i = 0; i < oidList.length; i++) {
			if (!SnmpTarget.isInSubTree(oidList[i], varBindAt(varBindsVec, lastRow + i).getObjectID())) {
				return false;
			}
		}
		return true;
	}

	/** Whether a get-next response (one row) still lies in the requested columns. */
	public boolean isInSubTreeForGetNext(Vector varBindsVec, SnmpOID[] oidList) {
		return varBindsVec.size() >= oidList.length && isInSubTree(new Vector(varBindsVec.subList(0, oidList.length)), oidList);
	}

	/** The OIDs of the response's last row: where the next request of the walk starts. */
	public SnmpOID[] getResendOidsList(Vector varBindsVec, SnmpOID[] oidList) {
		SnmpOID[] resendOids = new SnmpOID[oidList.length];
		int lastRow = varBindsVec.size() - oidList.length;
		for (int i = 0; i < oidList.length; i++) {
			resendOids[i] = varBindAt(varBindsVec, lastRow + i).getObjectID();
		}
		return resendOids;
	}

	/** The rows a table walk gave: the fewest values of any of its columns. */
	public int getCollectedRowCount(SnmpVarBind[][] varBinds, int columnCount) {
		int rows = Integer.MAX_VALUE;
		for (int i = 0; i < columnCount && i < varBinds.length; i++) {
			int count = 0;
			while (varBinds[i] != null && count < varBinds[i].length && varBinds[i][count] != null) {
				count++;
			}
			rows = Math.min(rows, count);
		}
		return rows == Integer.MAX_VALUE ? 0 : rows;
	}

	/** A CDP cache address in hex octets (0a:00:00:01) as a dotted IP address. */
	public String convertToIpAddress(String hexAddress) {
		String[] octets = hexAddress.trim().split(":");
		if (octets.length != 4) {
			return hexAddress;
		}
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < octets.length; i++) {
			address.append(i > 0 ? "." : "").append(Integer.parseInt(octets[i], 16));
		}
		return address.toString();
	}

	/**
	 * The kind of neighbour from its capabilities in hex octets: the four octets of CDP (router 0x01,
	 * bridges 0x02/0x04, switch 0x08, host 0x10) or the LLDP bits (bridge, access point, router,
	 * telephone, station from the first octet's high bits down).
	 */
	public String getStringCapabilityForCdp(String capability) {
		String[] octets = capability == null ? new String[0] : capability.trim().split(":");
		long bits = 0;
		for (String octet : octets) {
			if (!octet.isEmpty()) {
				bits = bits * 256 + Integer.parseInt(octet, 16);
			}
		}
		if (octets.length == 4) {
			return (bits & 0x01) != 0 ? "Router" : (bits & 0x0E) != 0 ? "Switch" : (bits & 0x10) != 0 ? "Host" : "Unknown";
		}
		long first = octets.length == 0 ? 0 : bits >> (8 * (octets.length - 1));
		return (first & 0x08) != 0 ? "Router" : (first & 0x20) != 0 ? "Switch" : (first & 0x10) != 0 ? "AccessPoint" : (first & 0x04) != 0 ? "Telephone" : (first & 0x01) != 0 ? "Host" : "Unknown";
	}

	/** A bridge table address that came without value: the MAC of the entry's index (the OID's last six arcs). */
	public String getFdbAddressValue(String tagString) {
		String oid = tagString.split("\n")[0];
		oid = oid.substring(oid.indexOf(':') + 1).trim();
		String[] arcs = oid.split("\\.");
		StringBuilder mac = new StringBuilder();
		for (int i = Math.max(0, arcs.length - 6); i < arcs.length; i++) {
			mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", Integer.parseInt(arcs[i])));
		}
		return mac.toString();
	}

	// ---- Layer-2 maps as the screens and the REST API read them ----

	/** The map's configuration under the names the add/edit operations take; empty when there is no such map. */
	public Map getCompleteL2Configuration(String mapName) throws Exception {
		Map l2Config = new LinkedHashMap();
		Map configProps = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapName);
		if (configProps.isEmpty()) {
			return l2Config;
		}
		long mapId = (Long) configProps.get("mapId");
		l2Config.put("mapName", configProps.get("mapName"));
		l2Config.put("seedDevice", configProps.get("seedDevice"));
		l2Config.put("scheduleInterval", configProps.get("scheduleInterval"));
		l2Config.put("lastUpdated", configProps.get("lastUpdated"));
		l2Config.put("autoDependency", configProps.get("autoDependency"));
		l2Config.put("autoDiscovery", configProps.get("autoDiscovery"));
		List<Properties> ranges = Layer2DBHandler.getInstance().getSubnetIpRange(mapId);
		if (!ranges.isEmpty()) {
			l2Config.put("startAddr", ranges.get(0).getProperty("startAddress"));
			l2Config.put("endAddr", ranges.get(0).getProperty("endAddress"));
			l2Config.put("subnetMask", ranges.get(0).getProperty("subnetMask"));
		}
		l2Config.put("credentialName", String.join(",", Layer2DBHandler.getInstance().getCredentialArray(mapId)));
		StringBuilder protocols = new StringBuilder();
		for (Integer protocol : Layer2DBHandler.getInstance().getLayer2DiscoveryProtocols(mapId)) {
			protocols.append(protocols.length() > 0 ? "," : "").append(protocol);
		}
		l2Config.put("discProtocols", protocols.toString());
		return l2Config;
	}

	/** The map drawn (the dashboard widget): null when it has no links yet. */
	public Map getDiscoveredLayer2Mapping(String mapName) throws Exception {
		Map l2Map = getDiscoveredLayer2Mapping(mapName, null, true, false, false);
		return l2Map.isEmpty() ? null : l2Map;
	}

	/**
	 * The map drawn from its last run: its nodes (address, managed name, type, level, place) and
	 * links, the layout (layOut, else the one kept for the map; kept for it with updateProps) and
	 * the view settings; with isUpdate also the nodes the last run added and removed. Empty when
	 * the map has no links.
	 */
	public Map getDiscoveredLayer2Mapping(String mapName, String layOut, boolean isWidget, boolean isUpdate, boolean updateProps) throws Exception {
		Map l2Map = new LinkedHashMap();
		Map configProps = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapName);
		if (configProps.isEmpty()) {
			return l2Map;
		}
		long mapId = (Long) configProps.get("mapId");
		List<Map> links = new java.util.ArrayList<>();
		Map<String, Map> nodes = new LinkedHashMap<>();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT FROMNODEADDRESS, FROMNODEPORT, ENDNODEADDRESS, ENDNODETYPE, LEVEL FROM LAYER2MAPPING WHERE MAPID=? ORDER BY LEVEL, FROMNODEADDRESS, ENDNODEADDRESS")) {
			ps.setLong(1, mapId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map link = new LinkedHashMap();
					link.put("source", rs.getString(1));
					link.put("port", rs.getString(2));
					link.put("target", rs.getString(3));
					links.add(link);
					nodes.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap()).putIfAbsent("level", rs.getInt(5));
					Map end = nodes.computeIfAbsent(rs.getString(3), k -> new LinkedHashMap());
					end.put("level", rs.getInt(5) + 1);
					end.put("type", rs.getString(4));
				}
			}
		}
		if (links.isEmpty()) {
			return l2Map;
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT t.NAME, m.DISPLAYNAME, m.STATUS, s.X, s.Y FROM TopoObject t LEFT JOIN ManagedObject m ON m.NAME=t.NAME LEFT JOIN MapSymbol s ON s.MAPNAME=? AND s.NAME=? WHERE t.IPADDRESS=?")) {
			for (Map.Entry<String, Map> node : nodes.entrySet()) {
				node.getValue().put("ipAddress", node.getKey());
				ps.setString(1, mapName);
				ps.setString(2, node.getKey());
				ps.setString(3, node.getKey());
				try (ResultSet rs = ps.executeQuery()) {
					boolean isManaged = rs.next();
					node.getValue().put("isManaged", isManaged);
					if (isManaged) {
						node.getValue().put("name", rs.getString(1));
						node.getValue().put("displayName", rs.getString(2));
						node.getValue().put("status", rs.getObject(3));
						node.getValue().put("x", rs.getObject(4));
						node.getValue().put("y", rs.getObject(5));
					}
				}
			}
		}
		Map visualProps = getVisualProps(mapName);
		if (updateProps && layOut != null) {
			Properties layoutProp = new Properties();
			layoutProp.setProperty("layout", layOut);
			updateVisualProps(mapName, layoutProp);
			visualProps.put("layout", layOut);
		}
		l2Map.put("mapName", mapName);
		l2Map.put("seedDevice", configProps.get("seedDevice"));
		l2Map.put("lastUpdated", configProps.get("lastUpdated"));
		l2Map.put("layout", layOut != null ? layOut : visualProps.get("layout"));
		l2Map.put("isWidget", isWidget);
		l2Map.put("nodes", new java.util.ArrayList(nodes.values()));
		l2Map.put("links", links);
		l2Map.put("visualProps", visualProps);
		if (isUpdate) {
			List added = new java.util.ArrayList();
			List removed = new java.util.ArrayList();
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT DEVICEADDRESS, ACTION FROM LAYER2DIFFMAPPING WHERE MAPID=? AND TIME=(SELECT MAX(TIME) FROM LAYER2DIFFMAPPING WHERE MAPID=?)")) {
				ps.setLong(1, mapId);
				ps.setLong(2, mapId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						(rs.getInt(2) == 1 ? added : removed).add(rs.getString(1));
					}
				}
			}
			l2Map.put("addedDevices", added);
			l2Map.put("removedDevices", removed);
		}
		return l2Map;
	}

	/** Sends the map drawn as a Visio drawing (VDX: a shape a node, a connector a link); false when the map has no links. */
	public boolean exportToVisio(String mapName, javax.servlet.http.HttpServletResponse response, javax.servlet.http.HttpServletRequest request) throws Exception {
		Map l2Map = getDiscoveredLayer2Mapping(mapName, null, false, false, false);
		if (l2Map.isEmpty()) {
			return false;
		}
		StringBuilder shapes = new StringBuilder();
		StringBuilder connects = new StringBuilder();
		Map<String, Integer> shapeIds = new LinkedHashMap<>();
		Map<Integer, Integer> perLevel = new LinkedHashMap<>();
		for (Object o : (List) l2Map.get("nodes")) {
			Map node = (Map) o;
			int id = shapeIds.size() + 1;
			int level = (Integer) node.get("level");
			int column = perLevel.merge(level, 1, Integer::sum);
			shapeIds.put((String) node.get("ipAddress"), id);
			String label = node.get("displayName") != null ? (String) node.get("displayName") : (String) node.get("ipAddress");
			shapes.append("<Shape ID='").append(id).append("' Type='Shape'><XForm><PinX>").append(column * 1.5).append("</PinX><PinY>").append(12 - level * 1.5)
					.append("</PinY><Width>1</Width><Height>0.5</Height></XForm><Text>").append(escapeXml(label)).append("</Text></Shape>");
		}
		int id = shapeIds.size();
		for (Object o : (List) l2Map.get("links")) {
			Map link = (Map) o;
			id++;
			shapes.append("<Shape ID='").append(id).append("' Type='Shape'><XForm1D/></Shape>");
			connects.append("<Connect FromSheet='").append(id).append("' FromCell='BeginX' ToSheet='").append(shapeIds.get(link.get("source"))).append("' ToCell='PinX'/>");
			connects.append("<Connect FromSheet='").append(id).append("' FromCell='EndX' ToSheet='").append(shapeIds.get(link.get("target"))).append("' ToCell='PinX'/>");
		}
		String vdx = "<?xml version='1.0' encoding='UTF-8'?><VisioDocument xmlns='http://schemas.microsoft.com/visio/2003/core'><Pages><Page ID='0' NameU='" + escapeXml(mapName)
				+ "'><Shapes>" + shapes + "</Shapes><Connects>" + connects + "</Connects></Page></Pages></VisioDocument>";
		response.setContentType("application/vnd.visio");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + mapName.replaceAll("[^\\w.-]", "_") + ".vdx\"");
		response.getOutputStream().write(vdx.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return true;
	}

	private static String escapeXml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	/**
	 * A sample map of that name: a seed with nodesPerParent nodes under it and under each node down
	 * to the given levels (addresses 10.x.y.z from 10.0.0.1), drawn as if discovered.
	 */
	public boolean simulateAndInsert(String mapName, int levels, int nodesPerParent) {
		try {
			long mapId = Layer2DBHandler.getInstance().addLayer2Configuration(mapName, "10.0.0.1", 5, false, false);
			List<String> parents = Collections.singletonList("10.0.0.1");
			int counter = 1;
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO LAYER2MAPPING (MAPID, FROMNODEADDRESS, FROMNODEPORT, ENDNODEADDRESS, ENDNODETYPE, LEVEL) VALUES (?, ?, ?, ?, ?, ?)")) {
				for (int level = 1; level <= levels; level++) {
					List<String> children = new java.util.ArrayList<>();
					for (String parent : parents) {
						for (int i = 1; i <= nodesPerParent; i++) {
							counter++;
							String child = "10." + ((counter >> 16) & 255) + "." + ((counter >> 8) & 255) + "." + (counter & 255);
							ps.setLong(1, mapId);
							ps.setString(2, parent);
							ps.setString(3, String.valueOf(i));
							ps.setString(4, child);
							ps.setString(5, level < levels ? "Switch" : "Host");
							ps.setInt(6, level);
							ps.addBatch();
							children.add(child);
						}
					}
					ps.executeBatch();
					parents = children;
				}
			}
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Util:: simulateAndInsert " + mapName, ex);
			return false;
		}
	}
}
