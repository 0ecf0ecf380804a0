/*
 * Builds the host-level summary row for one ESX host from its collected properties and performance
 * counters. getUpdateValues resolves the host id and returns an empty map if the CPU
 * reserved-capacity counter has no values. Otherwise it converts status strings to numeric codes,
 * scales the usage percentages and counts the host's virtual machines. Single values are passed
 * through updateValMap, while counter value lists are placed in dataMap directly.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import com.vmware.vim25.ArrayOfManagedObjectReference;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VHostStatsConverter extends AbstractDataProvider {

    public VHostStatsConverter() {
        // Reserved CPU capacity is the primary key and also serves as the presence check in
        // getUpdateValues.
        primaryPropKey = "cpu.reservedCapacity.average";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        // Host id resolution matches the other host converters; the id is required because it is
        // written out as hostStatVHostId.
        Long hostId = (Long) super.getDeviceProp("VHOST_ID");
        if (hostId == null) {
            Map hostRawProp = super.getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
            Map hostDBProp = super.getDeviceDBPropMap(hostKey);
            if (hostId == null) {
                if (hostDBProp.containsKey("VHOST_ID")) {
                    hostId = (Long) hostDBProp.get("VHOST_ID");
                    hostRawProp.put("VHOST_ID", hostId);
                }
            }
            if (hostId == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] VHostStatsConverter.getUpdateValues() invalid hostId for " + hostDBProp + " : hostKey : " + hostKey, null);
                return Collections.EMPTY_MAP;
            }
        }

        //checking updation of cpu.reservedCapacity.average
        List cpuReservedCapacity = super.getDevicePropValues("cpu.reservedCapacity.average");
        // A null value list for the primary counter means no host data in this collection, so an
        // empty map is returned before any other property is read.
        if (cpuReservedCapacity == null) {
            return Collections.EMPTY_MAP;
        }

        // cpu section
        Timestamp collectionTime = (Timestamp) super.getDeviceProp("hostsystem.collectiontime");
        // The status, power and connection values are turned into strings so that
        // VMWareConstantsUtil.getValue can map them to the Integer codes stored below.
        Object overallStatusObj = super.getDeviceProp("hostsystem.overallStatus").toString();
        Object powerStateObj = super.getDeviceProp("hostsystem.runtime.powerState").toString();
        Object connectionStateObj = super.getDeviceProp("hostsystem.runtime.connectionState").toString();
        Integer overallStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.overallStatus", overallStatusObj);
        Integer powerStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.runtime.powerState", powerStateObj);
        Integer connectionStatus = (Integer) VMWareConstantsUtil.getValue("hostsystem.runtime.connectionState", connectionStateObj);

        List cpuUsageMhz = super.getDevicePropValues("cpu.usagemhz.average");

        // The allinstance values are read as single Long values rather than per-instance lists.
        Long cpuUsageAvg = (Long) super.getDeviceProp("cpu.usage.average.allinstance");
        Long memUsageAvg = (Long) super.getDeviceProp("mem.usage.average.allinstance");
        // Dividing by 100.0 scales each counter; for example, 2534 becomes 25.34.
        double cpuUsagePerc = cpuUsageAvg / 100.0D;
        double memUtilPerc = memUsageAvg / 100.0D;

        // memory section
        List memUsageKB = super.getDevicePropValues("mem.consumed.average");
        List memActive = super.getDevicePropValues("mem.active.average");
        List memOverhead = super.getDevicePropValues("mem.overhead.average");
        List memReservedCapacity = super.getDevicePropValues("mem.reservedCapacity.average");
        List memShared = super.getDevicePropValues("mem.shared.average");
        List memSharedCommon = super.getDevicePropValues("mem.sharedcommon.average");
        List memSwapin = super.getDevicePropValues("mem.swapin.average");
        List memSwapout = super.getDevicePropValues("mem.swapout.average");
        List memSwapused = super.getDevicePropValues("mem.swapused.average");

        //net usage fetching
        List netUsage = super.getDevicePropValues("net.usage.average");

        //disk usage fetching
        List diskUsage = super.getDevicePropValues("disk.usage.average");

        //total no of vms
        Long hostMemCapacity = (Long) super.getDeviceProp("hostsystem.summary.hardware.memorySize");
        // The VM count is the length of the host's managed object reference array, and it stays 0
        // when either the property or its array is null.
        ArrayOfManagedObjectReference vmachines = (ArrayOfManagedObjectReference) getDeviceProp("hostsystem.vm");
        int numOfVM = 0;
        if (vmachines != null && vmachines.getManagedObjectReference() != null) {
            numOfVM = vmachines.getManagedObjectReference().length;
        }

        // Scalar results go through updateValMap, while the list-valued counters below are put
        // into dataMap as they are.
        updateValMap("hostStatVHostId", new Long(hostId));
        updateValMap("hostStatCollectiontime", collectionTime);
        updateValMap("hostStatTotalNumVM", new Integer(numOfVM));
        updateValMap("hostStatMemCapacityMB", hostMemCapacity);
        updateValMap("hostStatStatus", overallStatus);
        updateValMap("hostStatPowerState", powerStatus);
        updateValMap("hostStatConnectionState", connectionStatus);
        // The connection state is stored both as its numeric code and as its original string.
        updateValMap("hostStatConnectionStateString", connectionStateObj);
        //the below mapping is for cpu related key-values
        dataMap.put("hostStatCpuCapacity", cpuReservedCapacity);
        dataMap.put("hostStatAvgCpuUsageMhz", cpuUsageMhz);
        updateValMap("hostStatCpuUsagePerc", new Double(cpuUsagePerc));
        //the below mapping is for memory related key-values
        updateValMap("hostStatMemUtilPerc", new Double(memUtilPerc));
        dataMap.put("hostStatMemUsedKB", memUsageKB);
        dataMap.put("hostStatMemActiveKB", memActive);
        dataMap.put("hostStatMemOverhead", memOverhead);
        dataMap.put("hostStatMemReserved", memReservedCapacity);
        dataMap.put("hostStatMemShared", memShared);
        dataMap.put("hostStatMemSharedCommon", memSharedCommon);
        dataMap.put("hostStatMemSwapin", memSwapin);
        dataMap.put("hostStatMemSwapout", memSwapout);
        dataMap.put("hostStatMemSwapUsed", memSwapused);
        //net usage
        dataMap.put("hostStatNetUsage", netUsage);
        //disk usage
        dataMap.put("hostStatDiskUsage", diskUsage);
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
