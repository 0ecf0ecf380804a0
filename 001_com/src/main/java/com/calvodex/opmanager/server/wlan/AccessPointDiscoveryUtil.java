/*
 * Keeps track of wireless controllers that own access points, and adds and removes those access
 * points in the topology. The single instance fills wlcDevices, a static map from controller name
 * to MOID, from the database when it is created. discoverArubaAccessPoints creates one unmanaged
 * APObject per polled access point under a controller, records the controller, and then starts a
 * thread that stores user MAC associations. removeAPs deletes a controller's access points on
 * another thread and drops the controller from wlcDevices.
 */
package com.calvodex.opmanager.server.wlan;

import com.adventnet.me.opmanager.discovery.WLANDiscovery;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.snmp2.SnmpString;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AccessPointDiscoveryUtil {

	private AccessPointDiscoveryUtil() {
		mapWLCDevices();
	}

	private static AccessPointDiscoveryUtil aputil = null;
	private ManagedObject moObj;
	/**
	 * Maps controller name to MOID; entries come from the database at creation, are added after
	 * discovery, and are removed by removeAPs.
	 */
	public static Map<String, Long> wlcDevices = new HashMap<String, Long>();

	/**
	 * The method is synchronized, so only one instance is built and the constructor's database
	 * query runs once.
	 */
	public static synchronized AccessPointDiscoveryUtil getInstance() {
		if (aputil == null) {
			aputil = new AccessPointDiscoveryUtil();

		}
		return aputil;
	}

	private void mapWLCDevices() {
		ResultSet rs = null;
		try {
			// distinct makes a controller with many access points appear only once.
			String qry = "select distinct mo.moid,mo.name from ManagedObject mo "
					+ "inner join APObject ap on mo.moid=ap.parentmoid";
			rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
			while (rs.next()) {
				System.err.println("******* wlan device exists");
				// If two controllers share a name, the row read last wins.
				wlcDevices.put(rs.getString(2), rs.getLong(1));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occurred while mapping WLC devices :: ", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void discoverArubaAccessPoints(ManagedObject obj, TopoAPI tapi) {
		List<Map<String, Object>> apList = WLANDiscovery.getInstance().getArubaAccessPoints(obj);
		if (apList != null) {
			Long vendorID = ((OpManagerObject) obj).getVendorID();
			for (Map<String, Object> apMap : apList) {
				try {
					// The MOID is read back from the row after DataAccess.add, so each access
					// point's id comes from this insert.
					WritableDataObject wDO = new WritableDataObject();
					Row row = new Row("MANAGEDOBJECTID");
					wDO.addRow(row);
					DataAccess.add(wDO);
					Long moID = (Long) row.get("MOID");
					APObject apObj = new APObject();
					apObj.setMoID(moID);
					apObj.setParentMoID(obj.getMoID());
					String ipAddress = apMap.get("wlanAPIpAddress").toString();
					apObj.setIpAddress(ipAddress);
					apObj.setMacAddress(apMap.get("instance").toString());
					// Single quotes become spaces; this cleaned name is also used as the display
					// name and as the name for the default interface.
					String apName = apMap.get("wlanAPName").toString().replaceAll("'", " ");
					apObj.setName(apName);
					apObj.setGroupName(apMap.get("wlanAPGroupName").toString());
					apObj.setModel(apMap.get("wlanAPModel").toString());
					apObj.setSerialNumber(apMap.get("wlanAPSerialNumber").toString());
					apObj.setLocation(apMap.get("wlanAPLocation").toString());
					// A missing key throws in toString, and a non-numeric value throws in
					// Integer.valueOf; the catch below then skips this access point.
					apObj.setbuilding(Integer.valueOf(apMap.get("wlanAPBuilding").toString()));
					apObj.setFloor(Integer.valueOf(apMap.get("wlanAPFloor").toString()));
					apObj.setAPLoc(Integer.valueOf(apMap.get("wlanAPLoc").toString()));
					apObj.setNumberOfRadios(Integer.valueOf(apMap.get("wlanAPNumRadios").toString()));
					apObj.setLongitude(apMap.get("wlanAPLongitude").toString());
					apObj.setLatitude(apMap.get("wlanAPLattitude").toString());
					apObj.setAltitude(apMap.get("wlanAPAltitude").toString());
					String dnsName = null;
					try {
						// For an IP literal, getByName does no lookup and getHostAddress returns
						// the same text; if resolution fails, the raw value is used.
						dnsName = InetAddress.getByName(apMap.get("wlanAPIpAddress").toString()).getHostAddress();
					} catch (UnknownHostException e) {
						dnsName = apMap.get("wlanAPIpAddress").toString();
					}
					((OpManagerObject) apObj).setDnsName(dnsName);
					((OpManagerObject) apObj).setVendorID(vendorID);
					// Access points are added unmanaged and without status polling.
					apObj.setManaged(false);
					apObj.setStatusPollEnabled(false);
					apObj.setCategory("Wireless");
					apObj.setClassname("OpManagerObject");
					apObj.setType("Unknown");
					Properties moProps = new Properties();
					moProps.setProperty("displayName", apName);
					moProps.setProperty("tester", "usertest");
					moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
					apObj.setProperties(moProps);
					tapi.addObject(apObj);
					String netMask = ((SnmpNode) obj).getNetmask();
					// The default interface takes the controller's netmask.
					OpManagerDBUtil.getInstance().addDefaultInterface(apName, ipAddress, netMask);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The controller is recorded whenever the list is non-empty, even if every access
			// point in it failed to be added.
			if (!apList.isEmpty()) {
				wlcDevices.put(obj.getName(), obj.getMoID());
			}
			// moObj must be set before the background thread starts, because the thread reads it.
			moObj = obj;
			addArubaUserDetails();
		}

	}

	/**
	 * Refreshes user MAC associations for a given controller without running discovery.
	 */
	public void addArubaUserDetails(ManagedObject mo) {
		moObj = mo;
		addArubaUserDetails();
	}

	private void addArubaUserDetails() {
		try {
			// The work runs on a new thread so the caller returns at once; errors are handled per
			// user inside run.
			new Thread() {

				@Override
				public void run() {
					List<Map<String, Object>> userList = WLANDiscovery.getInstance().getArubaUserDetails(moObj);
					for (Map<String, Object> userMap : userList) {
						try {
							String userName = userMap.get("userName").toString();
							WritableDataObject wDO = new WritableDataObject();
							Row row = new Row("UserMACAssociation");
							// USERNAME is set only when the name is not blank, while MACADDRESS is
							// always taken from the SnmpString bytes.
							if (userName != null && !"".equals(userName.trim()))
								row.set("USERNAME", userName);
							row.set("MACADDRESS", ((SnmpString) userMap.get("userPhyAddress")).toByteString());
							wDO.addRow(row);
							DataAccess.add(wDO);
						} catch (DataAccessException e) {
							// An insert failure is logged at level 4 and the loop continues with
							// the next user.
							OpManagerLogger.printErr(4,
									"Exception occurred while adding MAC address :: ", e);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The method returns at once because the work runs on a new thread; a null name does nothing.
	 */
	public void removeAPs(String wlcName) {
		new Thread() {
			@Override
			public void run() {
				if (wlcName != null) {
					// The subquery finds the controller by name and selects the access points
					// whose parent is that controller.
					String delQry = "select name from APObject where parentmoid=(select moid from ManagedObject where name=?)";
					ResultSet rs = null;
					try {
						PreparedStatement delStmt = NmsUtil.relapi.getPreparedStatement(delQry);
						delStmt.setString(1, wlcName);
						rs = NmsUtil.relapi.executeQuery(delStmt);
						TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
						while (rs.next()) {
							String name = rs.getString(1);
							if (NmsUtil.leeEnabled) {
								APIUtil.dialsMap.remove(name);
							}
							// Agent-mapped devices go through agent deletion before they are
							// removed from the topology.
							boolean isAgentMappedDevice = AgentDetailsUtil.isAgentDevice(name);
							if (isAgentMappedDevice) {
								AgentDetailsUtil.handleAgentDeletion(name, null);
							}
							topoAPI.deleteObjectAndSubElements(name);
						}
						// The controller leaves wlcDevices only if every deletion completed
						// without an exception.
						wlcDevices.remove(wlcName);
					} catch (Exception e) {
						OpManagerLogger.printErr(1,
								"Exception occurred while deleting Access Points ", e);
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}.start();
	}

}
