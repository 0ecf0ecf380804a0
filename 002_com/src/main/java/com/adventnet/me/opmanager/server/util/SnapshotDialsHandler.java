package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The dials of a device's snapshot: its CPU, memory and disk utilization, each read from the polled data of
 * its SNMP and WMI monitors.
 */
public class SnapshotDialsHandler {

    /** name, display name, unit and the policy names of each dial's polled data. */
    private static final Object[][] DIALS = {
        {"CPUUtilization", "CPU Utilization", "%", new String[]{"CPUUtilization", "WMI-CPUUtilization"}}, //No I18N
        {"MemoryUtilization", "Memory Utilization", "%", new String[]{"MemoryUtilization", "WMI-MemoryUtilization"}}, //No I18N
        {"DiskUtilization", "Disk Utilization", "%", new String[]{"DiskUtilization", "WMI-DiskUtilization"}}}; //No I18N

    private static SnapshotDialsHandler handle = null;

    private SnapshotDialsHandler() {
    }

    public static synchronized SnapshotDialsHandler getInstance() {
        if (handle == null) {
            handle = new SnapshotDialsHandler();
        }
        return handle;
    }

    /**
     * The dials of the category's devices (of the one device when deviceName is given; every device has the same
     * dials): Properties of name, displayName, unit and pollKey (the List of the dial's policy names).
     */
    public List getDials(String category, String deviceName) {
        List toRet = new ArrayList();
        for (Object[] dial : DIALS) {
            Properties dialProps = new Properties();
            dialProps.setProperty("name", (String) dial[0]);
            dialProps.setProperty("displayName", (String) dial[1]);
            dialProps.setProperty("unit", (String) dial[2]);
            dialProps.put("pollKey", new ArrayList(Arrays.asList((String[]) dial[3])));
            toRet.add(dialProps);
        }
        return toRet;
    }
}
