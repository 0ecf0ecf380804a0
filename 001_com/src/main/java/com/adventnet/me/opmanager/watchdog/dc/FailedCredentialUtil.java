package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The devices whose credentials failed the last credential test, by protocol (kept in memory), the
 * severity of the credential alarms, and what a failure does: suspend the device's polls of that
 * protocol (server parameter CRED_FAILURE_SUSPEND_PREFERENCE, an action code; 0, the default, only
 * notifies) or raise a credential alarm.
 */
public class FailedCredentialUtil {

    /** Major. */
    public static int severityForCredentialAlert = 2;

    private static final Map<String, Set<String>> failedCredentials = new HashMap<String, Set<String>>();

    private static FailedCredentialUtil failedCredentialUtil = null;

    private FailedCredentialUtil() {
    }

    public static synchronized FailedCredentialUtil getInstance() {
        if (failedCredentialUtil == null) {
            failedCredentialUtil = new FailedCredentialUtil();
        }
        return failedCredentialUtil;
    }

    public static void clearFailedCredentialCache() {
        synchronized (failedCredentials) {
            failedCredentials.clear();
        }
    }

    public static void addFailedCredentilalInfoToCache(String deviceName, String protocol) {
        synchronized (failedCredentials) {
            Set<String> protocols = failedCredentials.get(deviceName);
            if (protocols == null) {
                protocols = new HashSet<String>();
                failedCredentials.put(deviceName, protocols);
            }
            protocols.add(protocol);
        }
    }

    public static int getCredBasedSuspendPreference() {
        String preference = NmsUtil.getParameter("CRED_FAILURE_SUSPEND_PREFERENCE");
        return preference == null || preference.trim().isEmpty() ? 0 : Integer.parseInt(preference.trim());
    }

    /** Raises the credential alarm of the device and protocol with the test's result and reason. */
    public void notifyFailures(String deviceName, Protocols protocol, String result, String reason, Properties addnlProps) {
        Properties evtPrp = new Properties();
        if (addnlProps != null) {
            evtPrp.putAll(addnlProps);
        }
        evtPrp.put("ALARMCODE", protocol + "_TEST_FAIL_" + deviceName);
        evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
        evtPrp.put("displayName", deviceName);
        String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
        OpManagerServerUtil.generateEvent(deviceName, severityForCredentialAlert, protocol + "_CREDENTIAL_" + deviceName, category, "Credential test " + result + " for " + protocol + ": " + reason, evtPrp);
        FailedPDLogger.printLog(1, "FailedCredentialUtil :: " + deviceName + "::" + protocol + " " + result + " :: " + reason);
    }
}
