package com.adventnet.me.itom.framework.usermgmnt.saml;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The single sign-on (SAML) settings of the server, from ITOMSAMLSettings: whether SAML login is
 * on, whether the other logins are turned off while it is, and whether the identity provider offers
 * a logout. No row: SAML is off.
 */
public class ITOMSAMLUtil {

	private static ITOMSAMLUtil samlUtil = null;

	private ITOMSAMLUtil() {
	}

	public static synchronized ITOMSAMLUtil getInstance() {
		if (samlUtil == null) {
			samlUtil = new ITOMSAMLUtil();
		}
		return samlUtil;
	}

	/**
	 * "isSAMLEnabled", "otherAuthDisabled" and "isIDPLogoutAvailable", each "true" or "false".
	 */
	public Map<String, String> getSAMLDetails() {
		Map<String, String> details = new HashMap<String, String>();
		boolean enabled = false;
		boolean otherAuthDisabled = false;
		boolean idpLogout = false;
		try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ENABLED, OTHERAUTHDISABLED, IDPLOGOUTURL FROM ITOMSAMLSettings");
			ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				enabled = rs.getBoolean(1);
				otherAuthDisabled = rs.getBoolean(2);
				idpLogout = rs.getString(3) != null && !rs.getString(3).trim().isEmpty();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "ITOMSAMLUtil: cannot read the SAML settings", e);
		}
		details.put("isSAMLEnabled", String.valueOf(enabled));
		details.put("otherAuthDisabled", String.valueOf(otherAuthDisabled));
		details.put("isIDPLogoutAvailable", String.valueOf(idpLogout));
		return details;
	}
}
