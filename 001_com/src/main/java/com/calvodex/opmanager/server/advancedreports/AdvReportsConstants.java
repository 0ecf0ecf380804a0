/*
 * Defines shared constants for advanced reports: report type and module index codes as strings,
 * component IDs as Integers, a list of storage monitoring protocol names and a map of custom
 * function names keyed by integer code. Static blocks fill the list and the map when the class
 * loads.
 */
package com.calvodex.opmanager.server.advancedreports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvReportsConstants
{
	/*
	.... Advanced Report Types: Start ....
	*/
	public static final String URL_MONITORING = "1";
	public static final String SERVICE_MONITORING = "2";

	/*
	.... Moudles Index Constants: Start ....
	*/
	public static final String PERFORMANCE_DATA_INDEX = "2";
	public static final String GENERAL_INDEX = "1";
	/*
	.... Moudles Index Constants: End ....
	*/

	/*
	.... ComponentID Constants: Start ....
	*/
	public static final Integer OPMANAGEROBJECT_COMPONENTID = 2;
	public static final Integer NODE_COMPONENTID = 4;
	public static final Integer TOPOOBJECT_COMPONENTID = 5;
	public static final Integer SNMPINTERFACE_COMPONENT = 2;
	public static final Integer PARENTDETAILS_COMPONENT = 3;
	/*
	.... ComponentID Constants: End ....
	*/



	public static List storageMonitoringProtocols = new ArrayList();

	static
	{
		storageMonitoringProtocols.add("CLARiiON");
		storageMonitoringProtocols.add("NetAppAPI");
		storageMonitoringProtocols.add("ThreePAR");
		storageMonitoringProtocols.add("Symmetrix");
		storageMonitoringProtocols.add("HDS_SMI");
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
	 * The static block puts a single entry, code 1 mapped to TIMESTAMP.
	 */
	protected static final Map<Integer, String> CUSTOM_FUNCTION_LIST_MAP;
	
	static{
		CUSTOM_FUNCTION_LIST_MAP = new HashMap<>();
		CUSTOM_FUNCTION_LIST_MAP.put(1,"TIMESTAMP");		
	}

}
