package com.adventnet.npm;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * How the flow-analysis pages reach this server: its protocol (HTTPS when the startup properties
 * set https=Enable, else HTTP) and its host name.
 */
public class CommonUtil {

	public static String opmProtocol = readOpmProtocol();

	private static String readOpmProtocol() {
		String protocol = "HTTP";
		try (FileInputStream in = new FileInputStream(FileConstants.OPMANAGER_STARTUP_PROPERTIES)) {
			Properties opmProperties = new Properties();
			opmProperties.load(in);
			if ("Enable".equalsIgnoreCase(opmProperties.getProperty("https"))) {
				protocol = "HTTPS";
			}
		} catch (Exception e) {
			OpManagerLogger.printLog(4, "CommonUtil: no startup properties, protocol " + protocol);
		}
		return protocol;
	}

	public static String getOpmProtocol() {
		return opmProtocol;
	}

	/** The server's host name; the configured local host name when it cannot be resolved. */
	public static String getOpmHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return NmsUtil.localHostName;
		}
	}
}
