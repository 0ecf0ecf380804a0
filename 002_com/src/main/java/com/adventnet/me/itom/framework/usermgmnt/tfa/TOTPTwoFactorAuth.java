/*
 * Checks the codes of an authenticator app as the second factor of login. Each user's Base32
 * secret is cached in totpInfo, keyed by user id: the cache is filled from TOTPDetails when the
 * class loads, rebuilt by loadTOTPInfo, and updated by generateUserTOTPConfig and markConfigured.
 * handle runs before the code is asked for. It skips the step when browser trust holds, stops
 * while the lock is on, and flags users whose app is not yet set up. validate and validateOTP both
 * go through checkCode, which combines the lock of TFAAccountLockManager with isValidCode. A right
 * code clears the lock and marks the app configured.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base32;

/**
 * Second factor by an authenticator app (time-based one-time passwords, RFC 6238: HMAC-SHA1 of the
 * 30-second step, 6 digits; the step before and after are accepted too). Each user's secret is kept
 * in TOTPDetails; ISCONFIGURED turns true once the user has given a right code from the app.
 */
public class TOTPTwoFactorAuth extends ITOMTwoFactorAuth {

	private static final int TIME_STEP = 30;
	private static final int DIGITS = 6;
	/**
	 * Caches the stored row per user id. isValidCode and isAppConfigured read only this cache,
	 * never the table.
	 */
	private static final Map<Long, Row> totpInfo = new ConcurrentHashMap<>();

	static {
		loadTOTPInfo();
	}

	/**
	 * Reloads the users' secrets from TOTPDetails.
	 */
	public static void loadTOTPInfo() {
		// Cleared first, so if the read below fails the cache stays empty: no user then counts as
		// configured and no code is accepted until a later reload succeeds.
		totpInfo.clear();
		try {
			DataObject dobj = DataAccess.get("TOTPDetails", (Criteria) null);
			Iterator it = dobj.getRows("TOTPDetails");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				totpInfo.put(((Number) row.get("USER_ID")).longValue(), row);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "TOTPTwoFactorAuth: cannot load the TOTP details", e);
		}
	}

	public static boolean isAppConfigured(long userId) {
		Row row = totpInfo.get(userId);
		return row != null && Boolean.TRUE.equals(row.get("ISCONFIGURED"));
	}

	/**
	 * A new secret for every user.
	 */
	public static void generateUserTOTPConfig() {
		try {
			DataObject users = DataAccess.get("AaaUser", (Criteria) null);
			Iterator it = users.getRows("AaaUser");
			while (it.hasNext()) {
				// Each user is handled separately, and a failure for one is logged inside the
				// per-user method, so the loop continues with the rest.
				generateUserTOTPConfig(((Number) ((Row) it.next()).get("USER_ID")).longValue());
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "TOTPTwoFactorAuth: cannot read the users", e);
		}
	}

	/**
	 * A new secret for the user, not yet configured in an app.
	 */
	public static void generateUserTOTPConfig(long userId) {
		try {
			// 20 random bytes are 160 bits, which Base32 encodes as exactly 32 characters with no
			// padding.
			byte[] key = new byte[20];
			new SecureRandom().nextBytes(key);
			// Deletes any older row first, so each user keeps one secret. The app then has to be
			// set up again, since ISCONFIGURED restarts at false.
			DataAccess.delete("TOTPDetails", new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, 0));
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("TOTPDetails");
			row.set("USER_ID", userId);
			row.set("SECRET", new Base32().encodeToString(key));
			row.set("ISCONFIGURED", false);
			dobj.addRow(row);
			PersistenceDBUtil.getPersistence().add(dobj);
			// The cache is updated only after the row has been added to the database, so a failed
			// add leaves the old cached row in place.
			totpInfo.put(userId, row);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "TOTPTwoFactorAuth: cannot make the secret of user " + userId, e);
		}
	}

	private static boolean isValidCode(long userId, String code) {
		Row row = totpInfo.get(userId);
		// Accepts 1 to 6 digits, so Integer.parseInt cannot overflow. Leading zeros drop out:
		// "012345" and "12345" both match the code 12345.
		if (row == null || code == null || !code.matches("\\d{1," + DIGITS + "}")) {
			return false;
		}
		byte[] key = new Base32().decode((String) row.get("SECRET"));
		// Counts 30-second steps since the epoch. For example, 90,000 ms is 90 s, which is step 3,
		// so the codes of steps 2, 3 and 4 are accepted.
		long step = System.currentTimeMillis() / 1000 / TIME_STEP;
		for (long s = step - 1; s <= step + 1; s++) {
			if (Integer.parseInt(code) == getCode(key, s)) {
				return true;
			}
		}
		return false;
	}

	private static int getCode(byte[] key, long step) {
		try {
			byte[] msg = new byte[8];
			// Writes the step as an 8-byte big-endian counter. For example, step 3 gives seven
			// zero bytes followed by 03.
			for (int i = 7; i >= 0; i--) {
				msg[i] = (byte) step;
				step >>>= 8;
			}
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(msg);
			// The low 4 bits of the last byte give an offset from 0 to 15. The four bytes read
			// from there end at index 18 at most, inside the 20-byte SHA-1 result.
			int offset = hash[hash.length - 1] & 0xf;
			// Masking the top bit with 0x7f keeps the 31-bit value non-negative, so the remainder
			// below lies in 0..999999.
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return binary % 1000000;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "TOTPTwoFactorAuth: cannot compute the code", e);
			// -1 can never equal a parsed code, which is always non-negative, so a computation
			// error counts as a wrong code.
			return -1;
		}
	}

	private static void markConfigured(long userId) {
		Row row = totpInfo.get(userId);
		// Skips users with no cached row or already configured. The cached row is changed only
		// after the database update succeeds.
		if (row != null && !Boolean.TRUE.equals(row.get("ISCONFIGURED"))) {
			try {
				DataObject dobj = DataAccess.get("TOTPDetails", new Criteria(Column.getColumn("TOTPDetails", "USER_ID"), userId, 0));
				Row stored = dobj.getFirstRow("TOTPDetails");
				stored.set("ISCONFIGURED", true);
				dobj.updateRow(stored);
				DataAccess.update(dobj);
				row.set("ISCONFIGURED", true);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "TOTPTwoFactorAuth: cannot mark the app of user " + userId + " configured", e);
			}
		}
	}

	private boolean checkCode(Long userId, String code, HttpServletRequest request) {
		// While locked, even a right code is refused and passed to recordAttempt. That call sets
		// TFA_LOCK_TIMEOUT on the request but does not count the attempt.
		if (!TFAAccountLockManager.isAccountLocked(userId) && isValidCode(userId, code)) {
			TFAAccountLockManager.unlockAccount(userId);
			markConfigured(userId);
			return true;
		}
		TFAAccountLockManager.recordAttempt(userId, request);
		return false;
	}

	@Override
	public boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception {
		HttpServletRequest req = (HttpServletRequest) request;
		// When browser trust holds, the method returns false before any lock check.
		if (checkBrowserTrust(userId, req)) {
			return false;
		}
		if (TFAAccountLockManager.isAccountLocked(userId)) {
			TFAAccountLockManager.recordAttempt(userId, req);
			retryTFA(req, (HttpServletResponse) response);
			return true;
		}
		// getSession() creates a session if there is none, so the attributes below always have a
		// session to go to.
		req.getSession().removeAttribute("lockTimeout");
		if (!isAppConfigured(userId)) {
			req.getSession().setAttribute(TFAUtil.TOTP_APP_NOT_CONFIGURED, true);
		}
		return true;
	}

	@Override
	public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (checkCode(userId, request.getParameter("2factor_password"), request)) {
			setBrowserTrustCookie(request, response);
			return true;
		}
		retryTFA(request, response);
		return false;
	}

	/**
	 * The app makes the code itself: nothing to send.
	 */
	@Override
	public boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return true;
	}

	@Override
	public boolean validateOTP(Long userId, Long twoFactorPass, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// String.valueOf on a null Long gives "null", which fails the digit check and counts as a
		// wrong attempt.
		return checkCode(userId, String.valueOf(twoFactorPass), request);
	}
}
