/*
 * Holds the shared constants for Hyper-V monitoring: device type and category names, the WMI
 * namespaces, status strings, discovery mode codes, audit message keys and thread pool sizes. The
 * event and poll pool sizes start with defaults that the first static block may replace from
 * server parameters. Three nested enums name the host and VM collect-data groups and the metric
 * keys. Each enum's static block registers its constants by string name into a lookup map declared
 * in the outer class. The last static block forces those enums to load so the maps are filled once
 * this class is initialised.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyperVConstants {
    public static final String HYPERVHOST = "HyperV-Host";
    public static final String HYPERVVM = "HyperV-VM"; 
    
    public static final String HYPERV_CATEGORY = "VirtualDevice";
    public static final String HYPERVHOST_DEVICETYPE = "HyperV-Host"; 
    public static final String HYPERVVM_DEVICETYPE = "HyperV-VM";
    public static final String OPM_VIRTUAL_TYPE = "HyperV";
    
    /**
     * Discovery uses a fixed single thread, while the event and poll pool sizes stay non-final so
     * the static block below can replace their defaults of 5 and 10.
     */
    public static final int HYPERV_DISCOVERY_THREAD =1;
    public static int hyperVEventThread = 5;
    public static int hyperVPollThread = 10;
    
    /**
     * In Java source the doubled backslash is one character, so the runtime values are the
     * namespace paths with a single backslash between levels.
     */
    public static final String HYPERV_NAMESPACE = "ROOT\\CIMV2";
    public static final String HYPERV_NAMESPACE1 = "ROOT\\VIRTUALIZATION";						 
    public static final String HYPERV_NAMESPACE2 = "ROOT\\VIRTUALIZATION\\V2";
    
    public static final String NOTSUPPORTED = "HYPERV NOT SUPPORTED";
    public static final String INTIALIZATION_ERROR = "INTITIALIZATION ERROR";
    public static final String DISCOVERY_ERROR = "DISCOVERY ERROR";
    public static final String SUCCESS= "SUCCESS";
    
    public static final long NON_MO_VM= -4;
    public static final long DELETED_MO_VM=-5;
    public static final long NOT_SELECTED_VM=-3;
    
    public static final String  HOST_COLLECTDATA_PREFIX = "HyperV.HostSystem";
    public static final String  VM_COLLECTDATA_PREFIX = "HyperV.VirtualSystem";
    
    public static Map discoveryMap = new HashMap();
    
    public static final int DISCOVERY =1;
    public static final int HOST_REDISCOVERY = 2;
    public static final int REDISCOVERY=3;
    public static final int VM_REDISCOVERY=4;
    
    public static final long HYPERVEVENT_SCHEDULEDELAY=120;
    
    public static final String HYPERV_PROTOCOL="VIWMI";
	public static final String HYPERV_TYPE1 = "HYPERV1";
    public static final String HYPERV_TYPE2 = "HYPERV2";
    
    /**
     * Operating-system codes for a VM, running 0 to 3 in the order other, unknown, Windows, Linux.
     */
    public static final int VM_OS_OTHER = 0;
    public static final int VM_OS_UNKNOWN = 1;
    public static final int VM_OS_WINDOWS = 2;
    public static final int VM_OS_LINUX = 3;
    
    public static final String VM_UNKNOWNOS="Unknown";
    
    public static final int HYPERV_VM_POWERON=12;
    public static final int HYPERV_VM_POWEROFF=13;
    
    public static final String AUDIT_HYPERV_DISC_STARTED= "webclient.audit.hyperv.inventory.initiate";
    public static final String AUDIT_HYPERV_DISC_SUCCESS= "webclient.audit.hyperv.inventory.success";
    public static final String AUDIT_HYPERV_DISC_FAILED = "webclient.audit.hyperv.inventory.failure";
    public static final String AUDIT_HYPERV_MAP_SUCCESS = "webclient.audit.hyperv.map.success";
    public static final String AUDIT_HYPERV_UNMAP_SUCCESS = "webclient.audit.hyperv.unmap.success";
    public static final String AUDIT_HYPERV_TASK_SUCCESS = "webclient.audit.hyperv.task.success";
    public static final String AUDIT_HYPERV_TASK_FAILED = "webclient.audit.hyperv.task.failure";
    
    static {
		// An absent parameter leaves the default. A value such as "8" sets 8 threads, and a value
		// that does not parse, such as "eight", throws an exception that is swallowed, so the
		// default of 5 stays.
		String threads = NmsUtil.getParameter("HYPERV_EVENT_THREAD");
		try {
			if (threads != null) {
				hyperVEventThread = Integer.parseInt(threads);
			}
		} catch (Exception ex) {		
		}
		// Same handling for the poll pool: a missing or non-numeric value keeps the default of 10.
		String threads1 = NmsUtil.getParameter("HYPERV_POLL_THREAD");
		try {
			if (threads1 != null) {
				hyperVPollThread = Integer.parseInt(threads1);
			}
		} catch (Exception ex1) {
			;
		}
	}

    /**
     * Eight host collect-data groups, suffixes none and 1 to 7, keyed by their dotted name; the
     * first name equals HOST_COLLECTDATA_PREFIX.
     */
    public enum HostCollectData {
        HyperVHostSystem("HyperV.HostSystem"),HyperVHostSystem1("HyperV.HostSystem1"),HyperVHostSystem2("HyperV.HostSystem2"),HyperVHostSystem3("HyperV.HostSystem3"),HyperVHostSystem4("HyperV.HostSystem4"),HyperVHostSystem5("HyperV.HostSystem5"),HyperVHostSystem6("HyperV.HostSystem6"),HyperVHostSystem7("HyperV.HostSystem7");
        public final String name;
        HostCollectData(String name) {
            this.name = name;
        }

        static{
            // Runs when the enum class is first initialised. Lookup by name then works, so
            // "HyperV.HostSystem3" maps to HyperVHostSystem3.
            for(HostCollectData hostCollectData:values()){
                HOST_COLLECTDATA_ENUM.put(hostCollectData.name,hostCollectData);
            }
        }
    }

    /**
     * Seven VM collect-data groups, suffixes none and 1 to 6. The first name equals
     * VM_COLLECTDATA_PREFIX.
     */
    public enum VmCollectData {
        HyperVVirtualSystem("HyperV.VirtualSystem"),HyperVVirtualSystem1("HyperV.VirtualSystem1"),HyperVVirtualSystem2("HyperV.VirtualSystem2"),HyperVVirtualSystem3("HyperV.VirtualSystem3"),HyperVVirtualSystem4("HyperV.VirtualSystem4"),HyperVVirtualSystem5("HyperV.VirtualSystem5"),HyperVVirtualSystem6("HyperV.VirtualSystem6"),;
        public final String name;
        VmCollectData(String name) {
            this.name = name;
        }

        static{
            for(VmCollectData vmCollectData:values()){
                VM_COLLECTDATA_ENUM.put(vmCollectData.name,vmCollectData);
            }
        }
    }

    /**
     * Metric keys: each constant name is its dotted key with underscores, so
     * vm_cpu_ready_summation carries "vm.cpu.ready.summation".
     */
    public enum HyperVDataCollectionOIDs {


        vhost_cpu_usage_average(
                "vhost.cpu.usage.average"),
        vhost_cpu_overall_usage("vhost.cpu.overall.usage"),
        vhost_cpu_idle_summation("vhost.cpu.idle.summation"),
        vhost_mem_usage_average("vhost.mem.usage.average"),
        vhost_mem_active_average("vhost.mem.active.average"),

        vhost_disk_usage_average("vhost.disk.usage.average"),
        vhost_disk_read_average("vhost.disk.read.average"),
        vhost_disk_deviceReadLatency_average("vhost.disk.deviceReadLatency.average"),
        vhost_disk_deviceWriteLatency_average("vhost.disk.deviceWriteLatency.average"),

        vhost_net_usage_average("vhost.net.usage.average"),


        vm_cpu_usage_average(
                "vm.cpu.usage.average"),
        vm_cpu_ready_summation("vm.cpu.ready.summation"),
        vm_mem_usage_average("vm.mem.usage.average"),


        vm_disk_usage_average("vm.disk.usage.average"),

        vm_net_usage_average("vm.net.usage.average");

        public final String name;
        HyperVDataCollectionOIDs(String name) {
            this.name = name;
        }

        static{
            // Fills HYPERV_OIDS so a dotted metric key read at runtime can be resolved back to its
            // constant.
            for(HyperVDataCollectionOIDs hyperVDataCollectionOID:values()){
                HYPERV_OIDS.put(hyperVDataCollectionOID.name,hyperVDataCollectionOID);
            }
        }
    }

    public static final Map<String, HyperVDataCollectionOIDs> HYPERV_OIDS = new HashMap<>();
    /**
     * Holds exactly two entries, the host prefix then the VM prefix, in that order.
     */
    public static final List<String> HYPERV_COLLECTDATA_PREFIX = new ArrayList<>();
    static {
    	HYPERV_COLLECTDATA_PREFIX.add(HOST_COLLECTDATA_PREFIX);
    	HYPERV_COLLECTDATA_PREFIX.add(VM_COLLECTDATA_PREFIX);
       Collections.unmodifiableList(HYPERV_COLLECTDATA_PREFIX);
    }

    /**
     * Entries are all lowercase, so a caption has to be lowercased before an exact match against
     * this list.
     */
    public static final List<String> HYPERVCAPTION_TYPE2 = new ArrayList<>();
    static {
    	HYPERVCAPTION_TYPE2.add("windows server 2012 r2");
    	HYPERVCAPTION_TYPE2.add("windows 8");
    	HYPERVCAPTION_TYPE2.add("microsoft hyper-v server 2012 r2");
    	HYPERVCAPTION_TYPE2.add("microsoft windows server 2016");
    	HYPERVCAPTION_TYPE2.add("microsoft hyper-v server 2016");
    	HYPERVCAPTION_TYPE2.add("microsoft windows server 2019");
    	HYPERVCAPTION_TYPE2.add("microsoft hyper-v server 2019");
       Collections.unmodifiableList(HYPERVCAPTION_TYPE2);
    }
    /**
     * Initial capacity 8 fits the eight host constants; the VM map gets the same size for its
     * seven.
     */
    public static final Map<String, HostCollectData> HOST_COLLECTDATA_ENUM = new HashMap<>(8);
    public static final Map<String, VmCollectData> VM_COLLECTDATA_ENUM = new HashMap<>(8);

    // Initialize the enums eagerly so their lookup maps are filled
    static {
        // This block comes after every map field in source order. The maps are therefore already
        // created when each enum's static block calls put on them.
        HostCollectData.values();
        VmCollectData.values();
        HyperVDataCollectionOIDs.values();
    }
}
