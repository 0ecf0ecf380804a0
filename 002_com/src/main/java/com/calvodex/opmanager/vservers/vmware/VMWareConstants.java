package com.calvodex.opmanager.vservers.vmware;

/**
 * Integer codes stored for VMware states and types. VMWareConstantsUtil maps the text values
 * reported by the server onto these codes, so changing a number changes what is stored.
 */
public interface VMWareConstants{

    /**
     * Flags as ints; isVirtualCenter returns boolean instead and does not use these.
     */
    public int TRUE   = 1;
    public int FALSE = 0;

    //VM OS TYPES
    public int VM_OS_OTHER = 0;
    public int VM_OS_UNKNOWN = 1;
    public int VM_OS_WINDOWS = 2;
    public int VM_OS_LINUX = 3;

    //RESOURCE SHARE TYPES
    public int VRES_SHARE_CUSTOM = 3;
    public int VRES_SHARE_HIGH = 2;
    public int VRES_SHARE_NORMAL = 1;
    public int VRES_SHARE_LOW = 0;

	//VMWARE ENTITY TYPES
    public int     HOST_SYSTEM = 0;
	public int     VIRTUAL_MACHINE= 1;
	public int     RESOURCE_POOL = 2;

	//VMWARE HBA TYPES
    public int BLOCK_HBA                = 0;
    public int FIBRE_CHANNEL_HBA		= 1;
    public int INTERNET_SCSI_HBA		= 2;
    public int PARALLEL_SCSI_HBA		= 3;

	//VMWARE HBA TYPES DISPNAMES
	public String BLOCK_HBA_DISPNAME			= "Block SCSI";
    public String FIBRE_CHANNEL_HBA_DISPNAME	= "Fibre Channal";
    public String INTERNET_SCSI_HBA_DISPNAME	= "Internet SCSI";
    public String PARALLEL_SCSI_HBA_DISPNAME	= "Parallel SCSI";

    //VMWARE LUN STATUS
    public Long LUN_OK = 0L;
    public Long LUN_DEGRADED = 1L;
    public Long LUN_OFFLINE = 2L;
    public Long LUN_LOSTCOMMUNICATION = 3L;
    public Long LUN_UNKNOWNSTATE = 4L;

	//VMWARE LUN TYPES
    public int BLOCK_TYPE				= 0;
    public int FIBRE_CHANNEL			= 1;
    public int INTERNET_SCSI			= 2;
    public int PARALLEL_SCSI			= 3;

    //VMWARE MULTIPATH POLICY VMW_PSP_FIXED VMW_PSP_RR VMW_PSP_MRU
    public int MULTIPATH_FIXED_POLICY = 0;
    public int MULTIPATH_ROUND_ROBIN_POLICY = 1;
    public int MOST_RECENTLY_USED_POLICY = 2;

    //VMWARE LUN PATH MULTIPATH STATE
    public int LUNPATH_ACTIVE           = 0;
    public int LUNPATH_DEAD             = 1;
    public int LUNPATH_DISABLED         = 2;
    public int LUNPATH_STANBDY          = 3;
    public int LUNPATH_UNKNOWN          = 4;

    //TYPES OF DATASTORE FILESYSTEM
    public int DATASTORE_VMFS = 0;
    public int DATASTORE_NFS = 1;
    public int DATASTORE_CIFS = 2;

    //VIRTUAL MACHINE OVERALL STATUS
    public int VM_OK = 0;
    public int VM_WARNING = 1;
    public int VM_CRITICAL = 2;
    public int VM_STATUS_UNKNOWN = 3;

    //VIRTUAL MACHINE RUNNING STATUS
    public int VM_RUNNING = 0;
    public int VM_SHUTTINGDOWN = 1;
    public int VM_RESETTING = 2;
    public int VM_STANDBY = 3;
    public int VM_NOTRUNNING = 4;
    public int VM_UNKNOWN = 5;

    //VIRTUAL MACHINE HEARTBEAT STATUS
    public int VM_TOOLS_NOTINSTALLED = 0;
    public int VM_HB_NORMAL = 1;
    public int VM_HB_WARNING = 2;
    public int VM_HB_CRITICAL = 3;

    //VIRTUAL MACHINE POWERED STATUS
    public int VM_POWEREDOFF = 0;
    public int VM_POWEREDON = 1;
    public int VM_SUSPENDED = 2;

    //TASK RECENT STATUS
    public int VM_POWEROFF = 0;
    public int VM_POWERON = 1;
    public int VM_SUSPEND = 2;
    public int VM_RESET = 3;
    public int VM_SHUTDOWN_GUEST = 4;
    public int VM_REBOOT_GUEST = 5;
    public int VM_STANDBY_GUEST = 6;

    //DATASTORE REFRESH
    public int DATASTORE_REFRESH = 0X08;

    //VIRTUAL HOST OVERALL STATUS
    public int VHOST_OK = 0;
    public int VHOST_WARNING = 1;
    public int VHOST_CRITICAL = 2;
    public int VHOST_STATUS_UNKNOWN = 3;

    //VIRTUAL HOST POWERED STATUS
    public int VHOST_POWERED_ON = 0;
    public int VHOST_POWERED_OFF = 1;
    public int VHOST_POWERED_STANDBY = 2;
    public int VHOST_POWERED_UNKNOWN = 3;

    //HOST CONNECTION STATUS
    public int VHOST_CONNECTED = 0;
    public int VHOST_DISCONNECTED = 1;
    public int VHOST_NOTRESPONDING = 2;

    //VIRTUAL MACHINE CONNECTION STATUS
    public int VM_CONNECTED = 0;
    public int VM_DISCONNECTED = 1;
    public int VM_INACCESSIBLE = 2;
    public int VM_INVALID = 3;
    public int VM_ORPHANED = 4;

    //VMWARE HBA OPERATIONAL STATUS TYPES
    public int HBA_ONLINE              = 0;
    public int HBA_OFFLINE             = 1;
    public int HBA_FAULT               = 2;
    public int HBA_STATUS_UNKNOWN      = 3;
    public int HBA_STATUS_UNBOUND      = 4;

	//VMWARE HBA OPERATIONAL STATUS DISPNAMES
	public String HBA_ONLINE_DISPNAME			= "Online";
    public String HBA_OFFLINE_DISPNAME          = "Offline";
    public String HBA_FAULT_DISPNAME            = "Fault";
    public String HBA_STATUS_UNKNOWN_DISPNAME   = "UnKnown";
    public String HBA_UNBOUND_DISPNAME   		= "Unbound";

    public int UPLINK_DOWN = 0;
    public int UPLINK_UP = 1;

}
