/*
 * Shared constants for the VMware and Hyper-V monitoring code: entity type names, device
 * categories, event types, product line IDs, version thresholds, sentinel object IDs, operation
 * names and map keys. Elsewhere in the package, the entity type strings become
 * ManagedObjectReference types, ESX_VERSION_4_LONG picks a datastore refresh call, and
 * MOR_ID_LABEL reads a VM's stored reference ID.
 */
package com.calvodex.opmanager.vservers.vmware;

public class VIConstants {
	/**
	 * The first three are vim25 managed object type names set directly on ManagedObjectReference
	 * objects, so their spelling must match the API exactly.
	 */
	public static final String VM_ENTITY_TYPE = "VirtualMachine";
	public static final String HOST_ENTITY_TYPE = "HostSystem";
        public static final String DATASTORE_ENTITY_TYPE = "Datastore";
        public static final String VCENTER_ENTITY_TYPE = "vCenter";
        public static final String VI_CATEGORY	= "VirtualDevice";
        public static final String VI_DC_CATEGORY = "DomainController";
        public static final String VHOST_TYPE	= "ESXServer";
        public static final String HYPERV_TYPE  = "HyperVServer";
        public static final String HYPERV_VM_TYPE = "HyperV-VirtualMachine";
        public static final String VMOTION      = "VMOTION";
        public static final String KBPS         = "KBps";
        
        /**
         * Each event type code pairs with the label two lines below it.
         */
        public static final String THRESHOLD_EVENTS_TYPE = "1";
        public static final String GENERAL_EVENTS_TYPE = "2";
        public static final String THRESHOLD_EVENTS = "Threshold Events";
        public static final String GENERAL_EVENTS = "General Events";
        public static final String VMWARE_CREDENTIAL_TYPE = "VMware";
        public static final String HYPERV_V1 = "HYPERV_V1";
        public static final String HYPERV_V2 = "HYPERV_V2";
        
        /**
         * Product line IDs as the VMware API reports them for vCenter, classic ESX and ESXi.
         */
        public static final String VCENTER_PRODUCT_LINE_ID = "vpx";
        public static final String ESX_PRODUCT_LINE_ID     = "esx";
        public static final String ESX_I_PRODUCT_LINE_ID   = "embeddedEsx";
        
        public static final float   SUPPORTED_ESX_BASE_VERSION = 4.0f;
        public static final String ESX_BASE_VERSION = "4.0.0";
        public static final long ESX_BASE_VERSION_LONG = 4000000000L; // 4.0.0 as a long
        
        /**
         * ESX_BASE_VERSION_LONG, ESX_VERSION_4_LONG and VERSION_4_LONG hold the same value
         * separately, so changing one threshold does not move the others.
         */
        public static final long ESX_VERSION_4_LONG = 4000000000L;
        
        /**
         * Two distinct negative sentinels, both apart from the -1 default that VIPollInfo gives
         * moID.
         */
        public static final long UNKNOWN_DEVICE_MOID = -4;
        public static final long MO_NA_MOID = -5;
        
        public static final String PROTOCOL_VI_SDK = "VIWebService";

        public static final String VMWARE_VENDOR = "VMware";
        public static final String OPERATION_DELETE = "DELETE";
        public static final String OPERATION_MONITOR_ADD = "MONITOR_ADD";
        public static final String OPERATION_MONITOR_DELETE = "MONITOR_DELETE";
        public static final String OPERATION_MONITOR_ENABLE = "MONITOR_ENABLE";
        public static final String OPERATION_MONITOR_DISABLE = "MONITOR_DISABLE";  
        
        public static final String OPERATION_HOST_LIST =  "HOST_LIST";
        public static final String THRESHOLDOID_FREESPACE = "dsStatsFreespace";
        public static final long VERSION_4_LONG = 4000000000L;
        public static final int DATA_TYPE_DISCOVERY = 1;
        public static final int DATA_TYPE_REDISCOVERY = 2;
        public static final int DATA_TYPE_PERF = 3;
        public static final String MOR_LABEL = "MO_REFERENCE";
        /**
         * VICommonTask reads the same key as the literal "MOR_ID", so renaming this value would
         * not reach that code.
         */
        public static final String MOR_ID_LABEL = "MOR_ID";
        public static final String MOR_TYPE_LABEL = "ENTITY_TYPE";
        
        public static final int VI_BULK_DISCOVERY = 1;
}
