/*
 * String constants for consent outcomes and consent category keys, plus one integer privacy level,
 * held as public static finals so other classes can refer to them by name.
 */
package com.calvodex.opmanager.server.privacy;

public class PrivacyConstants {
	public static final String CONSENT_ACCEPTED = "accepted";
	public static final String CONSENT_DENIED = "denied";
	public static final String GETQUOTE_CONSENT = "GetQuoteConsent";
	public static final String EMAILSUPPORT_CONSENT = "EmailSupportConsent";
	public static final String EXTENDEDLICENSE_CONSENT = "ExtendedLicenseConsent";
	public static final String ASFLICENSE_CONSENT = "ASFLicenseConsent";
	public static final String SIF_CONSENT = "SIFconsent";
	public static final String SCREENSHOTFEEDBACK_CONSENT = "ScreenshotFeedbackConsent";
	public static final String MAP_CONSENT = "MapConsent";
	public static final String SDP_CONSENT = "SDPConsent";
	/**
	 * The only int here; every other constant is a String.
	 */
	public static final int PRIVACYLEVEL_HIGH = 1;
}
