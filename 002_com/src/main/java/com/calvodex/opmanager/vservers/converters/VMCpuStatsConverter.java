/*
 * Turns one virtual machine's per-CPU performance samples into parallel column lists for storage.
 * getUpdateValues resolves the VM's database id, then gives each CPU instance listed for
 * cpu.wait.summation a persistent id through the CPU id provider. It then fetches four CPU metrics
 * for those same instances and puts them into the inherited dataMap, together with the ids and the
 * collection timestamp repeated once per CPU. Lists at the same index describe the same CPU.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMCpuIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMCpuStatsConverter extends AbstractDataProvider {

    private static final String CPU_PREFIX =  "CPU";

    public VMCpuStatsConverter() {
        this.primaryPropKey = "virtualmachine.summary.config.uuid";
    }

    @Override
    public Map getValues(String propKey) {
        return null;
    }

    @Override
    public Map getUpdateValues(String propKey) {
        // The VM id is normally already on the device properties. Otherwise it is looked up in the
        // database by the VM's unique key and written back into the raw property map it was read
        // from.
        Long vmId = (Long) getDeviceProp("VM_ID");
        if(vmId == null){
            Map vmRawProp = getDevicePropMap(templateKey);
            String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
            Map vmtDBProp = getDeviceDBPropMap(vmKey);
            if(vmtDBProp.containsKey("ENTITY_ID")){
                vmId = (Long) vmtDBProp.get("ENTITY_ID");
                vmRawProp.put("VM_ID", vmId);
            }
            if(vmId == null) {
                OpManagerLogger.printLog(1, "[vimonitor.exception] VMCpuStatsConverter.getUpdateValues invalid vmId for key : " + vmKey +" : " + vmtDBProp);
                // Without a VM id no CPU row can be keyed, so an immutable empty map is returned
                // instead of partial data.
                return Collections.EMPTY_MAP;
            }
        }
        DefaultIdProvider cpuIdProvider = VMCpuIdProvider.getInstance(); 
        Map criteriaMap = new HashMap(4);
        // Criteria values are strings. The map is reused across the loop and only cpu_name
        // changes; for example, instance "0" becomes "CPU0".
        criteriaMap.put("vm_id", vmId+"");
        // The wait counter's instance list decides which CPUs are reported. If that list is
        // absent, nothing is collected.
        List<String> cpuInstanceList = getDevicePropInstance("cpu.wait.summation");
        if(cpuInstanceList == null){
            return Collections.EMPTY_MAP;
        }
        List collectiontimeList = new ArrayList(15);
        List cpuIdList = new ArrayList(15);
        List filteredInstanceList = new ArrayList(15);
        Timestamp collectionTime = (Timestamp) getDeviceProp("virtualmachine.collectiontime");
        for(String instanceStr: cpuInstanceList){
            String cpuInstanceName = CPU_PREFIX + instanceStr;
            criteriaMap.put("cpu_name", cpuInstanceName);
            long cpu_instance_id = cpuIdProvider.getId(criteriaMap, true);
            collectiontimeList.add(collectionTime);
            cpuIdList.add(new Long(cpu_instance_id));
            filteredInstanceList.add(instanceStr);
        }
        // Every metric is requested for filteredInstanceList, the exact instances that received
        // ids, so the metric lists can line up with cpuIdList and collectiontimeList.
        List cpuUsageAvgList = getDeviceProp("cpu.usagemhz.average", filteredInstanceList);
        List cpuUsedList =  getDeviceProp("cpu.used.summation", filteredInstanceList);
        List cpuReadyList =  getDeviceProp("cpu.ready.summation", filteredInstanceList);
        List cpuWaitMillisList =  getDeviceProp("cpu.wait.summation", filteredInstanceList);

        dataMap.put("vmCpuStatsCollectiontime", collectiontimeList);
        dataMap.put("vmCpuStatsId", cpuIdList);
        dataMap.put("vmCpuStatsUsageMhz", cpuUsageAvgList);
        dataMap.put("vmCpuStatsUsedMSec", cpuUsedList);
        dataMap.put("vmCpuStatsReadyMSec", cpuReadyList);
        dataMap.put("vmCpuStatsWaitMSec", cpuWaitMillisList);
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        return null;
    }

}
