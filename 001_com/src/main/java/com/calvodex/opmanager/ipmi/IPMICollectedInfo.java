/*
 * Holds one monitoring sample for a managed object. It carries category, parameter and component
 * ids, the sensor category and status OID, an alarm-suppression flag, a timestamp and three
 * string-keyed maps. Callers fill it through setters and read values back by key. Nothing here
 * checks or links the values, and toString writes out every field for logging.
 */
package com.calvodex.opmanager.ipmi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class stores IPMI Monitoring data
 * 
 */
public class IPMICollectedInfo {

	private long moid;//managed object id
	private long categoryId;
	private long parameterId;
	private long componentId;
	private String category;
	private String statusOid;
	private boolean isAlarmSuppressed;
	private Timestamp time;
	/**
	 * Holds lists per key, stored through put and read through get. get returns null for a key
	 * that never received a non-empty list.
	 */
	private  Map<String, List> sensorDetails = new HashMap<String, List>(); 	
	private Map<String, Long> sevStatusMap = new HashMap<String, Long>(); 	
	private Map<String, String> sensorDetailsMap = new HashMap<String, String>(); 	


	public IPMICollectedInfo(final long moid) {
		this.moid=moid;
	}
	
	public void setCategoryID(final long categId) {
		 categoryId=categId;
	 }	
	 
 	public long getCategoryID() {
		return categoryId;
	}

	public void setParamId(final long paramId) {
		parameterId=paramId;
	}

	public long getParamId() {
		return parameterId;
	}

	public void setComponentID(final long compId) {
		componentId=compId;
	}

	public long getComponentID() {
		return componentId;
	}
	
	public void setCategory(final String sensorCategory) {
		category=sensorCategory;
	}

	public String getCategory() {
		return category;
	}
	
	public void setStatusOid(final String sensorStatusOID) {
		statusOid=sensorStatusOID;
	}
	
	public String getStatusOid() {
		return statusOid;
	}
	
	public void setIsAlarmSuppressed(final boolean isHWAlarmSuppressed) {
		isAlarmSuppressed=isHWAlarmSuppressed;
	}

	public boolean getIsAlarmSuppressed() {
		return isAlarmSuppressed;
	}

	public void setTimeStamp(final Timestamp st) {
		 time=st;
	}

	public Timestamp getTimeStamp() {
		return time;
	}
	/**
	 * Replaces the map reference instead of copying its entries. Later changes to the caller's map
	 * therefore show through getSeverityStatus and getSeverityStatusMap.
	 */
	public void setSeverityStatusMap(final Map statusMap) {
		sevStatusMap = statusMap;
	}

	public Map getSeverityStatusMap() {
		return sevStatusMap;
	}
	
	/**
	 * The key must be present. A missing key gives null, and unboxing that null to long throws
	 * NullPointerException.
	 */
	public long getSeverityStatus(final String key) {
		return sevStatusMap.get(key);
	}
	
	public void setSensorDetails(final String key,String value) {
		sensorDetailsMap.put(key,value);
	}

	public String getSensorDetails(final String key) {
		return sensorDetailsMap.get(key);
	}
	
	/**
	 * An empty list is ignored, so any earlier list under the same key stays in place. A null list
	 * throws when isEmpty is called.
	 */
	public void put(final String key, final List sensorList) {
		if(!sensorList.isEmpty())
			sensorDetails.put(key, sensorList);
		}
    
	public List get(final String key) {
		return sensorDetails.get(key);
		}
    
	@Override
	public String toString() {
		return "CollectedData [moid="+moid+", categoryId="+categoryId+", parameterId="+parameterId+", componentId="+componentId+",category="+category+",statusOid="+statusOid+",isAlarmSuppressed="+isAlarmSuppressed+",time="+time+",sevStatusMap="+sevStatusMap+", sensorDetailsMap="+sensorDetailsMap+", sensorDetails="+sensorDetails+" ]";
	}

}
