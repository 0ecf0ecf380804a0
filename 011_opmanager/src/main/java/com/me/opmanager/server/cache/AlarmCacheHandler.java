package com.me.opmanager.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Looks up alarms by ID and entity, with the probe of the alarm's source device.
 */
public class AlarmCacheHandler {

	private static AlarmCacheHandler handler = null;

	private AlarmCacheHandler() {
	}

	public static synchronized AlarmCacheHandler getInstance() {
		if (handler == null) {
			handler = new AlarmCacheHandler();
		}
		return handler;
	}

	/**
	 * The entity of the alarm with that ID, or null when there is no such alarm.
	 */
	public String getEntityById(String alarmID) {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("select ENTITY from Alert where ID = ?")) {
			ps.setLong(1, Long.parseLong(alarmID.trim()));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "AlarmCacheHandler: unable to find alarm " + alarmID, e);
		}
		return null;
	}

	/**
	 * The alarm with that entity (probe ID -1 when its device is not known), or null when there is
	 * no such alarm.
	 */
	public AlarmCache getAlarmCache(String entity) {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("select a.ID, a.ENTITY, a.SOURCE, mo.PROBEID from Alert a left join ManagedObject mo on a.SOURCE = mo.NAME where a.ENTITY = ?")) {
			ps.setString(1, entity);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					long probeID = rs.getLong(4);
					return new AlarmCache(rs.getLong(1), rs.getString(2), rs.getString(3), rs.wasNull() ? -1 : probeID);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "AlarmCacheHandler: unable to find alarm " + entity, e);
		}
		return null;
	}
}
