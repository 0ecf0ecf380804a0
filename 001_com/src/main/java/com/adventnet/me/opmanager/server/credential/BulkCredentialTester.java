/*
 * Tests device credentials protocol by protocol and gathers the outcome in a
 * TestCredentialReports. The constructor prunes the caller's protocol-to-devices lists in place,
 * so test only walks devices that have a credential. REST API and IPMI devices each go to a
 * RESTAPITester that reports on its own; every other protocol shares one BulkCredentialTestUtil
 * authentication check a device, whose entry for the protocol is found through resultKey. The
 * completed flag turns true once test ends, whether normally or by an exception.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.BulkCredentialTestUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Tests the credentials of the devices, protocol by protocol. The devices with no credential of a
 * protocol are taken out of its list and given in the task props as "noCredAssoDevice"
 * ("device::protocol"). REST API (and IPMI) credentials are tested by RESTAPITester, the others by
 * BulkCredentialTestUtil's test of the device (SNMP, WMI, CLI for Telnet/SSH, VMware for the VI web
 * service, Citrix for Xen, UCS).
 */
public class BulkCredentialTester {

    /**
     * The caller's own map and lists; the constructor removes devices from these lists, so the
     * caller sees them pruned.
     */
    private final Map<String, List<String>> protocolVsDevices;

    /**
     * Volatile so a thread polling isCompleted sees the write made in test's finally block.
     */
    private volatile boolean completed = false;

    public BulkCredentialTester(Map<String, List<String>> protocolVsDevices, Properties taskProps) {
        this.protocolVsDevices = protocolVsDevices;
        List<String> noCredAssoDevice = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : protocolVsDevices.entrySet()) {
            for (Iterator<String> it = entry.getValue().iterator(); it.hasNext();) {
                String device = it.next();
                if (!hasCredential(device, entry.getKey())) {
                    noCredAssoDevice.add(device + "::" + entry.getKey());
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // lists must support removal, or this throws UnsupportedOperationException.
                    it.remove();
                }
            }
        }
        // Put even when empty, so the key is present after construction.
        taskProps.put("noCredAssoDevice", noCredAssoDevice);
    }

    private boolean hasCredential(String device, String protocol) {
        try {
            if (protocol.equals("SNMP")) {
                // Only a non-blank SNMP credential name for the device's MO id counts.
                String credName = CredentialsUtil.getInstance().getSnmpCredentialName(MODBUtil.getInstance().getMoID(device));
                return credName != null && !credName.trim().isEmpty();
            }
            if (protocol.equals("RESTAPI") || protocol.equals("IPMI")) {
                // IPMI asks for the IPMI details and RESTAPI passes null; an empty map means no
                // credential.
                return !RESTAPIUtil.getInstance().getRESTAPICredentialDetails(device, protocol.equals("IPMI") ? "IPMI" : null).isEmpty();
            }
            if (protocol.equals("WMI") || protocol.equals("CLI") || protocol.equals("TELNET") || protocol.equals("SSH")) {
                return HostResourceAPI.getInstance().getObject(device, BulkCredentialTestUtil.getInstance().getDeviceProps(device).getProperty("type")) != null;
            }
            // Any other protocol counts as having a credential and is left to the test itself.
            return true;
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "BulkCredentialTester :: cannot read the " + protocol + " credential of " + device, e);
            // A failure while reading counts as no credential, so the device is reported under
            // noCredAssoDevice.
            return false;
        }
    }

    /** Tests every device of every protocol; gives the reported results. */
    public List<Properties> test(Properties taskProps) {
        TestCredentialReports reporter = new TestCredentialReports("true".equals(taskProps.getProperty("skipPassedDevices")));
        // One authentication result a device, so a device listed under several protocols is
        // checked once; containsKey lets a null result be kept too.
        Map<String, Map> deviceResults = new HashMap<String, Map>();
        try {
            for (Map.Entry<String, List<String>> entry : protocolVsDevices.entrySet()) {
                String protocol = entry.getKey();
                for (String device : entry.getValue()) {
                    Properties devProps = BulkCredentialTestUtil.getInstance().getDeviceProps(device);
                    if (protocol.equals("RESTAPI") || protocol.equals("IPMI")) {
                        Map<String, Object> cred = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(device, protocol.equals("IPMI") ? "IPMI" : null);
                        Properties restAPIProps = new Properties();
                        restAPIProps.putAll(cred);
                        restAPIProps.put("credName", cred.get("credentialName"));
                        restAPIProps.setProperty("deviceName", devProps.getProperty("ipAddress", device));
                        restAPIProps.setProperty("ipAddress", devProps.getProperty("ipAddress", device));
                        restAPIProps.setProperty("displayName", device);
                        restAPIProps.setProperty("moName", device);
                        restAPIProps.setProperty("type", devProps.getProperty("type", ""));
                        // Runs on this thread and reports through the shared reporter itself;
                        // continue skips the generic result row.
                        new RESTAPITester(restAPIProps, taskProps, reporter).run();
                        continue;
                    }
                    String result = "Passed";
                    String reason = "";
                    if (DownDevices.getInstance().isDown(device)) {
                        result = "Skipped";
                        reason = "Device is down";
                    } else {
                        if (!deviceResults.containsKey(device)) {
                            deviceResults.put(device, BulkCredentialTestUtil.getInstance().checkForAuthentication(device));
                        }
                        Map results = deviceResults.get(device);
                        Properties props = results == null ? null : (Properties) results.get(resultKey(protocol, results));
                        if (props == null || !"true".equals(props.getProperty("result"))) {
                            result = "Failed";
                            // The reason prefers errMsg, then errorMsg, then "Failure"; a missing
                            // entry for the protocol is reported as "Failure".
                            reason = props == null ? "Failure" : props.getProperty("errMsg", props.getProperty("errorMsg", "Failure"));
                        }
                    }
                    // With skipping on, only Passed rows are dropped; Failed and Skipped rows are
                    // still reported.
                    if (reporter.isSkipPassedDevices() && result.equals("Passed")) {
                        continue;
                    }
                    Properties resultProps = new Properties();
                    resultProps.put("profileId", taskProps.get("profileId"));
                    resultProps.setProperty("deviceName", device);
                    resultProps.setProperty("displayName", device);
                    resultProps.setProperty("protocol", protocol);
                    resultProps.setProperty("result", result);
                    resultProps.setProperty("reason", reason);
                    resultProps.put("time", System.currentTimeMillis());
                    reporter.addResultProps(resultProps);
                }
            }
        } finally {
            completed = true;
        }
        return reporter.getResults();
    }

    /**
     * Maps a protocol to its key in the authentication results: TELNET and SSH read "CLI",
     * VIWEBSERVICE reads "VMWARE" when present else "VI", XEN reads "CITRIX", and others such as
     * "SNMP" or "WMI" read as they are.
     */
    private static String resultKey(String protocol, Map results) {
        if (protocol.equals("TELNET") || protocol.equals("SSH")) {
            return "CLI";
        }
        if (protocol.equals("VIWEBSERVICE")) {
            return results.containsKey("VMWARE") ? "VMWARE" : "VI";
        }
        return protocol.equals("XEN") ? "CITRIX" : protocol;
    }

    public boolean isCompleted() {
        return completed;
    }
}
