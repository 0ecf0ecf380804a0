/*
 * Holds one cached object per XenServer name. Each object runs as a task that loads the server's
 * DNS name and id from the database, runs Xen discovery unless the device is in downtime, and then
 * schedules the next run two hours later. The static XEN_MO_OBJECTS map controls whether runs keep
 * being rescheduled. The static scheduleHandler map records each name's next run time, so
 * overlapping runs do not queue duplicates.
 */
package com.calvodex.opmanager.virtual.xen;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class XenServerObject implements Runnable {

	private static HashMap<String, XenServerObject> XEN_MO_OBJECTS=new HashMap<String, XenServerObject>() ;
	private String serverDNS;
	private String serverMO;
	private Long serverId;
	private static HashMap<String, Long> scheduleHandler=new HashMap<String, Long>();
	
	private XenServerObject(String moName) {
		serverMO = moName;
	}
	
	/**
	 * Returns the cached object for a name, or creates one, caches it and returns it, so repeated
	 * calls for the same name share its state.
	 */
	public static XenServerObject getInstance(String moName){
		XenServerObject xenHandler;
		if(XEN_MO_OBJECTS.containsKey(moName))
		{
			xenHandler = XEN_MO_OBJECTS.get(moName);
		}else{
			xenHandler = new XenServerObject(moName);
			XEN_MO_OBJECTS.put(moName, xenHandler);
		}
		return xenHandler;
	}

	public void run() {
		
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
			return;
		}
		boolean opmXenUpdtInventory=Boolean.TRUE;
		if(opmXenUpdtInventory){
			XenDBUtil xenDBUtil=XenDBUtil.getInstance();
			Map props = xenDBUtil.getXenServerProps(serverMO);
			// When no properties are found, the method returns before the rescheduling step, so
			// that server's schedule stops.
			if(!(props.isEmpty())){
				this.serverDNS= (String) props.get("DNSNAME");
				this.serverId=(Long)props.get("XENSERVER_ID");
				try{
					if(VirtualizationUtil.isDeviceInDownTime(serverMO)){
						VirtualLogger.printLog(1,serverMO+" is in downtime... so skipping this schedule for XEN updateinventory");
					}else{
						VMManagerDiscoveryUtil.checkForXenDiscovery(serverMO, serverDNS, null, 2);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				return;
			}
		// Only names still in the map are rescheduled, so deleteServerRediscoveryTask ends the
		// chain after the current run.
		if(XEN_MO_OBJECTS.containsKey(serverMO))
		{
			try{
				if(scheduleHandler.containsKey(serverMO))
				{
					long time=scheduleHandler.get(serverMO).longValue();
					// A stored time still in the future means a run is already queued, so nothing
					// is added.
					if(time < System.currentTimeMillis())
					{
						// The interval is a fixed 2 hours (7,200,000 ms) and does not come from
						// the server's settings.
						long nextSchedule=System.currentTimeMillis() + ((2 * 60) * 60 * 1000);
						scheduleHandler.put(serverMO, nextSchedule);
						XenUtil.getInstance().scheduleXenRediscovery(serverMO, nextSchedule);
						
					}
				}else{
						long nextSchedule=System.currentTimeMillis() + ((2 * 60) * 60 * 1000);
					scheduleHandler.put(serverMO, nextSchedule);
					XenUtil.getInstance().scheduleXenRediscovery(serverMO, nextSchedule);
				
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	}
		
	}

	/**
	 * Returns the map's live key view, so entries added or removed later show up in it.
	 */
	public Set<String> getExistingScheduledList() {
		return XEN_MO_OBJECTS.keySet();
	}

	public void deleteServerRediscoveryTask() {
		XEN_MO_OBJECTS.remove(this.serverMO);
		
	}

	public Long getId() {
		return this.serverId;
	}

	public String getDNSName() {
		return this.serverDNS;
	}

	public void setId(Long id) {
		this.serverId=id;
		
	}

	public void setDNSName(String dns) {
		this.serverDNS=dns;
		
	}

}
