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

	/** The controllers being added through the API (until their add has answered). */
	private final java.util.Set<String> wlcCache = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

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

	/**
	 * The system OID of the controller model (WLCTemplate WLCOBJECT); for a vendor (a VENDORNAME of the templates
	 * that is no model) the vendor's enterprise OID, which its controllers' system OIDs start with; null when the
	 * model is not known.
	 */
	public String getSysOIDforWLCModelName(String wlcModel) {
		String sysOID = queryValue("SELECT SYSOID FROM WLCTemplate WHERE WLCOBJECT = ?", wlcModel);
		if (sysOID == null) {
			sysOID = queryValue("SELECT SYSOID FROM WLCTemplate WHERE LOWER(VENDORNAME) = LOWER(?) ORDER BY SYSOID", wlcModel);
			if (sysOID != null) {
				String[] parts = sysOID.replaceFirst("^\\.", "").split("\\.");
				if (parts.length > 7) {
					sysOID = (sysOID.startsWith(".") ? "." : "") + String.join(".", java.util.Arrays.copyOf(parts, 7));
				}
			}
		}
		return sysOID;
	}

	/** Whether the name is a vendor's (a VENDORNAME of the templates) rather than a model's. */
	public boolean isVendorModel(String wlcModel) {
		return queryValue("SELECT SYSOID FROM WLCTemplate WHERE WLCOBJECT = ?", wlcModel) == null && queryValue("SELECT SYSOID FROM WLCTemplate WHERE LOWER(VENDORNAME) = LOWER(?)", wlcModel) != null;
	}

	public void addWLCToCache(String deviceName) {
		wlcCache.add(deviceName);
	}

	public void removeWLCFromCache(String deviceName) {
		wlcCache.remove(deviceName);
	}

	private String queryValue(String query, String value) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "WLCAPIUtil:: " + query, ex);
			return null;
		}
	}
}
