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

    /** The sources whose alarms the user may see, quoted and comma separated: the add-on manages none here. */
    public String getAllowedSourcesForAlarms(Long userID)
    {
        return "";
    }

    /** Whether the add-on manages the device of this address: it manages none here (not installed). */
    public boolean isIpManagedInNCM(String ipAddress)
    {
        return false;
    }

    /** Whether the current user may see the add-on's alarm: the add-on is not installed, it has none. */
    public boolean isAlarmAuthorised(String entity)
    {
        return false;
    }

    /** The device's new address for the add-on's inventory: the add-on is not installed, it keeps none. */
    public void dynamicIpUpdate(com.adventnet.me.opmanager.topodb.OpManagerObject device)
    {
    }

    public synchronized void addFirewallExceptionForSyslogServerPorts()
    {
        firewallExceptionsRequested = System.currentTimeMillis();
    }

    // The add-on manages no devices here: its device lists are empty and its counts zero (each
    // count a map holding "value", in the order the dashboard widgets read them).
    private static java.util.List counts(int n, Object zero)
    {
        java.util.List toRet = new java.util.ArrayList();
        for (int i = 0; i < n; i++)
        {
            java.util.HashMap map = new java.util.HashMap();
            map.put("value", zero);
            toRet.add(map);
        }
        return toRet;
    }

    public java.util.List backupCount(Long loginID) { return new java.util.ArrayList(); }
    public java.util.List getBackupCountList(Long loginID, long customerId) { return counts(3, Integer.valueOf(0)); }
    public java.util.List compliancePopupTableForOPM(Long loginID, String ruleName, String status) { return new java.util.ArrayList(); }
    public java.util.List getNChanges(Long loginID, long customerId, int count) { return new java.util.ArrayList(); }
    public java.util.List conflictCountDetailsforOPM(Long loginID, long customerId) { return counts(3, Long.valueOf(0)); }
    public java.util.List baseRunningconfCount(Long loginID, Long customerId) { return counts(4, Long.valueOf(0)); }
    public java.util.List getUploadPendingRequestListforOPM(Long loginID) { return new java.util.ArrayList(); }
    public java.util.List configConflictDetailsforOPM(Long loginID, String status) { return new java.util.ArrayList(); }
    public java.util.List getDevCountforGrid(Long loginID, long customerId) { return new java.util.ArrayList(); }
    public java.util.List getEolDataNotAvailablelistforOPM(Long loginID) { return new java.util.ArrayList(); }
    public java.util.List eolCount(Long loginID, long customerId) { return counts(3, Long.valueOf(0)); }
    public java.util.List getEOLandAnnouncedDeviceListforOPM(Long loginID, long customerId) { return new java.util.ArrayList(); }
    public java.util.List eolDeviceslistforOPM(Long loginID, String status) { return new java.util.ArrayList(); }
    public java.util.List pciReviewStatusforOPM(Long loginID) { return counts(3, Integer.valueOf(0)); }

    // The add-on's rows for the Central/probe device sync: it is not installed, so it holds none.
    public java.util.List getResourceIds(String tableName, String columnName) { return new java.util.ArrayList(); }
    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String tableName, String columnName, java.util.List<?> ids) throws Exception { return com.adventnet.persistence.DataAccess.constructDataObject(); }
    public com.adventnet.persistence.DataObject getDataObjectForResourceIds(String tableName, String columnName, java.util.List<?> ids, boolean all) throws Exception { return com.adventnet.persistence.DataAccess.constructDataObject(); }
    public com.adventnet.persistence.DataObject getDataObjectForConnectionspec(String tableName, String resourceColumn, String specColumn, java.util.HashMap ids) throws Exception { return com.adventnet.persistence.DataAccess.constructDataObject(); }
    public com.adventnet.persistence.DataObject getPersonalityObjectForResourceIds(java.util.List<Long> resourceIds, java.util.List<?> centralIds) throws Exception { return com.adventnet.persistence.DataAccess.constructDataObject(); }
    /** No device is deleted: the add-on manages none (0, not its success code). */
    public int deleteDevice(long userId, String deviceIds) { return 0; }
    public void removeDevice(java.util.HashMap details) { }
}
