/*
 * Keeps an upper-case-keyed, in-memory copy of the Windows domains defined in ActiveDirectoryInfo
 * and ADInfo, loaded when the singleton is built and reloaded after each add. Login code uses it
 * to read a domain's controllers, bind account and auto-login flag, to check a user's password by
 * an LDAP bind against each controller in turn, and to create the user's account rows on first
 * login with the domain's default role. All lookups go through the in-memory map, so rows changed
 * directly in the tables are not seen until updateUserDetailsInMemory runs again.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Windows domains users log in from: each domain's controllers, SSL flag and bind account in
 * ActiveDirectoryInfo, its auto-login settings in ADInfo. Domain names are kept in upper case in
 * memory; updateUserDetailsInMemory() reloads them from the tables.
 */
public class WinDomainDiscoveryUtil
{
	private static final String DOMAININFOTABLE = "ActiveDirectoryInfo";
	private static final String ADINFOTABLE = "ADInfo";
	private static WinDomainDiscoveryUtil util = null;
	/**
	 * Keyed by the upper-cased DEFAULTDOMAIN. Each value maps every ActiveDirectoryInfo column to
	 * its value, plus AUTOLOGIN, LOGINTYPE and ALLUSERPRIVILEGE when an ADInfo row exists.
	 */
	private Map<String, Map<String, Object>> domains = new HashMap<String, Map<String, Object>>();

	private WinDomainDiscoveryUtil()
	{
		// Loading in the constructor means the first getInstance() call already reads the tables.
		updateUserDetailsInMemory();
	}

	public static synchronized WinDomainDiscoveryUtil getInstance()
	{
		if(util == null) {
			util = new WinDomainDiscoveryUtil();
		}
		return util;
	}

	public synchronized void updateUserDetailsInMemory()
	{
		// Built in a fresh map and swapped in at the end. On an error, the domains loaded before
		// it still replace the old map and the rest are missing.
		Map<String, Map<String, Object>> loaded = new HashMap<String, Map<String, Object>>();
		try {
			DataObject dobj = DataAccess.get(DOMAININFOTABLE, (Criteria) null);
			Iterator rows = dobj.getRows(DOMAININFOTABLE);
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				Map<String, Object> info = new HashMap<String, Object>();
				for(Object col : row.getColumns()) {
					// Every column of the row is copied under its own column name.
					info.put((String) col, row.get((String) col));
				}
				// Joined by AD_ID; only the first ADInfo row is used.
				DataObject adInfo = DataAccess.get(ADINFOTABLE, new Criteria(Column.getColumn(ADINFOTABLE, "AD_ID"), row.get("AD_ID"), QueryConstants.EQUAL));
				if(!adInfo.isEmpty()) {
					Row adRow = adInfo.getFirstRow(ADINFOTABLE);
					info.put("AUTOLOGIN", adRow.get("AUTOLOGIN"));
					info.put("LOGINTYPE", adRow.get("LOGINTYPE"));
					info.put("ALLUSERPRIVILEGE", adRow.get("ALLUSERPRIVILEGE"));
				}
				// Two domains differing only in case share one key, and the later row wins. A null
				// DEFAULTDOMAIN throws and ends the load.
				loaded.put(((String) row.get("DEFAULTDOMAIN")).toUpperCase(), info);
			}
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "Unable to load the domain details :" + e);
		}
		domains = loaded;
	}

	public boolean isDomainExists(String domainName)
	{
		// Case-insensitive: "corp" and "CORP" are both found when CORP was stored.
		return domainName != null && domains.containsKey(domainName.toUpperCase());
	}

	/**
	 * Adds a domain: domainName, domainController, secondaryDomainController (comma separated),
	 * isSSL, userName and password of the bind account, autoLogin, loginType, allUserPrivilege.
	 */
	public void addDomainDetails(Map paramsMap) throws Exception
	{
		// A missing domainName throws before anything is written, and the exception goes to the
		// caller.
		String domainName = ((String) paramsMap.get("domainName")).toUpperCase();
		DataObject dobj = new WritableDataObject();
		Row row = new Row(DOMAININFOTABLE);
		row.set("DEFAULTDOMAIN", domainName);
		row.set("SERVERNAME", paramsMap.get("domainController"));
		row.set("SECONDARYSERVERNAME", paramsMap.get("secondaryDomainController"));
		// Only the text "true", in any case, gives true; any other value, including null, gives
		// false.
		row.set("ISSSL", Boolean.valueOf(String.valueOf(paramsMap.get("isSSL"))));
		row.set("USERNAME", paramsMap.get("userName"));
		row.set("PASSWORD", paramsMap.get("password"));
		dobj.addRow(row);
		Row adRow = new Row(ADINFOTABLE);
		// The ADInfo row takes its AD_ID from the domain row so that both rows are added together
		// by the single DataAccess.add below.
		adRow.set("AD_ID", row.get("AD_ID"));
		adRow.set("AUTOLOGIN", Boolean.valueOf(String.valueOf(paramsMap.get("autoLogin"))));
		adRow.set("LOGINTYPE", paramsMap.get("loginType"));
		adRow.set("ALLUSERPRIVILEGE", paramsMap.get("allUserPrivilege"));
		dobj.addRow(adRow);
		DataAccess.add(dobj);
		// Reloaded so the new domain is visible to the lookups straight away.
		updateUserDetailsInMemory();
	}

	public DataObject getAllDomainsInfo()
	{
		// A read failure is logged and gives an empty data object instead of an exception.
		try {
			return DataAccess.get(DOMAININFOTABLE, (Criteria) null);
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "Unable to read the domain details :" + e);
			return new WritableDataObject();
		}
	}

	/** The primary domain controller of the domain, or null for an unknown domain. */
	public String getDomainController(String domainName)
	{
		Map<String, Object> info = domainName == null ? null : domains.get(domainName.toUpperCase());
		return info == null ? null : (String) info.get("SERVERNAME");
	}

	/** The bind account stored for the domain (bindUserName, bindPassword), or null for an unknown domain. */
	public Map<String, String> getBindCredentials(String domainName)
	{
		Map<String, Object> info = domainName == null ? null : domains.get(domainName.toUpperCase());
		if(info == null) {
			return null;
		}
		Map<String, String> creds = new HashMap<String, String>();
		creds.put("bindUserName", (String) info.get("USERNAME"));
		creds.put("bindPassword", (String) info.get("PASSWORD"));
		return creds;
	}

	public boolean getAutoLoginInfo(String domainName)
	{
		Map<String, Object> info = domainName == null ? null : domains.get(domainName.toUpperCase());
		// Only a Boolean TRUE counts. A domain without an ADInfo row, or an unknown domain, gives
		// false.
		return info != null && Boolean.TRUE.equals(info.get("AUTOLOGIN"));
	}

	/** True when a controller of the domain (primary first, then the secondary ones) accepts the user's bind. */
	public boolean isAuthenticated(String domainName, String loginName, String password)
	{
		Map<String, Object> info = domainName == null ? null : domains.get(domainName.toUpperCase());
		if(info == null) {
			return false;
		}
		// Controllers are tried in this order: the primary first, then each secondary in its
		// listed order.
		List<String> dcList = new ArrayList<String>();
		dcList.add((String) info.get("SERVERNAME"));
		String secondary = (String) info.get("SECONDARYSERVERNAME");
		if(secondary != null) {
			// Example: "dc2, dc3" adds "dc2" and "dc3" after the primary.
			for(String dc : secondary.split(",")) {
				dcList.add(dc.trim());
			}
		}
		boolean isSSL = Boolean.TRUE.equals(info.get("ISSSL"));
		// A down-level name keeps only what follows the first backslash, so DOMAIN\jdoe becomes
		// jdoe. A null loginName throws.
		String userName = loginName.indexOf("\\") != -1 ? loginName.substring(loginName.indexOf("\\") + 1) : loginName;
		for(String dc : dcList) {
			try {
				// The first controller that accepts the bind returns true. An exception from one
				// controller is logged, and the next one is tried.
				if(LDAPAuthenticationUtil.getInstance().authenticateUser(dc, domainName, userName, password, isSSL)) {
					return true;
				}
			} catch(Exception e) {
				OpManagerLogger.printLog(4, "Authentication against " + dc + " failed :" + e);
			}
		}
		return false;
	}

	/**
	 * Creates the account of a domain user on first login, with the role the domain gives to all
	 * its users (ADInfo.ALLUSERPRIVILEGE).
	 */
	public void createADUser(String description, String domainName, String loginName, String password, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			// Any failure, including a null domainName, ends up in the catch below and is only
			// logged, so the caller cannot tell whether the account was created.
			Map<String, Object> info = domains.get(domainName.toUpperCase());
			DataObject dobj = new WritableDataObject();
			Row user = new Row("AaaUser");
			user.set("FIRST_NAME", loginName);
			user.set("DESCRIPTION", description);
			user.set("CREATEDTIME", System.currentTimeMillis());
			dobj.addRow(user);
			Row login = new Row("AaaLogin");
			// Each child row takes its parent's generated key (USER_ID, then LOGIN_ID, then
			// ACCOUNT_ID) so that all rows go in with one DataAccess.add.
			login.set("USER_ID", user.get("USER_ID"));
			login.set("NAME", loginName);
			login.set("DOMAINNAME", domainName);
			dobj.addRow(login);
			Row account = new Row("AaaAccount");
			account.set("LOGIN_ID", login.get("LOGIN_ID"));
			account.set("SERVICE_ID", 1L);
			account.set("CREATEDTIME", System.currentTimeMillis());
			dobj.addRow(account);
			// A role is attached only when the domain names one and a role of that name exists;
			// otherwise the account is created without a role.
			String privilege = info == null ? null : (String) info.get("ALLUSERPRIVILEGE");
			if(privilege != null) {
				DataObject roles = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), privilege, QueryConstants.EQUAL));
				if(!roles.isEmpty()) {
					Row role = new Row("AaaAuthorizedRole");
					role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
					role.set("ROLE_ID", roles.getFirstRow("AaaRole").get("ROLE_ID"));
					dobj.addRow(role);
				}
			}
			DataAccess.add(dobj);
			OpManagerLogger.printLog(4, "Created the user " + loginName + " of the domain " + domainName);
		} catch(Exception e) {
			OpManagerLogger.printLog(4, "Unable to create the user " + loginName + " of the domain " + domainName + " :" + e);
		}
	}
}
