package com.adventnet.me.appmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Finds the applications the APM plug-in monitors among the processes of a Windows device (the rows of
 * Win32_Process: Name, ExecutablePath, CommandLine).
 */
public class ADMProcessSearch {

	/** Process name (or a word of its command line) and the application it belongs to. */
	private static final String[][] APPLICATIONS = {
		{"sqlservr.exe", "MS SQL"},
		{"w3wp.exe", "IIS"},
		{"inetinfo.exe", "IIS"},
		{"mysqld.exe", "MySQL"},
		{"postgres.exe", "PostgreSQL"},
		{"oracle.exe", "Oracle"},
		{"store.exe", "Exchange"},
		{"msexchangerepl.exe", "Exchange"},
		{"org.apache.catalina.startup.Bootstrap", "Tomcat"},
		{"jboss", "JBoss"},
		{"weblogic.Server", "WebLogic"},
		{"mongod.exe", "MongoDB"},
		{"redis-server.exe", "Redis"},
		{"httpd.exe", "Apache"},
		{"sharepoint", "SharePoint"}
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
