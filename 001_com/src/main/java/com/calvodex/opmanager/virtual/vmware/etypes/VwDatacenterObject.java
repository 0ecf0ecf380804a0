/*
 * Collects, from a datacenter, the MOR id strings of its networks, its datastores and its four
 * default folders for the getters to hand out. Each list keeps the shared immutable empty list
 * until its lookup succeeds, so a lookup that is empty or that fails yields an empty list that
 * callers cannot add to.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VwDatacenterObject extends VwEntityObject
{
	private List<String> datastoreMorIdList = Collections.EMPTY_LIST;
	private List<String> networkMorIdList = Collections.EMPTY_LIST;
	private List<String> defaultFolderMorIdList = Collections.EMPTY_LIST;
	public VwDatacenterObject()
	{
		super();
	}
	public VwDatacenterObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		Datacenter dcEntity = (Datacenter) mEntity;
		try
		{
			Network netEntities[] = dcEntity.getNetworks();
			if(netEntities != null)
			{
				// The list is sized to the array and keeps the ids in array order.
				networkMorIdList = new ArrayList(netEntities.length);
				for(int k = 0; k < netEntities.length; k++)
				{
					networkMorIdList.add(netEntities[k].getMOR().getVal());
				}
			}
			Datastore dsEntities[] = dcEntity.getDatastores();
			if(dsEntities != null)
			{
				datastoreMorIdList = new ArrayList(dsEntities.length);
				for(int k = 0; k < dsEntities.length; k++)
				{
					datastoreMorIdList.add(dsEntities[k].getMOR().getVal());
				}
			}
			// the host, vm, datastore and network folders every datacenter has
			defaultFolderMorIdList = new ArrayList(4);
			// If any folder lookup throws, the list keeps only the folders added before it, in
			// host, vm, datastore and network order.
			defaultFolderMorIdList.add(dcEntity.getHostFolder().getMOR().getVal());
			defaultFolderMorIdList.add(dcEntity.getVmFolder().getMOR().getVal());
			defaultFolderMorIdList.add(dcEntity.getDatastoreFolder().getMOR().getVal());
			defaultFolderMorIdList.add(dcEntity.getNetworkFolder().getMOR().getVal());
		}
		catch(Exception e)
		{
			// An exception stops the remaining lookups: lists filled before it stay filled, and
			// later ones keep their empty default.
			e.printStackTrace();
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
	public List<String> getDefaultFolderMORList()
	{
		return defaultFolderMorIdList;
	}
}
