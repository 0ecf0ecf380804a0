/*
 * Caches the PassthroughConfiguration key/value rows in a static DataObject that is loaded once
 * when the singleton is built, and serves reads from that cache rather than from the table. Writes
 * change the cached rows and then persist the whole object with DataAccess.update, so the cache
 * and the table change together. saveDetails raises a static flag that callers can poll with
 * isSSODetailsUpdated and clear with resetSSODetailsUpdated. createComputerAccount runs scripts
 * through cscript and judges success by searching their console output.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.passthrough.TestSSOConfig;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SingleSignonUtil {

	private static SingleSignonUtil inst = null;
	/**
	 * Shared by all methods; if the constructor's query fails, it stays an empty
	 * WritableDataObject, so reads find no rows instead of meeting null.
	 */
	private static DataObject ssoDetailsDO = null;
	/**
	 * Set only after saveDetails has persisted, and stays set until resetSSODetailsUpdated is
	 * called.
	 */
	private static boolean ssoDetailsUpdated = false;

	private SingleSignonUtil() {
		ssoDetailsDO = new WritableDataObject();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("PassthroughConfiguration"));
			sq.addSelectColumn(new Column("PassthroughConfiguration", "*"));
			ssoDetailsDO = DataAccess.get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static SingleSignonUtil getInstance() {
		if (inst == null) {
			inst = new SingleSignonUtil();
		}
		return inst;
	}

	public boolean isSSODetailsUpdated() {
		return ssoDetailsUpdated;
	}
	
	public void resetSSODetailsUpdated() {
		ssoDetailsUpdated = false;
	}
	
	public boolean isSSOEnabled() {
		boolean isEnabled = false;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PassthroughConfiguration"));
			Criteria crit = new Criteria(Column.getColumn("PassthroughConfiguration", "CONFIG_KEY"), "isEnabled", 0);
			// Reads the cached row, so it reflects saveDetails and disableSingleSignon but not
			// table edits made by other means. Boolean.valueOf ignores case, so "TRUE" enables,
			// while a missing row or any other text disables.
			Row enabledRow = ssoDetailsDO.getRow("PassthroughConfiguration", crit);
			if (enabledRow != null) {
				if (Boolean.valueOf(enabledRow.get("CONFIG_VALUE").toString())) {
					isEnabled = true;
				} 
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isEnabled;
	}
	
	public boolean showPassThroughPopup() {
		// Defaults to true when the system property is unset; any value other than "true", in any
		// case, turns the popup off.
		boolean showPopUp = Boolean.parseBoolean(System.getProperty("ShowPassThroughPopup", "true"));
		return showPopUp;
	}
	
	public void disableSingleSignon() {
		try {
			Criteria crit = new Criteria(Column.getColumn("PassthroughConfiguration", "CONFIG_KEY"), "isEnabled", 0);
			// If no isEnabled row is cached, getRow returns null and the set call throws; the
			// exception is only printed and nothing is written.
			Row ssoRow = ssoDetailsDO.getRow("PassthroughConfiguration", crit);
			ssoRow.set("CONFIG_VALUE", "false");
			ssoDetailsDO.updateRow(ssoRow);
			DataAccess.update(ssoDetailsDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveDetails(Map<String, String> singleSignonDetails) {
		// The fixed values are written into the caller's own map, overriding any the caller
		// supplied, and isEnabled is always saved as true.
		singleSignonDetails.put("jespa.account.canonicalForm", "3");
		singleSignonDetails.put("jespa.log.level", "3");
		singleSignonDetails.put("fallback.location", "/LoginPage.do?NtlmFailed=true");
		singleSignonDetails.put("isEnabled", "true");
		try {
			// remove the existing rows for these keys before adding the new values
			Criteria crit = new Criteria(Column.getColumn("PassthroughConfiguration", "CONFIG_KEY"), singleSignonDetails.keySet().toArray(new String[0]), 8);
			// deleteSSODetails persists the removal at once, before the new rows are added.
			deleteSSODetails(crit);
			for (Map.Entry<String, String> e : singleSignonDetails.entrySet()) {
				Row ssoRow = new Row("PassthroughConfiguration");
				ssoRow.set("CONFIG_KEY", e.getKey());
				// Only the service password is stored encoded with Coding.convertToNewBase;
				// getDetails reverses it with convertFromBase.
				if (e.getKey().equals("jespa.service.password")) {
					Coding encodePass = new Coding();
					ssoRow.set("CONFIG_VALUE", Coding.convertToNewBase(e.getValue()));
				} else {
					ssoRow.set("CONFIG_VALUE", e.getValue());
				}
				ssoDetailsDO.addRow(ssoRow);
			}
			DataAccess.update(ssoDetailsDO);
			// Reached only when no exception escapes the loop or the update; otherwise the flag
			// keeps its previous value.
			ssoDetailsUpdated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Map<String, String> getDetails() {
		Map<String, String> ssoDetails = new HashMap<String, String>();
		try {
			Iterator it = ssoDetailsDO.getRows("PassthroughConfiguration");
			while (it.hasNext()) {
				Row ssoRow = (Row) it.next();
				if (ssoRow.get("CONFIG_KEY").toString().equals("jespa.service.password")) {
					String s = ssoRow.get("CONFIG_KEY").toString();
					Coding decodePass = new Coding();
					ssoDetails.put(s, Coding.convertFromBase(ssoRow.get("CONFIG_VALUE").toString()));
				} else if (ssoRow.get("CONFIG_KEY").toString().equals("isEnabled")) {
					// isEnabled is left out of the returned details; callers read it through
					// isSSOEnabled.
					continue;
				} else {
					ssoDetails.put(ssoRow.get("CONFIG_KEY").toString(), ssoRow.get("CONFIG_VALUE").toString());
				}
			}
			// These fixed values are added after the loop, so they replace any stored rows with
			// the same keys.
			ssoDetails.put("jespa.log.path", PureUtils.rootDir + File.separatorChar + "logs" + File.separatorChar + "passthrough.log");
			ssoDetails.put("provider.classname", "com.adventnet.me.opmanager.login.CustomNTLMV2SecurityProvider");
			ssoDetails.put("excludes", "/unauthenticatedservlets/*,/servlet/*,*.css,*.js,*.png,*.gif,*.jpg,/servlets/*,*.ttf,*.ico");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ssoDetails;
	}

	public void deleteSSODetails(Criteria crit) {
		try {
			ssoDetailsDO.deleteRows("PassthroughConfiguration", crit);
			DataAccess.update(ssoDetailsDO);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String testAuthentication(Map<String, String> ssoDetails) {
		return TestSSOConfig.isAuthenticationSuccess(ssoDetails);
	}

	public boolean createComputerAccount(HttpServletRequest request) {

		String basePath = (System.getProperty("server.home") + File.separator + "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts" + File.separator);
		String vbsFilePath = basePath + "CreateComputerAccount.vbs";

		String computerName = request.getParameter("computerAccName");
		String domainName = request.getParameter("bindString");
		Map<String, String> ssoDetails = getDetails();
		String password = request.getParameter("computerAccPass");
		// When the request carries no password, the stored service password is used.
		if (password == null) {
			password = ssoDetails.get("jespa.service.password");
		}

		// A name given as NAME$@DOMAIN is accepted only if it splits into exactly two parts and
		// the domain equals bindString; for example, PC1$@corp.local with bindString corp.local
		// becomes PC1, while PC1$@other is rejected.
		if (computerName.contains("$@")) {
			String[] computerAccName = computerName.split("\\$@");
			if (computerAccName.length != 2) {
				return false;
			}
			if (!computerAccName[1].equals(domainName)) {
				return false;
			}
			computerName = computerAccName[0];
		}
			
		String result = executeScript(vbsFilePath, computerName, password , domainName);
		// Success requires the output to contain NAME$@DOMAIN. If the account already exists, the
		// reset script runs only when isResetChecked is "true", and it must print SUCCESS;
		// otherwise the existing account counts as success.
		if (result.contains(computerName + "$@" + domainName)) {
			return true;
		} else if (result.contains("The object already exists") && "true".equals(request.getParameter("isResetChecked"))) {
			vbsFilePath = basePath + "ResetComputerPassword.vbs";
			String resetPass = executeScript(vbsFilePath, computerName, password , domainName);
			if (resetPass.contains("SUCCESS")) {
				return true;
			}
			return false;
		} else if (result.contains("The object already exists")) {
			return true;
		}
		return false;	
	}

	private String executeScript(String vbsFilePath, String computerName, String computerPass, String domainName) {
		String result = "";
		try {
			ProcessBuilder processBuild = new ProcessBuilder("cscript", "/Nologo", vbsFilePath);
			// the script reads its inputs from the environment
			Map<String, String> envVar = processBuild.environment();
			envVar.put("COMP_NAME", computerName);
			envVar.put("COMP_PASS", computerPass);
			envVar.put("DOMAIN_NAME", domainName);
			Process process = processBuild.start();
			// The output is read only after the script exits, and its lines are joined without
			// separators, so the contains checks in createComputerAccount search one continuous
			// string.
			process.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				result = result + line;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
