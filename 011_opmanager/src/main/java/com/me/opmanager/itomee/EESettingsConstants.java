/*
 * Setting names kept as constants so that callers pass identical keys.
 */
package com.me.opmanager.itomee;

public class EESettingsConstants {
	public static final String MAIL_SERVER = "MailServerSettings";
	public static final String SMS_SERVER  = "SMSServerSettings";
	public static final String PROXY_SERVER = "ProxyServerSettings";
	public static final String REBRANDING = "Rebranding";
	public static final String OAUTH_PROVIDER = "OAuthProvider";
}
