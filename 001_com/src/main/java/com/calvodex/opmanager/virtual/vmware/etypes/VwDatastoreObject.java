/*
 * Reads a datastore's summary, volume details, host mounts and VMs into configProps and into three
 * collections for the getters. The backing volume decides the extra keys: a VMFS datastore adds
 * its volume uuid and an extent map, and a NAS one adds its remote host and path. Everything is
 * read in one try, so an exception keeps what was stored before it and leaves the rest at their
 * shared immutable empty defaults.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VwDatastoreObject extends VwEntityObject
{
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	private Map<String, Map> hostMounts = Collections.EMPTY_MAP;
	private Map<String, Integer> extentInfo = Collections.EMPTY_MAP;
	public VwDatastoreObject()
	{
		super();
	}
	public VwDatastoreObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		Datastore dsEntity = (Datastore) mEntity;
		// This replaces whatever configProps held, so only the keys put below remain.
		configProps = new HashMap(10);
		try
		{
			DatastoreSummary summary = dsEntity.getSummary();
			configProps.put("url", summary.getUrl());
			configProps.put("type", summary.getType());
			configProps.put("capacity", summary.getCapacity());
			configProps.put("freeSpace", summary.getFreeSpace());
			configProps.put("accessible", summary.isAccessible());
			configProps.put("multipleHostAccess", summary.getMultipleHostAccess());
			DatastoreInfo info = dsEntity.getInfo();
			// Datastores that are neither VMFS nor NAS get no uuid key and keep an empty extent
			// map.
			if(info instanceof VmfsDatastoreInfo)
			{
				HostVmfsVolume vmfs = ((VmfsDatastoreInfo) info).getVmfs();
				configProps.put("uuid", vmfs.getUuid());
				HostScsiDiskPartition extents[] = vmfs.getExtent();
				if(extents != null)
				{
					extentInfo = new HashMap(extents.length);
					for(int k = 0; k < extents.length; k++)
					{
						// The map is keyed by disk name, so two extents on the same disk leave
						// only the last partition.
						extentInfo.put(extents[k].getDiskName(), extents[k].getPartition());
					}
				}
			}
			else if(info instanceof NasDatastoreInfo)
			{
				HostNasVolume nas = ((NasDatastoreInfo) info).getNas();
				configProps.put("remoteHost", nas.getRemoteHost());
				configProps.put("remotePath", nas.getRemotePath());
				// a NAS datastore has no volume uuid; its url names it
				configProps.put("uuid", summary.getUrl());
			}
			DatastoreHostMount mounts[] = dsEntity.getHost();
			if(mounts != null)
			{
				// The map is keyed by the MOR id value of each mounting host, and each value is a
				// three-entry map of that host's mount.
				hostMounts = new HashMap(mounts.length);
				for(int k = 0; k < mounts.length; k++)
				{
					HostMountInfo mountInfo = mounts[k].getMountInfo();
					Map mount = new HashMap(3);
					mount.put("path", mountInfo.getPath());
					mount.put("accessMode", mountInfo.getAccessMode());
					mount.put("isAccessible", mountInfo.getAccessible());
					hostMounts.put(mounts[k].getKey().getVal(), mount);
				}
			}
			// Only MOR id values are kept, not the VM objects.
			VirtualMachine vms[] = dsEntity.getVms();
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
	public List<String> getVirtualMachineMORList()
	{
		return vmMorIdList;
	}
	/**
	 * Host MOR id to its mount of this datastore (path, accessMode, isAccessible).
	 */
	public Map getHostSystemMountInfo()
	{
		return hostMounts;
	}
	/**
	 * Disk (canonical) name of each extent to its partition number.
	 */
	public Map<String, Integer> getExtentInfo()
	{
		return extentInfo;
	}
}
