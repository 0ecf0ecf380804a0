/*
 * Wraps a vSphere distributed virtual switch as a VwEntityObject. After the base constructor sets
 * identity and parent, setMObjectProperties copies uuid, port counts, switch address and vendor
 * into configProps. It also records the ids of member hosts, connected VMs and port groups, which
 * the getters return as lists.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwDVSwitchObject extends VwEntityObject 
{
	private List<String> hostMorIdList = Collections.EMPTY_LIST;
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	private List<String> pGroupMorIdList = Collections.EMPTY_LIST;
	public VwDVSwitchObject()
	{
		super();
	}
	public VwDVSwitchObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity) 
	{
		VmwareDistributedVirtualSwitch dvSwitchEntity = (VmwareDistributedVirtualSwitch)mEntity;
		// The map is created before the null check, so a switch without config yields an empty but
		// writable map and all three id lists stay empty.
		configProps = new HashMap(5);	
		DVSConfigInfo configInfo=dvSwitchEntity.getConfig();
		if(configInfo==null)
		{
			return;
		}
		configProps.put("uuid", configInfo.getUuid());
		configProps.put("numPorts", configInfo.getNumPorts());
		configProps.put("maxPorts", configInfo.getMaxPorts());
		configProps.put("switchIpAddress", configInfo.getSwitchIpAddress());
		configProps.put("vendor", dvSwitchEntity.getSummary().getProductInfo().getVendor());
		// Hosts and VMs arrive as bare references in the summary, so their values are read
		// directly; port groups below are managed objects whose MOR must be fetched first.
		ManagedObjectReference hosts[]= dvSwitchEntity.getSummary().getHost();
		if(hosts!= null)
		{
			hostMorIdList=new ArrayList(hosts.length);			
			for(int k = 0; k < hosts.length; k++)
			{
				ManagedObjectReference host=hosts[k];
				hostMorIdList.add((host.getVal()));
			}
		}
		ManagedObjectReference vms[]= dvSwitchEntity.getSummary().getVm();
		if(vms!= null)
		{
			vmMorIdList=new ArrayList(vms.length);			
			for(int k = 0; k < vms.length; k++)
			{
				ManagedObjectReference vm=vms[k];
				vmMorIdList.add((vm.getVal()));
			}
		}
		
		DistributedVirtualPortgroup dvps[]= dvSwitchEntity.getPortgroup();
		if(dvps!= null)
		{
			pGroupMorIdList=new ArrayList(dvps.length);			
			for(int k = 0; k < dvps.length; k++)
			{
				DistributedVirtualPortgroup pGroup=dvps[k];
				pGroupMorIdList.add((pGroup.getMOR().getVal()));
			}
		}
		
	}
	public List<String> getHostSystemMORList()
	{
		return hostMorIdList;
	}
	public List<String> getVirtualMachineMORList()
	{
		return vmMorIdList;
	}
	public List<String> getDVPortGroupMORList()
	{
		return pGroupMorIdList;
	}
}
