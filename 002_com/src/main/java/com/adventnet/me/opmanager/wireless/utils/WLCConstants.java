/*
 * Holds wireless-monitoring constants, some fixed and some read once at class load from the file
 * named by FileConstants.WLC_CONF_FILE. The static block loads that file through getwlcConf and
 * hands each key, with a string default, to a typed parser. A missing file, a missing key or an
 * unparsable number therefore falls back to the default, and the values stay fixed for the life of
 * the JVM.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class WLCConstants {

    public static final String WLC = "WLC";
    public static final String AP_SSID_STATS_PD_NAME = "WLCAPSSIDStats";
    public static final String AP_SSID_NAME_OID = "WLCAPSSIDName";

    public static final int SNMP_MAX_REPETITION_COUNT;

    static {
        Properties prop = getwlcConf();
        // Not read from the file: this is 2500 whatever the configuration says.
        SCHEDULER_MAX_TASKS = 2500;
        SNMP_MAX_REPETITION_COUNT = getIntegerValue(prop, "SNMP_MAX_REPETITION_COUNT", "10");
        MIN_DISCOVERY_TIME_GAP = getLongValue(prop, "MIN_DISCOVERY_TIME_GAP", "1200000");
        DISCOVERY_THREAD_TIMEOUT = getLongValue(prop, "DISCOVERY_THREAD_TIMEOUT", "1200000");
        WLC_DISCOVERY_INTERVAL = getLongValue(prop, "WLC_DISCOVERY_INTERVAL", "7200000");
        AP_SSID_STATS_POLL_INTERVAL = getLongValue(prop, "AP_SSID_STATS_POLL_INTERVAL", "3600000");
        POPULATE_WLC_TEMPLATE = getBooleanValue(prop, "POPULATE_WLC_TEMPLATE", "false");
    }

    public static final int COUNTER_DATA_POLL_DELAY = 300;
    public static final Long AP_SSID_STATS_POLL_INTERVAL;
    public static final Long MIN_DISCOVERY_TIME_GAP;
    public static final Long DISCOVERY_THREAD_TIMEOUT;
    public static final int SCHEDULER_MAX_TASKS;
    public static final int ACCESS_POINT_LIMIT = 2500;
    public final static Long WLC_DISCOVERY_INTERVAL;
    public final static boolean POPULATE_WLC_TEMPLATE;

    /**
     * Reads the file again on each call. If it cannot be opened or parsed, the stack trace is
     * printed and the Properties is returned anyway, so the getters' defaults apply to any key it
     * lacks.
     */
    public static Properties getwlcConf() {
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(new File(FileConstants.WLC_CONF_FILE)));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return prop;
    }

    /**
     * A key that is present but not an integer, such as "ten", prints the error and yields the
     * parsed default, for example 10 for SNMP_MAX_REPETITION_COUNT.
     */
    private static int getIntegerValue(Properties prop, String propVal, String defaultValue) {
        try {
            return Integer.parseInt(prop.getProperty(propVal, defaultValue));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Integer.parseInt(defaultValue);
        }
    }

    private static long getLongValue(Properties prop, String propVal, String defaultValue) {
        try {
            return Long.parseLong(prop.getProperty(propVal, defaultValue));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Long.parseLong(defaultValue);
        }
    }

    /**
     * Never throws: Boolean.parseBoolean gives true only for "true" in any letter case, so a value
     * such as "yes" turns the flag off.
     */
    private static boolean getBooleanValue(Properties prop, String propVal, String defaultValue) {
        return Boolean.parseBoolean(prop.getProperty(propVal, defaultValue));
    }
}
