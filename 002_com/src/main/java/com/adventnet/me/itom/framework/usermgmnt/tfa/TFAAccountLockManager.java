package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Locks a user's second-factor step after too many wrong passwords in a row. While locked, each
 * attempt puts the time the lock ends (milliseconds) into the request as TFA_LOCK_TIMEOUT.
 */
public class TFAAccountLockManager {

	private static final int MAX_ATTEMPTS = 5;
	private static final long LOCK_PERIOD = 15 * 60 * 1000L;

	private static final Map<Long, Integer> failedAttempts = new ConcurrentHashMap<>();
	private static final Map<Long, Long> lockedUntil = new ConcurrentHashMap<>();

	public static boolean isAccountLocked(Long userId) {
		Long until = lockedUntil.get(userId);
		if (until == null) {
			return false;
		}
		if (until <= System.currentTimeMillis()) {
			unlockAccount(userId);
			return false;
		}
		return true;
	}

	/**
	 * Counts a wrong password; the last allowed one locks the account.
	 */
	public static void recordAttempt(Long userId, HttpServletRequest request) {
		if (!isAccountLocked(userId)) {
			int attempts = failedAttempts.merge(userId, 1, Integer::sum);
			if (attempts >= MAX_ATTEMPTS) {
				lockedUntil.put(userId, System.currentTimeMillis() + LOCK_PERIOD);
				OpManagerLogger.printLog(2, "TFAAccountLockManager: two-factor step of user " + userId + " locked after " + attempts + " wrong passwords");
			}
		}
		Long until = lockedUntil.get(userId);
		if (until != null) {
			request.setAttribute("TFA_LOCK_TIMEOUT", until);
		}
	}

	public static void unlockAccount(Long userId) {
		failedAttempts.remove(userId);
		lockedUntil.remove(userId);
	}

	public static void clearLocks() {
		failedAttempts.clear();
		lockedUntil.clear();
	}
}
