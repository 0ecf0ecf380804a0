/*
 * Builds a distributed port group record. The network constructor fills its hosts, VMs, IP pool
 * and accessibility, and then the switch MOR id and the group's type and port count are added to
 * the same configProps.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ManagedEntity;

public class VwDVPortGroupObject extends VwNetworkObject
{
	private String dvSwitchMorId = null;
	public VwDVPortGroupObject()
	{
		super();
	}
	public VwDVPortGroupObject(ManagedEntity mEntity)
	{
		super(mEntity);
		// This runs after the inherited network setup, which replaces configProps with a new map;
		// if it ran before, type and numPorts would be lost.
		setPortGroupProperties((DistributedVirtualPortgroup) mEntity);
	}
	private void setPortGroupProperties(DistributedVirtualPortgroup dvpEntity)
	{
		try
		{
			DVPortgroupConfigInfo config = dvpEntity.getConfig();
			dvSwitchMorId = config.getDistributedVirtualSwitch().getVal();
			configProps.put("type", config.getType());
			configProps.put("numPorts", config.getNumPorts());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public String getDVSwitchMorId()
	{
		return dvSwitchMorId;
	}
}
