package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

/**
 * The configured mail servers: the primary (1) and secondary (2) settings the server loaded into
 * NmsUtil.mailServerDetailsHash; null when that server is not configured.
 */
public class MailServerHandler {

	private static MailServerHandler mailServerHandler = null;

	private MailServerHandler() {
	}

	public static synchronized MailServerHandler getInstance() {
		if (mailServerHandler == null) {
			mailServerHandler = new MailServerHandler();
		}
		return mailServerHandler;
	}

	public static Properties getPrimaryMailServer() {
		return (Properties) NmsUtil.mailServerDetailsHash.get(1);
	}

	public static Properties getSecondaryMailServer() {
		return (Properties) NmsUtil.mailServerDetailsHash.get(2);
	}

	public static boolean checkMailServer(String server, String port, String user, String pass, boolean isSecureMode, String timeout) {
		return checkMailServer(server, port, user, pass, isSecureMode, timeout, false);
	}

	/**
	 * Whether the mail server takes a connection (and the login, when a user is given): SSL in
	 * secure mode, STARTTLS in TLS mode; the timeout in seconds.
	 */
	public static boolean checkMailServer(String server, String port, String user, String pass, boolean isSecureMode, String timeout, boolean isTlsMode) {
		String protocol = isSecureMode ? "smtps" : "smtp";
		Properties props = new Properties();
		String millis = String.valueOf((timeout == null || timeout.trim().equals("") ? 30 : Integer.parseInt(timeout.trim())) * 1000);
		props.setProperty("mail." + protocol + ".connectiontimeout", millis);
		props.setProperty("mail." + protocol + ".timeout", millis);
		props.setProperty("mail." + protocol + ".auth", String.valueOf(user != null && !user.equals("")));
		props.setProperty("mail." + protocol + ".starttls.enable", String.valueOf(isTlsMode));
		javax.mail.Transport transport = null;
		try {
			transport = javax.mail.Session.getInstance(props).getTransport(protocol);
			transport.connect(server, Integer.parseInt(port), user == null || user.equals("") ? null : user, pass);
			return true;
		} catch (Exception e) {
			com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "MailServerHandler: the mail server " + server + ":" + port + " cannot be reached", e);
			return false;
		} finally {
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (Exception e) {
				// already closed
			}
		}
	}
}
