/*
 * Produces per-CPU usage statistics for one host. getUpdateValues resolves the host's VHOST_ID and
 * maps each instance of "cpu.used.summation" to a CPU id through VHostCpuIdProvider. It then fills
 * dataMap with parallel lists, where index i of every list belongs to the i-th instance. getValues
 * always returns null.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VHostCpuIdProvider;
import com.calvodex.opmanager.vservers.util.MathUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostCpuStatsConverter extends AbstractDataProvider {

	private static final String CPU_PREFIX = "CPU";
	
	public VHostCpuStatsConverter(){
		this.primaryPropKey = "cpu.used.summation";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getValues(String propKey) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getUpdateValues(String propKey) {
		// If VHOST_ID is missing from the device properties, it is looked up in the DB properties
		// by the HostSystem unique key and written back into the raw map. With no id at all, an
		// empty map is returned.
		Long hostId = (Long) getDeviceProp("VHOST_ID");
        if(hostId == null){
        	Map hostRawProp = getDeviceProp();
        	String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
        	Map hostDBProp = getDeviceDBPropMap(hostKey);
            if(hostId == null && hostDBProp.containsKey("VHOST_ID")){
            	hostId = (Long) hostDBProp.get("VHOST_ID");
            	hostRawProp.put("VHOST_ID", hostId);
            }
            if(hostId == null){
                OpManagerLogger.printErr(1, "[vimonitor.exception] VHostCpuStatsConverter.getUpdateValues() invalid hostId for "+ hostDBProp + " : hostKey : "+hostKey , null);
            	return Collections.emptyMap();
            }
        }
		
		DefaultIdProvider cpuIdProvider  = VHostCpuIdProvider.getInstance();
		// One criteria map is reused for every instance. vhost_id stays fixed while cpu_name is
		// replaced on each pass; for example, instance "0" is looked up as "CPU0".
		Map criteriaMap = new HashMap(2);
		criteriaMap.put("vhost_id", hostId);
		List<String> cpuInstanceList = this.getDevicePropInstance("cpu.used.summation");
		if(cpuInstanceList==null){
			return Collections.emptyMap();
		}
		// These lists grow in step with cpuInstanceList, and the same two host timestamps are
		// repeated once per instance.
		List collectiontimeList = new ArrayList(15);
		List servertimeList = new ArrayList(15);
		List cpuIdList = new ArrayList(15);
		
		Timestamp collectionTime = (Timestamp)getDeviceProp("hostsystem.collectiontime");
		Timestamp serverTime = (Timestamp)getDeviceProp("hostsystem.servertime");
		for(String instanceStr : cpuInstanceList ){
			String cpuInstanceName = "CPU"+instanceStr;
			criteriaMap.put("cpu_name", cpuInstanceName);
			long cpu_instance_id = cpuIdProvider.getId(criteriaMap, true);
			collectiontimeList.add(collectionTime);
			servertimeList.add(serverTime);
			cpuIdList.add(new Long(cpu_instance_id));
		}
		
		// Each statistic is fetched for the same instance list, so its elements line up with
		// cpuIdList by index.
		List cpuUsageMaxList = getDeviceProp("cpu.usage.maximum", cpuInstanceList);
		List cpuUsageMinList = getDeviceProp("cpu.usage.minimum", cpuInstanceList);
		List cpuUsageAvgList = getDeviceProp("cpu.usage.average", cpuInstanceList);
		
		//convert cpuUsageMin/Max/Avg into %.
		List cpuMinUsagePercList = MathUtil.divide(cpuUsageMinList, 100D); 
		List cpuMaxUsagePercList = MathUtil.divide(cpuUsageMaxList, 100D); 
		List cpuAvgUsagePercList = MathUtil.divide(cpuUsageAvgList, 100D);
		
		List cpuIdleMillisList = getDeviceProp("cpu.idle.summation", cpuInstanceList);
		List cpuUsedMillisList = getDeviceProp("cpu.used.summation", cpuInstanceList);
		
		// The collection time, server time and CPU id lists share the same indexes as the usage
		// and millisecond lists below.
		dataMap.put("cpuStatsCollecttime", collectiontimeList);
		dataMap.put("hostServerCurrtime", servertimeList);
		dataMap.put("vhostCpuId", cpuIdList);
		
		dataMap.put("cpuUsageAvgPerc", cpuAvgUsagePercList);
		dataMap.put("cpuUsageMinPerc", cpuMinUsagePercList);
		dataMap.put("cpuUsageMaxPerc", cpuMaxUsagePercList);
		
		dataMap.put("cpuUsedMillisec", cpuUsedMillisList);
		dataMap.put("cpuIdleMillisec", cpuIdleMillisList);
		
		return dataMap;
	}

	@Override
	public String[] getSupportedPropKeys() {
		return null;
	}

}
