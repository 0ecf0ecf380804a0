package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The file monitors of the devices (filemonitors, filemonitorsvsmoid) and their status per
 * instance (filemonitorstatus).
 */
public class FileMonitorDBUtil {

	private static FileMonitorDBUtil dbUtil = null;

	private FileMonitorDBUtil() {
	}

	public static synchronized FileMonitorDBUtil getInstance() {
		if (dbUtil == null) {
			dbUtil = new FileMonitorDBUtil();
		}
		return dbUtil;
	}

	/**
	 * The file monitors associated with the device, by monitor ID; empty when it has none.
	 */
	public static Map getAllFileMonitorsForDevice(long deviceMoID) {
		Map monitors = new LinkedHashMap();
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("select f.FILEMONITORID, f.MONITORNAME, f.FILEPATH, f.POLLINTERVAL from filemonitors f join filemonitorsvsmoid m on f.FILEMONITORID = m.FILEFOLDERMONITORID where m.DEVICEID = ?")) {
			ps.setLong(1, deviceMoID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					FileMonitorObject fObj = new FileMonitorObject();
					fObj.setFileMonitorID(rs.getLong(1));
					fObj.setMonitorName(rs.getString(2));
					fObj.setFilePath(rs.getString(3));
					fObj.setPollInterval(rs.getInt(4));
					fObj.setDeviceID(deviceMoID);
					monitors.put(fObj.getFileMonitorID(), fObj);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorDBUtil: unable to read the file monitors of device " + deviceMoID, e);
		}
		return monitors;
	}

	/**
	 * Records the status (severity) of one instance of the monitor (e.g. "FileContains") with its
	 * failure count and error code.
	 */
	public void updateFileMonitorStatus(long fileMonitorID, String instance, int status, int failureCount, int errorCode) {
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			int updated;
			try (PreparedStatement ps = c.prepareStatement("update filemonitorstatus set STATUS = ?, FAILURECOUNT = ?, ERRORCODE = ? where FILEMONITORID = ? and INSTANCE = ?")) {
				ps.setInt(1, status);
				ps.setInt(2, failureCount);
				ps.setInt(3, errorCode);
				ps.setLong(4, fileMonitorID);
				ps.setString(5, instance);
				updated = ps.executeUpdate();
			}
			if (updated == 0) {
				try (PreparedStatement ps = c.prepareStatement("insert into filemonitorstatus (FILEMONITORID, INSTANCE, STATUS, FAILURECOUNT, ERRORCODE) values (?, ?, ?, ?, ?)")) {
					ps.setLong(1, fileMonitorID);
					ps.setString(2, instance);
					ps.setInt(3, status);
					ps.setInt(4, failureCount);
					ps.setInt(5, errorCode);
					ps.executeUpdate();
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorDBUtil: unable to update the status of file monitor " + fileMonitorID, e);
		}
	}

	/**
	 * After a file or folder monitor alarm is cleared or deleted, the instance it names is clear again.
	 * The entity is "FileMonitor_<instance>_<monitor id>" (or FolderMonitor_...).
	 */
	public void clearOrDeleteAlarm(String entity) {
		int last = entity.lastIndexOf('_');
		int first = entity.indexOf('_');
		if (first < 0 || last <= first) {
			return;
		}
		try {
			updateFileMonitorStatus(Long.parseLong(entity.substring(last + 1)), entity.substring(first + 1, last), SeverityInfo.getInstance().getClear(), 0, 0);
		} catch (NumberFormatException e) {
			OpManagerLogger.printErr(1, "FileMonitorDBUtil: no monitor id in the entity " + entity, e);
		}
	}

	/**
	 * Removes the file monitors of a deleted device: its associations, then the monitors (with
	 * their status) that no other device uses.
	 */
	public void removeMonitors(Long deviceMoID) {
		String onlyThisDevice = " where FILEMONITORID in (select FILEFOLDERMONITORID from filemonitorsvsmoid where DEVICEID = ?)"
				+ " and FILEMONITORID not in (select FILEFOLDERMONITORID from filemonitorsvsmoid where DEVICEID <> ?)";
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement status = c.prepareStatement("delete from filemonitorstatus" + onlyThisDevice);
				PreparedStatement monitors = c.prepareStatement("delete from filemonitors" + onlyThisDevice);
				PreparedStatement unmap = c.prepareStatement("delete from filemonitorsvsmoid where DEVICEID = ?")) {
			status.setLong(1, deviceMoID);
			status.setLong(2, deviceMoID);
			status.executeUpdate();
			monitors.setLong(1, deviceMoID);
			monitors.setLong(2, deviceMoID);
			monitors.executeUpdate();
			unmap.setLong(1, deviceMoID);
			unmap.executeUpdate();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "FileMonitorDBUtil: unable to remove the file monitors of device " + deviceMoID, e);
		}
	}
}
