// Stand-in for the host framework's trap settings helper (com.adventnet.nms.eventdb.TrapUtil):
// the trap port and the installation's trap limit, read from the server parameters.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.util.NmsUtil;

public class TrapUtil
{
    private static TrapUtil instance = null;

    public static synchronized TrapUtil getInstance()
    {
        if (instance == null) {
            instance = new TrapUtil();
        }
        return instance;
    }

    /** The port the trap listener takes traps on (TRAP_PORT, 162 by default). */
    public String getTrapPort()
    {
        String port = NmsUtil.getParameter("TRAP_PORT");
        return port == null ? "162" : port;
    }

    /** The devices (name to object id) whose traps are processed; a device discovered from its trap is added. */
    private final java.util.Map<String, Long> trapProcessingDevices = new java.util.concurrent.ConcurrentHashMap<>();

    public void addDeviceToTrapProcessing(String deviceName, Long moID)
    {
        trapProcessingDevices.put(deviceName, moID);
    }

    /** The number of traps a minute above which trap processing stops (TRAP_LIMIT). */
    public String getInstallationLimit()
    {
        String limit = NmsUtil.getParameter("TRAP_LIMIT");
        return limit == null ? "" : limit;
    }
}
