/*
 * Converts one VM's periodic VMware poll into update values for a summary table and, when the VM
 * is in one specific state, for stats and memory stats tables. getUpdateValues does the work: it
 * resolves the VM id, falling back to the DB props, and writes the summary columns. Only when the
 * power state code is 1 and the connection state code is 0 does it add CPU, memory, network, disk
 * and uptime figures and call getValuesForVMMemoryStats. Scalar values go through updateValMap,
 * while the memory lists are put straight into dataMap, which is what the method returns.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.util.MathUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VMStatsConverter extends AbstractDataProvider
{
	/**
	 * The only use of this value is the interval divisor for the ready and wait figures; 5*60 is
	 * 300, so that divisor defaults to 3000.
	 */
	public int pollinterval = 5*60;
	/**
	 * Instantiates a new VM stats converter.
	 */

	public VMStatsConverter()
	{
		primaryPropKey = "virtualmachine.summary.config.uuid";
		addCompositePrimaryPropKey("virtualmachine.overallStatus");

	}

	/**
	 * Gets the values.
	 *
	 * @param propKey the prop key
	 * @return the values
	 */

	public Map getValues(String propKey)
	{
		// Returns null; values are produced by getUpdateValues instead.
		return null;
	}

	public Map getUpdateValues(String propKey)
	{
		Long vmId = (Long) getDeviceProp("VM_ID");
		if(vmId == null)
		{
			// resolve the vm id from the DB props using the entity key
			Map vmRawProp = getDeviceProp();
			// The DB props are looked up by the unique key built from the raw props for a
			// VirtualMachine entity.
			String vmKey = VMWareAPIUtil.getEntityUniqueKey("VirtualMachine", vmRawProp);
			Map vmtDBProp = getDeviceDBPropMap(vmKey);
			if(vmtDBProp.containsKey("ENTITY_ID")){

				vmId = (Long)vmtDBProp.get("ENTITY_ID");
				// The resolved id is written back into the raw prop map.
				vmRawProp.put("VM_ID", vmId);
			}
			// With neither VM_ID nor ENTITY_ID, nothing is written and the immutable empty map is
			// returned.
			if(vmId == null)
			{
				OpManagerLogger.printLog(1, "[vimonitor.exception] VMStatsConverter.getValues() invalid vmId for key : "+vmKey+" : "+vmtDBProp );
				return Collections.EMPTY_MAP;
			}
		}
		// The power state is read from runtime.powerState but mapped under the summary key.
		// Because toString() is called directly, each state prop must be present.
		Object vmPowerStateObj = getDeviceProp("virtualmachine.runtime.powerState").toString();
		Integer vmPowerState = (Integer)VMWareConstantsUtil.getValue("virtualmachine.summary.runtime.powerState", vmPowerStateObj);

		Object connectionStateObj = getDeviceProp("virtualmachine.summary.runtime.connectionState").toString();
		Integer vmConnectionState = (Integer)VMWareConstantsUtil.getValue("virtualmachine.summary.runtime.connectionState", connectionStateObj);

		Timestamp collectionTime = (Timestamp)getDeviceProp("virtualmachine.collectiontime");
		String vmInstanceUuid = (String)getDeviceProp("virtualmachine.summary.config.instanceUuid");
		Object overallStatusObj = getDeviceProp("virtualmachine.overallStatus").toString();
		Integer vmOverallStatus = (Integer)VMWareConstantsUtil.getValue("virtualmachine.overallStatus", overallStatusObj);

		updateValMap("vmId",vmId);				// updating values to vm summary tbl
		updateValMap("vmPowerState",vmPowerState);
		updateValMap("vmConnectionState",vmConnectionState);
		updateValMap("vmLastUpdatedTime",collectionTime);
		updateValMap("vmInstanceUUID",vmInstanceUuid);
		// templateKey, inherited from AbstractDataProvider, fills the managed object reference
		// column.
		updateValMap("vmMorId", templateKey);

		// Stats columns are added only for power code 1 together with connection code 0, and any
		// other pair returns just the summary columns. A null code from VMWareConstantsUtil would
		// throw on intValue().
		if((vmPowerState.intValue() == 1) && (vmConnectionState.intValue() == 0))
		{
			updateValMap("vmStatsId",vmId);			// updating values to vm stats tbl
			updateValMap("vmStatsCollectiontime",collectionTime);
			updateValMap("vmStatsOverallStatus",vmOverallStatus);
			updateValMap("vmStatsPowerState",vmPowerState);
			updateValMap("vmStatsConnectionState",vmConnectionState);

			Object guestRunningState = getDeviceProp("virtualmachine.guest.guestState").toString();
			Integer vmRunningState = (Integer)VMWareConstantsUtil.getValue("virtualmachine.guest.guestState", guestRunningState);

			Object heartBeatStatusObj = getDeviceProp("virtualmachine.guestHeartbeatStatus").toString();
			Integer vmHeartBeatStatus = (Integer)VMWareConstantsUtil.getValue("virtualmachine.guestHeartbeatStatus", heartBeatStatusObj);

			Long cpuUsageMhz = (Long)getDeviceProp("cpu.usagemhz.average.allinstance");
			Long cpuUsedTimeMSec = (Long)getDeviceProp("cpu.used.summation.allinstance");

			Long vmNetworkUsageKBPS = (Long)getDeviceProp("net.usage.average.allinstance");
			Long vmDiskUsageKBPS = (Long)getDeviceProp("disk.usage.average.allinstance");

			// With the default pollinterval of 300, this is 3000.
			int timeInterval = pollinterval*10;

			// The raw usage average is divided by 100, so 4250 becomes 42.5; a missing value
			// leaves 0.0.
			double cpuUsagePerc = 0.0;
			Object cpuObj = null;
			if((cpuObj =  (getDeviceProp("cpu.usage.average.allinstance"))) != null)
				cpuUsagePerc = ((Number)cpuObj).doubleValue()/100d;



			// Both all-instance sums are dereferenced directly, so both must be non-null. Wait
			// time is divided by 1000 before the interval division and ready time is not: a wait
			// sum of 6000 reaches MathUtil.divide as 6.0 against 3000.
			Number cpuReadyTimeForAllInstance = getDevicePropAllInstance("cpu.ready.summation");
			Number cpuWaitTimeForAllInstance = getDevicePropAllInstance("cpu.wait.summation");

			double cpuReadyTime = cpuReadyTimeForAllInstance.doubleValue();
			double cpuWaitTime = (cpuWaitTimeForAllInstance.doubleValue()/1000);

			double cpuReadyPerc = MathUtil.divide(cpuReadyTime, timeInterval);
			double cpuWaitPerc = MathUtil.divide(cpuWaitTime, timeInterval);

			double memUsagePerc = 0.0;
			Object memObj = null;
			if((memObj =  (getDeviceProp("mem.usage.average.allinstance"))) != null)
				memUsagePerc = ((Number)memObj).doubleValue()/100d;

			updateValMap("vmStatsRunningState",vmRunningState);		// updating values to vm stats tbl
			updateValMap("vmStatsHBeatStatus",vmHeartBeatStatus);
			updateValMap("vmStatsCpuUsagePerc",cpuUsagePerc);
			updateValMap("vmStatsCpuReadyPerc",cpuReadyPerc);
			updateValMap("vmStatsCpuWaitPerc",cpuWaitPerc);
			updateValMap("vmStatsMemPerc",memUsagePerc);

			updateValMap("vmStatsCpuUsageMhz",cpuUsageMhz);
			updateValMap("vmStatsCpuUsed",cpuUsedTimeMSec);

			updateValMap("vmStatsNetworkUsage",vmNetworkUsageKBPS);
			updateValMap("vmStatsDiskUsage",vmDiskUsageKBPS);
            //Sys uptime
			Calendar calObj = (Calendar)getDeviceProp("virtualmachine.summary.runtime.bootTime");
			Timestamp vmachineUpTime = null;
			if(calObj != null)
				vmachineUpTime = new Timestamp(calObj.getTimeInMillis());
			updateValMap("vmLastSysUptime",vmachineUpTime);

			updateValMap("vmMemStatsId",vmId);				// updating values to vm mem stats tbl
			updateValMap("vmMemStatsCollectiontime",collectionTime);
			getValuesForVMMemoryStats();

		}

		// dataMap also holds the list entries that getValuesForVMMemoryStats puts into it
		// directly.
		return dataMap;

	}


	/**
	 * Adds the memory usage percentage as a scalar (raw average divided by 100, or 0.0 when
	 * absent). Each of the seven memory counters is a List from getDevicePropValues and goes in as
	 * its own dataMap entry. The props are read again, so the percentage repeats the one its
	 * caller computed.
	 */
	private void getValuesForVMMemoryStats()
	{
		double memUsagePerc = 0.0;
		Object memObj = null;
		if((memObj =  (getDeviceProp("mem.usage.average.allinstance"))) != null)
			memUsagePerc = ((Number)memObj).doubleValue()/ 100.0d;

		List memActiveKB = getDevicePropValues("mem.active.average");
		List memCtrlKB = getDevicePropValues("mem.vmmemctl.average");
		List memOverheadKB = getDevicePropValues("mem.overhead.average");
		List memSharedKB = getDevicePropValues("mem.shared.average");
		List memSwappedKB = getDevicePropValues("mem.swapped.average");
		List memConsumedKB = getDevicePropValues("mem.consumed.average");
		List memGrantedKB = getDevicePropValues("mem.granted.average");

		updateValMap("vmMemStatsMemUsagePerc",memUsagePerc);
		// if value is list then we need to add it dataMap directly rather than updating into valMap
		dataMap.put("vmMemStatsMemActiveKB",memActiveKB);
		dataMap.put("vmMemStatsMemCtrlKB",memCtrlKB);
		dataMap.put("vmMemStatsOverHeadKB",memOverheadKB);
		dataMap.put("vmMemStatsConsumedKB",memConsumedKB);
		dataMap.put("vmMemStatsGrantedKB",memGrantedKB);
		dataMap.put("vmMemStatsSharedKB",memSharedKB);
		dataMap.put("vmMemStatsSwappedKB",memSwappedKB);

	}


	public String[] getSupportedPropKeys() {
		return null;
	}

}
