package com.adventnet.me.opmanager.wireless.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

/**
 * Wireless LAN controllers and their access points (APDetails).
 */
public class WLCAPIUtil {

	private static WLCAPIUtil wlcAPIUtil = null;

	public static synchronized WLCAPIUtil getInstance() {
		if (wlcAPIUtil == null) {
			wlcAPIUtil = new WLCAPIUtil();
		}
		return wlcAPIUtil;
	}

	/** Removes the access points (devices of APDetails) from the list of device names. */
	public void excludeAPDevices(List devices) {
		if (devices == null || devices.isEmpty()) {
			return;
		}
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT 1 FROM APDetails WHERE NAME = ?")) {
			for (Object device : devices.toArray()) {
				ps.setString(1, String.valueOf(device));
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						devices.remove(device);
					}
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "WLCAPIUtil:: excludeAPDevices ", ex);
		}
	}
}
