/*
 * Tests the stored credentials that apply to one device and collects the results in a map keyed by
 * protocol. checkForAuthentication uses getDeviceProps for the IP and type. It tests SNMP when an
 * SNMP credential name exists, then one of WMI, VI, UCS or CLI chosen by vendor and type. Last it
 * tests VMWARE or CITRIX when the device belongs to a vCenter or a Xen server, looking up that
 * credential through getCredentialName. The VI, UCS, VMWARE and CITRIX entries are Properties with
 * result "true" or "false" and sometimes errMsg.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.ucs.UCSLoginHandler;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenCredentialUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.util.VICredentialUtil;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BulkCredentialTestUtil {

	private static BulkCredentialTestUtil dUtil = null;

	public static BulkCredentialTestUtil getInstance() {
		if (dUtil == null) {
			dUtil = new BulkCredentialTestUtil();
		}
		return dUtil;
	}

	/**
	 * Returns null if any step throws, so one failing test discards the results already gathered.
	 */
	public Map checkForAuthentication(String deviceName) {
		try {

			Long vcenterId = VMwareUtil.getvCenterId(deviceName);
			Long xenServerId = XenUtil.getInstance().getXenServerID(deviceName);
			long moId = MODBUtil.getInstance().getMoID(deviceName);

			CredentialTest cTest = new CredentialTest();
			Map resultProp = new HashMap();
			String credName = CredentialsUtil.getInstance().getSnmpCredentialName(moId);
			// For an unknown name getDeviceProps returns empty Properties, leaving ipAddress and
			// devType null, and a null type then falls through to the CLI branch.
			Properties devProps = getDeviceProps(deviceName);
			String ipAddress = devProps.getProperty("ipAddress");
			String devType = devProps.getProperty("type");

			String vendorName = MODBUtil.getInstance().getVendorName(devType);

			// SNMP is tested only when a non-blank SNMP credential name is mapped to the MOID.
			if (credName != null && !credName.trim().isEmpty()) {
				resultProp.put("SNMP", cTest.checkSnmpWithErrorMsg(ipAddress, credName));
			}

			if ((devType != null) && (vendorName != null) && (vendorName.equalsIgnoreCase("microsoft"))) {

				HRDetails hDetails = HostResourceAPI.getInstance().getObject(deviceName, devType);
				// WMI is tested only when this server runs on Windows and the device has
				// host-resource details; otherwise microsoft devices get no entry besides SNMP.
				if ((System.getProperty("os.name").indexOf("Windows") != -1)) {
					if (hDetails != null) {
						Properties hrDetails = hDetails.getProperties();
						String userName = hrDetails.getProperty("userName");
						String pwd = hrDetails.getProperty("passWord");
						Properties credProp = new Properties();
						credProp.setProperty("devicename", deviceName);
						credProp.setProperty("username", userName);
						credProp.setProperty("password", pwd);
						credProp.setProperty("global", "false");
						resultProp.put("WMI", cTest.checkWMIWithErrorMsg(credProp));
					}
				}

			} else if ((devType != null) && (devType.equalsIgnoreCase("ESXServer"))) {
				boolean updateCredential = Boolean.FALSE;
				boolean newCredential = Boolean.TRUE;

				VICredentialUtil.getInstance();
				VMwareHostCredInfo credInfo = VICredentialUtil.getVMwareHostCredUsingMOName(deviceName);
				Properties vmTestProps = new Properties();

				// The VI entry is always put, but it holds no result when the device has no VI
				// entity or no stored host credential.
				if ((VIEntityUtil.getEntityIDFromMOName(deviceName) != null) && (credInfo != null)) {
					Map targetDevMap = VIEntityUtil.getVHostPropsFromMOName(deviceName);
					String targetDevName = (String) targetDevMap.get("VHOST_DNS_NAME");
					String testResult = VICredentialUtil.checkWebService(targetDevName, credInfo, updateCredential, newCredential);
					// Anything but the exact SUCCESS string, including null, counts as failure,
					// and the error text is then looked up from testResult.
					String result = (testResult != null && testResult.equals("SUCCESS")) ? "true" : "false";
					vmTestProps.setProperty("result", result);
					if (result == "false") {
						String errMsg = VICredentialUtil.getInstance().getErrorMessage(testResult);
						vmTestProps.setProperty("errMsg", errMsg);
					}
				}
				resultProp.put("VI", vmTestProps);
			} else if ((devType != null) && (devType.equalsIgnoreCase("UCS System"))) {
				boolean ucsTestCredential = UCSLoginHandler.getInstance().ucsTestCredential(deviceName);
				Properties statusProps = new Properties();
				if (ucsTestCredential) {
					statusProps.put("result", "true");
				} else {
					statusProps.put("result", "false");
				}
				resultProp.put("UCS", statusProps);
			} else {
				// This branch covers every other type, including null, and tests CLI with the
				// stored host-resource login. Here devicename is the IP address, whereas WMI uses
				// the device name.
				HRDetails clihDetails = HostResourceAPI.getInstance().getObject(deviceName, devType);
				if (clihDetails != null) {

					Properties clihrDetails = clihDetails.getProperties();
					String uName = clihrDetails.getProperty("userName");
					String passwd = clihrDetails.getProperty("passWord");
					String prompt = clihrDetails.getProperty("prompt");
					String loginprompt = clihrDetails.getProperty("loginPrompt");
					String passwordprompt = clihrDetails.getProperty("passWordPrompt");
					String port = clihrDetails.getProperty("port");
					String protocol = clihrDetails.getProperty("protocol");
					String sshKeyFile = clihrDetails.getProperty("sshKeyFile");
					String cliTimeout = clihrDetails.getProperty("cliTimeout");

					Properties cliCredProp = new Properties();
					cliCredProp.setProperty("devicename", ipAddress);
					cliCredProp.setProperty("username", uName);
					cliCredProp.setProperty("password", passwd);
					cliCredProp.setProperty("prompt", prompt);
					cliCredProp.setProperty("loginprompt", loginprompt);
					cliCredProp.setProperty("passwordprompt", passwordprompt);
					cliCredProp.setProperty("port", port);
					cliCredProp.setProperty("protocol", protocol);
					// Only sshKeyFile is skipped when empty. Properties rejects null values, so
					// any other missing stored value ends the whole check with null.
					if (sshKeyFile != null && !sshKeyFile.equals("")) {
						cliCredProp.setProperty("sshKeyFile", sshKeyFile);
					}
					cliCredProp.setProperty("cliTimeout", cliTimeout);
					cliCredProp.setProperty("global", "false");
					resultProp.put("CLI", cTest.checkCLIWithErrorMsg(cliCredProp));
				}
			}

			// vCenter takes precedence, and the Xen test runs only when the device has no positive
			// vCenter ID.
			if ((vcenterId != null) && (vcenterId > 0)) {
				String vmCredName = getCredentialName(deviceName);
				String testStatus = VMwareCredentialUtil.getInstance().testCredential(deviceName, vmCredName, true, true);
				Properties statusProps = new Properties();
				// Success is recognised by a case-insensitive match with the localized success
				// text, and any other text becomes errMsg.
				if (testStatus.equalsIgnoreCase(NmsUtil.GetString("webclient.vimonitor.editinfo.test.success"))) {
					statusProps.put("result", "true");
				} else {
					statusProps.put("result", "false");
					statusProps.put("errMsg", testStatus);
				}
				resultProp.put("VMWARE", statusProps);
			} else if ((xenServerId != null) && (xenServerId > 0)) {
				String xenCredName = getCredentialName(deviceName);
				Properties statusProps = XenCredentialUtil.getInstance().testCredential(deviceName, xenCredName);
				// Xen results are rewritten. Success becomes a fresh Properties holding only
				// result true. Failure keeps the other keys, drops success and moves message to
				// errMsg. A null result becomes result false.
				if (statusProps != null) {
					if ("true".equals(statusProps.getProperty("success"))) {
						statusProps = new Properties();
						statusProps.put("result", "true");
					} else {
						statusProps.put("result", "false");
						statusProps.remove("success");
						statusProps.put("errMsg", statusProps.get("message"));
						statusProps.remove("message");
					}
				} else {
					statusProps = new Properties();
					statusProps.put("result", "false");
				}
				resultProp.put("CITRIX", statusProps);
			}
			return resultProp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins the device's MOID through VICredentialMap to CredentialManager and returns the first
	 * credential name, or an empty string when none is found or the query fails. Single quotes are
	 * doubled so the name stays inside the SQL string literal.
	 */
	public String getCredentialName(String deviceMoName) {
		ResultSet rs = null;
		String credentialName = "";
		try {
			rs = NmsUtil.relapi
					.query("select CREDENTIALNAME from ManagedObject inner join VICredentialMap on  ManagedObject.MOID=VICredentialMap.MOID inner join CredentialManager on VICredentialMap.CREDENTIALID=CredentialManager.CREDENTIALID where ManagedObject.NAME='"
							+ String.valueOf(deviceMoName).replace("'", "''") + "'");
			if (rs.next()) {
				credentialName = rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}
		}
		return credentialName;
	}

	/**
	 * Returns ipAddress, type and name from ManagedObject joined with TopoObject by name. The
	 * Properties stay empty when no row matches or the query fails.
	 */
	public Properties getDeviceProps(String devMoName) {
		ResultSet rs = null;
		String tableName = null;
		Properties devProps = new Properties();
		try {
			rs = NmsUtil.relapi
					.query("SELECT topo.IPADDRESS,mo.TYPE,mo.NAME FROM ManagedObject mo INNER JOIN TopoObject topo ON mo.NAME=topo.NAME AND mo.NAME='"
							+ String.valueOf(devMoName).replace("'", "''") + "'");
			if (rs.next()) {
				devProps.setProperty("ipAddress", rs.getString(1));
				devProps.setProperty("type", rs.getString(2));
				devProps.setProperty("name", rs.getString(3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
			}
		}
		return devProps;
	}
}
