/*
 * Holds fixed codes shared by the advanced report code: module and component ids, the JSON keys
 * that group selected report columns, a list of storage protocol names, and a map of custom
 * functions. The list and the map are filled once by static blocks when the class loads.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvReportsConstants {
    public static final String URL_MONITORING = "1";
    public static final String SERVICE_MONITORING = "2";
    
    public static final String PERFORMANCE_DATA_INDEX = "2";
    public static final String GENERAL_INDEX = "1";
    
	public static final Integer OPMANAGEROBJECT_COMPONENTID = 2;
	public static final Integer NODE_COMPONENTID = 4;
	public static final Integer TOPOOBJECT_COMPONENTID = 5;
	public static final Integer SNMPINTERFACE_COMPONENT = 2;
	public static final Integer PARENTDETAILS_COMPONENT = 3;
	
	public static final Integer DEVICE_MODULE_ID = 1;
	public static final Integer INTERFACE_MODULE_ID = 2;
	public static final Integer SERVICE_MODULE_ID = 3;
	public static final Integer URL_MODULE_ID = 4;

	/**
	 * Holds the string forms "1" to "4", so any check against it must use a module id string, not
	 * an Integer.
	 */
	public static final List MODULES_CONTAINS_AVAILABILITY_MONITORS = Arrays.asList(DEVICE_MODULE_ID.toString(),INTERFACE_MODULE_ID.toString(),SERVICE_MODULE_ID.toString(),URL_MODULE_ID.toString());
	
	public static final String CUSTOM_FIELDS_MONITORS_ID = "200";
	/**
	 * AdvancedReportBuilder reads the performance ("1000") and availability ("1001") keys from the
	 * selected-column JSON and takes them out of it.
	 */
	public static final String PERFORMANCE_MONITORS_ID = "1000";
	public static final String AVAILABILTY_MONITORS_ID = "1001";	
	
	/**
	 * Public and mutable. The static block below adds its seventeen names in order when the class
	 * loads.
	 */
	public static List storageMonitoringProtocols = new ArrayList();
	
	static{
	    storageMonitoringProtocols.add("CLARiiON");
	    storageMonitoringProtocols.add("ThreePAR");
	    storageMonitoringProtocols.add("Symmetrix");
		storageMonitoringProtocols.add("LSI");
		storageMonitoringProtocols.add("EVA");
		storageMonitoringProtocols.add("RAID");
		storageMonitoringProtocols.add("IBM_SVC");
		storageMonitoringProtocols.add("EMCVNX_FILE");
		storageMonitoringProtocols.add("SMIS");
		storageMonitoringProtocols.add("HPMSAP2000");
		storageMonitoringProtocols.add("EMCVNXe");
		storageMonitoringProtocols.add("FCSwitchSensor");
		storageMonitoringProtocols.add("PURE_STORAGE_STATS");
		storageMonitoringProtocols.add("EMC_UNITY");
		storageMonitoringProtocols.add("StorageRESTAPI");
		storageMonitoringProtocols.add("StorageSMI");
		storageMonitoringProtocols.add("NETAPP_SMI");
		
	}

	/**
	 * The static block below fills it once at class load. Key 1 maps to "TIMESTAMP".
	 */
	protected static final Map<Integer,String> CUSTOM_FUNCTION_LIST_MAP = new HashMap<Integer,String>();
	
	static
	{
		CUSTOM_FUNCTION_LIST_MAP.put(1,"TIMESTAMP");
		
	}
	
	
}
