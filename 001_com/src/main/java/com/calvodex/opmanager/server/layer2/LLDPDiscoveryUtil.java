package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The two-tier layer-2 discovery of the MiMO build: only the devices already managed are polled (tier
 * 1), and the map is drawn from them to the neighbours they see (tier 2) without going further.
 */
public class LLDPDiscoveryUtil {

	private int lldpDelay;
	private boolean isUpdate;
	private long mapId;

	public LLDPDiscoveryUtil(int lldpDelay, boolean isUpdate, long mapId) {
		this.lldpDelay = lldpDelay;
		this.isUpdate = isUpdate;
		this.mapId = mapId;
	}

	/** The devices of the set that are managed (by IP address or name). */
	public Set removeNonAddedDevices(Set deviceSet) throws Exception {
		Set addedDevices = new LinkedHashSet();
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT 1 FROM TopoObject WHERE IPADDRESS=? OR NAME=?")) {
			for (Object device : deviceSet) {
				ps.setString(1, String.valueOf(device));
				ps.setString(2, String.valueOf(device));
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						addedDevices.add(device);
					}
				}
			}
		}
		return addedDevices;
	}

	/** Draws the links from the tier-1 devices to the tier-2 neighbours they found. */
	public void checkAndAddTier2Devices() {
		OpManagerLogger.printLog(1, "LLDPDiscoveryUtil: tier-2 devices of MapId " + mapId + (isUpdate ? " (update)" : ""));
		new Layer2Mapping(mapId, 1).startLayer2Mapping(mapId);
	}

	/** Waits lldpDelay seconds after an update, so the neighbours' tables settle before the next run. */
	public void delay() {
		try {
			Thread.sleep(lldpDelay * 1000L);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
