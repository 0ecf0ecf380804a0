/*
 * Wraps a VMware resource pool as an entity object. When it is built from a managed entity, it
 * records the managed-object IDs of the pool's child pools and virtual machines. It also copies
 * the pool's CPU and memory allocation settings into configProps under fixed keys.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwResourcePoolObject extends VwEntityObject
{
	/**
	 * Stays the shared empty list when the pool reports no child pools (a null array) or the fetch
	 * fails before this point; otherwise it is replaced by a list sized to the array before
	 * anything is added.
	 */
	private List<String> poolMorIdList = Collections.EMPTY_LIST;
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	public VwResourcePoolObject()
	{
		super();
	}
	public VwResourcePoolObject(ManagedEntity mEntity)
	{
		super(mEntity);
		// Runs after the superclass constructor; the cast to ResourcePool below sits outside the
		// try, so a non-pool entity makes this constructor throw ClassCastException.
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		ResourcePool poolEntity = (ResourcePool) mEntity;
		// A fresh map on each call; with a null config it stays empty.
		configProps = new HashMap(8);
		try
		{
			ResourcePool pools[] = poolEntity.getResourcePools();
			if(pools != null)
			{
				poolMorIdList = new ArrayList(pools.length);
				for(int k = 0; k < pools.length; k++)
				{
					// Holds the reference's ID value, so a pool with two child pools gives a
					// two-element list of their IDs.
					poolMorIdList.add(pools[k].getMOR().getVal());
				}
			}
			VirtualMachine vms[] = poolEntity.getVMs();
			if(vms != null)
			{
				vmMorIdList = new ArrayList(vms.length);
				for(int k = 0; k < vms.length; k++)
				{
					vmMorIdList.add(vms[k].getMOR().getVal());
				}
			}
			ResourceConfigSpec config = poolEntity.getConfig();
			if(config != null)
			{
				ResourceAllocationInfo cpu = config.getCpuAllocation();
				ResourceAllocationInfo mem = config.getMemoryAllocation();
				configProps.put("cpuReservation", cpu.getReservation());
				configProps.put("cpuExpandable", cpu.getExpandableReservation());
				configProps.put("cpuLimit", cpu.getLimit());
				configProps.put("cpuOverheadLimit", cpu.getOverheadLimit());
				configProps.put("memReservation", mem.getReservation());
				configProps.put("memExpandable", mem.getExpandableReservation());
				configProps.put("memLimit", mem.getLimit());
				configProps.put("memOverheadLimit", mem.getOverheadLimit());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public List<String> getResourcePoolMORList()
	{
		return poolMorIdList;
	}
	public List<String> getVirtualMachineMORList()
	{
		return vmMorIdList;
	}
}
