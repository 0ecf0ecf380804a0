/*
 * Collects a host's hardware health data from the VMware health system runtime and hands it to
 * HardwareSensorUtil for storage. getValues registers the host as an "ESXServer" hardware
 * component and then stores its hardware summary, built by getHardwareInfo, under the same MOID.
 * getUpdateValues resolves the host MOID, skips hosts that are not monitored and turns each
 * accepted numeric sensor into a Properties row. It then appends CPU, storage and memory status
 * rows and passes the whole list to addOrUpdateSensorDetails. Both methods read values through the
 * inherited getDeviceProp and return the inherited dataMap without adding entries to it.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfHostHardwareElementInfo;
import com.vmware.vim25.ArrayOfHostNumericSensorInfo;
import com.vmware.vim25.ArrayOfHostStorageElementInfo;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.HostHardwareElementInfo;
import com.vmware.vim25.HostNumericSensorInfo;
import com.vmware.vim25.HostStorageElementInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// Converter that generates data for the "HardwareComponent" table
public class VHardwareSensorConverter extends AbstractDataProvider {


/**
 * The primary key is the numeric sensor path, which is the same path getUpdateValues reads its
 * sensor array from.
 */
public VHardwareSensorConverter() {
		this.primaryPropKey = "hostsystem.runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo";
		
}


	/**
	 * Registers the host component and its hardware summary. Every exception is caught and logged,
	 * so nothing is thrown despite the throws clause. The propKey argument is not used.
	 */
	@SuppressWarnings("rawtypes")
	public Map getValues(String propKey) throws VirtualDeviceException {
		
		// The property map is looked up by the inherited templateKey, not by propKey.
		Map devicePropMap = getDevicePropMap(templateKey);
		
		try{
			Long hostMOID = (Long)devicePropMap.get("MOID");
			
			// Only a present, positive MOID is registered; a missing or non-positive one is just
			// logged.
			if (hostMOID != null && hostMOID > 0 )	{
				String vhostName= (String)getDeviceProp("hostsystem.name");
				String isAlarmSuppressed = "false";
				String isMonitored = "true";
				
				// The defaults assigned above are always overwritten here. A key absent from the
				// global properties gives null, not the default.
				Properties hardwareProp = HardwareSensorUtil.getGlobalHardwareProps();
				isAlarmSuppressed = (String)hardwareProp.get("IS_SUPPRESSED");
				isMonitored = (String)hardwareProp.get("IS_MONITORED");
				
				
				HashMap<String,Object> componentMap = new HashMap<String,Object>();
				componentMap.put("componentMOID", hostMOID);
				componentMap.put("ComponentType", "ESXServer");
				componentMap.put("ComponentName", vhostName);
				componentMap.put("IsAlarmSuppressed", isAlarmSuppressed);
				componentMap.put("IsMonitored", isMonitored);
				// The component row is written before the hardware info row, and both are keyed by
				// the same hostMOID.
				HardwareSensorUtil.addOrUpdateHardwareComponent(componentMap);
				HardwareSensorUtil.addOrUpdateHardwareInfo(getHardwareInfo(hostMOID));
			}
			else{
				OpManagerLogger.printLog(2," [vimonitor exception] VHardwareSensorConverter :: Not able to get the MOID for the host : "+getDevicePropMap(templateKey));
			}
		}
		catch(Exception ex){
			OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while adding the component in HardwareComponent table..."+devicePropMap,ex);
		}
		
		return dataMap;
	}
	
	/**
	 * Resolves the host MOID and builds one sensor list from numeric sensors plus CPU, storage and
	 * memory status. It returns an empty map when no host id exists, null when the sensor array or
	 * its contents are null, and dataMap otherwise, including after a caught exception.
	 */
	@Override
	public Map getUpdateValues(String propKey) {
		String propertyPath = "hostsystem.runtime.healthSystemRuntime.systemHealthInfo.numericSensorInfo";
		
		try {
			Long hostMOID = (Long) getDeviceProp("MOID");
			 // When MOID is missing or -1, the code falls back to VHOST_ID, first from the device
			 // properties and then from the DB properties keyed by the HostSystem unique key. If a
			 // DB value is found, it is written back into the raw property map.
			 if(hostMOID == null || hostMOID == -1){
                 OpManagerLogger.printLog(4," [vimonitor exception] VHardwareSensorConverter :: Not able to get the MOID for the host : "+getDevicePropMap(templateKey));
                 Long hostId = (Long) getDeviceProp("VHOST_ID");
                 if(hostId == null){
                         Map hostRawProp = getDeviceProp();
                         String hostKey = VMWareAPIUtil.getEntityUniqueKey("HostSystem", hostRawProp);
                         Map hostDBProp = getDeviceDBPropMap(hostKey);
                         if(hostDBProp.containsKey("VHOST_ID"))
                         {
                         	hostId = (Long) hostDBProp.get("VHOST_ID");
                         	hostRawProp.put("VHOST_ID", hostId);
                         }
                         if(hostId == null){
                                 OpManagerLogger.printErr(1, "[vimonitor.exception] VHardwareSensorConverter.getUpdateValues() invalid hostId for "+ hostDBProp + " : hostKey : "+hostKey , null);
                                 return Collections.EMPTY_MAP;
                         }
                 }
                 if(hostId != null){
                         List moIDList = VMMonitorDBUtil.getMOIDByHostID(hostId);
                         // Only the first MOID row for the host id is used. If there are no rows,
                         // hostMOID keeps its earlier value.
                         if(moIDList.size() > 0){
                             HashMap moIDMap = (HashMap) moIDList.get(0);
                             hostMOID = (Long) moIDMap.get("MOID");  
                         }
                 }
			 }
			 if(hostMOID == null){
				 OpManagerLogger.printLog(1," [vimonitor exception] VHardwareSensorConverter :: Not able to get the MOID and hostID for the host : "+getDevicePropMap(templateKey));
				 return dataMap;
			 }
			 
			 // Sensor data is collected only for hosts that HardwareSensorUtil reports as
			 // monitored.
			 if(!HardwareSensorUtil.isMonitored(hostMOID)){
				 OpManagerLogger.printLog(4," [vimonitor exception] VHardwareSensorConverter :: Host is not monitored MOID is :: "+hostMOID);
				 return dataMap;
			 }
			 
			Object hardwareComponentObject = getDeviceProp(propertyPath);
			
			
			ArrayOfHostNumericSensorInfo arrOfSensor = (ArrayOfHostNumericSensorInfo)hardwareComponentObject;
			
			if(arrOfSensor == null) {
				OpManagerLogger.printLog(1,"[vimonitor.info] "+"Converter ChassisHealthSensorConveter : arrOfSensor is null");
				return null;
			}
			HostNumericSensorInfo[] numericSensorInfo = arrOfSensor.getHostNumericSensorInfo();
			
			if(numericSensorInfo == null){
				OpManagerLogger.printLog(1,"[vimonitor.info] "+"Converter ChassisHealthSensorConveter :: numericSensorInfo is null");
				return null;
			}
			
			// Sensor types listed here are the only ones accepted by the filter below.
			List categoryTypeList =  HardwareSensorUtil.getHardwareSensorType();
			 
				
			
			 List<Properties>  hardwareSensorList = new ArrayList<Properties>();
                        
				for(int i =0;i< numericSensorInfo.length;i++)
				{
						
					// Type and units are lower-cased for comparison. A null type or unit throws
					// here and is caught by the outer catch, which drops the whole batch.
					String sensorType = (numericSensorInfo[i].getSensorType()).toLowerCase();
					String sensorUnits = (numericSensorInfo[i].getBaseUnits()).toLowerCase();
					
                                        // Processors always get the unit "block cache". Storage
                                        // and memory sensors with empty units get "na". Any other
                                        // sensor with empty units stays empty and is skipped by
                                        // the check below.
                                        if(sensorType.equals("processors")){
                                                sensorUnits = "block cache";
                                        }
                                        else if((sensorType.equals("storage") || sensorType.equals("memory")) && sensorUnits.equals("")){
                                                sensorUnits = "na";
                                        }
                                        
					if(categoryTypeList.contains(sensorType) && !sensorUnits.equals(""))
					{
						
						Properties hardwareProp = new Properties();
						
					
						  
						ElementDescription description = numericSensorInfo[i].getHealthState();
						// The health state key is mapped to the numeric status stored in the row.
						long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
						String sensorName = (numericSensorInfo[i].name).toLowerCase();
						long sensorValue = numericSensorInfo[i].getCurrentReading();
						String statusString = "";
						if(sensorType.equals("processors")){     
                                                    // processor sensor names carry the block cache size, e.g. "<name> cache is <n> b"
                                                    String procRegex = " cache is ";
                                                    // The name is already lower-cased, so the lower-case
                                                    // separator matches. Element 0 becomes the name. For
                                                    // element 1, the text before " b" is parsed as the
                                                    // value; for example "cpu1 cache is 256 b" gives the
                                                    // name "cpu1" and the value 256. If parsing fails,
                                                    // the error is logged and the current reading is
                                                    // kept.
                                                    String[] procStringArr = sensorName.split(procRegex);
                                                    for(int k=0;k<procStringArr.length;k++){
                                                            if (k == 0){
                                                                    sensorName = procStringArr[k];
                                                            }
                                                            else if(k==1){
                                                                    String[] valueString = splitSensorNameAndValue(procStringArr[k]," b");
                                                                    try{
                                                                            sensorValue = Long.parseLong(valueString[0]);
                                                                    }
                                                                    catch(Exception ex){
                                                                            OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while splitting the Processor Block Cache value : "+valueString[0],ex);
                                                                    }
                                                            }
                                                    }
                                                }
                                                else{
                                                    
                                                    // splitSensorName may return a name and a status
                                                    // text. With only one part, the status text is
                                                    // empty.
                                                    String[] splittedSensorString = HardwareSensorUtil.splitSensorName(sensorName);
                                                    if(splittedSensorString.length > 1){
                                                            sensorName = splittedSensorString[0];
                                                            statusString = splittedSensorString[1];
                                                    }
                                                    else{
                                                            sensorName = splittedSensorString[0];
                                                            statusString = "";
                                                    }
                                                    // Long integer division truncates, so a reading of
                                                    // 4525 becomes 45. Processor values skip this step.
                                                    sensorValue = sensorValue/100;
                                                }
						Timestamp sensorTimeStamp = (Timestamp)getDeviceProp("hostsystem.collectiontime");
						// Storage and memory rows always store -1 as their value, whatever the
						// reading or parsed number was.
						if(sensorType.equals("storage") || sensorType.equalsIgnoreCase("memory")){
                                                sensorValue = -1;
                                        }
						// The three status methods below produce rows with the same seven keys, so
						// addOrUpdateSensorDetails receives one uniform list.
						hardwareProp.put("categoryType", sensorType.toLowerCase());
						hardwareProp.put("sensorName", sensorName.toLowerCase());
						hardwareProp.put("unitName", sensorUnits.toLowerCase());
						hardwareProp.put("sensorStatus", sensorStatus);
						hardwareProp.put("sensorTimeStamp", sensorTimeStamp);
						hardwareProp.put("value",sensorValue);
						hardwareProp.put("statustr", statusString);
						
						
						
						hardwareSensorList.add(hardwareProp);
							
					}
				}
				
				
                   
                   // Each status method appends to the list it receives and returns that list,
                   // even when its data is missing or fails. The final order is numeric sensors,
                   // then CPU, storage and memory rows.
                   hardwareSensorList = getCPUStatusInfo(hardwareSensorList);
                   hardwareSensorList= getStorageStatusInfo(hardwareSensorList);
                   hardwareSensorList = getMemoryStatusInfo(hardwareSensorList);
                   
                   HardwareSensorUtil.addOrUpdateSensorDetails(hardwareSensorList,hostMOID);
                   // The list is cleared after the hand-off, so it holds nothing once this method
                   // returns.
                   hardwareSensorList.clear();    
                  
			}
			
		 catch (Exception ex) {

			OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while fetching the Hardware Information...", ex);
		 }
		
		return dataMap;
	}

	/**
	 * No supported property keys are reported; the method returns null.
	 */
	public String[] getSupportedPropKeys() {
		return null;
	}
	
	/**
	 * Builds one row of hardware details keyed by MOID from the host summary properties, with the
	 * collection time as LAST_UPDATED_TIME. If an exception occurs, it is logged and the partly
	 * filled map is returned.
	 */
	private HashMap<String, Object> getHardwareInfo(long moid){
			
			HashMap<String, Object> hardwareInfoMap = new HashMap<String, Object>();
			try{
				
				hardwareInfoMap.put("MOID", moid);
				
				hardwareInfoMap.put("HW_MANUFACTURER",getDeviceProp("hostsystem.summary.hardware.vendor"));
				hardwareInfoMap.put("HW_MODEL",getDeviceProp("hostsystem.summary.hardware.model"));
				hardwareInfoMap.put("HW_ARCHITECTURE",getDeviceProp("hostsystem.summary.hardware.cpuModel"));
				hardwareInfoMap.put("HW_UUID",getDeviceProp("hostsystem.summary.hardware.uuid"));
				hardwareInfoMap.put("HW_OS",getDeviceProp("hostsystem.summary.config.product.osType"));
				hardwareInfoMap.put("HW_OSVERSION",getDeviceProp("hostsystem.summary.config.product.version"));
				
				Calendar hostSysUpTime = (Calendar)getDeviceProp("hostsystem.runtime.bootTime");
				Timestamp collectionTime = (Timestamp) getDeviceProp("hostsystem.collectiontime");
				
				hardwareInfoMap.put("LAST_UPDATED_TIME", collectionTime);
				
			}
			catch (Exception ex) {
				OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while fetching the Hardware Information...", ex);
				}
			return hardwareInfoMap;
			
		}
	
	/**
	 * To split the sensor value if it comes in one string
	 * @param sensorName
	 * @param regex
	 * @return
	 */
	public String[] splitSensorNameAndValue(String sensorName, String regex){
		
		// String.split treats its argument as a regular expression and drops trailing empty
		// strings, so splitting "256 b" on " b" gives just ["256"].
		String[] splittedString = sensorName.split(regex);
		
		return splittedString;
	}
	
	/**
	 * Appends one "processors" row per CPU hardware element, with unit "na", value -1 and the
	 * status description summary as status text. If either array is null, the list is returned
	 * unchanged. If an exception is thrown partway, rows already appended stay in the list.
	 */
	private List getCPUStatusInfo(List hardwareSensorList){
		
		String vhostName="";
		
		try{
			String propertyPath =  "hostsystem.runtime.healthSystemRuntime.hardwareStatusInfo.cpuStatusInfo";
			ArrayOfHostHardwareElementInfo arrOfHardware = (ArrayOfHostHardwareElementInfo)getDeviceProp(propertyPath);
			
			vhostName = (String)getDeviceProp("hostsystem.name");
			
			 if(arrOfHardware == null){
 				OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: ArrayOfHostHardwareElementInfo (arrOfHardware) is null for the Host : "+vhostName);
 				return hardwareSensorList;
				}
			
		
				HostHardwareElementInfo[] hardwareElementInfo = arrOfHardware.getHostHardwareElementInfo(); // Array of HostHardwareElementInfo Object
				if(hardwareElementInfo == null){
					OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: HostHardwareElementInfo[] (hardwareElementInfo) is null for the Host : "+vhostName);
					return hardwareSensorList;
				}
				
				for (int i=0; i < hardwareElementInfo.length; i++){
					
					ElementDescription description = hardwareElementInfo[i].getStatus();
					long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
					
					long value=-1;
					
					// The collection timestamp is read again for each element, and every row gets
					// the same host collection time.
					Timestamp sensorTimeStamp = (Timestamp)getDeviceProp("hostsystem.collectiontime");
					Properties hardwareElementProp = new Properties();
					hardwareElementProp.put("categoryType", "processors");
					hardwareElementProp.put("sensorName", hardwareElementInfo[i].getName());
					hardwareElementProp.put("unitName", "na");
					hardwareElementProp.put("sensorStatus", sensorStatus);
					hardwareElementProp.put("sensorTimeStamp", sensorTimeStamp);
					hardwareElementProp.put("value", value);
					hardwareElementProp.put("statustr", description.getSummary());
					
					
					
					hardwareSensorList.add(hardwareElementProp);
				}
			 
		 
		 }
		 catch (Exception ex) {

				OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while fetching the Hardware CPUStatusInformation for the Host : "+vhostName, ex);
			 }
		return hardwareSensorList;
	}
	
	/**
	 * Works the same way as the CPU method, but reads the storage element array and marks each row
	 * with the category "storage".
	 */
	private List getStorageStatusInfo(List hardwareSensorList){
		
		String vhostName="";
		
		try{
		
			String propertyPath = "hostsystem.runtime.healthSystemRuntime.hardwareStatusInfo.storageStatusInfo";
			ArrayOfHostStorageElementInfo arrOfStorage = (ArrayOfHostStorageElementInfo)getDeviceProp(propertyPath);
			 
			 if(arrOfStorage == null){
	 				OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: ArrayOfHostStorageElementInfo (arrOfStorage) is null for the Host : "+vhostName);
	 				return hardwareSensorList;
				}
				
			
					HostStorageElementInfo[] storageElementInfo = arrOfStorage.getHostStorageElementInfo();
					if(storageElementInfo == null){
						OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: HostStorageElementInfo[] (hardwareStorageInfo) is null for the Host : "+vhostName);
						return hardwareSensorList;
					}
					
					
					
					for (int i=0; i < storageElementInfo.length; i++){
						
						
						ElementDescription description = storageElementInfo[i].getStatus();
						long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
						
						long value=-1;
					
						Timestamp sensorTimeStamp = (Timestamp)getDeviceProp("hostsystem.collectiontime");
						Properties hardwareElementProp = new Properties();
						hardwareElementProp.put("categoryType", "storage");
						hardwareElementProp.put("sensorName", storageElementInfo[i].getName());
						hardwareElementProp.put("unitName", "na");
						hardwareElementProp.put("sensorStatus", sensorStatus);
						hardwareElementProp.put("sensorTimeStamp", sensorTimeStamp);
						hardwareElementProp.put("value", value);
						hardwareElementProp.put("statustr", description.getSummary());
						
						
						
						hardwareSensorList.add(hardwareElementProp);
						
					}
	
				
				}
					
				catch (Exception ex) {
				OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while fetching the Hardware StorageStatusInformation...", ex);
				 }
			return hardwareSensorList;
		
	}
	
	/**
	 * Reads memory status as hardware elements and appends one "memory" row per element. The value
	 * is -1, the unit is "na" and the status text is the summary, as in the CPU and storage
	 * methods.
	 */
	private List getMemoryStatusInfo(List hardwareSensorList){
		String vhostName="";
		
		try{
		
			String propertyPath = "hostsystem.runtime.healthSystemRuntime.hardwareStatusInfo.memoryStatusInfo";
			ArrayOfHostHardwareElementInfo arrOfMemory = (ArrayOfHostHardwareElementInfo)getDeviceProp(propertyPath);
			 
			 if(arrOfMemory == null){
	 				OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: ArrayOfHostHardwareElementInfo (arrOfMemory) is null for the Host : "+vhostName);
	 				return hardwareSensorList;
				}
				
			
					HostHardwareElementInfo[] hardwareElementInfo = arrOfMemory.getHostHardwareElementInfo(); // Array of HostHardwareElementInfo Object
					if(hardwareElementInfo == null){
						OpManagerLogger.printLog(2,"[vimonitor exception] Converter :: HostHardwareElementInfo[] (hardwareElementInfo) is null for the Host : "+vhostName);
						return hardwareSensorList;
					}
					
					for (int i=0; i < hardwareElementInfo.length; i++){
						
						ElementDescription description = hardwareElementInfo[i].getStatus();
						long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
						
						long value=-1;
					
						Timestamp sensorTimeStamp = (Timestamp)getDeviceProp("hostsystem.collectiontime");
						Properties hardwareElementProp = new Properties();
						hardwareElementProp.put("categoryType", "memory");
						hardwareElementProp.put("sensorName", hardwareElementInfo[i].getName());
						hardwareElementProp.put("unitName", "na");
						hardwareElementProp.put("sensorStatus", sensorStatus);
						hardwareElementProp.put("sensorTimeStamp", sensorTimeStamp);
						hardwareElementProp.put("value", value);
						hardwareElementProp.put("statustr", description.getSummary());
												
						hardwareSensorList.add(hardwareElementProp);
						
					}
				
				}
					
				catch (Exception ex) {
				OpManagerLogger.printErr(2,"[vimonitor exception] Error occured while fetching the Hardware MemoryStatusInformation...", ex);
				 }
			return hardwareSensorList;
					
		
				
		
	}
	
	
}
