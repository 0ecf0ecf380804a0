/*
 * Shared string constants for IPMI discovery: discovery-mode and category labels, per-vendor
 * device types, virtual types, unique-value labels, SNMP OIDs and monitoring names, and a default
 * netmask. The vendor labels "Dell" and "HP" equal the literal cases that
 * IPMIRESTAPIContainer.init switches on. A change to either label must be matched there.
 */
package com.calvodex.opmanager.ipmi;

/**
 * class store the common constants for IPMI
 * 
 */
public class IPMIConstants {

    /**
     * These two values name the discovery path: REST API calls or SNMP queries.
     */
    public static String ipmi_API_DISCOVERY="ipmi_api";
    public static String ipmi_SNMP_DISCOVERY="ipmi_snmp";
    public static String unknown_TYPE="Unknown";
    public static String ipmi_CATEGORY="IPMI";
    public static String ipmiapi_PROTOCOL_NAME="RESTAPI";
    public static String ipmi_PD_OID="HealthMonitoring";
    public static String ipmi_VIRTUAL_TYPE = "IPMI";
    //Dell
    public static String dell_Vendor="Dell";
    /**
     * Each virtual type is the matching device type with "IPMI-" in front. For example, "Dell
     * iDrac7" becomes "IPMI-Dell iDrac7".
     */
    public static String dell_IDRAC_TYPE="Dell IDrac";
    public static String dell_LOWER_VERSION="Dell iDrac7";
    public static String dell_HIGHER_VERSION="Dell iDrac8";
    public static String dell_LOWER_VERSION_VTYPE="IPMI-Dell iDrac7";
    public static String dell_HIGHER_VERSION_VTYPE="IPMI-Dell iDrac8";
    public static String dell_UNIQUE_TYPE="Service Tag";
    /**
     * Dotted SNMP OIDs for the Dell host name, unique value and power state. The IBM block below
     * follows the same three-part pattern, while HP has no OIDs here.
     */
    public static String dell_MANAGED_HOST_NAME=".1.3.6.1.4.1.674.10892.5.1.3.1";
	public static String dell_HOST_UNIQUE_VALUE=".1.3.6.1.4.1.674.10892.5.1.3.2";
	public static String dell_HOST_POWER_STATE=".1.3.6.1.4.1.674.10892.5.2.4";
	// IBM
	public static String ibm_Vendor="IBM";
    public static String ibm_IMM_TYPE="IBM IMM";
    public static String ibm_IMM_VTYPE="IPMI-IBM IMM";
    public static String ibm_UNIQUE_TYPE="Serial Number";
    public static String ibm_MANAGED_HOST_NAME = ".1.3.6.1.4.1.2.3.51.3.3.4.1.11";
	public static String ibm_HOST_UNIQUE_VALUE=".1.3.6.1.4.1.2.3.51.3.1.5.2.1.3";
	public static String ibm_HOST_POWER_STATE=".1.3.6.1.4.1.2.3.51.3.5.1.1";
	
	//hp
	public static String hp_Vendor="HP";
    public static String hp_ILO_TYPE="HP iLO";
    public static String hp_ILO_VTYPE="IPMI-HP iLO";
    /**
     * HP uses the same "Serial Number" label as IBM, while Dell uses "Service Tag".
     */
    public static String hp_UNIQUE_TYPE="Serial Number";
	
	//PD Name
	public static String dell_PD_NAME = "HardwareMonitoring_IPMI_DelliDrac_Device";
	public static String ibm_PD_NAME = "HardwareMonitoring_IPMI_IBMIMM_Device";
	public static String hp_PD_NAME = "HardwareMonitoring_IPMI_HPiLO_Device";
	
	/**
	 * A dotted-quad mask with a 24-bit network prefix.
	 */
	public static String default_NETMASK="255.255.255.0";
}
