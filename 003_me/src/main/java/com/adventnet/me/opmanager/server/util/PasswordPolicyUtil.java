/*
 * Caches the custom password and login-restriction policy in a map and uses that map to validate
 * passwords, report lockout state and build error messages. When the single instance is first
 * created, it fills the map from the Custom_Profile rows of the password rule, password profile
 * and account admin profile tables, plus the SHOW_FORGOT_PASSWORD system setting.
 * addOrUpdatePasswordPolicy writes new values back to those tables and replaces the map only when
 * the rule and account saves succeed. isPasswordValid and getLoginAtemptedDetails read the cached
 * map, so they see changes only after it has been replaced.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordPolicyUtil {

	private static PasswordPolicyUtil singleton;
	
	public static Logger logger = Logger.getLogger(PasswordPolicyUtil.class.getName());

	/**
	 * Holds minLength, maxLength, isComplexPwd, loginName_indepndt, preventReuseFor,
	 * loginRestriction and showForgotPassword. After a load from the database, badAttempt and
	 * lockPeriod are present only when loginRestriction is true. A successful save replaces the
	 * whole map rather than editing it in place.
	 */
	public Map passwordPolicies = null;
	/**
	 * Zero means the ID is not yet known; it is set while loading the policy, and
	 * getCustomProfPasswordRuleID looks it up again for as long as it stays zero.
	 */
	private long customProfileRuleID = 0;

	private PasswordPolicyUtil() {
		getPasswordPolicyFromDB();
	}

	/**
	 * Synchronized so that only one instance is built; the constructor's database load happens on
	 * the first call.
	 */
	public static synchronized PasswordPolicyUtil getInstance() {
		if (singleton == null) {
			singleton = new PasswordPolicyUtil();
		}
		return singleton;
	}

	/**
	 * Returns true only when both the password rule and the account admin profile were saved; the
	 * profile rows are saved earlier and the forgot-password setting later, whatever that result
	 * is. With loginRestrictionEnabled false, the attempt strings are not parsed, bad-login counts
	 * are reset, and -1 and 0 are stored. With it true, a non-numeric string throws
	 * NumberFormatException, which is logged, and false is returned.
	 */
	public boolean addOrUpdatePasswordPolicy(int minLength,
			int preventReuseFor, Boolean isComplexPwd,
			boolean loginRestrictionEnabled, String badAttemptt, String lockPeriodd, boolean loginName_indepndt,
			boolean showForgotPassword) {

		Boolean isUpdated = false;

		DataObject pwdRuleDO = null;
		DataObject accProfileDO = null;

		try {

			int badAttempt = -1;
			int lockPeriod = 0;

			if (!loginRestrictionEnabled) {
				unlockAccount();
			} else {
				badAttempt = Integer.parseInt(badAttemptt);
				lockPeriod = Integer.parseInt(lockPeriodd);
			}

			// Max length is not a parameter; the cached value is written back unchanged.
			int maxLength = (int) passwordPolicies.get("maxLength");

			pwdRuleDO = getCustomPasswdRuleDO();
			DataObject passwdProfileDO = getCustomAdminPasswdProfileDO();
			accProfileDO = getCustomAccountProfileDO();

			Row pwdRuleRow = pwdRuleDO.getRow("AaaPasswordRule");

			pwdRuleRow.set("MIN_LENGTH", minLength);
			pwdRuleRow.set("MAX_LENGTH", maxLength);
			pwdRuleRow.set("LOGINNAME_INDEPNDT", loginName_indepndt);
			pwdRuleRow.set("REQ_MIXEDCASE", isComplexPwd);

			Iterator it = passwdProfileDO.getRows("AaaPasswordProfile");

			Row pwdProfileRow = null;
			while (it.hasNext()) {

				pwdProfileRow = (Row) it.next();

				// Every row returned, for Custom_Profile and for Profile 2, gets the lock period
				// as UPDATE_INTERVAL.
				pwdProfileRow.set("UPDATE_INTERVAL", lockPeriod);

				String profName = (String) pwdProfileRow.get("NAME");

				if (profName.equals("Custom_Profile")) {
					// A reuse count of 0 is stored as -1, and loading turns -1 back into 0, so a
					// value of 0 survives a save and reload.
					pwdProfileRow.set("NUMOF_OLDPASSWD",
							preventReuseFor == 0 ? -1 : preventReuseFor);
				}

				passwdProfileDO.updateRow(pwdProfileRow);
			}
			MickeyLiteUtil.getPersistence().update(passwdProfileDO);

			Row accProfileRow = accProfileDO.getRow("AaaAccAdminProfile");

			accProfileRow.set("ALLOWED_BADLOGIN", badAttempt);

			// With &&, the account profile save is skipped when the rule save fails, and isUpdated
			// stays false.
			isUpdated = updateDO(pwdRuleDO, pwdRuleRow)
					&& updateDO(accProfileDO, accProfileRow);

			// The forgot-password flag is written even when isUpdated is false, but in that case
			// the cache keeps its old value.
			Properties systemProps = new Properties();
			systemProps.setProperty("SHOW_FORGOT_PASSWORD", showForgotPassword ? "true" : "false");
			OpManagerServerUtil opmServerUtil = new OpManagerServerUtil();
			opmServerUtil.updateSystemSettings(systemProps);

			//updating cached values
			if (isUpdated) {

				// When restriction is off, this map still carries badAttempt -1 and lockPeriod 0,
				// unlike a map loaded from the database.
				passwordPolicies = new HashMap();
				passwordPolicies.put("minLength", minLength);
				passwordPolicies.put("maxLength", maxLength);
				passwordPolicies.put("isComplexPwd", isComplexPwd);
				passwordPolicies.put("preventReuseFor", preventReuseFor);
				passwordPolicies.put("loginRestriction",
						loginRestrictionEnabled);
				passwordPolicies.put("badAttempt", badAttempt);
				passwordPolicies.put("lockPeriod", lockPeriod);
				passwordPolicies
						.put("loginName_indepndt", loginName_indepndt);
				passwordPolicies.put("showForgotPassword", showForgotPassword);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in addOrUpdatePasswordPolicy ",
					e);
		}

		return isUpdated;

	}

	/**
	 * Reports failure as false instead of throwing, which lets the caller chain the saves with &&.
	 */
	private boolean updateDO(DataObject dataObject, Row row) {

		boolean isUpdated = false;

		try {

			dataObject.updateRow(row);
			MickeyLiteUtil.getPersistence().update(dataObject);
			isUpdated = true;
		} catch (Exception ex) {

			isUpdated = false;
			logger.log(Level.SEVERE,
					"Exception in addOrUpdatePasswordPolicy", ex);

		}

		return isUpdated;

	}

	/**
	 * Neither update query has criteria set; it resets NUMOF_BADLOGIN to 0 and sets STATUS to
	 * ACTIVE with the current time. Errors are logged and not rethrown.
	 */
	private void unlockAccount() throws Exception {
		try {
			UpdateQuery uq = new UpdateQueryImpl("AaaAccBadLoginStatus");
			uq.setUpdateColumn("NUMOF_BADLOGIN", new Integer(0));
			MickeyLiteUtil.getPersistence().update(uq);

			UpdateQuery updateQuery = new UpdateQueryImpl("AaaPasswordStatus");
			updateQuery.setUpdateColumn("STATUS", "ACTIVE");
			updateQuery.setUpdateColumn("UPDATEDTIME", System
					.currentTimeMillis());

			MickeyLiteUtil.getPersistence().update(updateQuery);

		} catch (Exception e) {

			logger.log(Level.SEVERE, "Exception in unlocking account ", e);
		}
	}

	public Map getPasswordPolicy() {
		return passwordPolicies;
	}

	/**
	 * Returns -1 when the password passes. It returns 5433 when the length falls outside
	 * minLength..maxLength, and 5440 when the complex rule is on and a lowercase letter, an
	 * uppercase letter or a listed special character is missing. It returns 5437 when name
	 * independence is on and the password equals the login name. Length is checked before
	 * complexity, and both before the name check.
	 */
	public int isPasswordValid(String loginame, String password) {

		int minLength = (int) passwordPolicies.get("minLength");
		int maxLength = (int) passwordPolicies.get("maxLength");
		Boolean isComplexPwd = (Boolean) passwordPolicies.get("isComplexPwd");
		Boolean loginName_indepndt = (Boolean) passwordPolicies
				.get("loginName_indepndt");

		String complexPasswordRegex = isComplexPwd ? "(?=.*[a-z])(?=.*[A-Z])(?=.*[~`!@#$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?])"
				: "";
		// With minLength 8, maxLength 20 and complexity on, the first lookahead needs 8 to 20
		// characters. "Password1" is in range but has no special character, so the match fails and
		// 5440 is returned, while "abc" gets 5433.
		String expression = "^(?=.{" + minLength + "," + maxLength + "}$)"
				+ (complexPasswordRegex) + ".*$";

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(password);

		if (matcher.find() != true) {

			int pwdSize = password.length();

			if (pwdSize < minLength || pwdSize > maxLength) {
				return 5433;
			} else if (isComplexPwd) {
				return 5440;
			}

		}

		// equals is case-sensitive, so login "Admin" with password "admin" passes this check.
		if (loginName_indepndt && loginame.equals(password)) {
			return 5437;
		}

		return -1;
	}

	// ----------------- GET Password Policy details from DB -----------

	private void getPasswordPolicyFromDB() {

		// A fresh map is filled step by step, so a failure partway through leaves only the keys
		// that were put before the exception.
		passwordPolicies = new HashMap();

		try {

			DataObject policyDO = getCustomPasswdRuleDO();
			DataObject passwdProfileDO = getCustomPasswdProfileDO();
			DataObject accProfileDO = getCustomAccountProfileDO();

			int badAttempt = -1;
			int lockperiod = 0;

			// Setting password rule details
			Row pwdRuleRow = policyDO.getRow("AaaPasswordRule");
			passwordPolicies.put("minLength", pwdRuleRow.get("MIN_LENGTH"));
			passwordPolicies.put("maxLength", pwdRuleRow.get("MAX_LENGTH"));
			passwordPolicies.put("isComplexPwd", pwdRuleRow
					.get("REQ_MIXEDCASE"));
			passwordPolicies.put("loginName_indepndt", (Boolean) pwdRuleRow
					.get("LOGINNAME_INDEPNDT"));

			customProfileRuleID = (Long) pwdRuleRow.get("PASSWDRULE_ID");

			// Setting account restriction details
			Row accProfileRow = accProfileDO.getRow("AaaAccAdminProfile");

			badAttempt = (int) accProfileRow.get("ALLOWED_BADLOGIN");

			// Setting new Password related details
			Row pwdProfileRow = passwdProfileDO.getRow("AaaPasswordProfile");

			int preventReuseFor = ((int) pwdProfileRow.get("NUMOF_OLDPASSWD"));
			passwordPolicies.put("preventReuseFor",
					preventReuseFor == -1 ? 0 : preventReuseFor);

			lockperiod = (int) pwdProfileRow.get("UPDATE_INTERVAL");

			// Restriction counts as on only when both values are positive. The -1 and 0 stored
			// when it is turned off therefore read back as off, and badAttempt and lockPeriod are
			// left out of the map.
			if (badAttempt > 0 && lockperiod > 0) {
				passwordPolicies.put("loginRestriction", Boolean.TRUE);
				passwordPolicies.put("badAttempt", badAttempt);
				passwordPolicies.put("lockPeriod", lockperiod);
			} else {
				passwordPolicies.put("loginRestriction", Boolean.FALSE);
			}

			// The link is shown by default when no SHOW_FORGOT_PASSWORD row exists; otherwise only
			// the exact string "true" enables it.
			Boolean showForgotPassword = true;
			DataObject systemSettingsDO = getSystemSettingsDO();
			if(systemSettingsDO != null && !systemSettingsDO.isEmpty()) {
				Row systemSettingsRow = systemSettingsDO.getRow("SystemSettings");
				String showForgotPasswordOption = (String) systemSettingsRow.get("PROPVAL");
				showForgotPassword = "true".equals(showForgotPasswordOption);
			}
			passwordPolicies.put("showForgotPassword", showForgotPassword);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while fetching password policy details from DB ",
					e);
			e.printStackTrace();
		}
	}

	private DataObject getSystemSettingsDO() throws DataAccessException {
		return DataAccess.get("SystemSettings", new Criteria(Column.getColumn("SystemSettings", "PROPNAME"), "SHOW_FORGOT_PASSWORD", 0));
	}

	// Used in getting and updating password policy details
	private DataObject getCustomPasswdRuleDO() throws DataAccessException {

		SelectQuery passwordRuleSq = new SelectQueryImpl(Table
				.getTable("AaaPasswordRule"));

		passwordRuleSq.addSelectColumn(new Column("AaaPasswordRule", "*"));

		Criteria passRuleCrit = new Criteria(new Column("AaaPasswordRule",
				"NAME"), "Custom_Profile", 0);
		passwordRuleSq.setCriteria(passRuleCrit);

		return DataAccess.get(passwordRuleSq);
	}

	// Used in getting password policy details from DB
	private DataObject getCustomPasswdProfileDO() throws DataAccessException {

		SelectQuery passwordProfileSq = new SelectQueryImpl(Table
				.getTable("AaaPasswordProfile"));

		passwordProfileSq
				.addSelectColumn(new Column("AaaPasswordProfile", "*"));

		Criteria passProfileCrit = new Criteria(new Column(
				"AaaPasswordProfile", "NAME"), "Custom_Profile",
				0);
		passwordProfileSq.setCriteria(passProfileCrit);

		return DataAccess.get(passwordProfileSq);
	}

	// Used in updating password policy details from DB
	private DataObject getCustomAdminPasswdProfileDO() throws DataAccessException {

		SelectQuery passwordProfileSq = new SelectQueryImpl(Table
				.getTable("AaaPasswordProfile"));

		passwordProfileSq
				.addSelectColumn(new Column("AaaPasswordProfile", "*"));

		// Unlike getCustomPasswdProfileDO, this query names both Custom_Profile and Profile 2, so
		// an update applies the lock period to both.
		Criteria passProfileCrit = new Criteria(new Column(
				"AaaPasswordProfile", "NAME"), new String[] {"Custom_Profile", "Profile 2"},
				8);
		passwordProfileSq.setCriteria(passProfileCrit);

		return DataAccess.get(passwordProfileSq);
	}

	// Used in getting and updating password policy details
	private DataObject getCustomAccountProfileDO() throws DataAccessException {

		SelectQuery accProfileSq = new SelectQueryImpl(Table
				.getTable("AaaAccAdminProfile"));

		accProfileSq.addSelectColumn(new Column("AaaAccAdminProfile", "*"));

		Criteria accCriteria = new Criteria(new Column("AaaAccAdminProfile",
				"NAME"), "Custom_Profile", 0);
		accProfileSq.setCriteria(accCriteria);

		return DataAccess.get(accProfileSq);
	}

	/**
	 * Returns 0 when no Custom_Profile rule row exists, and repeats the query on later calls until
	 * a row is found.
	 */
	public long getCustomProfPasswordRuleID() throws DataAccessException {

		if (customProfileRuleID == 0) {

			DataObject obj = DataAccess.get("AaaPasswordRule", new Criteria(
					new Column("AaaPasswordRule", "NAME"), "Custom_Profile",
					0));
			if (!obj.isEmpty()) {

				Row row = obj.getRow("AaaPasswordRule");
				customProfileRuleID = (long) row.get("PASSWDRULE_ID");
			}
		}

		return customProfileRuleID;
	}

	/**
	 * Returns null when restriction is off, when no row matches, or when the query fails. For
	 * ACTIVE status the map holds safeLoginAttemptCount; for BADLOGIN it holds isAccountLocked and
	 * timeLeft; for NEW it is returned empty.
	 */
	public Map getLoginAtemptedDetails(String userName) {

		if (!(boolean) passwordPolicies.get("loginRestriction")) {
			return null;
		}

		Map accLockOutDetails = null;

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("AAALOGIN"));
			sq.addSelectColumn(new Column("AAALOGIN", "LOGIN_ID"));
			sq.addSelectColumn(new Column("AAAACCOUNT", "LOGIN_ID"));
			sq.addSelectColumn(new Column("AAAACCOUNT", "ACCOUNT_ID"));
			sq.addSelectColumn(new Column("AAAACCPASSWORD", "*"));
			sq.addSelectColumn(new Column("AAAPASSWORD", "PASSWORD_ID"));
			sq.addSelectColumn(new Column("AAAPASSWORDSTATUS", "*"));
			sq.addSelectColumn(new Column("AAAACCBADLOGINSTATUS", "*"));
			sq.addJoin(new Join("AAALOGIN", "AAAACCOUNT",
					new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
					Join.INNER_JOIN));
			sq.addJoin(new Join("AAAACCOUNT", "AAAACCBADLOGINSTATUS",
					new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("AAAACCOUNT", "AAAACCPASSWORD",
					new String[] { "ACCOUNT_ID" },
					new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AAAACCPASSWORD", "AAAPASSWORD",
					new String[] { "PASSWORD_ID" },
					new String[] { "PASSWORD_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AAAPASSWORD", "AAAPASSWORDSTATUS",
					new String[] { "PASSWORD_ID" },
					new String[] { "PASSWORD_ID" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("AAALOGIN", "NAME"),
					userName, 0, false)
					.and(new Criteria(new Column("AAAACCBADLOGINSTATUS",
							"NUMOF_BADLOGIN"), new Integer(1),
							0));
			Criteria crit1 = new Criteria(new Column("AAAPASSWORDSTATUS",
					"STATUS"),
					new String[] { "ACTIVE", "NEW", "BADLOGIN" },
					8);

			sq.setCriteria(crit.and(crit1));

			DataObject dObj = DataAccess.get(sq);

			if (!dObj.isEmpty()) {

				accLockOutDetails = new HashMap();

				// The safe count is badAttempt minus the number of bad-login status rows loaded;
				// with badAttempt 5 and one such row, it is 4.
				int allowedBadAttempt = (int) passwordPolicies
						.get("badAttempt");

				// Get the no. of bad login attempts
				int attemptedBadLogins = dObj.size("AAAACCBADLOGINSTATUS");

				Row pwdStatusRow = dObj.getRow("AAAPASSWORDSTATUS");
				String status = (String) pwdStatusRow.get("STATUS");

				if (status.equals("ACTIVE")) {
					accLockOutDetails.put("safeLoginAttemptCount",
							allowedBadAttempt - attemptedBadLogins);
				} else if (status.equals("BADLOGIN")) {
					int lockPeriod = (int) passwordPolicies.get("lockPeriod");

					// lockPeriod is treated as minutes. With 30 minutes and an update 10 minutes
					// ago, timeLeft is 1,800,000 - 600,000 = 1,200,000 ms and the account is
					// locked. After 31 minutes it is -60,000, so isAccountLocked is "false" and
					// timeLeft is raised to 1000.
					long timeLeft = (lockPeriod * 60 * 1000L)
							- (System.currentTimeMillis() - (long) pwdStatusRow
									.get("UPDATEDTIME"));

					accLockOutDetails
							.put("isAccountLocked", timeLeft > 0 ? "true"
									: "false");
					timeLeft = timeLeft < 1000 ? 1000 : timeLeft; // time left should be at least 1 sec
					accLockOutDetails.put("timeLeft", timeLeft);
				}
			}

		} catch (Exception e) {

			logger
					.log(
							Level.SEVERE,
							"Exception while fetching account lockout details from DB ",
							e);
			e.printStackTrace();
		}

		return accLockOutDetails;
	}

	/**
	 * Turns result codes, such as those from isPasswordValid, into localized text. 5433 fills in
	 * the cached length bounds and 5438 fills in the reuse count. Unknown codes fall back to the
	 * update-failure message, and any exception leaves the empty string.
	 */
	public String getErrorMessage(int respCode) {

		String errorMessage = "";

		try {
			switch (respCode) {
			case 5433:
				Map policyDetails = getPasswordPolicy();
				int minLength = (int) policyDetails.get("minLength");
				int maxLength = (int) policyDetails.get("maxLength");

				errorMessage = MessageFormat.format(NmsUtil
						.GetString("webclient.pwdpolicy.error.length"),
						new Object[] { new Integer(minLength),
								new Integer(maxLength) });
				break;

			case 5434:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.minLen");
				break;
			case 5435:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.maxLen");
				break;
			case 5436:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.oldpwdnotmatched");
				break;
			case 5437:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.samenamepwd");
				break;
			case 5438:

				HashMap map = (HashMap) PasswordPolicyUtil.getInstance()
						.getPasswordPolicy();

				int num = (int) map.get("preventReuseFor");

				errorMessage = MessageFormat
						.format(
								NmsUtil
										.GetString("webclient.pwdpolicy.error.newpwdoldpwdmatch"),
								new Object[] { new Integer(num) });
				break;
			case 5439:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.newpwdoldpwdsame");
				break;
			case 5440:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.complexity");
				break;
			case 5442:
				errorMessage = NmsUtil
						.GetString("webclient.password.update.failure");
				break;
			case 5443:
				errorMessage = NmsUtil
						.GetString("webclient.pwdpolicy.error.username");
				break;
			default:
				errorMessage = NmsUtil
						.GetString("webclient.password.update.failure");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return errorMessage;
	}
}
