/*
 * Polls UPS devices over SNMP and refreshes the readings stored on their UPSObject. For line
 * status, battery status and battery health it raises a critical or clear event when the severity
 * of the new reading differs from that of the stored one. The constructor waits for TopoAPI and
 * caches the clear and highest severities used for those events. poll runs updateStatus, which
 * reads the device, writes changed values into the object and saves it through TopoAPI. When a
 * UPS-DOWN alarm is cleared or deleted, handleAlarmClearOrDelete checks the object out and writes
 * normal values back into it.
 */
package com.adventnet.me.opmanager.server.lan;

import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.lan.ups.ParamObject;
import com.adventnet.me.opmanager.server.lan.ups.UPSUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class UPSPoller extends DefaultCategoryPoller{
	/**
	 * Set once by the constructor; used for SNMP discovery parameters, saving objects and checking
	 * them out.
	 */
	private TopoAPI tApi;
	private int clearSeverity;
	private int criticalSeverity;
	/**
	 * The severity that UPSUtil returns for a failing reading; the battery checks compare with the
	 * literal 1, which is the same value.
	 */
	private final int error_severity = 1;
   
	public UPSPoller()
	{
		// Blocks construction, retrying every 100 ms, until the API registry returns TopoAPI.
		while(tApi == null){
			tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				// do nothing
			}
		}
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();

		// Clear and highest severities are read once here and later used as the severities of UP
		// and DOWN events.
		iter.moveToClear();
		clearSeverity = iter.getCurrent();

		iter.moveToHighest();
		criticalSeverity = iter.getCurrent();
		
	}

	public void initialize(String category) {

	}

	/**
	 * A null result from updateStatus leaves the returned vector empty; otherwise it holds that
	 * one event.
	 */
	public Vector poll(OpManagerObject empObj, PolledData pdata,
			CollectedInfo info, MultiplePolledData mpd) {

		Vector evtVect = new Vector();
		Event evt =  updateStatus(empObj);
		if(evt != null)
		{
			evtVect.addElement(evt);
		}
		
		return evtVect;
	}

	private com.adventnet.nms.eventdb.Event updateStatus(OpManagerObject empObj){
		UPSUtil upsUtil = new UPSUtil();
		boolean updateNeeded = false;
		SnmpTarget target = new SnmpTarget();
		Event evt = null;
		try{
			// Non-UPS objects return here, before any SNMP work; the finally block still releases
			// the target.
			if(!(empObj instanceof UPSObject)) return null;
			UPSObject upsObj = (UPSObject)empObj;
			String upsName = empObj.getName();
			String category = empObj.getCategory();
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(upsName);
			String displayName = empObj.getDisplayName();
			String type = empObj.getType();
			empObj.getStatus();
			// Maps monitor keys such as "linkState" or "batteryStatus" to the ParamObject
			// configured for this device type.
			HashMap oidMap = UPSXmlParser.getInstance().getMonitors(type);
			try{
				target.setTargetHost(empObj.getDnsName());
				try
				{
					// A missing or non-numeric property throws here and is caught, so the target
					// keeps its default timeout and retries while port, community and version are
					// still set.
					target.setTimeout(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
					target.setRetries(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				target.setTargetPort(empObj.getSnmpport());
				target.setCommunity(empObj.getCommunity());
				target.setAttemptPartial(true);
				String snmpVersion = empObj.getVersion();
				if (snmpVersion != null)
				{
					// "v3" selects version 3 with principal and context, "v2" selects 1, and any
					// other non-null string selects 0; a null version leaves the target default.
					if (snmpVersion.equals("v3"))
					{
						target.setSnmpVersion(3);
						target.setPrincipal(empObj.getUserName());
						target.setContextName(empObj.getContextName());
					}
					else if (snmpVersion.equals("v2"))
					{
						target.setSnmpVersion(1);
					}
					else
					{
						target.setSnmpVersion(0);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// Alarms are off only when the setting equals "false", ignoring case; an absent
			// setting keeps them on.
			boolean disableUpsAlarm = "false".equalsIgnoreCase((String)OpManagerServerUtil.systemSettingsProps.get("upsAlarm"));

			String prevLinkStatus = upsObj.getLinkStatus();
			String resultStr = null;
			// A reading is refreshed only when the object already holds a value for it, so a null
			// field means the device is never queried for that monitor.
			if(prevLinkStatus != null){
				String newVal = upsUtil.getValuesFromDevice(target, "linkState", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null")){
					ParamObject lineParamObj = (ParamObject)oidMap.get("linkState");
					if(lineParamObj != null){
						HashMap monProp = lineParamObj.getMonitorProps();
						resultStr = upsUtil.getStringValue(newVal,monProp);
						// The severity of the new raw value is compared with the severity mapped
						// back from the stored string. Example: if the stored string maps to 0 and
						// the new value maps to 1, a critical "running on battery" event is
						// raised; from 1 to 0 a clear event is raised; equal severities raise
						// nothing.
						int currSeverity = upsUtil.getSeverityValue(newVal,monProp);
						int prevSeverity = upsUtil.getSeverityFromValue(prevLinkStatus,monProp);
						String entity = upsName+"_LINESTATUS";
						if(resultStr != null && !resultStr.equalsIgnoreCase("null")){
							upsObj.setLinkStatus(resultStr);
							if (!disableUpsAlarm && (currSeverity != prevSeverity)) {
								if (currSeverity == error_severity){
									// Suppression blocks only the DOWN event; clear events are
									// still sent so that an open alarm can close.
									if(!isAlarmSuppressed){
										OpManagerServerUtil.generateEvent(upsName, criticalSeverity, entity, category, "UPS running on battery", "UPS-DOWN_Line Status",displayName,"UPS DOWN");
									}
								}else{
									OpManagerServerUtil.generateEvent(upsName, clearSeverity, entity, category, "UPS on line", "UPS-UP_Line Status",displayName,"UPS UP");
								}
							}
						}	
					}
				}
			}
			String prevBatStatus = upsObj.getBatteryStatus();
			if(prevBatStatus != null){
				ParamObject batStatusParamObj = (ParamObject)oidMap.get("batteryStatus");
				if(batStatusParamObj != null){
					HashMap monProp = batStatusParamObj.getMonitorProps();					
					
					// Battery status and health are read with a direct snmpGet on the configured
					// OID; each block overwrites the target's OID before its get.
					SnmpOID batteryStatusOID = new SnmpOID (batStatusParamObj.getOID());
					target.setSnmpOID(batteryStatusOID);
					String result = target.snmpGet();

					int currSeverity = upsUtil.getSeverityValue(result,monProp);
					int prevSeverity = upsUtil.getSeverityFromValue(prevBatStatus,monProp);
					String entity = upsName+"_BATTERYSTATUS";
					// The event branch runs only when both the raw reply and its mapped string are
					// non-null and are not the text "null".
					if(result != null && !result.equalsIgnoreCase("null")){
						resultStr = upsUtil.getStringValue(result,monProp);
						if(resultStr != null && !resultStr.equalsIgnoreCase("null")){
							upsObj.setBatteryStatus(resultStr);
							if (!disableUpsAlarm && (currSeverity != prevSeverity)) {
								if (currSeverity == 1){
									if(!isAlarmSuppressed)
									{
										OpManagerServerUtil.generateEvent(upsName, criticalSeverity, entity, category, "UPS battery is low", "UPS-DOWN_Battery Status",displayName,"UPS DOWN");
									}
								}else{
									OpManagerServerUtil.generateEvent(upsName, clearSeverity, entity, category, "UPS battery is normal", "UPS-UP_Battery Status",displayName,"UPS UP");
								}
							}
						}
					}	
				}
			}

			String prevBatHlth = upsObj.getBatteryHealth();
			if(prevBatHlth != null){
				ParamObject healthParamObj = (ParamObject)oidMap.get("batteryHealth");

				if(healthParamObj != null){
					HashMap monProp = healthParamObj.getMonitorProps();					

					SnmpOID batteryHealthOID = new SnmpOID (healthParamObj.getOID());
					target.setSnmpOID(batteryHealthOID);
					String result = target.snmpGet();

					int currSeverity = upsUtil.getSeverityValue(result,monProp);
					int prevSeverity = upsUtil.getSeverityFromValue(prevBatHlth,monProp);
					String entity = upsName+"_BATTERYHEALTH";
					if(result != null && !result.equalsIgnoreCase("null")){
						resultStr = upsUtil.getStringValue(result,monProp);
						if(resultStr != null && !resultStr.equalsIgnoreCase("null")){
							upsObj.setBatteryHealth(resultStr);
							if (!disableUpsAlarm && (currSeverity != prevSeverity)) {
								if (currSeverity == 1){
									if(!isAlarmSuppressed)
									{
										OpManagerServerUtil.generateEvent(upsName, criticalSeverity, entity, category, "UPS battery needs replacement", "UPS-DOWN_Battery Health",displayName,"UPS DOWN");
									}
								}else{								
									OpManagerServerUtil.generateEvent(upsName, clearSeverity, entity, category, "UPS battery health is good", "UPS-UP_Battery Health",displayName,"UPS UP");
								}
							}
						}
					}

				}
			}
			// Runtime, voltages, current and test date are stored raw, while the test result is
			// translated through its monitor props; none of these readings raises an event.
			String prevRuntime = upsObj.getRuntimeRemaining();
			if(prevRuntime !=  null){
				String newVal = upsUtil.getValuesFromDevice(target, "batteryRuntime", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null")){
					upsObj.setRuntimeRemaining(newVal);
				}
			}

			String lastResult = upsObj.getLastSelfTestResult();
			if(lastResult != null){
				String newVal = upsUtil.getValuesFromDevice(target, "lastTestResult", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null")){
					ParamObject testParamObj = (ParamObject)oidMap.get("lastTestResult");
					if(testParamObj != null){
						HashMap monProp = testParamObj.getMonitorProps();
						resultStr = upsUtil.getStringValue(newVal,monProp);
						upsObj.setLastSelfTestResult(resultStr);
					}
				}
			}

			String prevVolts = upsObj.getOutputVolts();

			if(prevVolts != null){
				String newVal = upsUtil.getValuesFromDevice(target, "outputVolts", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null")){
					upsObj.setOutputVolts(newVal);
				}
			}

			String prevCurrent = upsObj.getOutputCurrent();
			if(prevCurrent != null){
				String newVal = upsUtil.getValuesFromDevice(target, "outputCurrent", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null")){
					upsObj.setOutputCurrent(newVal);
				}
			}

			String prevDate = upsObj.getLastSelfTestDate();
			if(prevDate != null){
				String newVal = upsUtil.getValuesFromDevice(target, "lastSelfTestDate", oidMap);
				if(newVal != null && !newVal.equalsIgnoreCase("null"))
					upsObj.setLastSelfTestDate(newVal);
			}

			// Saving has its own catch, so a failure is logged with the UPS name, while the outer
			// catch covers the SNMP and setup steps.
			try{
				boolean updateUPSObject = tApi.updateObject(upsObj);
				OpManagerLogger.printLog(4,"Update object status ::: "+ updateUPSObject);
			}
			catch(Exception exp)
			{
				OpManagerLogger.printErr(2,"Exception when updating ups object :"+ upsName,exp);
				exp.printStackTrace();
			}
		}catch(Exception e){
			OpManagerLogger.printLog(4,"Exception while performing the status polling for UPS:"+e);
			e.printStackTrace();
		}finally{
			target.releaseResources();
		}
		return evt;
	}

	/**
	 * Only alarm codes beginning with "UPS-DOWN" are acted on; the default "" of a missing
	 * ALARMCODE returns at once.
	 */
	public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata) 
	{
		String alarmCode = alert.getProperties().getProperty("ALARMCODE", "");
		if (!alarmCode.startsWith("UPS-DOWN"))
		{
			return;
		}       
			
		try 
		{
			// Checks the object out with the topology database lock timeout; null means it could
			// not be obtained, so nothing is changed.
			UPSObject upsObj = (UPSObject) tApi.checkOut(empObj.getName(), DBServer.topodb.getLockTimeout());
			if (upsObj == null)
			{
				return;
			}
			
			// These patterns contain no regex metacharacters, so each match is an exact comparison
			// with the full alarm code.
			if (Pattern.matches("UPS-DOWN_Line Status",alarmCode))
			{
				// The stored value is reset so that the next poll compares the device reading
				// against this normal string.
				upsObj.setLinkStatus("On Line");
			}
			else if (Pattern.matches("UPS-DOWN_Battery Status",alarmCode))
			{
				upsObj.setBatteryStatus("Normal");
			}
			else if (Pattern.matches("UPS-DOWN_Battery Health",alarmCode))
			{
				upsObj.setBatteryHealth("Good");
			}
			// The state is set to 1 for every UPS-DOWN code, including codes that matched none of
			// the three branches.
			upsObj.setState(1);
			tApi.updateObject(upsObj, false, true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
			
	}
}
