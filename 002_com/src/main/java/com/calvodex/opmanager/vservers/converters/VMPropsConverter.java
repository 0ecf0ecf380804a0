/*
 * Turns the raw VMware property map of one virtual machine into the flat set of columns for its
 * inventory record. The constructor registers which raw props identify the VM. getValues reads
 * each prop through getDeviceProp, maps enum states to integer codes and calendar times to
 * timestamps, writes every column with updateValMap and returns the result of getValMap. VM_ID
 * must already be in the device props, or the conversion stops with an empty map.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.util.MathUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;
import com.vmware.vim25.VirtualMachineAffinityInfo;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

public class VMPropsConverter extends AbstractDataProvider {

	public VMPropsConverter()
	{
		// The config uuid is the primary key, and name and power state are added as composite key
		// parts in AbstractDataProvider.
		primaryPropKey = "virtualmachine.summary.config.uuid";
		addCompositePrimaryPropKey("virtualmachine.name");
		addCompositePrimaryPropKey("virtualmachine.summary.runtime.powerState");

	}

	/**
	 * Gets the values.
	 *
	 * @param propKey the prop key
	 * @return the values
	 */

	public Map getValues(String propKey)
	{

		Long vmId = (Long)getDeviceProp("VM_ID");
		// Without VM_ID nothing is written and the immutable Collections.EMPTY_MAP is returned.
		if(vmId == null)
		{
			OpManagerLogger.printErr(1,"[vimonitor.exception] VMPropsConverter invalid vmId for "+getDeviceProp(), null);
			 return Collections.EMPTY_MAP;
		}

		String vmName = (String)getDeviceProp("virtualmachine.name");
		String vmUUID = (String)getDeviceProp("virtualmachine.summary.config.uuid");
		String vmInstanceUuid = (String)getDeviceProp("virtualmachine.summary.config.instanceUuid");
		// When no config uuid is reported, the VM name is used as the uuid column, so vmUUID is
		// null only when the name is null too.
		if(vmUUID == null)
			vmUUID = vmName;

		String vmDnsName = (String)getDeviceProp("virtualmachine.summary.guest.hostName");
		String vmIpAddress = (String)getDeviceProp("virtualmachine.summary.guest.ipAddress");

		// toString() is called on both state props directly, so both must be present;
		// VMWareConstantsUtil maps the strings to integer codes under the summary key names.
		Object powerStateObj = getDeviceProp("virtualmachine.summary.runtime.powerState").toString();
		Object connectionStateObj = getDeviceProp("virtualmachine.summary.runtime.connectionState").toString();
		Integer vmPowerState = (Integer) VMWareConstantsUtil.getValue("virtualmachine.summary.runtime.powerState", powerStateObj);
		Integer vmConnectionState = (Integer) VMWareConstantsUtil.getValue("virtualmachine.summary.runtime.connectionState", connectionStateObj);

		Timestamp collectionTime = (Timestamp)getDeviceProp("virtualmachine.collectiontime");
		Calendar calObj = (Calendar)getDeviceProp("virtualmachine.summary.runtime.bootTime");
		// Boot time arrives as a Calendar and becomes a Timestamp with the same epoch millis, or
		// stays null when no boot time is reported.
		Timestamp vmachineUpTime = null;
		if(calObj != null)
		{
			vmachineUpTime = new Timestamp(calObj.getTimeInMillis());
		}
		String vmOSName = (String)getDeviceProp("virtualmachine.summary.config.guestFullName");
		String vmdkFilePath = (String)getDeviceProp("virtualmachine.summary.config.vmPathName");
		String vmToolsVersion = (String)getDeviceProp("virtualmachine.guest.toolsVersion");
		Integer vmVCPUCount = (Integer)getDeviceProp("virtualmachine.summary.config.numCpu");
	    Integer vmMemCapacityMB = (Integer)getDeviceProp("virtualmachine.summary.config.memorySizeMB");
		Integer vmVDiskCount = (Integer)getDeviceProp("virtualmachine.summary.config.numVirtualDisks");
		Object cpuAffinityInfo = (VirtualMachineAffinityInfo)getDeviceProp("virtualmachine.config.cpuAffinity");

		Integer vmMaxCpuAllocation = (Integer)getDeviceProp("virtualmachine.summary.runtime.maxCpuUsage");
		Integer vmMaxMemAllocation = (Integer)getDeviceProp("virtualmachine.summary.runtime.maxMemoryUsage");
		// This is unboxed to a primitive, so the memory overhead prop must be present;
		// MathUtil.divide is given the byte count with 1048576 (1024*1024) as the divisor for the
		// MB column.
		long vmMemOverheadBytes = (Long)getDeviceProp("virtualmachine.summary.runtime.memoryOverhead");

		double vmMemOverheadMB = MathUtil.divide(vmMemOverheadBytes, (1024*1024));

		// Affinity is true whenever any affinity info object is present, whatever its contents.
		boolean vmCpuAffinity = false;
		if (cpuAffinityInfo != null) {
			vmCpuAffinity = true;
		}

		updateValMap("vmId",vmId);
		updateValMap("vmName",vmName);
		updateValMap("vmUUID",vmUUID);
		updateValMap("vmDnsName",vmDnsName);
		updateValMap("vmIpAddress",vmIpAddress);
		updateValMap("vmPowerState",vmPowerState);
		updateValMap("vmConnectionState",vmConnectionState);
		updateValMap("vmLastSysUptime", vmachineUpTime);
		updateValMap("vmLastUpdatedTime", collectionTime);
		updateValMap("vmOSName",vmOSName);
		// The OS type column is derived from the guest full name, not read from the props.
		updateValMap("vmOSType", VMMonitorUtil.getOSType(vmOSName));
		updateValMap("vmdkFilePath", vmdkFilePath);
		updateValMap("vmToolsVersion",vmToolsVersion);
		updateValMap("vmVCPUCount",vmVCPUCount);
		updateValMap("vmCPUAffinity",vmCpuAffinity);
		updateValMap("vmMaxCPUAllocation",vmMaxCpuAllocation);
		updateValMap("vmMaxMemAllocation",vmMaxMemAllocation);
		updateValMap("vmMemOverheadMB", vmMemOverheadMB);
		updateValMap("vmMemCapacityMB", vmMemCapacityMB);
		// The VM's own id also serves as its resource share parent id, and every conversion writes
		// the delete mark as false.
		updateValMap("resShareParentId",vmId);
		updateValMap("vmMarkedForDelete",Boolean.FALSE);
		updateValMap("vmInstanceUUID",vmInstanceUuid);

		return getValMap();
	}

	/**
	 * Gets the supported prop keys.
	 *
	 * @return the supported prop keys
	 */

	public String[] getSupportedPropKeys()
	{
		String[] vmProps =  {"vmId","vmDnsName","vmIpAddress","vmUUID","vmPowerState","vmConnectionState",
							"vmLastSysUptime","vmOSName","vmOSType","vmdkFilePath","vmToolsVersion",
							 "vmVCPUCount","vmCPUAffinity","vmVResShareRuleId","vmMemCapacityMB","vmVDiskCount","vmMarkedForDelete"};

		return vmProps;
	}

}
