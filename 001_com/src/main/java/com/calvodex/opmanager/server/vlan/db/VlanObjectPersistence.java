/*
 * Keeps discovered VLANs in the VLANOBJECT table through the NmsUtil.relapi connection.
 * updateVlans replaces every row of one switch, and the other methods count rows, report which
 * names exist and delete rows by name. Row names are built as switch name + "_VLAN" + index, so
 * names passed to getVlanList or deleteObject must use that form.
 */
package com.calvodex.opmanager.server.vlan.db;

import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The VLANs found on the switches (VLANOBJECT): one row a VLAN of a switch, named
 * "<switch>_VLAN<index>", with its name, status, ports and interfaces.
 */
public class VlanObjectPersistence {

	/**
	 * Shared instance. Only updateVlans is synchronized, so updates made through it run one at a
	 * time.
	 */
	public static final VlanObjectPersistence PERSISTENCE = new VlanObjectPersistence();

	/**
	 * values must be a Collection, or the cast throws. Example: a set of 3 and 7 gives "3,7" in
	 * the set's iteration order, and an empty set gives "".
	 */
	private static String join(Object values) {
		StringBuilder str = new StringBuilder();
		for (Object value : (Collection) values) {
			str.append(str.length() > 0 ? "," : "").append(value);
		}
		return str.toString();
	}

	/** The switch's VLANs become those found. */
	public synchronized void updateVlans(String switchName, Map<Integer, Properties> vlanPropsMap) throws Exception {
		Connection con = NmsUtil.relapi.getConnection();
		// Deleting the switch's rows first removes VLANs absent from the new map and leaves no old
		// row beside a re-inserted one.
		try (PreparedStatement ps = con.prepareStatement("DELETE FROM VLANOBJECT WHERE SWITCHNAME=?")) {
			ps.setString(1, switchName);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO VLANOBJECT (NAME, SWITCHNAME, VLANINDEX, VLANNAME, VLANSTATUS, PORTS, IFINDEXES) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			for (Map.Entry<Integer, Properties> vlan : vlanPropsMap.entrySet()) {
				Properties props = vlan.getValue();
				// Example: switch "sw1" with key 10 gives "sw1_VLAN10".
				ps.setString(1, switchName + "_VLAN" + vlan.getKey());
				ps.setString(2, switchName);
				ps.setInt(3, vlan.getKey());
				ps.setString(4, (String) props.get("vlanName"));
				// vlanStatus must be numeric text. A parse failure throws out of updateVlans after
				// the delete has already run.
				ps.setInt(5, Integer.parseInt((String) props.get("vlanStatus")));
				ps.setString(6, join(props.get("ports")));
				ps.setString(7, join(props.get("ifIndexes")));
				ps.executeUpdate();
			}
		}
	}

	public int getAllVlansCount() throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT COUNT(*) FROM VLANOBJECT"); ResultSet rs = ps.executeQuery()) {
			// COUNT(*) returns one row; the 0 covers an empty result.
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/** The VLANs of these names that exist. */
	public List<String> getVlanList(String[] vlanNames) throws Exception {
		List<String> vlanList = new ArrayList<String>();
		// An array bound to = ANY matches every name in one query; an empty array matches none.
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT NAME FROM VLANOBJECT WHERE NAME = ANY (?)")) {
			ps.setArray(1, NmsUtil.relapi.getConnection().createArrayOf("varchar", vlanNames));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					vlanList.add(rs.getString(1));
				}
			}
		}
		return vlanList;
	}

	/**
	 * Reuses one statement per name; a name with no row deletes nothing.
	 */
	public void deleteObject(List<String> vlanList) throws Exception {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("DELETE FROM VLANOBJECT WHERE NAME=?")) {
			for (String vlanName : vlanList) {
				ps.setString(1, vlanName);
				ps.executeUpdate();
			}
		}
	}
}
