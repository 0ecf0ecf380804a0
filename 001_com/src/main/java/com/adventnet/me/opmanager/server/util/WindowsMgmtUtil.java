package com.adventnet.me.opmanager.server.util;

/**
 * Whether this server can manage Windows hosts (WMI): only a server running on Windows can.
 */
public class WindowsMgmtUtil {

    public static boolean doesOpMSupportWinMgmt() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
