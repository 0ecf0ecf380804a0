package com.adventnet.me.itom.framework.usermgmnt.tfa;

/**
 * A one-time password and the time (milliseconds) until which it may be used.
 */
public class OneTimePassword {

	private final String otpValue;
	private final long expiryTime;

	public OneTimePassword(String otpValue, long expiryTime) {
		this.otpValue = otpValue;
		this.expiryTime = expiryTime;
	}

	public String getOTPValue() {
		return otpValue;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > expiryTime;
	}

	/**
	 * True when the given value is this password and it has not expired.
	 */
	public boolean checkValid(String value) {
		return !isExpired() && otpValue.equals(value);
	}
}
