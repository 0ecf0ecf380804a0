/*
 * Watches one VMware host or vCenter for new events through an event history collector whose
 * latest page is tracked by a property filter. getInstance caches a monitor per agent DNS name
 * after building the collector, filtered by the event types from VIEventUtil and a begin time.
 * Each run polls checkForUpdates with the stored version token, rebuilds the collector first if
 * the session's vim service has changed, gathers the Event objects from the update set and hands
 * them to VIEventUtil for conversion. The creation time and key of the last event handed over are
 * kept so a rebuilt collector starts from that point.
 */
package com.calvodex.opmanager.vservers.events;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServerConnection;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements the vmware event monitoring
 * through an event history collector and a property filter.
 *
 */
public class VIEventMonitor implements Runnable{

    /**
     * Entries are added only when collector creation does not throw, and removed by
     * deleteVIEventMonitor.
     */
    private static HashMap<String, VIEventMonitor> eventMonitorHandleMap = new HashMap<String, VIEventMonitor>();

    /**
     * Both are set by createEventCollector; the filter is destroyed before every rebuild and on
     * delete.
     */
    private PropertyCollector eventPropertyCollector;

    private PropertyFilter eventPropertyFilter;

    /**
     * Version token for checkForUpdates; reset to an empty string whenever a collector is created,
     * then replaced by the version of each non-empty update set.
     */
    private String eventCheckoutVersion;

    private String        hostAddress;
    private String        agentMOName;    

    /**
     * -1 means no event has been processed yet; for lastVIEventTime this makes
     * constructEventFilter start from the server's current time.
     */
    private int        lastVIEventKey;
    private long    lastVIEventTime;

    /**
     * The vim service the collector was created on, compared on every checkout to detect a new
     * session.
     */
    private VimPortType vimService;


    private VIEventMonitor(String hostAddress){        
        this.hostAddress        = hostAddress;
        this.lastVIEventKey    = -1;
        this.lastVIEventTime  = -1;
        this.eventCheckoutVersion = new String();
    }


    /**
     * If createEventCollector throws, the monitor is still returned but not cached, so the next
     * call builds a new one; if no server connection exists, creation returns quietly and the
     * monitor is cached without a collector.
     */
    public static VIEventMonitor getInstance(String agentDNSName){
        VIEventMonitor eventMonitorHandle = null;
        if(eventMonitorHandleMap.containsKey(agentDNSName)){
            eventMonitorHandle = eventMonitorHandleMap.get(agentDNSName);
        }else{
            eventMonitorHandle = new VIEventMonitor(agentDNSName);
            try {
				eventMonitorHandle.createEventCollector();
				eventMonitorHandleMap.put(agentDNSName, eventMonitorHandle);
			} catch (RemoteException re) {
				OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on creating vmware event monitor for : "+agentDNSName,re);
			}
        }
        return eventMonitorHandle;
    }


    public void setAgentMOName(String agtMOName){
        this.agentMOName = agtMOName;
    }

    public String getAgentMOName(){
        return this.agentMOName;
    }


    /**
     * The filter is destroyed before the map entry is dropped, so a later getInstance for the same
     * address builds a fresh collector.
     */
    public void deleteVIEventMonitor(){
        destroyEventCollector();
        eventMonitorHandleMap.remove(hostAddress);
    }


    public void run() {


        try{
            // Checkout errors are logged here so the rescheduling decision below still runs.
            checkoutLatestEvents();
        }catch(Exception exp){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on vmware event checkout : "+hostAddress,exp);
        }
        // Reschedules two minutes (120000 ms) ahead only when both lookups for agentMOName return
        // null; otherwise this run does not queue another.
        if(VMwareUtil.getEntityDetails(agentMOName) == null && VMwareUtil.getvCenterId(agentMOName) == null) {
            VIEventUtil.scheduleVIEventMonitorTask(this, System.currentTimeMillis()+120000L);
            OpManagerLogger.printErr(4,"[vimonitor.exception] Scheduled vmware event checkout : "+hostAddress,null);
        }
    }

    /**
     * checkoutLatestEvents - Method implements event checkout periodically and passes the data for conversion.
     *
     */
    private void checkoutLatestEvents() throws RemoteException {

    	UpdateSet updateSet 	  = null;
    	VimPortType currentVimService = null;
    	boolean isNewSession 	  = Boolean.FALSE;

    	try{
    		try{
    			// A failure to get the vim service is logged and ends this checkout without
    			// throwing.
    			currentVimService = VMWareAPIUtil.getVimService(hostAddress);
    		}catch(Exception e){
    			OpManagerLogger.printErr(1, "[vimonitor.exception] Problem to checkout latest events for the device -> "+hostAddress, e);
    			return;
    		}

    		//if current session is not same as vim service, event monitor creation will be triggered again

    		if(!currentVimService.equals(this.vimService)){
    			isNewSession = Boolean.TRUE;
    			try{
    				destroyEventCollector();
    				createEventCollector();
    			}catch(RemoteException re){
    				throw re;
    			}
    		}

    		//checking for the event updates from the ESX/vCenter
    		updateSet = currentVimService.checkForUpdates(eventPropertyCollector.getMOR(), eventCheckoutVersion);
    	}catch(RemoteException re){
    		throw re;
    	}    
    	// Nothing changed: the stored version stays the same and no events are processed.
    	if(updateSet == null || updateSet.filterSet == null){
    		return;
    	}
    	// Stored before processing so the next poll sees only later changes.
    	eventCheckoutVersion 	= updateSet.getVersion();
    	OpManagerLogger.printLog(4, "[vimonitor.info] Received updates on event checkout from VMWare device : eventCheckoutVersion -> "+eventCheckoutVersion+" : Host -> "+hostAddress);

    	processEventCheckout(updateSet,isNewSession);

    }



    /**
     * createEventCollector - Creates property collector and filter for event notification
     * 
     */
    private void createEventCollector()throws RemoteException {
        
        // Without a connection every field stays as it was and no collector is built.
        ServerConnection sc =  VMWareSessionHandler.getInstance().getServerConnection(hostAddress);
		if(sc == null){
			return;
		}

		vimService = sc.getVimService();

        EventHistoryCollector efc          =  sc.getServiceInstance().getEventManager().createCollectorForEvents(constructEventFilter());
        // latestPage holds up to the 200 most recent events matching the filter.
        efc.setCollectorPageSize(200);

        //Property specification.
        PropertySpec propSpec = new PropertySpec();
        // Only the latestPage property is watched, so updates carry the collector's newest events
        // and no other properties.
        propSpec.setAll(Boolean.FALSE);
        propSpec.setPathSet(new String[]{"latestPage"});
        propSpec.setType("EventHistoryCollector");
        //Object Specification
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(efc.getMOR());
        objSpec.setSkip(Boolean.FALSE);
        //Property Filter Specification
        PropertyFilterSpec pfc = new PropertyFilterSpec();
        pfc.setPropSet(new PropertySpec[]{propSpec});
        pfc.setObjectSet(new ObjectSpec[]{objSpec});

        // The filter is created with partial updates enabled, so checkForUpdates reports changes
        // to latestPage rather than full object contents.
        eventPropertyCollector =  sc.getServiceInstance().getPropertyCollector();
        eventPropertyFilter = eventPropertyCollector.createFilter(pfc, true);
        eventCheckoutVersion  = "";
       
    }

    /**
     * Method constructs EventFilter for particular event types and creates time frame for the filter

     */
    private EventFilterSpec constructEventFilter(){

        EventFilterSpec eventFilter       = new EventFilterSpec();
        eventFilter.setType(VIEventUtil.getEventTypes());
        EventFilterSpecByTime timeFilter  = new EventFilterSpecByTime();

        Calendar    beginTime  = Calendar.getInstance();
        // On the first build the window starts at the server's current time, so older events are
        // not reported; after a session change it restarts at the creation time of the last
        // processed event.
        if(lastVIEventTime == -1){
            lastVIEventTime =  VIEventUtil.getVIServerTime(hostAddress).getTimeInMillis();
        }
        beginTime.setTimeInMillis(lastVIEventTime);
        OpManagerLogger.printLog(4, "[vimonitor.info] EventFilter created Time : "+beginTime.getTime().toString());  
        timeFilter.setBeginTime(beginTime);
        eventFilter.setTime(timeFilter);
        return eventFilter;
    }


    /**
     * destroyEventCollector - Destroys the created property filter
     *
     */
    private void destroyEventCollector(){
        // A failure to destroy the filter is only logged, so a rebuild or delete still goes on.
        if(eventPropertyFilter != null){        
			try {
				eventPropertyFilter.destroyPropertyFilter();
			} catch (RemoteException re) {
				OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured on destroying vmware event monitor for : "+hostAddress,re);
			}  
        }    
 	}


    /**
     * processEventCheckout - Extracts module events checkout into OpManager separate list
     * 
     * @param updateSet :: Contains events checkout for various modules
     * 
     */
    private void processEventCheckout(UpdateSet updateSet, boolean isNewSession){

        ArrayList<Event>    eventList	   = new ArrayList<Event>();
        //checking for whether the EventHistoryCollector object is available in the updateset
        for(PropertyFilterUpdate proFil : updateSet.getFilterSet() ) {
            for(ObjectUpdate objUpdate : proFil.getObjectSet()) {
                // Any object update of another type ends processing at once, and events already
                // gathered in this call are not converted.
                if(!objUpdate.getObj().getType().equals("EventHistoryCollector")){
                    OpManagerLogger.printLog(1, "[vimonitor.info] New object update type received on event checkout :"+objUpdate.getObj().getType()+" : device : "+hostAddress);
                    return;
                }

                ObjectUpdateKind objUpdKind =    objUpdate.getKind();
                // Only enter, leave and modify updates are read; within them only add or assign
                // changes with a non-null value contribute events.
                if(objUpdKind == ObjectUpdateKind.enter || objUpdKind == ObjectUpdateKind.leave || objUpdKind == ObjectUpdateKind.modify) {
                   for(PropertyChange proChange : objUpdate.getChangeSet()) {
                        Object value        = proChange.getVal();
                        PropertyChangeOp op = proChange.getOp();

                        if(value == null || (op != PropertyChangeOp.add && op != PropertyChangeOp.assign)) {
                            continue;
                        } 
                        Event[] eventArray = null;
                        // latestPage changes arrive as an ArrayOfEvent, whose events are appended
                        // in array order; a single Event value is appended on its own.
                        if (value instanceof ArrayOfEvent) {
                            ArrayOfEvent aoe = (ArrayOfEvent) value;
                            eventArray = aoe.getEvent();
                            if (eventArray != null) {
                                for (Event event : eventArray) {
                                    eventList.add(event);
                                }
                            }
                        }
                        else if (value instanceof Event) {
                            eventList.add((Event) value);
                        }
                    }         
                }
            }
        }

        if(eventList.size() > 0){
            VIEventUtil.convertVIEventsToOpManager(eventList, hostAddress, agentMOName);
            // Remember the last processed event
            Event lastEvent = eventList.get(eventList.size()-1);
            lastVIEventTime = lastEvent.createdTime.getTimeInMillis();
            lastVIEventKey  = lastEvent.key;
        }
    }


    /**
     * removeProcessedEvents - Removes already processed events from the list
     * 
     * @param eventList :: list to be pruned
     * 
     */
    private void removeProcessedEvents(ArrayList<Event> eventList){                
        // Drops events whose key is lower than lastVIEventKey; an event with a key equal to it is
        // kept.
        Iterator<Event> iter = eventList.iterator();
        Event event;
        while(iter.hasNext()){
            event = iter.next();
            if(event.key < lastVIEventKey){
                OpManagerLogger.printLog(1,"[vimonitor.info] Removed already processed Event : key -> "+event.key+", Name -> "+event.getClass().getSimpleName()+", Host -> "+hostAddress);
                iter.remove();
            }
        }
    }
}
