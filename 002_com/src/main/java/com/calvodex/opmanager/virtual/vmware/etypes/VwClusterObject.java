/*
 * Wraps a vSphere compute resource, normally a cluster, as a VwEntityObject. The base constructor
 * fills identity and parent fields first, then setMObjectProperties reads the resource's networks,
 * datastores, hosts and root resource pool into lists of managed object reference ids. It also
 * fills configProps with rounded CPU and memory totals, effective figures and the das and drs
 * enabled flags. Callers read all of it through the getters.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwClusterObject extends VwEntityObject
{
	/**
	 * Each id list stays the shared immutable empty list when the entity returns a null array, so
	 * these getters never return null, only possibly an empty list.
	 */
	private List<String> datastoreMorIdList = Collections.EMPTY_LIST;
	private List<String> networkMorIdList = Collections.EMPTY_LIST;
	private List<String> hostMorIdList = Collections.EMPTY_LIST;
	private String poolMorId = null;
	public VwClusterObject()
	{
		super();
	}
	public VwClusterObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	public void setMObjectProperties(ManagedEntity mEntity) 
	{
		// The cast accepts any ComputeResource; only the instanceof branch below needs an actual
		// ClusterComputeResource.
		ComputeResource clusterEntity=(ComputeResource)mEntity;
		Network netEntities[]=clusterEntity.getNetworks();
		if(netEntities!= null)
		{
			networkMorIdList=new ArrayList(netEntities.length);
			for(int k = 0; k < netEntities.length; k++)
			{
				Network net=netEntities[k];
				networkMorIdList.add(net.getMOR().getVal());
			}
		}
		Datastore dsEntities[] = clusterEntity.getDatastores();
		if(dsEntities!= null)
		{
			datastoreMorIdList=new ArrayList(dsEntities.length);			
			for(int k = 0; k < dsEntities.length; k++)
			{
				Datastore ds=dsEntities[k];
				datastoreMorIdList.add(ds.getMOR().getVal());
			}
		}
		HostSystem hosts[] = clusterEntity.getHosts();
		if(hosts!= null)
		{
			hostMorIdList=new ArrayList(hosts.length);			
			for(int k = 0; k < hosts.length; k++)
			{
				HostSystem hs=hosts[k];
				hostMorIdList.add(hs.getMOR().getVal());
			}
		}
		ResourcePool rPool = clusterEntity.getResourcePool(); 
		if(rPool != null)
		{
			poolMorId = rPool.getMOR().getVal();
		}
		ComputeResourceSummary clusterSummary = clusterEntity.getSummary();
		// A fresh map replaces the base class's empty map on each call, so a repeated call starts
		// without old keys.
		configProps = new HashMap(6);
		// Divides by 1024 and rounds, e.g. 10240 gives 10 and 10752 gives 11; the cast stores an
		// Integer, while totalMemory below stays the Long that Math.round returns.
		configProps.put("totalCpu", (int)Math.round(clusterSummary.getTotalCpu()/1024.0));  //to convert MHz to GHz, bcoz totalCpu values coming in MHz.
		configProps.put("totalMemory", Math.round(clusterSummary.getTotalMemory()/(1024.0*1024.0*1024.0)));			//to convert totalMemory bytes to GB
		configProps.put("effectiveCpu", clusterSummary.getEffectiveCpu());
		configProps.put("effectiveMemory", clusterSummary.getEffectiveMemory());
		// Defaults so both keys always exist for a plain ComputeResource; a cluster overwrites
		// them from its configuration below.
		configProps.put("dasEnabled", Boolean.FALSE);
		configProps.put("drsEnabled", Boolean.FALSE);
		if(clusterEntity instanceof ClusterComputeResource)
		{
			ClusterComputeResource clusterE=(ClusterComputeResource)clusterEntity;
			ClusterConfigInfo configInfo=clusterE.getConfiguration();
			configProps.put("dasEnabled", configInfo.getDasConfig().getEnabled());
			configProps.put("drsEnabled", configInfo.getDrsConfig().getEnabled());
		}
	}
	public List<String> getDatastoreMORList()
	{
		return datastoreMorIdList;
	}
	public List<String> getNetworkMORList() 
	{
		return networkMorIdList;
	}
	public List<String> getHostSystemMORList()
	{
		return hostMorIdList;
	}
	public String getResourcePoolMorId()
	{
		return poolMorId;
	}
}
