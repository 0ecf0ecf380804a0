package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.datacenter.DataCenterFactory;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Racks and floors of the data-center view. rackCache holds, per rack (full name), the devices
 * being placed in it while the rack is saved. A rack's status is the worst status of its devices,
 * a floor's that of its racks (status numbers: the lower, the worse; 5 clear).
 */
public class RackViewUtil {

	public static Map<String, ArrayList<String>> rackCache = new ConcurrentHashMap<String, ArrayList<String>>();
	private static RackViewUtil rackViewUtil = null;

	public static synchronized RackViewUtil getInstance() {
		if (rackViewUtil == null) {
			rackViewUtil = new RackViewUtil();
		}
		return rackViewUtil;
	}

	/** Sets the status of the rack or floor of that full name, and of the floors holding the rack. */
	public void updateRackandFloorStatus(String name) {
		try {
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("UPDATE ManagedObject SET STATUS = (SELECT COALESCE(MIN(d.STATUS), 5) FROM RackObject r"
					+ " JOIN RackToDeviceMap m ON m.RACKMOID = r.MOID JOIN ManagedObject d ON d.MOID = m.DEVICEMOID WHERE r.NAME = ?) WHERE NAME = ? AND NAME IN (SELECT NAME FROM RackObject)")) {
				ps.setString(1, name);
				ps.setString(2, name);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("UPDATE ManagedObject fm SET STATUS = (SELECT COALESCE(MIN(rm.STATUS), 5) FROM FloorToRackMap m"
					+ " JOIN ManagedObject rm ON rm.MOID = m.RACKMOID WHERE m.FLOORMOID = fm.MOID) WHERE fm.MOID IN (SELECT f.MOID FROM FloorObject f WHERE f.NAME = ?"
					+ " UNION SELECT m.FLOORMOID FROM FloorToRackMap m JOIN RackObject r ON r.MOID = m.RACKMOID WHERE r.NAME = ?)")) {
				ps.setString(1, name);
				ps.setString(2, name);
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "RackViewUtil:: updateRackandFloorStatus " + name, ex);
		}
	}

	/**
	 * Adds the rack the rack builder drew (name, displayName, rackLength, rackNumbering,
	 * rackOrientation, color, addedDevices as the rack handler takes them); the saved rack as
	 * getAllRackObjects, empty when it cannot be added.
	 */
	public static Properties saveRackBuilder(Properties props) {
		String name = props.getProperty("name");
		return DataCenterFactory.getRackHandler().addObject(props) == 0 ? getAllRackObjects(name) : new Properties();
	}

	/** Updates the rack as saveRackBuilder (addedDevices, deletedDevices); the rack, empty when it cannot be updated. */
	public static Properties updateRackBuilder(Properties props) {
		String name = props.getProperty("name");
		return DataCenterFactory.getRackHandler().updateObject(props) == 0 ? getAllRackObjects(name) : new Properties();
	}

	/** The rack and its devices (RackHandler.getRackDetails). */
	public static Properties getAllRackObjects(String rackName) {
		return DataCenterFactory.getRackHandler().getRackDetails(rackName);
	}

	/** Every rack, full name to display name. */
	public static Properties getRackNames() {
		Properties racks = new Properties();
		racks.putAll(DataCenterFactory.getRackHandler().getAllRacks());
		return racks;
	}

	/**
	 * Adds the floor the floor builder drew (name, displayName, floorLength, floorWidth,
	 * tileLength, tileWidth, tileColor, color, addedRacks as the floor handler takes them); the
	 * saved floor as FloorHandler.getFloorDetails, empty when it cannot be added.
	 */
	public static Properties saveFloorBuilder(Properties props) {
		String name = props.getProperty("name");
		return DataCenterFactory.getFloorHandler().addObject(props) == 0 ? DataCenterFactory.getFloorHandler().getFloorDetails(name) : new Properties();
	}

	/** Updates the floor as saveFloorBuilder (addedRacks, deletedRacks); the floor, empty when it cannot be updated. */
	public static Properties updateFloorBuilder(Properties props) {
		String name = props.getProperty("name");
		return DataCenterFactory.getFloorHandler().updateObject(props) == 0 ? DataCenterFactory.getFloorHandler().getFloorDetails(name) : new Properties();
	}

	/** The floor of that MOID and its racks, as FloorHandler.getFloorDetails; empty when there is none. */
	public static Properties getFloorAllObjects(long floorId) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NAME FROM FloorObject WHERE MOID = ?")) {
			ps.setLong(1, floorId);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				return rs.next() ? DataCenterFactory.getFloorHandler().getFloorDetails(rs.getString(1)) : new Properties();
			}
		}
	}
}
