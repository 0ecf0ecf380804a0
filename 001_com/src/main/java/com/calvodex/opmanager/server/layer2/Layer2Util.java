package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Layer-2 maps: the view settings a user gives a map (layout and its spacing, zoom of each layout),
 * kept in MAPUSERPROPS, and the places of the map's nodes (MapSymbol X, Y).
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
}
