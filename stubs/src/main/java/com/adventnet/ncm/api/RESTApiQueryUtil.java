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

    /** The add-on's device scope of a user (devices, device groups or tags, its privileges): kept in memory, the add-on is not installed. */
    private final java.util.Map<Long, java.util.Map<String, Object>> userScopes = new java.util.concurrent.ConcurrentHashMap<Long, java.util.Map<String, Object>>();

    public void updateDevicesForUser(Long loginId, boolean isGroups, String deviceGroups, String devices, java.util.ArrayList privileges, String updatedBy, String ipAddress)
    {
        java.util.Map<String, Object> scope = userScopes.computeIfAbsent(loginId, k -> new java.util.concurrent.ConcurrentHashMap<String, Object>());
        scope.put("items", isGroups ? String.valueOf(deviceGroups) : String.valueOf(devices));
        scope.put("isGroups", isGroups);
        scope.put("privileges", privileges);
    }

    public void addTagtoUser(Long loginId, String tags)
    {
        userScopes.computeIfAbsent(loginId, k -> new java.util.concurrent.ConcurrentHashMap<String, Object>()).put("tags", tags);
    }

    public void updateApprovalUser(Long loginId, Long[] approvers)
    {
        userScopes.computeIfAbsent(loginId, k -> new java.util.concurrent.ConcurrentHashMap<String, Object>()).put("approvers", approvers);
    }

    /** The comma-separated values of an API parameter, as numbers, as text, as a long array. */
    public java.util.List getAsLongList(String values)
    {
        java.util.ArrayList list = new java.util.ArrayList();
        for (String value : getAsStringArray(values))
        {
            list.add(Long.valueOf(value));
        }
        return list;
    }

    public String[] getAsStringArray(String values)
    {
        return values == null || values.trim().isEmpty() ? new String[0] : values.trim().split("\\s*,\\s*");
    }

    public long[] getAslongArray(String values)
    {
        String[] text = getAsStringArray(values);
        long[] array = new long[text.length];
        for (int i = 0; i < text.length; i++)
        {
            array[i] = Long.parseLong(text[i]);
        }
        return array;
    }

    /** The configlets (command templates) associated with the login: the add-on keeps none here. */
    public java.util.ArrayList getAssociatedConfigletsForUser(String loginName)
    {
        return new java.util.ArrayList();
    }

    /** The devices the user may open a custom terminal to: the add-on manages none here. */
    public java.util.ArrayList getUserResourcesForTerminal(Long userId)
    {
        return new java.util.ArrayList();
    }

    /** Adds a non-SNMP device to the configuration manager: it is not installed, so nothing is added. */
    public java.util.Map addDevice(java.util.HashMap details, boolean isNonSNMP)
    {
        java.util.HashMap result = new java.util.HashMap();
        result.put("isSuccess", Boolean.FALSE);
        return result;
    }

    /** Whether the configuration manager handles devices of the category (its network device categories). */
    public boolean isNcmAllowedCategory(String category)
    {
        return category != null && java.util.Arrays.asList("Router", "Switch", "Firewall", "WirelessLAN", "LoadBalancer").contains(category);
    }

    /** The configuration manager's resource ids of the devices: it holds none. */
    public Long[] getRsidArrFromMoidList(java.util.ArrayList moidList) { return new Long[0]; }

    public void removeResources(Long[] resourceIds, String userName, String deviceNames) { }
}
