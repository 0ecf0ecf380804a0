/*
 * Keeps one cached object per managed vCenter name. Each object runs as a task that re-reads the
 * server's stored properties, runs VMware inventory discovery unless the device is in downtime,
 * and then schedules itself again. The static SERVER_HANDLER map decides whether the rescheduling
 * continues: removing the name through deleteServerRediscoveryTask ends the chain after the
 * current run. The static scheduleHandler map stores each name's next run time, so a run that
 * starts before that time does not queue a duplicate.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMwareServerObject implements Runnable{
	
	private String serverMO = null;
	private Long vCenterId = null;
	private String serverDNS = null;
	private int sessionFailCount = 0;
	private Long updateInterval = null;
	private Boolean displayNameAsEntityName = Boolean.FALSE;
	private boolean raiseEntityAlerts = Boolean.FALSE;
	
	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	private static final long REDISC_INTERVAL = ((2 * 60) * 60 * 1000);
	
	private Map serverCounters = new HashMap(5);
	private static HashMap<String, VMwareServerObject> SERVER_HANDLER = new HashMap<String, VMwareServerObject>(5);
	private static HashMap<String, Long> scheduleHandler = new HashMap<String, Long>(5);
	
	
	private VMwareServerObject(String moName){
		serverMO = moName;
		Map props = VMwareUtil.getvCenterProps(moName);
		if(!props.isEmpty()){
			vCenterId = (Long)props.get("VCENTER_ID");
			serverDNS = (String)props.get("DNSNAME");
			updateInterval = (Long)props.get("SCAN_INTERVAL");
			displayNameAsEntityName = (Boolean)props.get("DISPLAYNAME_AS_ENTITYNAME");
			raiseEntityAlerts = (Boolean) props.get("RAISE_ENTITY_ALERTS"); 
		}
	}
	
	/**
	 * Synchronized so that two callers asking for the same new name share one object instead of
	 * each creating and storing their own.
	 */
	public static synchronized VMwareServerObject getInstance(String moName){
		VMwareServerObject serverObj = null;
		if(SERVER_HANDLER.containsKey(moName)){
			serverObj = SERVER_HANDLER.get(moName);
		}else{
			serverObj = new VMwareServerObject(moName);
			try{
				SERVER_HANDLER.put(moName, serverObj);
			}catch(Exception re ){
				re.printStackTrace();
			}
		}
		return serverObj;
	}
	
	/**
	 * Removes the shared map entry first, while serverMO still holds the key, and then clears the
	 * fields; a run that is already underway finds no entry and does not reschedule.
	 */
	public void deleteServerRediscoveryTask(){
		
		SERVER_HANDLER.remove(serverMO);
		serverDNS = null;
		vCenterId = null;
		serverMO = null;
		updateInterval = null;
		sessionFailCount = 0;
		displayNameAsEntityName = null;
		raiseEntityAlerts = Boolean.FALSE;
		if(serverCounters != null){
			serverCounters.clear();
			serverCounters = null;
		}
	}
	
	public Map getCountersInfo(){
		return serverCounters;
	}
	
	public void setCountersInfo(Map countersDetails){
		this.serverCounters = countersDetails;
	}
	
	public Long getId(){
		return this.vCenterId;
	}
	
	public String getDNSName(){
		return this.serverDNS;
	}
	
	public Long getUpdateInterval(){
		return this.updateInterval;
	}
	
	/**
	 * Reset takes priority over update when both are true, and an update only increments while the
	 * count is below 11, so the value stays in the range 0 to 11; passing false for both just
	 * reads it.
	 */
	public synchronized int getUpdatedSessionFailureCount(boolean reset,boolean update){
		
		if(reset || update){
			if(reset){
				sessionFailCount = 0;
			}else if(update){
				if(sessionFailCount < 11){
					sessionFailCount++;
				}
			}
		}
		return sessionFailCount;
	}

	public void run() {
		// Standard and Lite editions skip both discovery and rescheduling, so the task never
		// repeats there.
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
			return;
		}
		boolean opmVCenterUpdtInventory = Boolean.TRUE;
		if(opmVCenterUpdtInventory){
			// Properties are re-read on every run so that changes to the interval, DNS name or
			// alert flags take effect without rebuilding the object.
			Map props = VMwareUtil.getvCenterProps(serverMO);
			if(!props.isEmpty()){
				vCenterId = (Long)props.get("VCENTER_ID");
				serverDNS = (String)props.get("DNSNAME");
				updateInterval = (Long)props.get("SCAN_INTERVAL");
				displayNameAsEntityName = (Boolean)props.get("DISPLAYNAME_AS_ENTITYNAME");
				raiseEntityAlerts = (Boolean) props.get("RAISE_ENTITY_ALERTS"); 
			}
			try{
				if(null != props && !props.isEmpty()){
					if(VirtualizationUtil.isDeviceInDownTime(serverMO)){
						VirtualLogger.printLog(1,serverMO+" is in downtime... so skipping this schedule for VMware updateinventory");
					}else{
						String[] credArray = new String[0];
						// Child credentials configured for this vCenter id are passed as an array;
						// with none configured, an empty array is sent.
						if(vCenterId!= null && VMwareConstants.childCredentialsMap.containsKey(vCenterId)){
							List<String> childCredList = VMwareConstants.childCredentialsMap.get(vCenterId);
							credArray = childCredList.toArray(new String[0]);
						}
						VMManagerDiscoveryUtil.performVMwareInventoryDiscovery(Boolean.TRUE, credArray,
								serverDNS, serverMO, Boolean.FALSE, null, false, Long.toString(updateInterval),displayNameAsEntityName,raiseEntityAlerts);
					}
				}
			  }catch(Exception exp){
				  exp.printStackTrace();
			  }
			  }else{
				return;
			  }
		// Rescheduling only happens while the name is still registered, and it runs even when the
		// properties were empty and discovery was skipped.
		if(SERVER_HANDLER.containsKey(serverMO)){
			try{
				if(scheduleHandler.containsKey(serverMO)){
						long time = scheduleHandler.get(serverMO).longValue();
					// A stored time still in the future means a run is already queued, so nothing
					// is added; only an elapsed time triggers a new schedule.
					if(time < System.currentTimeMillis() ){
						Long updtInterval = 2L ;
						Map updtProps = VMwareUtil.getvCenterProps(serverMO);
						if(!updtProps.isEmpty()){
							updtInterval = (Long)updtProps.get("SCAN_INTERVAL");
						}
						// SCAN_INTERVAL is in hours, for example 3 gives now + 10,800,000 ms; 2
						// hours is used only when no properties are found.
						long nextSchedule = System.currentTimeMillis() + (updtInterval * 60 * 60 * 1000);
						scheduleHandler.put(serverMO,nextSchedule);
						VMwareUtil.getInstance().scheduleVMwareRediscovery(this,nextSchedule);
						
					}
				}else{
					Long updtInterval = 2L ;
					Map updtProps = VMwareUtil.getvCenterProps(serverMO);
					if(!updtProps.isEmpty()){
						updtInterval = (Long)updtProps.get("SCAN_INTERVAL");
					}
					long nextSchedule = System.currentTimeMillis() + (updtInterval * 60 * 60 * 1000);
					scheduleHandler.put(serverMO,nextSchedule);
					VMwareUtil.getInstance().scheduleVMwareRediscovery(this,nextSchedule);
				}
			}catch(Exception e){
				
				e.printStackTrace();
			}
		}
	}

}
