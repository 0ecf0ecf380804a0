package com.calvodex.opmanager.virtual.vmware.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared state of the VMware module: the credentials each vCenter hands on to its child hosts
 * (by vCenter id) and the disk-partition update state of each vCenter/ESX server (by its name).
 */
public class VMwareConstants {

    public static Map<Long, List> childCredentialsMap = new ConcurrentHashMap<Long, List>();

    public static Map<String, Map<String, Object>> parentLastUpdateMap = new ConcurrentHashMap<String, Map<String, Object>>();
}
