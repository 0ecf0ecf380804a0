package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the device type of a Windows host from its operating system (Win32_OperatingSystem) read
 * over WMI with the given credential (userName, password).
 */
public class OSFinder {

    private static OSFinder osFinder = null;

    private static final Pattern SERVER_VERSION = Pattern.compile("Server\\s+(\\d{4})(\\s+R2)?");
    private static final Pattern DESKTOP_VERSION = Pattern.compile("Windows\\s+(\\d+|XP|Vista)");

    private OSFinder() {
    }

    public static synchronized OSFinder getInstance() {
        if (osFinder == null) {
            osFinder = new OSFinder();
        }
        return osFinder;
    }

    /**
     * TYPE (e.g. "Windows 2008", "Windows 2008 R2", "Windows 7") and OSNAME (the caption) of the
     * host; no TYPE when WMI does not answer with these credentials.
     */
    public Properties getTypeUsingWMI(String machineName, Properties credentials) {
        Properties result = new Properties();
        try {
            ArrayList columns = new ArrayList();
            columns.add("Caption");
            Vector rows = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(machineName, credentials, "Win32_OperatingSystem", columns)).getDataVector();
            if (rows == null || rows.isEmpty() || ((Vector) rows.get(0)).get(0) == null) {
                return result;
            }
            String caption = ((Vector) rows.get(0)).get(0).toString().trim();
            result.setProperty("OSNAME", caption);
            Matcher server = SERVER_VERSION.matcher(caption);
            Matcher desktop = DESKTOP_VERSION.matcher(caption);
            if (server.find()) {
                result.setProperty("TYPE", "Windows " + server.group(1) + (server.group(2) != null ? " R2" : ""));
            } else if (desktop.find()) {
                result.setProperty("TYPE", "Windows " + desktop.group(1));
            } else {
                result.setProperty("TYPE", "Windows");
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OSFinder: WMI query to " + machineName + " failed", e);
        }
        return result;
    }
}
