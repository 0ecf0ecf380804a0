package com.adventnet.me.opmanager.watchdog.dc;

import java.util.Arrays;
import java.util.List;

/**
 * Settings of the failed data collection watchdog.
 */
public class FailedPDConstants {

    /** Extra detail in the watchdog log, when the system property failedpd.additional.log is "true". */
    public static boolean isAdditionalLog = Boolean.getBoolean("failedpd.additional.log");

    /** The virtualization protocols, whose failures the virtualization pollers handle themselves. */
    public static final List<String> VM_PROTOCOLS = Arrays.asList("VMWARE", "HYPERV", "XEN", "NUTANIX");
}
