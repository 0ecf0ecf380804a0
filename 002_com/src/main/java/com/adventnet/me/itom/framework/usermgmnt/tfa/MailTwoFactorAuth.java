/*
 * Implements an email-based second factor. A random OTP per user is kept in the static otpMap with
 * a 15-minute expiry, mailed to the user, and checked against the submitted code. handle drives
 * the browser login, validate checks the form post, and validateOTP serves the API path through
 * OTPManager. Failed checks are reported to TFAAccountLockManager, and a successful check unlocks
 * the account.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class MailTwoFactorAuth extends ITOMTwoFactorAuth {

	/**
	 * Holds one pending OTP per user id, shared by all instances and threads. generateOTP
	 * overwrites the earlier entry, so only the most recently generated code can match.
	 */
	static Map<Long, OneTimePassword> otpMap = new ConcurrentHashMap<>();
	
	@Override
	public boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception {
		
		// A trusted browser cookie ends handling with false; every other path below returns true.
		if (checkBrowserTrust(userId,(HttpServletRequest) request)) {
			return false;
		}

		// While the account is locked, the attempt is recorded and the client is redirected, and
		// the masked address is put in the session for the locked page. No OTP is sent in this
		// state.
		if (TFAAccountLockManager.isAccountLocked(userId)) {
			TFAAccountLockManager.recordAttempt(userId, (HttpServletRequest)request);
			retryTFA(((HttpServletRequest) request), ((HttpServletResponse) response));
			/* Prepare Account Locked Page */
			String emailId = TFAUtil.getUserEmailId(userId);
			if (emailId != null) {
				((HttpServletRequest) request).getSession().setAttribute("maskedEmail", maskEmail(emailId));
			} 
			return true;

		} else {
			((HttpServletRequest) request).getSession().removeAttribute("lockTimeout");
		}

		// Re-entry through ?verification=failed returns without generating a new OTP, so the code
		// already mailed stays the current one.
		if (request.getParameter("verification") != null
				&& request.getParameter("verification").equalsIgnoreCase("failed")) {
			return true;
		}
		
		if (sendOTP(userId, (HttpServletRequest)request, (HttpServletResponse)response)) {
			// sendOTP leaves the masked address as a request attribute; it is copied into the
			// session so the OTP page can show it.
			String maskedEmail = String.valueOf(request.getAttribute("maskedEmail"));
			HttpSession session = ((HttpServletRequest)request).getSession();
			session.setAttribute("maskedEmail", maskedEmail);
		} 

		return true;
	}
	
	private boolean sendMail(String username, String email, OneTimePassword otp) {
		try {
			String subject = NmsUtil.GetString("webclient.usermgmt.tfa.mail.subject");
			String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName");
			subject = MessageFormat.format(subject, productName);
			String message = NmsUtil.GetString("webclient.usermgmt.tfa.mail.message");
			// The placeholders are {0} username, {1} product name, {2} OTP and {3} product name
			// again. Any mail failure prints a trace and returns false.
			message = MessageFormat.format(message, username, productName, otp.getOTPValue(), productName); 
			OpManagerUtil.getInstance().sendMail(message, null, null, null, subject, new String[] {email}, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private OneTimePassword generateOTP(Long userId) {
		// The expiry is 900000 ms, or 15 minutes, after generation.
		OneTimePassword otp = new OneTimePassword(TFAUtil.generateRandomPassword(), 
				System.currentTimeMillis() + 900000L);
		otpMap.put(userId, otp);
		return otp;
	}
	
	@Override
	public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String twoFactorPass = request.getParameter("2factor_password");
		// On success this sets the trust cookie and clears the lock. If sendOTP kept a
		// user-supplied address in the session, that address is saved as the user's email and the
		// session key is removed.
		if (otpMap.containsKey(userId) && otpMap.get(userId).checkValid(twoFactorPass)) {
			setBrowserTrustCookie(request, response);
			TFAAccountLockManager.unlockAccount(userId);
			
			String emailId = (String) request.getSession().getAttribute("TFA_USER_EMAIL");
			if (emailId != null) {
				UserContactInfoUtil.getInstance().updateEmailId(userId, emailId);
				request.getSession().removeAttribute("TFA_USER_EMAIL");
			}
			return true;
		}
		// An expired entry is dropped only on a failed attempt; a wrong but unexpired code leaves
		// the entry in place for another try.
		if (otpMap.containsKey(userId) && otpMap.get(userId).isExpired()) {
			otpMap.remove(userId);
		}
		TFAAccountLockManager.recordAttempt(userId, request);
		retryTFA(request, response); //start next request from /two_factor_auth?verification=failed
		return false;
	}

	public static void clearMailOTPCache() {
		otpMap.clear();
	}

	private String maskEmail(String email) {
		int start = 1, end = email.indexOf('@');
		end = end - 1;
		int maskLength = end - start;
		if (maskLength == 0) {
			maskLength++;
			end++;
		}
		String mask = StringUtils.repeat('*', maskLength);

		return StringUtils.overlay(email, mask, start, end);
	}

	@Override
	public boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The OTP is stored before the address is checked, so even a failed send replaces any
		// earlier code.
		OneTimePassword otp = generateOTP(userId);
		String email = request.getParameter("emailId");
		// The emailId parameter sends the code to an address the user supplies. Without it the
		// profile address is used, and any stale TFA_USER_EMAIL is removed.
		if (email == null) {
			HttpSession session = request.getSession();
			session.removeAttribute("TFA_USER_EMAIL"); //No need of user given email id, send mail to default email ID
			email = TFAUtil.getUserEmailId(userId);
			if (email == null) {
				session.removeAttribute("maskedEmail");
				return false;
			}
		}
		OpManagerAPICache apiCache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
		String username = apiCache.getUserName();
		if (sendMail(username,  email, otp)) {
			String maskedEmail = maskEmail(email);
			request.setAttribute("maskedEmail", maskedEmail); //Send masked email to client, for showing to users.
			
			// Only a user-supplied address goes into the session, where validate later saves it to
			// the contact info.
			if (request.getParameter("emailId") != null) {
				request.getSession().setAttribute("TFA_USER_EMAIL", email); //If user wants email update, set it as TFA_USER_EMAIL
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean validateOTP(Long userId, Long twoFactorPass, HttpServletRequest request, HttpServletResponse response) throws Exception {
			
		// The API path turns the Long code back into a string. It sets no trust cookie and updates
		// no email; it only unlocks or records the attempt.
		if (otpMap.containsKey(userId) && otpMap.get(userId).checkValid(String.valueOf(twoFactorPass))) {
			TFAAccountLockManager.unlockAccount(userId);
			return true;
		}
		if (otpMap.containsKey(userId) && otpMap.get(userId).isExpired()) {
			otpMap.remove(userId);
		}
		TFAAccountLockManager.recordAttempt(userId, request);
		return false;
	}

}
