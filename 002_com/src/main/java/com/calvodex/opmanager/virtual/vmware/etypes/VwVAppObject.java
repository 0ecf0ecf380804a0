/*
 * Wraps a vSphere vApp as a VwEntityObject. setMObjectProperties fills configProps with configured
 * memory, the CPU and memory reservation, expandable, limit and overhead-limit settings, and
 * summary state. It also collects the ids of the vApp's virtual machines, which
 * getVirtualMachineMORList returns.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwVAppObject extends VwEntityObject 
{
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	
	public VwVAppObject()
	{
		super();
	}
	public VwVAppObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity) 
	{
		VirtualApp vAppEntity = (VirtualApp)mEntity;
		// One try covers everything, so a failure partway leaves configProps holding only the keys
		// put before it and vmMorIdList possibly still empty.
		try
		{
			configProps = new HashMap(9);
			configProps.put("configuredMemoryMB", vAppEntity.getSummary().getConfiguredMemoryMB());
			ResourceConfigSpec configSpec=vAppEntity.getConfig();
			
			// CPU and memory allocation use the same four fields, stored under keys prefixed cpu
			// and mem.
			ResourceAllocationInfo cpuAllocationInfo=configSpec.getCpuAllocation();
			configProps.put("cpuReservation", cpuAllocationInfo.getReservation());
			configProps.put("cpuExpandable", cpuAllocationInfo.getExpandableReservation());
			configProps.put("cpuLimit", cpuAllocationInfo.getLimit());
			configProps.put("cpuOverheadLimit", cpuAllocationInfo.getOverheadLimit());
			
			
			ResourceAllocationInfo memAllocationInfo=configSpec.getMemoryAllocation();
			configProps.put("memReservation", memAllocationInfo.getReservation());
			configProps.put("memExpandable", memAllocationInfo.getExpandableReservation());
			configProps.put("memLimit", memAllocationInfo.getLimit());
			configProps.put("memOverheadLimit", memAllocationInfo.getOverheadLimit());
			
			VirtualAppSummary vAppSummary=vAppEntity.getSummary();	
			configProps.put("suspended", vAppSummary.getSuspended());
			configProps.put("instanceUuid", vAppSummary.getInstanceUuid());
			// Stored as the enum's name string rather than the enum value.
			configProps.put("vAppState", vAppSummary.getVAppState().name());
			
			VirtualMachine[] vms=vAppEntity.getVMs();
			if(vms!= null)
			{
				vmMorIdList=new ArrayList(vms.length);			
				for(int k = 0; k < vms.length; k++)
				{
					VirtualMachine vm=vms[k];
					vmMorIdList.add(vm.getMOR().getVal());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
	}
	public List<String> getVirtualMachineMORList()
	{
		return vmMorIdList;
	}
}
