package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Properties;

/**
 * Access to the persistence service and to the user accounts (login, user and account rows) of
 * the framework.
 */
public class MickeyLiteUtil {

	private static final String SERVICE_NAME = "System";
	private static Persistence persistence = new Persistence() {};

	public static Persistence getPersistence() {
		return persistence;
	}

	public static Long getUserId(String loginName) throws Exception {
		Row loginRow = getLoginRow(loginName, null);
		return loginRow == null ? null : (Long) loginRow.get("USER_ID");
	}

	/** The user id of the login; null when there is none or it cannot be read. */
	public static Long getUserId(String loginName, String domainName) {
		try {
			Row loginRow = getLoginRow(loginName, domainName);
			return loginRow == null ? null : (Long) loginRow.get("USER_ID");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Long getLoginId(String loginName, String domainName) throws Exception {
		Row loginRow = getLoginRow(loginName, domainName);
		return loginRow == null ? null : (Long) loginRow.get("LOGIN_ID");
	}

	/**
	 * The login of that name; a null, empty or "-" domain means a local login, which is also the
	 * one found when the name has no login in the domain.
	 */
	private static Row getLoginRow(String loginName, String domainName) throws Exception {
		if (loginName == null) {
			return null;
		}
		String domain = (domainName == null || domainName.trim().equals("")) ? "-" : domainName;
		Criteria nameCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
		DataObject loginDO = DataAccess.get("AaaLogin", nameCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, 0, false)));
		if (loginDO.isEmpty() && !domain.equals("-")) {
			loginDO = DataAccess.get("AaaLogin", nameCrit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 0)));
		}
		return loginDO.isEmpty() ? null : loginDO.getFirstRow("AaaLogin");
	}

	/**
	 * Sets a new password for the login's account; true when it was stored.
	 */
	public static boolean changePassword(String loginName, String domainName, String password) throws Exception {
		if (getLoginId(loginName, domainName) == null) {
			OpManagerLogger.printLog(1, "MickeyLiteUtil: no login " + loginName + " to change the password of");
			return false;
		}
		AuthUtil.changePassword(loginName, SERVICE_NAME, password);
		return true;
	}

	/**
	 * Builds the rows of a new user account from userName, password, domain, authMeth, group (role
	 * ID), restrictionPrivileges (role names added to the account) and the user's fwaResources,
	 * fwaCollId and raMode properties; the account is created from them by AuthUtil.createUserAccount.
	 * Returns null when the role or the service does not exist.
	 */
	public static DataObject constructAddUserDO(Properties userProps) throws Exception {
		String userName = userProps.getProperty("userName");
		String domain = userProps.getProperty("domain");
		Long roleId = userProps.get("group") == null ? null : Long.valueOf(String.valueOf(userProps.get("group")));
		DataObject serviceDO = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), SERVICE_NAME, 0));
		if (roleId == null || serviceDO.isEmpty()) {
			OpManagerLogger.printLog(1, "MickeyLiteUtil: role " + roleId + " or service " + SERVICE_NAME + " missing; user " + userName + " not built");
			return null;
		}
		long now = System.currentTimeMillis();
		DataObject userDO = DataAccess.constructDataObject();

		Row userRow = new Row("AaaUser");
		userRow.set("FIRST_NAME", userName);
		userRow.set("CREATEDTIME", now);
		userDO.addRow(userRow);

		Row loginRow = new Row("AaaLogin");
		loginRow.set("USER_ID", userRow.get("USER_ID"));
		loginRow.set("NAME", userName);
		loginRow.set("DOMAINNAME", (domain == null || domain.trim().equals("")) ? "-" : domain);
		userDO.addRow(loginRow);

		Row accountRow = new Row("AaaAccount");
		accountRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
		accountRow.set("SERVICE_ID", serviceDO.getFirstValue("AaaService", "SERVICE_ID"));
		accountRow.set("CREATEDTIME", now);
		userDO.addRow(accountRow);

		Row roleRow = new Row("AaaAuthorizedRole");
		roleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
		roleRow.set("ROLE_ID", roleId);
		userDO.addRow(roleRow);
		List restrictions = (List) userProps.get("restrictionPrivileges");
		if (restrictions != null) {
			for (Object restriction : restrictions) {
				Long restrictionRoleId = ITOMAAAUtil.getRoleId(String.valueOf(restriction));
				if (restrictionRoleId != null) {
					Row restrictionRow = new Row("AaaAuthorizedRole");
					restrictionRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
					restrictionRow.set("ROLE_ID", restrictionRoleId);
					userDO.addRow(restrictionRow);
				}
			}
		}

		String password = userProps.getProperty("password");
		if (password != null && !password.equals("")) {
			Row passwordRow = new Row("AaaPassword");
			passwordRow.set("PASSWORD", password);
			passwordRow.set("CREATEDTIME", now);
			userDO.addRow(passwordRow);
			Row accPasswordRow = new Row("AaaAccPassword");
			accPasswordRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
			accPasswordRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			userDO.addRow(accPasswordRow);
		}

		String[] userPropNames = {"authMeth", "fwaResources", "fwaCollId", "raMode"};
		for (String propName : userPropNames) {
			String value = userProps.getProperty(propName);
			if (value != null) {
				Row propRow = new Row("AaaUserProperty");
				propRow.set("USER_ID", userRow.get("USER_ID"));
				propRow.set("PROP_NAME", propName);
				propRow.set("PROP_VALUE", value);
				userDO.addRow(propRow);
			}
		}
		return userDO;
	}
}
