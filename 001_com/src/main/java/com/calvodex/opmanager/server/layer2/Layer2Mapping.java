package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws a layer-2 map from what its discovery run stored: a link from each device to each CDP/LLDP
 * neighbour, from each router to the next hop of its indirect routes, and from each switch port that
 * learnt a single MAC address to the IP address the ARP tables give that MAC. The links replace the
 * map's earlier ones in LAYER2MAPPING; the nodes that came or went are noted in LAYER2DIFFMAPPING.
 */
public class Layer2Mapping {

	private int level;

	private static final String NEIGHBOURLINKS = "SELECT DEVICEADDRESS, IFINDEX, ENDNODEADDRESS, ENDNODETYPE, LEVEL FROM LAYER2NEIGHBOUR WHERE MAPID=?";
	private static final String ROUTELINKS = "SELECT ROUTERADDRESS, IFNAME, ROUTENEXTHOP, 'Router', LEVEL FROM LAYER2ROUTE WHERE MAPID=? AND ROUTETYPE=4 AND ROUTENEXTHOP<>'0.0.0.0'";
	private static final String BRIDGELINKS = "SELECT FDB.DEVICEADDRESS, FDB.IFNAME, ARP.ENDNETADDRESS, NULL, FDB.LEVEL FROM LAYER2FDB FDB INNER JOIN LAYER2ARP ARP ON ARP.MAPID=FDB.MAPID AND ARP.ENDPHYSADDRESS=FDB.ENDPHYSADDRESS WHERE FDB.MAPID=? AND (SELECT COUNT(*) FROM LAYER2FDB PORT WHERE PORT.MAPID=FDB.MAPID AND PORT.DEVICEADDRESS=FDB.DEVICEADDRESS AND PORT.DEVICEPORT=FDB.DEVICEPORT)=1";

	public Layer2Mapping(long mapId, int level) {
		this.level = level;
	}

	public void startLayer2Mapping(long mapId) {
		try {
			Connection con = NmsUtil.relapi.getConnection();
			// end node -> link (from, port, end, type, level); the first link found to a node is kept
			Map<String, Object[]> links = new LinkedHashMap<>();
			for (String query : new String[] {NEIGHBOURLINKS, ROUTELINKS, BRIDGELINKS}) {
				try (PreparedStatement ps = con.prepareStatement(query)) {
					ps.setLong(1, mapId);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							String from = rs.getString(1);
							String end = rs.getString(3);
							if (end == null || end.equals(from) || links.containsKey(end)) {
								continue;
							}
							Object[] link = links.get(from);
							if (link != null && end.equals(link[0])) {
								continue;
							}
							links.put(end, new Object[] {from, rs.getString(2), end, rs.getString(4), rs.getInt(5)});
						}
					}
				}
			}

			Set<String> oldNodes = new HashSet<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT ENDNODEADDRESS FROM LAYER2MAPPING WHERE MAPID=?")) {
				ps.setLong(1, mapId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						oldNodes.add(rs.getString(1));
					}
				}
			}
			long time = System.currentTimeMillis();
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM LAYER2MAPPING WHERE MAPID=?")) {
				ps.setLong(1, mapId);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO LAYER2MAPPING (MAPID, FROMNODEADDRESS, FROMNODEPORT, ENDNODEADDRESS, ENDNODETYPE, LEVEL) VALUES (?, ?, ?, ?, ?, ?)")) {
				for (Object[] link : links.values()) {
					ps.setLong(1, mapId);
					for (int i = 0; i < 4; i++) {
						ps.setString(i + 2, (String) link[i]);
					}
					ps.setInt(6, (Integer) link[4]);
					ps.executeUpdate();
				}
			}
			List<Object[]> diffs = new ArrayList<>();
			for (String node : links.keySet()) {
				if (!oldNodes.remove(node)) {
					diffs.add(new Object[] {node, 1});
				}
			}
			for (String node : oldNodes) {
				diffs.add(new Object[] {node, 3});
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO LAYER2DIFFMAPPING (MAPID, DEVICEADDRESS, ACTION, TIME) VALUES (?, ?, ?, ?)")) {
				for (Object[] diff : diffs) {
					ps.setLong(1, mapId);
					ps.setString(2, (String) diff[0]);
					ps.setInt(3, (Integer) diff[1]);
					ps.setLong(4, time);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = con.prepareStatement("UPDATE LAYER2CONFIGURATION SET LASTUPDATED=? WHERE MAPID=?")) {
				ps.setLong(1, time);
				ps.setLong(2, mapId);
				ps.executeUpdate();
			}
			OpManagerLogger.printLog(1, "Layer2Mapping: MapId " + mapId + " mapped up to level " + level + " with " + links.size() + " links, changes " + diffs.size());
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Layer2Mapping: Error Occurred while mapping MapId " + mapId, ex);
		}
	}
}
