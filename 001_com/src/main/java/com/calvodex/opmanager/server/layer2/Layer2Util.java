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
}
