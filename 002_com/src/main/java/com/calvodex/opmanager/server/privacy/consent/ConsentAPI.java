package com.calvodex.opmanager.server.privacy.consent;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;

/**
 * The consents users give (or deny) for a feature that sends data to an outside service, e.g. the
 * map upload's "MapConsent": one row a consent, its status, version, user and time (UserConsent).
 */
public class ConsentAPI {

	private static ConsentAPI consentAPI = null;

	public static synchronized ConsentAPI getInstance() {
		if (consentAPI == null) {
			consentAPI = new ConsentAPI();
		}
		return consentAPI;
	}

	/** Records the status ("accepted" / "denied") of the consent at that version by the key's user. */
	public void addNewConsent(String consentName, String status, int version, String apiKey) {
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO UserConsent (CONSENTNAME, STATUS, VERSION, USERID, CONSENTTIME) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, consentName);
			ps.setString(2, status);
			ps.setInt(3, version);
			ps.setLong(4, APIUtil.getInstance().getUserID(apiKey));
			ps.setLong(5, System.currentTimeMillis());
			ps.executeUpdate();
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "ConsentAPI:: addNewConsent " + consentName, ex);
		}
	}
}
