/*
 * Wraps a vSphere virtual machine as a VwEntityObject. setMObjectProperties first decides whether
 * the VM counts as a template, and if so stops after the uuid keys. Otherwise it fills configProps
 * with hardware, guest, runtime and boot data. It then builds a per-NIC map keyed by device config
 * id and records the resource pool and datastore ids. Each getter returns what that one pass
 * stored, and separate try blocks let the later steps run even when one lookup fails.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VwVMObject extends VwEntityObject
{
	private List<String> dsMorIdList = Collections.EMPTY_LIST;
	private Map guestNicInfos = Collections.EMPTY_MAP;
	private String dnsName = null;
	private String ipAddress = null;
	private String rPoolMorId = null;
	private String rPoolType = "ResourcePool";
	/**
	 * Auto-unboxed from Boolean.FALSE; set true when the summary marks a template, when either
	 * UUID is null or blank, or when reading them throws.
	 */
	private boolean isTemplate = Boolean.FALSE;
	public VwVMObject()
	{
		super();
	}
	public VwVMObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		VirtualMachine vmEntity = (VirtualMachine)mEntity;
		VirtualMachineConfigSummary vmCfngSummary = vmEntity.getSummary().getConfig();
		if(vmCfngSummary.isTemplate()){
			isTemplate=Boolean.TRUE;
		}
		String eName    = null;
		configProps = new HashMap(16);
		try
		{
			eName    = vmEntity.getName();
			String vmuuid = vmEntity.getConfig().getUuid(); 
			String vmIuuid = vmEntity.getConfig().getInstanceUuid();
			if(vmuuid == null || vmIuuid == null || vmuuid.trim().equals("") || vmIuuid.trim().equals(""))
			{
				isTemplate=Boolean.TRUE;
				// entityMorId is already set here because the base constructor runs before this
				// method.
				VirtualLogger.printErr(1, "Could not get the Configuration details or UUID/InstanceUUID details for the VM:"+eName+":"+"entityMorId:"+entityMorId,null);

			}
			
			configProps.put("uuid", vmuuid);
			configProps.put("instanceUuid", vmIuuid);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			VirtualLogger.printErr(1, "Exception in  getting the Configuration details or UUID/InstanceUUID details for the VM:"+eName,null);
			isTemplate=Boolean.TRUE;
		}
		// Templates stop here, so configProps holds at most the two uuid keys, and the NIC map,
		// IP, DNS and id lists keep their defaults.
		if(isTemplate){
			return;
		}
		configProps.put("numCpu", vmCfngSummary.getNumCpu());
		configProps.put("numVirtualDisks", vmCfngSummary.getNumVirtualDisks());
		configProps.put("numEthernetCards", vmCfngSummary.getNumEthernetCards());
		configProps.put("memorySizeMB", vmCfngSummary.getMemorySizeMB());
		configProps.put("vmPathName", vmCfngSummary.getVmPathName());
		GuestInfo guestInfo = vmEntity.getGuest();
		if(guestInfo != null)
		{
			String osName = "";
			dnsName = guestInfo.getHostName();
			ipAddress = guestInfo.getIpAddress();
			configProps.put("dnsName", dnsName);
			configProps.put("ipAddress", ipAddress);
			configProps.put("toolsVersion", guestInfo.getToolsVersion());
			// Falls back to the configured guest name when the running guest reports none.
			if((osName = guestInfo.getGuestFullName()) == null )
			{
				osName = vmCfngSummary.getGuestFullName();
			}
			configProps.put("guestFullName", osName);
			GuestNicInfo guestNicInfo[] = guestInfo.getNet();
			if(guestNicInfo != null )
			{
				// Keyed by deviceConfigId, so a NIC with a repeated id replaces the earlier one's
				// data.
				guestNicInfos = new HashMap(guestNicInfo.length);
				for(int k = 0; k < guestNicInfo.length; k++)
				{
					GuestNicInfo nicInfo = guestNicInfo[k];
					Map nicData = new HashMap(5);					//No I18N
					nicData.put("macAddress", nicInfo.getMacAddress());			//No I18N
					nicData.put("networkName", nicInfo.getNetwork());			//No I18N
					Integer deviceConfigId = new Integer( nicInfo.getDeviceConfigId() );
					nicData.put("deviceConfigId", deviceConfigId);			//No I18N
					nicData.put("isConnected", nicInfo.isConnected());			//No I18N
					String[] ipAddresses = nicInfo.getIpAddress();
					String combinedIPs = "";									//No I18N
					if(ipAddresses != null) 
					{
						int totalIps = ipAddresses.length;
						// At most four addresses are comma-joined, e.g. five addresses a to e give
						// "a,b,c,d"; the joined text is then cut to its first 149 characters, and
						// a null array leaves an empty string.
						if(totalIps > 4){	// truncating to 4 ips
							totalIps = 4;
						}
						for(int lk = 0; lk < totalIps; lk++)
						{
							if(lk != 0)
							{
								combinedIPs += ",";
							}
							combinedIPs += ipAddresses[lk];
						}
						if(combinedIPs.length() > 149)
						{
							combinedIPs = combinedIPs.substring(0,149);
						}
					}
					nicData.put("nicIPs", combinedIPs);
					guestNicInfos.put(deviceConfigId, nicData);
				}
			}
		}
		VirtualMachineRuntimeInfo runTimeInfo = vmEntity.getRuntime();
		if(runTimeInfo != null)
		{
			configProps.put("connectionState", runTimeInfo.getConnectionState().name());
			configProps.put("powerState", runTimeInfo.getPowerState().name());
			configProps.put("hostMorId", runTimeInfo.getHost().getVal());
			try
			{
				// A missing boot time throws here and is ignored, so the bootTime key is simply
				// absent.
				configProps.put("bootTime", new Timestamp(runTimeInfo.getBootTime().getTimeInMillis()));
			}
			catch(Exception jjj)
			{
			}
			if(runTimeInfo.getMemoryOverhead() != null)
			{
				// Long division truncates: 52428800 bytes gives 50 and 1572863 bytes gives 1.
				configProps.put("memoryOverhead", runTimeInfo.getMemoryOverhead()/(1024*1024));	// to convert bytes to MB
			}
			configProps.put("maxCpuUsage", runTimeInfo.getMaxCpuUsage());
			configProps.put("maxMemoryUsage", runTimeInfo.getMaxMemoryUsage());
		}
		try
		{
			// If the lookup fails rPoolMorId stays null; rPoolType keeps its ResourcePool default
			// unless the pool is a VirtualApp.
			ResourcePool rPool = vmEntity.getResourcePool();
			rPoolMorId = rPool.getMOR().getVal();
			if(rPool instanceof VirtualApp)
			{
				rPoolType = "VirtualApp";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// A failure here keeps the shared empty datastore list without undoing the values set
			// above.
			Datastore[] datastores = vmEntity.getDatastores();
			if(datastores!= null)
			{
				dsMorIdList=new ArrayList(datastores.length);			
				for(int k = 0; k < datastores.length; k++)
				{
					dsMorIdList.add(datastores[k].getMOR().getVal());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public List<String> getDatastoreMORList() 
	{
		return dsMorIdList;
	}
	public Map getGuestNICInfos() 
	{
		return guestNicInfos;
	}
	public String getResourcePoolMORId()
	{
		return rPoolMorId;
	}
	public String getResourcePoolType()
	{
		return rPoolType;
	}
	public String getIPAddress() 
	{
		return this.ipAddress;
	}
	public String getDNSName() 
	{
		return this.dnsName;
	}
	public boolean getIsTemplate() 
	{
		return this.isTemplate;
	}
}
