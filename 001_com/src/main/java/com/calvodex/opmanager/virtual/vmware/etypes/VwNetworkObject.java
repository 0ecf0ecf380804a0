/*
 * Records a network's IP pool name and accessibility in configProps, along with the MOR id values
 * of the hosts and VMs attached to it. The lists are protected so that the distributed port group
 * subclass, which reuses this setup, shares them.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwNetworkObject extends VwEntityObject
{
	protected List<String> hostMorIdList = Collections.EMPTY_LIST;
	protected List<String> vmMorIdList = Collections.EMPTY_LIST;
	public VwNetworkObject()
	{
		super();
	}
	public VwNetworkObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		Network netEntity = (Network) mEntity;
		// This replaces whatever configProps held, and the port group subclass adds its own keys
		// after this method has run.
		configProps = new HashMap(2);
		try
		{
			NetworkSummary summary = netEntity.getSummary();
			configProps.put("ipPoolName", summary.getIpPoolName());
			configProps.put("accessible", summary.isAccessible());
			// An exception while reading the summary skips both lists, leaving them as the shared
			// immutable empty lists; one thrown while reading hosts leaves the VM list empty.
			HostSystem hosts[] = netEntity.getHosts();
			if(hosts != null)
			{
				hostMorIdList = new ArrayList(hosts.length);
				for(int k = 0; k < hosts.length; k++)
				{
					hostMorIdList.add(hosts[k].getMOR().getVal());
				}
			}
			VirtualMachine vms[] = netEntity.getVms();
			if(vms != null)
			{
				vmMorIdList = new ArrayList(vms.length);
				for(int k = 0; k < vms.length; k++)
				{
					vmMorIdList.add(vms[k].getMOR().getVal());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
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
}
