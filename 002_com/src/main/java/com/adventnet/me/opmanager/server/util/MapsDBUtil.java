package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The view settings of the world maps (selected view and the like): MapProps for the maps page,
 * MapWidgetProps for each map widget (by widget ID), one row a setting.
 */
public class MapsDBUtil {

	private static MapsDBUtil mapsDBUtil = null;

	public static synchronized MapsDBUtil getInstance() {
		if (mapsDBUtil == null) {
			mapsDBUtil = new MapsDBUtil();
		}
		return mapsDBUtil;
	}

	/** Stores the given settings (keys) of the map page, or of the widget when tableName is MapWidgetProps. */
	public void updateMapProperties(String widgetId, Map mapProp, List keys, String tableName) {
		boolean isWidget = "MapWidgetProps".equals(tableName);
		String query = isWidget ? "INSERT INTO MapWidgetProps (WIDGETID, PROPNAME, PROPVAL) VALUES (?, ?, ?) ON CONFLICT (WIDGETID, PROPNAME) DO UPDATE SET PROPVAL=EXCLUDED.PROPVAL"
				: "INSERT INTO MapProps (PROPNAME, PROPVAL) VALUES (?, ?) ON CONFLICT (PROPNAME) DO UPDATE SET PROPVAL=EXCLUDED.PROPVAL";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			for (Object key : keys) {
				int i = 1;
				if (isWidget) {
					ps.setLong(i++, Long.parseLong(widgetId));
				}
				ps.setString(i++, key.toString());
				ps.setString(i, String.valueOf(mapProp.get(key)));
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MapsDBUtil:: updateMapProperties " + tableName, ex);
		}
	}

	/**
	 * The stored settings of the map page (or of the widget), over the location the map opens at
	 * (latitude, longitude of the devices shown).
	 */
	public Properties getMapProperties(long userId, Properties location, String widgetId, String tableName) {
		Properties props = new Properties();
		if (location != null) {
			props.putAll(location);
		}
		boolean isWidget = "MapWidgetProps".equals(tableName);
		String query = isWidget ? "SELECT PROPNAME, PROPVAL FROM MapWidgetProps WHERE WIDGETID=?" : "SELECT PROPNAME, PROPVAL FROM MapProps";
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			if (isWidget) {
				ps.setLong(1, Long.parseLong(widgetId));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (rs.getString(2) != null) {
						props.setProperty(rs.getString(1), rs.getString(2));
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MapsDBUtil:: getMapProperties " + tableName, ex);
		}
		return props;
	}
}
