/*
 * Turns a host system into flat records. configProps holds summary, product and runtime values,
 * and separate lists and maps hold CPU packages, physical NICs, virtual switches, port groups, bus
 * adapters, SCSI LUNs, SCSI targets and multipath paths. setMObjectProperties reads the summary
 * first and then the host config. It hands the host's hardware and the config's network and
 * storage parts to three private helpers, each of which replaces a default empty collection only
 * when its data is present. All of this runs in one try, so an exception keeps the values stored
 * so far, and collections not reached stay the shared immutable empty ones.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostParallelScsiHba;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VwHostSystemObject extends VwEntityObject
{
	/**
	 * The hardware uuid from the summary, the same value as the uuid key in configProps.
	 */
	private String hostUuid = null;
	/**
	 * The fully qualified name when the DNS config gives one, otherwise the entity name; it stays
	 * null if the host config is missing.
	 */
	private String dnsName = null;
	private List cpuPackageData = Collections.EMPTY_LIST;
	private Map pnicsInfo = Collections.EMPTY_MAP;
	private Map vSwitchInfo = Collections.EMPTY_MAP;
	private Map portGroupsInfo = Collections.EMPTY_MAP;
	private Map busAdapterInfo = Collections.EMPTY_MAP;
	private Map scsiLunInfo = Collections.EMPTY_MAP;
	private List scsiTargetInfo = Collections.EMPTY_LIST;
	private List multiPathInfo = Collections.EMPTY_LIST;
	public VwHostSystemObject()
	{
		super();
	}
	public VwHostSystemObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	protected void setMObjectProperties(ManagedEntity mEntity)
	{
		HostSystem hostEntity = (HostSystem) mEntity;
		// This replaces whatever configProps held, so only the keys put below remain.
		configProps = new HashMap(20);
		try
		{
			HostListSummary summary = hostEntity.getSummary();
			HostHardwareSummary hw = summary.getHardware();
			hostUuid = hw.getUuid();
			configProps.put("uuid", hw.getUuid());
			configProps.put("hwModel", hw.getModel());
			configProps.put("hwVendor", hw.getVendor());
			configProps.put("cpuModel", hw.getCpuModel());
			configProps.put("cpuMhz", hw.getCpuMhz());
			// The counts are cast and stored as Integer values rather than in the narrower type
			// the summary returns.
			configProps.put("numCpuPkgs", (int) hw.getNumCpuPkgs());
			configProps.put("cpuCores", (int) hw.getNumCpuCores());
			configProps.put("cpuThreads", (int) hw.getNumCpuThreads());
			configProps.put("numNics", hw.getNumNics());
			configProps.put("numHBAs", hw.getNumHBAs());
			configProps.put("memorySize", hw.getMemorySize());
			HostRuntimeInfo runtime = summary.getRuntime();
			// Both states are stored by their enum constant names.
			configProps.put("powerState", runtime.getPowerState().name());
			configProps.put("connectionState", runtime.getConnectionState().name());
			configProps.put("maintenanceMode", runtime.isInMaintenanceMode());
			// When the server reports no boot time, bootTime is left out rather than stored as
			// null.
			if(runtime.getBootTime() != null)
			{
				configProps.put("bootTime", new Timestamp(runtime.getBootTime().getTimeInMillis()));
			}
			HostConfigInfo config = hostEntity.getConfig();
			// Without a host config the method stops here. The product keys, DNS name, CPU
			// packages and network and storage data all keep their defaults, and dnsName stays
			// null because the entity-name fallback below is never reached.
			if(config == null)
			{
				return;
			}
			AboutInfo product = config.getProduct();
			configProps.put("buildInfo", product.getBuild());
			configProps.put("osType", product.getOsType());
			configProps.put("vendor", product.getVendor());
			configProps.put("productVersion", product.getVersion());
			HostNetworkInfo network = config.getNetwork();
			if(network != null && network.getDnsConfig() != null)
			{
				dnsName = network.getDnsConfig().getHostName();
				String domain = network.getDnsConfig().getDomainName();
				// For example, host name esx01 with domain lab.local gives esx01.lab.local, while
				// a null or blank domain leaves the bare host name.
				if(dnsName != null && domain != null && !domain.trim().equals(""))
				{
					dnsName = dnsName + "." + domain;
				}
			}
			// A missing or blank DNS host name falls back to the inherited entityName.
			if(dnsName == null || dnsName.trim().equals(""))
			{
				dnsName = entityName;
			}
			// CPU packages come from the host's hardware info rather than from the config, and
			// each of the three helpers returns at once on a null argument.
			setCPUPackageData(hostEntity.getHardware());
			setNetworkData(network);
			setStorageData(config.getStorageDevice());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private void setCPUPackageData(HostHardwareInfo hardware)
	{
		if(hardware == null || hardware.getCpuPkg() == null)
		{
			return;
		}
		HostCpuPackage pkgs[] = hardware.getCpuPkg();
		// The list holds one map per package, in array order.
		cpuPackageData = new ArrayList(pkgs.length);
		for(int k = 0; k < pkgs.length; k++)
		{
			Map pkg = new HashMap(6);
			pkg.put("index", (int) pkgs[k].getIndex());
			// The thread count is the number of thread ids the package lists, or 0 when it lists
			// none.
			pkg.put("noOfThreads", pkgs[k].getThreadId() == null ? 0 : pkgs[k].getThreadId().length);
			pkg.put("vendor", pkgs[k].getVendor());
			pkg.put("description", pkgs[k].getDescription());
			// Hz becomes MHz by long integer division, which truncates: 2,400,000,000 Hz gives
			// 2400 and 2,399,999,999 gives 2399.
			pkg.put("cpuSpeed", pkgs[k].getHz() / (1000 * 1000));
			pkg.put("busSpeed", pkgs[k].getBusHz() / (1000 * 1000));
			cpuPackageData.add(pkg);
		}
	}
	private void setNetworkData(HostNetworkInfo network)
	{
		if(network == null)
		{
			return;
		}
		PhysicalNic pnics[] = network.getPnic();
		if(pnics != null)
		{
			// The map is keyed by NIC device name, so a repeated name keeps only the last NIC.
			pnicsInfo = new HashMap(pnics.length);
			for(int k = 0; k < pnics.length; k++)
			{
				Map nic = new HashMap(7);
				nic.put("mac", pnics[k].getMac());
				nic.put("driver", pnics[k].getDriver());
				// ipAddress and subnetMask are absent, not null, when the NIC has no IP spec.
				if(pnics[k].getSpec() != null && pnics[k].getSpec().getIp() != null)
				{
					nic.put("ipAddress", pnics[k].getSpec().getIp().getIpAddress());
					nic.put("subnetMask", pnics[k].getSpec().getIp().getSubnetMask());
				}
				// a NIC without link speed has no link
				boolean connected = pnics[k].getLinkSpeed() != null;
				nic.put("connectStatus", connected);
				// The && keeps isDuplex from being called on a null link speed; with no link,
				// duplex is false and speed is 0.
				nic.put("linkDuplex", connected && pnics[k].getLinkSpeed().isDuplex());
				nic.put("linkSpeed", connected ? pnics[k].getLinkSpeed().getSpeedMb() : 0);
				pnicsInfo.put(pnics[k].getDevice(), nic);
			}
		}
		HostVirtualSwitch vswitches[] = network.getVswitch();
		if(vswitches != null)
		{
			// The map is keyed by switch name, and each entry counts the switch's attached
			// physical NICs and port groups, using 0 for a null array.
			vSwitchInfo = new HashMap(vswitches.length);
			for(int k = 0; k < vswitches.length; k++)
			{
				Map sw = new HashMap(5);
				sw.put("mtu", vswitches[k].getMtu());
				sw.put("numPorts", vswitches[k].getNumPorts());
				sw.put("numPortsAvailable", vswitches[k].getNumPortsAvailable());
				sw.put("totalPNics", vswitches[k].getPnic() == null ? 0 : vswitches[k].getPnic().length);
				sw.put("totalPortGroups", vswitches[k].getPortgroup() == null ? 0 : vswitches[k].getPortgroup().length);
				vSwitchInfo.put(vswitches[k].getName(), sw);
			}
		}
		HostPortGroup pgroups[] = network.getPortgroup();
		if(pgroups != null)
		{
			portGroupsInfo = new HashMap(pgroups.length);
			for(int k = 0; k < pgroups.length; k++)
			{
				Map pg = new HashMap(3);
				pg.put("noOfPorts", pgroups[k].getPort() == null ? 0 : pgroups[k].getPort().length);
				pg.put("vlanId", pgroups[k].getSpec().getVlanId());
				// vswitchName ties each port group to an entry of vSwitchInfo, whose keys are
				// switch names; port groups themselves are keyed by the name in their spec.
				pg.put("vswitchName", pgroups[k].getSpec().getVswitchName());
				portGroupsInfo.put(pgroups[k].getSpec().getName(), pg);
			}
		}
	}
	private void setStorageData(HostStorageDeviceInfo storage)
	{
		if(storage == null)
		{
			return;
		}
		HostHostBusAdapter hbas[] = storage.getHostBusAdapter();
		if(hbas != null)
		{
			busAdapterInfo = new HashMap(hbas.length);
			for(int k = 0; k < hbas.length; k++)
			{
				Map hba = new HashMap(6);
				hba.put("device", hbas[k].getDevice());
				hba.put("bus", hbas[k].getBus());
				hba.put("driver", hbas[k].getDriver());
				hba.put("model", hbas[k].getModel());
				hba.put("status", hbas[k].getStatus());
				// Adapter classes other than the three checked below keep the default Block type.
				String type = "Block";
				if(hbas[k] instanceof HostFibreChannelHba)
				{
					type = "FibreChannel";
				}
				else if(hbas[k] instanceof HostInternetScsiHba)
				{
					type = "iSCSI";
				}
				else if(hbas[k] instanceof HostParallelScsiHba)
				{
					type = "ParallelSCSI";
				}
				hba.put("type", type);
				// The map is keyed by HBA key, the value that target rows carry as hbaKey and path
				// rows carry as adapterKey.
				busAdapterInfo.put(hbas[k].getKey(), hba);
			}
		}
		ScsiLun luns[] = storage.getScsiLun();
		if(luns != null)
		{
			scsiLunInfo = new HashMap(luns.length);
			for(int k = 0; k < luns.length; k++)
			{
				Map lun = new HashMap(8);
				lun.put("canonicalName", luns[k].getCanonicalName());
				lun.put("uuid", luns[k].getUuid());
				lun.put("displayName", luns[k].getDisplayName());
				lun.put("lunType", luns[k].getLunType());
				lun.put("model", luns[k].getModel());
				lun.put("serialNumber", luns[k].getSerialNumber());
				lun.put("vendor", luns[k].getVendor());
				// Only HostScsiDisk LUNs carry a capacity, so other LUN kinds record 0.
				long capacityMB = 0L;
				if(luns[k] instanceof HostScsiDisk)
				{
					HostScsiDisk disk = (HostScsiDisk) luns[k];
					// Blocks times block size gives bytes, which are divided by 1 MiB: 2,097,152
					// blocks of 512 bytes is 1,073,741,824 bytes, or 1024 MB, and partial
					// megabytes are truncated.
					capacityMB = (disk.getCapacity().getBlock() * disk.getCapacity().getBlockSize()) / (1024L * 1024L);
				}
				lun.put("capacityMB", capacityMB);
				// The map is keyed by LUN key, which matches the lunKey of the multipath rows.
				scsiLunInfo.put(luns[k].getKey(), lun);
			}
		}
		if(storage.getScsiTopology() != null && storage.getScsiTopology().getAdapter() != null)
		{
			// Targets of all adapters are flattened into one list, and each row names its adapter
			// through hbaKey; 10 is only the initial capacity.
			scsiTargetInfo = new ArrayList(10);
			HostScsiTopologyInterface adapters[] = storage.getScsiTopology().getAdapter();
			for(int k = 0; k < adapters.length; k++)
			{
				HostScsiTopologyTarget targets[] = adapters[k].getTarget();
				if(targets == null)
				{
					// An adapter without targets adds no rows.
					continue;
				}
				for(int t = 0; t < targets.length; t++)
				{
					Map target = new HashMap(7);
					target.put("hbaKey", adapters[k].getAdapter());
					target.put("targetIndex", targets[t].getTarget());
					target.put("targetIdentifier", targets[t].getKey());
					// The transport decides the extra keys: node and port WWNs for Fibre Channel,
					// the iSCSI name for iSCSI, and none otherwise.
					if(targets[t].getTransport() instanceof HostFibreChannelTargetTransport)
					{
						HostFibreChannelTargetTransport fc = (HostFibreChannelTargetTransport) targets[t].getTransport();
						target.put("targetType", "FibreChannel");
						target.put("targetNWWN", fc.getNodeWorldWideName());
						target.put("targetPWWN", fc.getPortWorldWideName());
					}
					else if(targets[t].getTransport() instanceof HostInternetScsiTargetTransport)
					{
						target.put("targetType", "iSCSI");
						target.put("iScsiName", ((HostInternetScsiTargetTransport) targets[t].getTransport()).getIScsiName());
					}
					else
					{
						target.put("targetType", "Block");
					}
					scsiTargetInfo.add(target);
				}
			}
		}
		if(storage.getMultipathInfo() != null && storage.getMultipathInfo().getLun() != null)
		{
			// There is one row per path of every LUN, flattened across LUNs, and LUNs with no
			// paths add nothing.
			multiPathInfo = new ArrayList(10);
			HostMultipathInfoLogicalUnit mluns[] = storage.getMultipathInfo().getLun();
			for(int k = 0; k < mluns.length; k++)
			{
				HostMultipathInfoPath paths[] = mluns[k].getPath();
				if(paths == null)
				{
					continue;
				}
				for(int p = 0; p < paths.length; p++)
				{
					Map path = new HashMap(6);
					path.put("adapterKey", paths[p].getAdapter());
					path.put("lunKey", mluns[k].getLun());
					path.put("pathCanName", paths[p].getName());
					path.put("pathState", paths[p].getPathState());
					// A null working-path flag counts as false.
					path.put("isWorkingPath", Boolean.TRUE.equals(paths[p].getIsWorkingPath()));
					// The number is parsed from the path name, so a path row can be compared with
					// the targetIndex of the target rows under the same adapter key.
					path.put("targetIndex", getTargetIndex(paths[p].getName()));
					multiPathInfo.add(path);
				}
			}
		}
	}
	/**
	 * The target number of a path named like "vmhba1:C0:T2:L0" (2 here), or -1.
	 */
	private Integer getTargetIndex(String pathName)
	{
		// A null name, a name with no part starting with T, or a T part followed by a non-number
		// all give -1.
		if(pathName != null)
		{
			for(String part : pathName.split(":"))
			{
				// Only the first part beginning with T is parsed, so vmhba1:C0:Tx:L0 gives -1.
				if(part.startsWith("T"))
				{
					try
					{
						return Integer.valueOf(part.substring(1));
					}
					catch(NumberFormatException e)
					{
						return -1;
					}
				}
			}
		}
		return -1;
	}
	public String getHostUuid()
	{
		return hostUuid;
	}
	public String getDNSName()
	{
		return dnsName;
	}
	/**
	 * The getters return the fields directly: the collections built above, or the shared immutable
	 * empty ones when nothing was found.
	 */
	public List getCPUPackageData()
	{
		return cpuPackageData;
	}
	public Map getPNicsInfo()
	{
		return pnicsInfo;
	}
	public Map getVSwitchInfo()
	{
		return vSwitchInfo;
	}
	public Map getPortGroupsInfo()
	{
		return portGroupsInfo;
	}
	public Map getHostBusAdapterInfo()
	{
		return busAdapterInfo;
	}
	public Map getScsiLunInfo()
	{
		return scsiLunInfo;
	}
	public List getScsiTargetInfo()
	{
		return scsiTargetInfo;
	}
	public List getMultiPathInfo()
	{
		return multiPathInfo;
	}
}
