/*
 * Turns batches of vCenter events into OpManager alarms and manages the shared scheduler that runs
 * each vCenter's event monitor. The scheduling methods register a VMwareEventMonitor task for one
 * vCenter and, on first use, fill the two static name lists that the conversion step reads to
 * decide on rediscovery and property updates. The conversion step filters events by the vCenter's
 * configured event types, resolves each event's host or VM to a stored managed object, and raises
 * an alarm. It then finishes with one inventory rediscovery, a published property update, or an
 * entity rename pass. The severity helpers map configured severity strings to OpManager codes or
 * names.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.Event;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Util class for VMWare Event Monitoring 
 */
public class VMwareEventUtil 
{
	/**
	 * Event simple class names that make the whole batch trigger a vCenter inventory rediscovery;
	 * stays empty until a task is first scheduled, so contains() is false for every name before
	 * then.
	 */
	private static List<String> rediscoverEventsList = Collections.EMPTY_LIST;
	/**
	 * Event simple class names whose effect is folded into per-entity property maps instead of a
	 * rediscovery; like the rediscover list, it is filled only by the first scheduling call.
	 */
	private static List<String> propertyUpdateEventsList = Collections.EMPTY_LIST;
	
	/**
	 * This method will schedule the eventmonitor task which specified by the user 
	 * 
	 * @param task 
	 */
	static void scheduleVIEventMonitorTask( Runnable task )
	{
		// Schedules the task to run 100 ms from now, which in practice means as soon as a
		// scheduler thread is free.
		scheduleVIEventMonitorTask( task, System.currentTimeMillis() + 100 );
	}
	
	/**
	 * This method will schedule the eventmonitor task which specified by the user 
	 * 
	 * @param task 
	 * @param timeToSchedule time to schedule
	 */
	static void scheduleVIEventMonitorTask( Runnable task, long timeToSchedule )
	{
		// The scheduler is looked up by this shared name, so all vCenters' monitor tasks run on
		// one pool that is created only once.
		String schName = "VMWARE_EVENT_SCHEDULER";
		Scheduler sch = Scheduler.getScheduler( schName );
		if( sch == null )
		{
			// A value of -1 means no thread count was configured for this scheduler name, in which
			// case the pool falls back to 5 threads.
			int maxThreadNo = Scheduler.getNoOfThreadsSpecified( schName );
			if( maxThreadNo == -1 )
			{
				maxThreadNo = 5;
			}
			// The new scheduler must be started before tasks are queued on it; later calls find it
			// by name and skip this block.
			sch = Scheduler.createScheduler( schName, maxThreadNo );
			sch.start();
			VirtualLogger.printLog( 1, "[VMwareEventMonitor] :: Instantiated VMWARE_EVENT_SCHEDULER scheduler with 5 threads" );
		}
		
		/**
		 * Event list for rediscover events on entity specific and list for vmware based events
		 */
		if( rediscoverEventsList.isEmpty() ){
			// Filled lazily here, not at class load, so any change to these names must stay inside
			// this scheduling path or be done before the first conversion runs.
			rediscoverEventsList = new ArrayList<String>( 5 );
			rediscoverEventsList.add("DrsVmMigratedEvent");
			rediscoverEventsList.add("VmMigratedEvent");
			rediscoverEventsList.add("VmRelocatedEvent");
			rediscoverEventsList.add("HostAddedEvent");
		}
		if( propertyUpdateEventsList.isEmpty() ) {
			// Each name here must match the event class's simple name exactly, since the
			// conversion step compares it against event.getClass().getSimpleName().
			propertyUpdateEventsList = new ArrayList<String>( 12 );
			propertyUpdateEventsList.add("DrsVmPoweredOnEvent");
			propertyUpdateEventsList.add("VmPoweredOffEvent");
			propertyUpdateEventsList.add("VmPoweredOnEvent");
			propertyUpdateEventsList.add("VmSuspendedEvent");
			propertyUpdateEventsList.add("VmOrphanedEvent");
			propertyUpdateEventsList.add("VmConnectedEvent");
			propertyUpdateEventsList.add("VmDisconnectedEvent");
			propertyUpdateEventsList.add("HostConnectedEvent");
			propertyUpdateEventsList.add("HostDisonnectedEvent");
			propertyUpdateEventsList.add("HostConnectionLostEvent");
			propertyUpdateEventsList.add("VmUuidChangedEvent");
			propertyUpdateEventsList.add("VmInstanceUuidChangedEvent");
		}
		// The task is queued even on the first call, after the name lists are filled, so the
		// monitor's first run already sees populated lists.
		sch.scheduleTask( task, timeToSchedule );
	}
	
	
	/**
	 * This method will schedule the eventmonitor task which specified by the user 
	 * 
	 * @param dnsName 
	 * @param moName 
	 */
	public static void scheduleVIEventMonitorTask( String dnsName, String moName)
	{
		// The monitor is per vCenter MO name and its DNS name is set before the id lookup, so it
		// is updated even when the method returns early below.
		VMwareEventMonitor eventMonitor = VMwareEventMonitor.getInstance( moName );
		eventMonitor.setDNSName( dnsName );
		
		// With no stored vCenter id there is nothing to load desired events for, and the monitor
		// is left unscheduled.
		Long vcId = VMwareUtil.getvCenterId( moName );
		if( vcId == null ){
			return ;
		}
		// Desired events are keyed by event simple class name; each value holds the SEVERITY and
		// USER_BASED settings that the conversion step reads.
		Map<String, Map> eventsDesired = VMwareUtil.getvCenterDesiredEvents( vcId );
		eventMonitor.setDesiredEvents( eventsDesired );
		
		try
		{
			scheduleVIEventMonitorTask( eventMonitor );
		}
		catch (Exception exp) 
		{
			exp.printStackTrace();
		}
	}
	
	
	/**
	 * This method will set the list of desired event types per vCenter. 
	 * @param vcMOName 
	 * @param desiredEvents
	 */
	public static void setDesiredEventsForvCenter( String vcMOName, Map<String, Map> desiredEvents )
	{
		// Only replaces the monitor's filter; events already queued are converted against whatever
		// map is set when convertVIEventsToOpManager runs.
		VMwareEventMonitor eventMonitor = VMwareEventMonitor.getInstance( vcMOName );
		eventMonitor.setDesiredEvents( desiredEvents );
 	}
	
	
	/**
	 * This method will stop the vmware-event-scheduler
	 */
	public static void destroyVIEventMonitorScheduler()
	{
		// Stops and cleans up the shared pool used by every vCenter monitor, not just one
		// vCenter's task.
		String schName = "VMWARE_EVENT_SCHEDULER";
		Scheduler sch= Scheduler.getScheduler( schName );
		if( sch != null )
		{
			sch.stopThis();
			sch.cleanUp();
			sch = null;
		}
	}
	
	
	/**
	 * This method will stop the vmwareEventMonitor task of the given vCenter
	 * 
	 * @param moName 
	 */
	public static void deleteEventMonitorTask( String moName )
	{
		String schName = "VMWARE_EVENT_SCHEDULER";
		Scheduler sch = Scheduler.getScheduler( schName ); 
		
		// The monitor is fetched even when no scheduler exists, so its own cleanup still runs
		// after the task is removed.
		VMwareEventMonitor viMon = VMwareEventMonitor.getInstance( moName );
		if(  sch != null )
		{
			sch.removeTask( viMon );
		}
		viMon.deleteVIEventMonitor();
	}
	
	
	/**
	 * Convert VI events to OpManager events Format
	 * 
	 * @param eventList
	 * @param vcDNSName
	 * @param vcMOName
	 */
	public static void convertVIEventsToOpManager( ArrayList<Event> eventList, String vcDNSName, String vcMOName )
	{
		// Map from event simple class name to its configuration; events whose name has no
		// non-empty entry are skipped.
		Map<String, Map> configuredEvents = VMwareEventMonitor.getInstance( vcMOName ).getDesiredEvents();
		
		String sourceEntity = null;
        // Set once per batch and never reset: a single user-based or rediscover event in the batch
        // stops the property update publish at the end.
        boolean needProcessing = Boolean.TRUE;
        // When the cached server object has no id, the vCenter's stored properties supply it; an
        // empty property map ends the whole batch without raising anything.
        Long vcId = VMwareServerObject.getInstance( vcMOName ).getId();
        
        Map vcProps = Collections.EMPTY_MAP;
        if( vcId == null )
        {
        	vcProps = VMwareUtil.getvCenterProps(vcMOName); 
        	if( vcProps.isEmpty() )
        	{
        		return ;
        	}
        	vcId = (Long)vcProps.get("VCENTER_ID");
        }
        
        Map<Long, Map> propUpdateDetails = Collections.EMPTY_MAP;
        Map<String, DataObject> tempCache = new HashMap<String, DataObject>(2); // entity DataObjects keyed by MOR id, reused within this batch
        
        // One connection per vCenter is used to turn each event's host or VM reference into a live
        // managed object for UUID and name lookups.
        ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection( vcMOName );
        
        // Decisions gathered over the whole batch; they are acted on only after the loop, so
        // several rediscover events trigger only one rediscovery.
        boolean vcRediscover = Boolean.FALSE;
        boolean renameVM = Boolean.FALSE;
        Map<Long, String> renameMap = Collections.EMPTY_MAP;
        APIUtil apiUtil = APIUtil.getInstance();
        for( Event event : eventList )
        {
        	String sourceMO = null;
        	String displayName = null;
        	
        	// The simple class name, for example VmPoweredOffEvent, is the key for the
        	// configuration map and for both static name lists.
        	String eventName = event.getClass().getSimpleName();
        	
            Map configParams = Collections.EMPTY_MAP;
            if( configuredEvents.containsKey(eventName) )
            {
            	configParams = configuredEvents.get( eventName );
            }
            
            if( configParams.isEmpty() )
            {
                continue;//Don't process unconfigured events.
            }
            
            // The configured string goes through getSeverityCode, so for example "Critical" or
            // "error" becomes the critical code and an unknown string falls back to attention.
            String eventSeverity = (String) configParams.get("SEVERITY");
            int sevStatus = getSeverityCode( eventSeverity );

            // VM events on templates are logged and dropped before any entity lookup or alarm.
            if( event instanceof VmEvent && ((VmEvent) event).template ) {
            	VirtualLogger.printLog( 4, "[VMwareEventMonitor] :: Template Event "+" has occured with EventMsg: "+eventName+":"+event.fullFormattedMessage );
            	VirtualLogger.printLog( 4, "[VMwareEventMonitor] :: Template Event   "+eventName+" has been discarded and not raised" );
            	continue;
            }
            
            // USER_BASED must be present as a Boolean in every configured entry, since it is
            // unboxed directly.
            boolean isUserBased = ((Boolean)configParams.get("USER_BASED")).booleanValue();
            
            if(isUserBased)
            {
                needProcessing = Boolean.FALSE;
            }
            
            if(rediscoverEventsList.contains(eventName))
            {
                vcRediscover = Boolean.TRUE;
                needProcessing = Boolean.FALSE;
            }
            
            Long entityId = null;
            String entName = null;
            String entType = null;
            String eventVMUuid = null;
            String eventVMIUuid = null;
            try
            {
            	DataObject entityPropsDO = null;
            	// Host events are matched to the database by hardware UUID, VM events by config
            	// UUID plus instance UUID; other event types leave entityPropsDO null and fall
            	// back to the vCenter as source.
            	if( event  instanceof HostEvent )
            	{
    				ManagedObjectReference hostMOR = ((HostEvent)event).getHost().getHost();
    				String entityMorId = hostMOR.getVal();
    				// Each event costs a call to the vCenter for the summary, even when the MOR id
    				// is already in tempCache.
    				HostSystem hostEntityRef = (HostSystem) MorUtil.createExactManagedObject(sc, hostMOR);
    				String eventHostUuid = hostEntityRef.getSummary().getHardware().getUuid();
    				
    				// The cache keeps whatever the database returned, including null, so a second
    				// event on the same MOR id skips the query, for example two power events on
    				// one VM in a batch.
    				if( tempCache.containsKey(entityMorId) ){
    					entityPropsDO = tempCache.get(entityMorId);
    				}
    				else{
    					entityPropsDO = VMwareDBUtil.getInstance().getHostSystemMODO( vcId, eventHostUuid );
    					tempCache.put(entityMorId, entityPropsDO);
    				}
            	}
            	else if( event  instanceof VmEvent )
            	{
            		
            		ManagedObjectReference vmMOR = ((VmEvent)event).getVm().getVm();
    				VirtualMachine vmEntityRef = (VirtualMachine) MorUtil.createExactManagedObject(sc, vmMOR);
    				entName = vmEntityRef.getName();
    				String entityMorId = vmMOR.getVal();
    				eventVMUuid = vmEntityRef.getSummary().getConfig().getUuid();
    				eventVMIUuid = vmEntityRef.getSummary().getConfig().getInstanceUuid();
    				
    				if( tempCache.containsKey(entityMorId) ){
    					entityPropsDO = tempCache.get(entityMorId);
    				}
    				else{
    					entityPropsDO = VMwareDBUtil.getInstance().getVirtualMachineMODO( vcId, eventVMUuid, eventVMIUuid );
    					tempCache.put(entityMorId, entityPropsDO);
    				}
            	}
            	// The ManagedObject row gives the OpManager device name used as the alarm source;
            	// the VwENTITYMOMAPPING row gives the entity id and type that key property updates
            	// and renames.
            	if( entityPropsDO != null && !entityPropsDO.isEmpty() )
            	{
	                Iterator moIter = entityPropsDO.getRows("ManagedObject");
					if( moIter.hasNext() ){
						Row r = (Row)moIter.next();
						sourceMO = (String)r.get("NAME");
						displayName = (String)r.get("DISPLAYNAME");
					}
					Iterator<Row> entityIter = entityPropsDO.getRows("VwENTITYMOMAPPING");
					if( entityIter.hasNext() )
					{
						Row eR = entityIter.next();
						entityId = (Long)eR.get("ENTITY_ID");
						entType = (String)eR.get("ENTITY_TYPE");
					}
            	}
            }
            catch (Exception e)
            {
				e.printStackTrace();
			}
            //Collect the property updates per entity so that they are published together.
            if( propertyUpdateEventsList.contains(eventName) && entityId != null )
            {
            	// The map is created lazily, and only when an event actually needs it.
            	if( propertyUpdateEventsList.contains(eventName) && propUpdateDetails.isEmpty())
	            {
            		propUpdateDetails = new HashMap<Long, Map>(5);
            	}
            	
            	Map propertyMap = Collections.EMPTY_MAP;
            	// The first event for an entity starts its map with ENTITY_TYPE; later events
            	// overwrite keys, so the last power or connection event in the batch wins for that
            	// entity.
            	if( !propUpdateDetails.containsKey(entityId) ){
            		propertyMap = new HashMap(1);
            		propertyMap.put("ENTITY_TYPE", entType );
            	}
            	else{
            		propertyMap = propUpdateDetails.get(entityId);
            	}
            	// Connection events on hosts match no branch here, so they add only an entity
            	// entry carrying ENTITY_TYPE.
            	if( eventName.equals("VmPoweredOffEvent") ){
            		propertyMap.put("VM_POWERSTATE", "poweredOff");
            	}
            	else if( eventName.equals("VmPoweredOnEvent") || eventName.equals("DrsVmPoweredOnEvent") ){
            		propertyMap.put("VM_POWERSTATE", "poweredOn");
            	}
            	else if( eventName.equals("VmSuspendedEvent")) {
            		propertyMap.put("VM_POWERSTATE", "suspended");
            	}
            	else if( eventName.equals( "VmConnectedEvent" )){
            		propertyMap.put("VM_CONNECTIONSTATE", "connected");
            	}
            	else if( eventName.equals( "VmDisconnectedEvent" )){
            		propertyMap.put("VM_CONNECTIONSTATE", "disconnected");
            	}
            	else if( eventName.equals( "VmOrphanedEvent" )){
            		propertyMap.put("VM_CONNECTIONSTATE", "orphaned");
            	}
            	else if( eventName.equals( "VmUuidChangedEvent" )){
            		propertyMap.put("UUID", eventVMUuid);
            	}
            	else if( eventName.equals( "VmInstanceUuidChangedEvent" )){
            		propertyMap.put("INSTANCE_UUID", eventVMIUuid);
            	}
            	
            	propUpdateDetails.put(entityId, propertyMap);
            }
            
            // Rename events collect the new VM name read from the live object, keyed by entity id;
            // renames whose entity is not in the database set the flag but add nothing.
            if( eventName.equals("VmRenamedEvent") || eventName.equals("VmAutoRenameEvent"))
            {
            	renameVM = Boolean.TRUE;
            	if( entityId != null ){
            		if( renameMap.isEmpty() ){
            			renameMap = new HashMap<Long, String>( 1 );
            		}
            		renameMap.put(entityId, entName);
            	}
            }
            // Events with no resolved device are raised against the vCenter itself, with its
            // stored display name, loading the vCenter properties only once per batch.
            if( sourceMO == null )
            {
            	if( vcProps.isEmpty() )
            	{
            		vcProps = VMwareUtil.getvCenterProps(vcMOName);
            	}
            	displayName = (String)vcProps.get("DISPLAYNAME");
            	sourceMO = vcMOName;//VCenter MO Name.
            }
            
            // The message is prefixed with the event name, for example "VmPoweredOffEvent:"
            // followed by the server's formatted text.
            String eventMsg = eventName+":"+event.fullFormattedMessage;
            
      	  	try {
                // Messages containing HTML or script content are skipped entirely; if the check
                // itself throws, the error is logged and the event still goes on to be raised.
                if(apiUtil.isHTMLContentPresent( eventMsg ) || apiUtil.isJSEventExist( eventMsg )){
                	VirtualLogger.printLog(1, "Vulnerable content found in VMware event message ... So not raising this event "+eventMsg);
                    continue;
                }
            } catch(Exception e){
            	VirtualLogger.printErr(1 , "Exception in finding Vulnerable content for VMware event message ... So not raising this event "+eventMsg, e );
            }
            
            // An alarm is raised only when the vCenter and the source device are both managed and
            // the source is not in suppression.
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(sourceMO);
            // Suppress event if device is in unmanaged state
            //Process the events raised only if the vCenter and the source device are in managed state and alarms are not suppressed.
            if(VirtualizationUtil.isDeviceInManagedState(vcMOName) && !isAlarmSuppressed && VirtualizationUtil.isDeviceInManagedState(sourceMO) )
            {
               	String eventType = getEventAbstractType( event );
            	// The entity string joins event name and source device, for example
            	// VmPoweredOnEvent_VMware_ plus the VM's device name, so repeats of one event on
            	// one device share an entity.
            	String eventEntity = eventName+"_VMware_"+sourceMO;
       
               	VirtualLogger.printLog( 4, "[VMwareEventMonitor] :: Event "+eventEntity+" has occured with EventMsg: "+eventMsg );

            	// The device category passed with the alarm comes from the device cache entry for
            	// the source name.
            	DeviceCache dev = DeviceCacheHandler.getInstance().getDevice(sourceMO);
            	String category = dev.getCategory();
                OpManagerServerUtil.generateEvent(sourceMO, sevStatus, eventEntity, category, eventMsg, "VMware",displayName,eventType);
            }
            //Host removed events are always raised separately with Info severity.
            if(eventName.equals("HostRemovedEvent"))
            {
            	// This raise ignores suppression and managed state, so a configured
            	// HostRemovedEvent that also passed the check above is generated twice, once with
            	// its configured severity and once with Info.
            	String eventType = getEventAbstractType( event );
            	String eventEntity = eventName+"_VMware_"+sourceMO;
       
            	VirtualLogger.printLog( 1, "[VMwareEventMonitor] :: Event "+eventEntity+" has occured with EventMsg: "+eventMsg );

               	DeviceCache dev = DeviceCacheHandler.getInstance().getDevice(sourceMO);
               	String category = dev.getCategory();
               	int infoSeverity = SeverityInfo.getInstance().getValue("Info");
               	OpManagerServerUtil.generateEvent(sourceMO, infoSeverity, eventEntity, category, eventMsg, "VMware",displayName,eventType);
            }
        }
        
        // Rediscovery takes priority: when it runs, the collected property updates and renames are
        // not applied, since the fresh inventory replaces them.
        if( vcRediscover ){
        	try
        	{
        		String[] credArray = null;
        		// Child credentials registered for this vCenter id are passed to discovery as an
        		// array; with none, an empty array is passed.
        		if( vcId != null && VMwareConstants.childCredentialsMap.containsKey( vcId ) ){
        			List childCredList = VMwareConstants.childCredentialsMap.get(vcId);
        			credArray = (String[])childCredList.toArray(new String[0]);
        		}
        		else{
        			credArray = new String[0];
        		}
        		// SCAN_INTERVAL and RAISE_ENTITY_ALERTS come from vcProps, which holds data only
        		// if it was loaded earlier in this call.
        		VMManagerDiscoveryUtil.performVMwareInventoryDiscovery( Boolean.TRUE, credArray, vcDNSName, vcMOName, Boolean.FALSE, null, false, vcProps.get("SCAN_INTERVAL")+"", Boolean.FALSE, (Boolean)vcProps.get("RAISE_ENTITY_ALERTS"));
        	}
        	catch (Exception e)
        	{
				e.printStackTrace();
			}
        }
        else if( needProcessing && !propUpdateDetails.isEmpty() ) 
        {
        	//propertyupdate for the entity.
        	VMwareEventObserverMgr.getInstance().publishVIEvent( propUpdateDetails );
        }
        // Renames are applied independently of needProcessing, so they still run when user-based
        // events blocked the property publish.
        if( !vcRediscover && renameVM ){
        	VMwareUtil.getInstance().updateEntityNames( renameMap );
        }
    }
	
	
	/**
	 * Return the EventAbstractType Value
	 * @param event
	 * @return
	 */
	private static String getEventAbstractType( Event event )
	{
		// VM events map to VMware-VM, host events to VMware-Host, and any other event keeps the
		// plain VMware type.
		String toRet = "VMware";
		try
		{
			if( event  instanceof VmEvent )
			{
				toRet="VMware-VM";
	        }
	        else if( event  instanceof HostEvent )
	        {
	        	toRet="VMware-Host";
	        }
		}
		catch(Exception e) //No need to handle
		{
			
		}
		return toRet;
	}
	
	
	/**
	 * This method will return event's severity integer value
	 * 
	 * @param severity string equivalent severity
	 * @return
	 */
	public static int getSeverityCode( String severity )
    {
        // Any string other than the listed ones, such as "info", keeps the attention severity; a
        // null argument throws on the first comparison.
        int sevStatus = OpManagerUtil.getInstance().getAttentionSeverity();
        
        // Matching ignores case, so "Warning" and "TROUBLE" both give the trouble code, and
        // "Error" or "critical" give the critical code.
        if(severity.equalsIgnoreCase("warning") || severity.equalsIgnoreCase("Trouble"))
        {
        	sevStatus = OpManagerUtil.getInstance().getTroubleSeverity();
        } 
        else if(severity.equalsIgnoreCase("error") || severity.equalsIgnoreCase("Critical"))
        {
        	sevStatus = OpManagerUtil.getInstance().getCriticalSeverity();
        }
        else if(severity.equalsIgnoreCase("clear"))
        {
        	sevStatus = OpManagerUtil.getInstance().getClearSeverity();
        }
        return sevStatus;
    }
	

	/**
	 * This method will return event's severity string value
	 * 
	 * @param severity string equivalent severity
	 * @return
	 */
	public static String getSeverityType( String severity )
    {
        // Gives names rather than codes, with the same grouping as getSeverityCode except that
        // "info" maps here as well.
        String sevStatus = "Attention";
        if(severity.equalsIgnoreCase("warning") || severity.equalsIgnoreCase("Trouble"))
        {
            sevStatus = "Trouble";
        } 
        else if(severity.equalsIgnoreCase("error") || severity.equalsIgnoreCase("Critical"))
        {
        	sevStatus = "Critical";
        }
        else if(severity.equalsIgnoreCase("Clear") || severity.equalsIgnoreCase("info"))
        {
        	// For example "Info" and "clear" both return "Clear", while an unrecognised string
        	// such as "minor" returns "Attention".
        	sevStatus = "Clear";
        }
        return sevStatus;
    }
}
