// Stand-in for the configuration-manager add-on's query helper (a sibling product). The syslog
// ports it would open in the host firewall are recorded here; this server manages no host firewall.
package com.adventnet.ncm.api;

public class RESTApiQueryUtil
{
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();
    private long firewallExceptionsRequested = 0;

    public static RESTApiQueryUtil getInstance() { return INSTANCE; }

    /** No add-on licence is applied, trial or other (the licence stand-ins refuse). */
    public boolean isAddOnTrialLicApplied(String addOn)
    {
        return false;
    }

    public long getPromAddOnRemainingDays(String addOn)
    {
        return 0;
    }

    /** Whether the add-on manages the device of this address: it manages none here (not installed). */
    public boolean isIpManagedInNCM(String ipAddress)
    {
        return false;
    }

    public synchronized void addFirewallExceptionForSyslogServerPorts()
    {
        firewallExceptionsRequested = System.currentTimeMillis();
    }
}
