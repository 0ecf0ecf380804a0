package com.adventnet.me.appmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Finds the applications the APM plug-in monitors among the processes of a Windows device (the rows of
 * Win32_Process: Name, ExecutablePath, CommandLine).
 */
public class ADMProcessSearch {

	/** Process name (or a word of its command line) and the application type it belongs to (the APM types of APMDeviceDetails). */
	private static final String[][] APPLICATIONS = {
		{"sqlservr.exe", "MS SQL"},
		{"mysqld", "MySQL"},
		{"oracle.exe", "Oracle"},
		{"db2sysc", "DB2"},
		{"w3wp.exe", "IIS Server"},
		{"inetinfo.exe", "IIS Server"},
		{"org.apache.catalina.startup.Bootstrap", "Tomcat Server"},
		{"weblogic.Server", "WebLogicServer"},
		{"com.ibm.ws.runtime", "WebSphereServer"},
		{"httpd", "Apache server"}
	};

	/** The applications found in the process rows, each once, in the order first found. */
	public static List<String> searchProcessOutput(Vector processList) {
		List<String> apmList = new ArrayList<String>();
		if (processList == null) {
			return apmList;
		}
		for (Object rowObj : processList) {
			if (!(rowObj instanceof List)) {
				continue;
			}
			StringBuilder rowText = new StringBuilder();
			for (Object col : (List) rowObj) {
				if (col != null) {
					rowText.append(col).append(' ');
				}
			}
			String text = rowText.toString().toLowerCase();
			for (String[] app : APPLICATIONS) {
				if (text.contains(app[0].toLowerCase()) && !apmList.contains(app[1])) {
					apmList.add(app[1]);
				}
			}
		}
		return apmList;
	}
}
