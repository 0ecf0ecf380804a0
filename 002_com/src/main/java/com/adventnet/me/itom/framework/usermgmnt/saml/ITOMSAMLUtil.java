package com.adventnet.me.itom.framework.usermgmnt.saml;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The single sign-on (SAML) settings of the server, from ITOMSAMLSettings: whether SAML login is
 * on, whether the other logins are turned off while it is, and whether the identity provider offers
 * a logout. No row: SAML is off.
 */
public class ITOMSAMLUtil {

	private static ITOMSAMLUtil samlUtil = null;

	/** The outcome of each step of a SAML test connection. */
	public enum TestConnectionStatus {
		SUCCESS, FAILED
	}

	private Map<String, Map<String, TestConnectionStatus>> testConnectionData = null;
	private String testConnectionError = null;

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

	/** A test connection's response comes back from the identity provider with the RelayState "testConnection". */
	public boolean isTestConnection(HttpServletRequest request) {
		return "testConnection".equals(request.getParameter("RelayState"));
	}

	/**
	 * The results of the test connection in progress: "loginResults" (the identity provider's response
	 * "samlResponse", the account check "userValidation") and "summary" ("status"); each step FAILED until it passes.
	 */
	public synchronized Map<String, Map<String, TestConnectionStatus>> getTestConnectionData() {
		if (testConnectionData == null) {
			Map<String, TestConnectionStatus> loginResults = new HashMap<String, TestConnectionStatus>();
			loginResults.put("samlResponse", TestConnectionStatus.FAILED);
			loginResults.put("userValidation", TestConnectionStatus.FAILED);
			Map<String, TestConnectionStatus> summary = new HashMap<String, TestConnectionStatus>();
			summary.put("status", TestConnectionStatus.FAILED);
			testConnectionData = new HashMap<String, Map<String, TestConnectionStatus>>();
			testConnectionData.put("loginResults", loginResults);
			testConnectionData.put("summary", summary);
			testConnectionError = null;
		}
		return testConnectionData;
	}

	public synchronized void setTestConnectionData(Map<String, Map<String, TestConnectionStatus>> data) {
		testConnectionData = data;
	}

	/** The identity provider's response was refused: the test connection fails with that reason. */
	public synchronized void processTestConnectionError(Exception e) {
		getTestConnectionData().get("summary").put("status", TestConnectionStatus.FAILED);
		testConnectionError = e.getMessage();
		OpManagerLogger.printErr(1, "ITOMSAMLUtil: SAML test connection failed", e);
	}

	/** The address of this server's web client, e.g. https://host:8060. */
	public String getServerURL() {
		String host = "localhost";
		try {
			host = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "ITOMSAMLUtil: cannot resolve the server's host name", e);
		}
		return NmsUtil.getProtocolName() + "://" + host + ":" + NmsUtil.getWebServerPort();
	}

	/**
	 * Ends the test connection: its results (and the reason of a failure) go to the session of the administrator
	 * who ran it as "SAML_testConnectionResult"; the next test connection starts afresh.
	 */
	public synchronized void sendTestconnectionResponse(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			for (Map.Entry<String, Map<String, TestConnectionStatus>> entry : getTestConnectionData().entrySet()) {
				result.put(entry.getKey(), new JSONObject(entry.getValue()));
			}
			if (testConnectionError != null) {
				result.put("error", testConnectionError);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "ITOMSAMLUtil: cannot write the test connection result", e);
		}
		if (request.getSession(false) != null) {
			request.getSession(false).setAttribute("SAML_testConnectionResult", result.toString());
		}
		testConnectionData = null;
		testConnectionError = null;
	}
}
