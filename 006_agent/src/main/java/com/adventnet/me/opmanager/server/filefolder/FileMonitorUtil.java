package com.adventnet.me.opmanager.server.filefolder;

import java.util.Hashtable;
import java.util.Map;

/**
 * Data collection of the file monitors: keeps the file attributes last collected for each monitor
 * and records whether the file exists ("FileExist" instance of the monitor's status).
 */
public class FileMonitorUtil {

	private static Hashtable lastCollectedData = new Hashtable();

	/**
	 * Saves the file attributes an agent collected for the monitor (fileObj's last polled time is
	 * the agent's collection time).
	 */
	public static void saveFileMonDataUsingAgent(FileMonitorObject fileObj, Map fileAttrData) {
		if (fileObj == null || fileAttrData == null) {
			return;
		}
		lastCollectedData.put(Long.valueOf(fileObj.getFileMonitorID()), fileAttrData);
		Object exists = fileAttrData.get("FileExist");
		if (exists != null) {
			boolean fileExists = Boolean.parseBoolean(exists.toString());
			FileMonitorDBUtil.getInstance().updateFileMonitorStatus(fileObj.getFileMonitorID(), "FileExist", fileExists ? 5 : 1, fileExists ? 0 : 1, 0);
		}
	}

	private static FileMonitorUtil fileMonitorUtil = null;

	public static synchronized FileMonitorUtil getInstance() {
		if (fileMonitorUtil == null) {
			fileMonitorUtil = new FileMonitorUtil();
		}
		return fileMonitorUtil;
	}

	/** A size (bytes) in KB, MB or GB with its unit; other values (counts, ages) as they are. */
	public String conversionForDisplayFormat(double value, String instance) {
		if (instance != null && instance.toLowerCase().contains("size")) {
			String[] units = {"Bytes", "KB", "MB", "GB"};
			int u = 0;
			while (value >= 1024 && u < units.length - 1) {
				value = value / 1024;
				u++;
			}
			return (Math.round(value * 100) / 100.0) + " " + units[u];
		}
		return String.valueOf(value);
	}
}
