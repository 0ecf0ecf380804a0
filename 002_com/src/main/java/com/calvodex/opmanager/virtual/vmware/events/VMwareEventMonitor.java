/*
 * Polls a vCenter's event history for selected event types and hands new events on for conversion.
 * getInstance keeps one instance per managed-object name in a static map. Each run checks whether
 * the desired event set differs from the filter in use. If it does, the run rebuilds the
 * EventHistoryCollector and its property filter; otherwise it waits up to 17 seconds for changes
 * to the collector's latestPage. The version token from each update set is stored per name, so the
 * next wait returns only newer changes. The finally block reschedules the task through
 * VMwareEventUtil unless the vCenter id is unknown or the failure counter has reached three.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.ArrayOfEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Thread to poll for VMware Events.
 *
 */
public class VMwareEventMonitor implements Runnable {
	/**
	 * Keyed by managed-object name; getInstance adds entries and only deleteVIEventMonitor removes
	 * them.
	 */
	private static HashMap<String, VMwareEventMonitor> eventMonitorHandleMap =  new HashMap<String, VMwareEventMonitor>();
	/**
	 * Last update-set version per managed-object name; an empty string asks the property collector
	 * for the full current state rather than for changes since a version.
	 */
	private static HashMap<String, String> eventCheckoutVersionMap = new HashMap<String, String>();

	private PropertyCollector eventPropertyCollector;
	private PropertyFilter eventPropertyFilter;
	/**
	 * Version used in the current run; it is reloaded from eventCheckoutVersionMap before each
	 * regular wait.
	 */
	private String eventCheckoutVersion;	//No I18N
	private String vcDNSName;
	private String vcMOName;
	/**
	 * Event type name mapped to a detail map holding SEVERITY and, when given, MESSAGE; it starts
	 * as the immutable empty map.
	 */
	private Map<String, Map> desiredEvents = Collections.EMPTY_MAP;
	
	/**
	 * Event types sent in the last filter: the desired names plus three migration event types,
	 * which isEventsListChanged ignores when comparing.
	 */
	private List<String> eventsFilterList = Collections.EMPTY_LIST;
	
	/**
	 * Count of runs that ended in an exception; at three the task logs an error and is not
	 * rescheduled, and only the finally block resets it after it reaches three.
	 */
	private int proceed=0;

	/* Set once the collector has been (re)created and its initial update set consumed in the
	 * current run, so that the regular update wait is skipped for that run.
	 */
	private boolean justInitialized = false;

	/**
	 * Private so that instances come only from getInstance, which registers them in both static
	 * maps.
	 */
	private VMwareEventMonitor(String moName) {
		vcMOName = moName;
		eventCheckoutVersion = new String();
	}
	
	/**
	 * Entry Point - Factory Method for generating an instance for VMware Event Polling.
	 * @param moName
	 * @return
	 */
	public static VMwareEventMonitor getInstance(String moName){
		VMwareEventMonitor eventMonitorHandle;
		if (eventMonitorHandleMap.containsKey(moName)){
			eventMonitorHandle = (VMwareEventMonitor)eventMonitorHandleMap.get(moName);
		}else{
			eventMonitorHandle = new VMwareEventMonitor(moName);
			eventMonitorHandleMap.put(moName, eventMonitorHandle);
			// A new monitor gets an empty version entry, so its first regular wait would request
			// the full state.
			eventCheckoutVersionMap.put(moName, ""); //No I18N
		}
		return eventMonitorHandle;
	}

	/**
	 * Set the vCenter DNS / HostName
	 * @param dnsName
	 */
	public void setDNSName(String dnsName){
		vcDNSName = dnsName;
	}

	/**
	 * Returns the vCenter DNS / HostName
	 * @return String
	 */
	public String getDNSName(){
		return vcDNSName;
	}
	
	/**
	 * Add events to be collected from VIServer.
	 * @param EventName
	 * @param Severity
	 */
	public void addEventToList(String EventName, String Severity, String message){
		// Collections.EMPTY_MAP rejects put, so it is swapped for a mutable map before the first
		// add; an empty map passed to setDesiredEvents is replaced the same way.
		if(desiredEvents.isEmpty()){
			desiredEvents = new HashMap<String, Map>(1);
		}

		Map detail = new HashMap<String, String>(2);
		detail.put("SEVERITY", Severity);

		if(message != null) {
			detail.put("MESSAGE", message);
		}
		// Adding a name that is already present overwrites its earlier severity and message.
		desiredEvents.put(EventName,detail);
	}

	/**
	 * Remove event from collection list.
	 * @param EventName
	 */
	public void removeEventFromList(String EventName){
		desiredEvents.remove(EventName);
	}

	/**
	 * Get the default events list
	 * @return
	 */
	public Map getDesiredEvents(){
		return desiredEvents;
	}

	/**
	 * Set the desired events for the current vCenter
	 * @param events
	 */
	public void setDesiredEvents(Map<String, Map> events){
		desiredEvents = events;
	}

	/**
	 * Handle during vCenter removal.
	 */
	public void deleteVIEventMonitor(){
		destroyEventCollector();
		eventMonitorHandleMap.remove(vcMOName);
		eventCheckoutVersionMap.remove(vcMOName);
		// Setting the counter to three stops the finally block in run from scheduling this
		// instance again.
		proceed=3; // Don't schedule again..
	}

	/**
	 * Reacreate the eventMonitor so that the events filter details can be loaded again.<br>
	 * This is done when the event list of the monitor is changed 
	 * @throws RemoteException 
	 * @throws Exception 
	 */
	public void reCreateEventCollector() throws RemoteException, Exception {
		// The pending wait is cancelled and the old filter destroyed before a collector is built
		// from the current desiredEvents.
		destroyEventCollector();
		createEventCollector();
	}

	/**
	 * Controller Method for Event Polling.
	 */
	public synchronized void run() {
    	// This return comes before the try block, so the finally block never runs and the task is
    	// not rescheduled for these editions.
    	if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
    		return;
    	}
		
		DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(this.vcMOName);
		
		if (moCache != null ) {
			// States 4 and 5 also end the run before the try block, so this run schedules no
			// further run.
			if ( moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5 ) {
				VirtualLogger.printLog(4, this.vcMOName + " is unmanaged... so VMware events not running");
				return;
			}
		}
		
		
		VirtualLogger.printLog(4, Thread.currentThread().getName()+" is executing for "+this.vcMOName);
		try{
			WaitOptions waitOptions = new WaitOptions();
	        // Each wait blocks at most 17 seconds and returns at most 40 object updates.
	        waitOptions.setMaxWaitSeconds(17);
	        waitOptions.setMaxObjectUpdates(40);
	        UpdateSet updateSet;
	        justInitialized=false;
	         
	        ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection(vcMOName);
	
	        if(sc != null ) {
		        // On a changed event list the collector is rebuilt, and the first wait, made with
		        // an empty version, returns the collector's current state. That version is stored
		        // but its events are not processed, and justInitialized makes the run skip the
		        // regular wait below.
		        if(isEventsListChanged()) {  
			        reCreateEventCollector();
		     	    updateSet = eventPropertyCollector.waitForUpdatesEx(eventCheckoutVersion, waitOptions);
		     	    eventCheckoutVersion = updateSet.getVersion();
		     	    eventCheckoutVersionMap.put(vcMOName, eventCheckoutVersion);
		     	    justInitialized = true;
		        }       
	
	        }
	
	        if((sc != null) && (eventPropertyCollector != null) && (justInitialized == false)){
	        	justInitialized = true;
		        // The stored version makes the server return only the changes made since the
		        // previous update set.
		        eventCheckoutVersion = eventCheckoutVersionMap.get(vcMOName);
		        updateSet = eventPropertyCollector.waitForUpdatesEx(eventCheckoutVersion, waitOptions);
		        // A null update set, meaning nothing changed within the wait, leaves the stored
		        // version unchanged.
		        if (updateSet != null && (updateSet.getFilterSet() != null)) {
		        	eventCheckoutVersion = updateSet.getVersion();
		        	eventCheckoutVersionMap.put(vcMOName, eventCheckoutVersion);
		        	VirtualLogger.printLog(4, "[VMwareEventMonitor] :: Event Collected for vCenter "+vcMOName);
		            processEventUpdates(updateSet);
		            justInitialized = false;
		        }
	        }
		}catch(Exception e){
			// Any exception counts as a failure, including RequestCanceled from a wait cancelled
			// by destroyEventCollector.
			proceed++;
			if (proceed >= 3) {
				VirtualLogger.printErr(4, "[VMwareEventMonitor] :: Event Collector stopped for vCenter"+vcMOName,e);
			}
			if(e instanceof RequestCanceled){
				//Do Nothing
			}
		}finally{
			// Rescheduling depends on the vCenter id still resolving; with a null id the task is
			// neither rescheduled nor has its counter reset.
			Long vcId = VMwareUtil.getvCenterId(vcMOName);
			if(vcId != null && proceed < 3){
				//Reschedule only if the VIServer is available.
				VMwareEventUtil.scheduleVIEventMonitorTask(this);
			}
			// Once the counter reaches three it is reset without rescheduling, so a run started
			// from elsewhere begins counting from zero.
			if(vcId != null && proceed >= 3){
				//set it to zero.
				proceed = 0;
			}
		}
	}

	/**
	 * Creates/Setup Event Collector for the Managed Entity.
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	private void createEventCollector() throws RemoteException, Exception {
		ServiceInstance servInst = VMwareSessionHandler.getInstance().getServerConnection(vcMOName).getServiceInstance();
		// With a null ServiceInstance the method returns early and the collector fields stay as
		// they were.
		if (servInst == null) return;
		// The history collector gathers only events that match constructEventFilter.
		EventHistoryCollector efc = servInst.getEventManager().createCollectorForEvents(constructEventFilter(servInst));

        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(Boolean.FALSE);
        // Only latestPage is watched, so each update carries the newest page of matching events.
        propSpec.setPathSet(new String[]{"latestPage"});
        propSpec.setType(efc.getMOR().getType());
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(efc.getMOR());
        objSpec.setSkip(Boolean.FALSE);
        objSpec.setSelectSet(new SelectionSpec[0]);
        PropertySpec[] propSpecAry = new PropertySpec[] {propSpec};
        ObjectSpec[] objSpecAry = new ObjectSpec[] {objSpec};
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(propSpecAry);
        spec.setObjectSet(objSpecAry);
        
        eventPropertyCollector = servInst.getPropertyCollector();
        
        // The filter is registered on the session's property collector; the true argument requests
        // partial updates, so only changed properties come back.
        eventPropertyFilter = eventPropertyCollector.createFilter(spec, true);
        // An empty version makes the next wait return the full initial state of latestPage.
        eventCheckoutVersion = ""; //No I18N
	}   

	/**
	 * Construct filter for collecting events for only desired entities
	 * @param sInst
	 * @return 
	 */
	private EventFilterSpec constructEventFilter(ServiceInstance sInst){
		String vcId = this.vcMOName;
		EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
		entitySpec.setEntity(sInst.getRootFolder().getMOR());
		// The filter covers events on the root folder and its immediate children.
		entitySpec.setRecursion(EventFilterSpecRecursionOption.children);
		
		EventFilterSpec eventFilter = new EventFilterSpec();
		eventFilter.setEntity(entitySpec);
		
		//Set the requested events for the vCenter
		if(desiredEvents.isEmpty()){
			// With no events configured, the desired events are loaded for this vCenter through
			// VMwareUtil, so this call can replace desiredEvents.
			Long vCenterId = VMwareUtil.getvCenterId(vcId);
			desiredEvents = VMwareUtil.getvCenterDesiredEvents(vCenterId);
		}
		
		// The three migration event types are always appended, so for example a desired set {A}
		// gives [A, VmRelocatedEvent, DrsVmMigratedEvent, VmMigratedEvent].
		if(!desiredEvents.isEmpty()){
			eventsFilterList = new ArrayList<String>(desiredEvents.size());
			Iterator eventsIter = desiredEvents.keySet().iterator();
			while(eventsIter.hasNext()){
				eventsFilterList.add((String)eventsIter.next());
			}
			if(!eventsFilterList.contains("VmRelocatedEvent")){
				eventsFilterList.add("VmRelocatedEvent");
			}
			if(!eventsFilterList.contains("DrsVmMigratedEvent")){
				eventsFilterList.add("DrsVmMigratedEvent");

			}
			if(!eventsFilterList.contains("VmMigratedEvent")){
				eventsFilterList.add("VmMigratedEvent");

			}
			
		}else{
			eventsFilterList = new ArrayList<String>(3);
			eventsFilterList.add("VmRelocatedEvent");
			eventsFilterList.add("DrsVmMigratedEvent");
			eventsFilterList.add("VmMigratedEvent");
		}
		
		//Set the events TypeFilter
		if(!eventsFilterList.isEmpty()){
			// The type filter limits the collector to these event class names.
			String[] eventsArr = (String[])(String[]) eventsFilterList.toArray(new String[eventsFilterList.size()]);
			eventFilter.setType(eventsArr);
			return eventFilter;
		}
		return null;
	}
	
	/**
	 * Clean up code.
	 */
	private void destroyEventCollector() {
		// With no filter there is nothing to tear down, and the collector fields are left as they
		// are.
		if(eventPropertyFilter != null) {
			try{
			  	// Cancelling first ends any waitForUpdatesEx blocked on this collector, and run
			  	// then catches it as RequestCanceled. Failures during teardown are swallowed, so
			  	// reCreateEventCollector still goes on to build a new collector.
			  	if(eventPropertyCollector != null) eventPropertyCollector.cancelWaitForUpdates();
			  	
			  	eventPropertyFilter.destroyPropertyFilter();
		        eventPropertyCollector = null;
			}catch(RemoteException e){
			}catch(Exception e){
			}
		} 
	}

	/**
	 * Check whether the events list is different from the recently used list.
	 * @return
	 */
	private boolean isEventsListChanged(){
		List<String> currentList = new ArrayList<String>(this.desiredEvents.size());
		List<String> oldList = this.eventsFilterList;
		Iterator eventsIter = this.desiredEvents.keySet().iterator();
		String eName;
		while(eventsIter.hasNext()){
			eName = (String)eventsIter.next();
			currentList.add(eName);
		}
		// Each old name found in the current list is removed from it. An old name missing from the
		// current list counts as a change unless it is one of the three migration types. Example:
		// desired {A, B} against old [A, VmRelocatedEvent, DrsVmMigratedEvent, VmMigratedEvent]
		// leaves B, which counts as a change; desired {A} leaves nothing.
		Iterator oldListIter = oldList.iterator();
		while(oldListIter.hasNext()){
			eName = (String)oldListIter.next();
			if(currentList.contains(eName)){
				currentList.remove(eName);
			}else{
				if(eName.equals("VmMigratedEvent") || eName.equals("DrsVmMigratedEvent") || eName.equals("VmRelocatedEvent")){
					//No Action
				}else{
					//The old events list is different from the current events list
					return Boolean.TRUE;
				}
			}
		}
		// Names left over were desired but were not in the last filter. With both lists empty, as
		// before any collector exists, the result is false.
		if(currentList.size() > 0){
			//The current events list is different from the old list
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Process the Event Update
	 * @param updateSet
	 */
	private void processEventUpdates(UpdateSet updateSet) {
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
			return;
		}
		ArrayList<Event> eventList = new ArrayList<Event>();
		for(PropertyFilterUpdate proFil : updateSet.getFilterSet()){
		    for(ObjectUpdate objUpdate : proFil.getObjectSet()){
		      // An object other than the history collector ends processing at once, and the events
		      // gathered so far are not published.
		      if(!objUpdate.getObj().getType().equals("EventHistoryCollector")){
		          return;
		      }
		      ObjectUpdateKind objUpdKind = objUpdate.getKind();
		      if(objUpdKind == ObjectUpdateKind.enter || objUpdKind == ObjectUpdateKind.leave || objUpdKind == ObjectUpdateKind.modify) {
		        for(PropertyChange proChange : objUpdate.getChangeSet()){
		        	Object value = proChange.getVal();
		          PropertyChangeOp op = proChange.getOp();

		          // Only non-null values that are added or assigned carry events; an ArrayOfEvent
		          // and a single Event are both flattened into eventList.
		          if(value != null && ((op == PropertyChangeOp.add) || (op == PropertyChangeOp.assign))){
		          	Event[] eventArray = null;
		            if(value instanceof ArrayOfEvent){
		                ArrayOfEvent aoe = (ArrayOfEvent) value;
		                eventArray = aoe.getEvent();
		                if(eventArray != null) {
		                  for(Event event : eventArray){
		                	  eventList.add(event);
		                  }
		                }
		            }else if(value instanceof Event){
		            	Event raisedEvent = (Event) value;
		            	eventList.add((Event)value);
		            }
		          }
		        }
		      }
		    }
		  }
		// The events are handed over in one batch with the vCenter's DNS name and managed-object
		// name.
		if(eventList.size() > 0){
			VirtualLogger.printLog(4,"[VMwareEventMonitor] :: Going to generate VmwareEvents for vCenter "+vcMOName);
			VMwareEventUtil.convertVIEventsToOpManager(eventList, vcDNSName, vcMOName);
		}
	}
}
