package com.adventnet.me.itom.framework.usermgmnt.tfa;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The one-time-password steps of a two-factor method, as the API asks for them: send (or prepare)
 * the password, then check the one the user gave.
 */
public interface OTPOperation {

	boolean sendOTP(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception;

	boolean validateOTP(Long userId, Long twoFactorPass, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
