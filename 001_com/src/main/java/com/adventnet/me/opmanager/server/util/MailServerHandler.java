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
}
