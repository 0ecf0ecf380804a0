/*
 * Serves as the singleton entry point for two-factor login over the API. handleTFA either starts
 * the challenge when no TFAPassword is sent or validates the code, and it writes the API response
 * codes for each outcome. The work is delegated to the user's configured two-factor
 * implementation, used through OTPOperation. handleTFA returns true only when the code is
 * validated or two-factor login is off.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OTPManager {
	
	private static OTPManager otpManager;
	
	private APIUtil apiUtil;
	
	private OTPManager() {
		apiUtil = APIUtil.getInstance();
	}

	/**
	 * A synchronized lazy check, so concurrent first calls build only one instance.
	 */
	public static synchronized OTPManager getInstance() {
		if (otpManager == null) {
			otpManager = new OTPManager();
		}
		return otpManager;
	}
	
	/*
	 * Returns true if OTP send success
	 */
	public boolean sendOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long userId = apiUtil.getUserId();
		if (AuthUtil.isTwofactorLoginEnabled(userId)) {
			// The configured two-factor implementation must also implement OTPOperation, or this
			// cast throws.
			OTPOperation operation = (OTPOperation)AuthUtil.getTwoFactorImpl(userId);
			return operation.sendOTP(userId, request, response);
		}
		// With two-factor login disabled nothing is sent, and true is returned so callers carry
		// on.
		return true;
	}

	
	/*
	 *  Returns true if valid, false if incorrect
	 */
	public boolean validateOTP(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long userId = apiUtil.getUserId();
		if (AuthUtil.isTwofactorLoginEnabled(userId)) {
			// A missing TFAPassword becomes -1 and is passed on; a non-numeric value makes
			// Long.valueOf throw NumberFormatException to the caller.
			Long twoFactorPass = Long.valueOf(request.getParameter("TFAPassword") != null ? request.getParameter("TFAPassword") : "-1");
			OTPOperation operation = (OTPOperation)AuthUtil.getTwoFactorImpl(userId);
			return  operation.validateOTP(userId, twoFactorPass, request, response);
		}
		// Returns true if 2FA is not enabled.
		return true;
	}

	
	public boolean handleTFA(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Object isReloginRequired = request.getSession().getAttribute("TFA_RELOGIN_REQUIRED");
		// A session flagged for relogin gets code 15004 and no OTP handling.
		if(isReloginRequired != null && isReloginRequired.equals(true)) {
			APIError.sendResponse(request, response, 15004, NmsUtil.GetString("webclient.usermgmt.tfa.relogin"));
			return false;
		}
		Map config = TFAUtil.getTFAConfig();
		// Only tfaType EMAIL selects the mail path; any other or missing value is treated as the
		// authenticator-app path.
		boolean isEmail = config.containsKey("tfaType") ? config.get("tfaType").equals("EMAIL") : false;
		long userId = APIUtil.getInstance().getUserId();
		
		// With no code submitted this is the first step: check the setup, send the OTP and reply
		// 15008 with otpRequired. It always returns false here, because nothing has been validated
		// yet.
		if(request.getParameter("TFAPassword") == null) {
			
			if (isEmail && !TFAUtil.isEmailIdConfigured()) {
				APIError.sendResponse(request, response,15006,NmsUtil.GetString("webclient.usermgmt.tfa.action.email.configure"));
				return false;
			} 
			if (!isEmail && !TOTPTwoFactorAuth.isAppConfigured(userId)) {
				JSONObject temp = new JSONObject();
				temp.put("totpAppConfigured", false);
				APIError.sendResponse(response,15005, temp);
				return false;
			} 
			
			boolean isOTPSent = sendOTP(request, response);
			
			if(!isOTPSent) {
				APIError.sendResponse(request, response, 15003, NmsUtil.GetString("webclient.usermgmt.tfa.send.otp.failed"));
				return false;
			} else {
				JSONObject temp = new JSONObject();
				temp.put("otpRequired", true);
				// User has opted for Mail
				if (isEmail) {
					temp.put("maskedEmail", request.getAttribute("maskedEmail"));
				}
				APIError.sendResponse(response,15008, temp);
				return false;
			}
		} else {
			boolean isOTPValidated = validateOTP(request, response);
			if(!isOTPValidated) {
				if(TFAAccountLockManager.isAccountLocked(userId)) {
					// TFA_LOCK_TIMEOUT holds the lock end in epoch ms, so it is converted to the
					// seconds remaining. Worked: a lock ending 90,000 ms from now reports 90.
					Long timeOut = (Long) request.getAttribute("TFA_LOCK_TIMEOUT");
					Long currentTime = System.currentTimeMillis();
					timeOut = (timeOut - currentTime)/1000;
					JSONObject temp = new JSONObject();
					temp.put("lockedTimeout", timeOut);
					APIError.sendResponse(response,15002, temp);
				} else {
					APIError.sendResponse(request, response, 15001, NmsUtil.GetString("webclient.usermgmt.tfa.incorrectotp"));
				}
			}
			return isOTPValidated;
		}
	}
}
