/*
 * Filters events and alarms to carry out a per-source suppression scheme. The alarm filter drops
 * alarms whose entity ends in "_suppressEvent". The event filter finds the event filter registered
 * under the event's source name, reads the suppress interval from the name of its first action,
 * and records in the static suppressInfo table when suppression began for each source. Events
 * inside the interval are dropped. An "_enableEvent" entity ends suppression, and an ordinary
 * event after the interval deletes the filter. init must run before filter(Event), because
 * suppressInfo starts out null. When the server role is 1, both filters return their input
 * unchanged.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventFilterAPI;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Filter for events and alarms that drops events of a source
 * while its suppress interval is active.
 */
public class OpManagerActionHandler implements FilterClient {

     /**
      * Both APIs are fetched on first use and kept in static fields shared by all instances.
      */
     private static EventFilterAPI eventFilterAPI=null;
     private static EventAPI eventAPI=null;
    FilterObject[] filterObject=null;
    com.adventnet.me.opmanager.server.FilterAction[] filterAction=null;
    /**
     * Source name to the start time of its suppression, stored as a decimal string of the event
     * time; shared by all instances and created by init.
     */
    private static Hashtable suppressInfo=null;
       
    public Alert filter (Alert alt) {

        if (NmsUtil.getServerRole() == 1)
            return alt;

        
        NmsLogMgr.EVENTUSER.log("AF - alarmFilterAction executed : "+ alt.getProperties(), 4);
        if(alt.getEntity().endsWith("_suppressEvent"))
        {
           return null; 
        }
        
        return alt;
    }

    
    public Event filter(Event evt)
    {
        if (NmsUtil.getServerRole() == 1)
        {
            return evt;
        }
        Event tempEvt=null;
        NmsLogMgr.EVENTUSER.log("EF - alarmFilterAction executed : "+ evt.getProperties(), 4);
        filterObject=new FilterObject[1];
        String[] filterName=new String[1];
        // The event's source name doubles as the name of the event filter to look up and delete.
        filterName[0]=evt.getSource();
        if(eventFilterAPI==null)
        {
         eventFilterAPI = (EventFilterAPI) NmsUtil.getAPI("EventFilterAPI");
        }
        try {
            filterObject = eventFilterAPI.getFilters(filterName);
        } catch (Exception e) {
            OpManagerLogger.printLog(4," line no:44 Exception while getting from  event.Filter for "+filterName[0]+" = "+e);
        }
        filterAction = filterObject[0].actions;
        Properties actionProps = filterAction[0].getProperties();
        if(suppressInfo.size()>0)
        {
            if(suppressInfo.containsKey(filterName[0]))
            {
                String actionName = (String)actionProps.get("name");
                // The interval is the part of the action name after the source name. Example:
                // source "router1" with action name "router160000" gives 60000.
                long suppressInt=Long.parseLong(actionName.substring(filterName[0].length(),actionName.length()));
                long startTime=Long.parseLong((String)suppressInfo.get(filterName[0]));
                long newEvtTime = evt.getTime();
                // An enable event lifts suppression at once and is passed on; the event filter
                // itself is left in place.
                if(evt.getEntity().endsWith("_enableEvent"))
                {
                    suppressInfo.remove(filterName[0]);
                    OpManagerLogger.printLog(4,filterName[0]+" is removed from hashtable");
                    return evt;  
                }
                
                // Example: start 1000, interval 60000, an ordinary event at 70000 gives 69000,
                // which exceeds the interval, so the filter is deleted. The event is passed on
                // only if deleteFilters reports success; otherwise it is dropped.
                if(((newEvtTime-startTime)>suppressInt)&&(!evt.getEntity().endsWith("_suppressEvent")))
                {
                  boolean flag=false;
                  try
                  {
                   flag = eventFilterAPI.deleteFilters(filterName);
                   suppressInfo.remove(filterName[0]);
                   OpManagerLogger.printLog(4,filterName[0]+" is removed from hashtable");
                  }
                 catch(Exception e)
                   {
                    OpManagerLogger.printLog(4,"Exception while deleting alertFilter after time interval is over for "+filterName[0]+" = "+e);
                   }
                  if(flag)
                  {
                      OpManagerLogger.printLog(4,"filter removed successfully after the time interval");
                      return evt;
                  }
                   else
                   {
                       return null;
                   }
                }
                else if(((newEvtTime-startTime)<suppressInt)&&evt.getEntity().endsWith("_suppressEvent"))
                {
                    suppressInfo.put(filterName[0],Long.toString(newEvtTime));
                    return evt;
                }
                else if(((newEvtTime-startTime)>suppressInt)&&evt.getEntity().endsWith("_suppressEvent"))
                {
                    suppressInfo.put(filterName[0],Long.toString(newEvtTime));
                    return evt;
                }
             else if((newEvtTime-startTime)<suppressInt)
                   return null;
                else
                {
                    return null;
                }
              }
            else
            {
                // No entry yet for this source: a suppress event opens a window starting at its
                // own time.
                if(evt.getEntity().endsWith("_suppressEvent"))
                {
                    suppressInfo.put(filterName[0],Long.toString(evt.getTime()));
                    return evt;
                }
                 // Otherwise the latest stored suppress event for the source sets the start time;
                 // if there is none, this event is dropped.
                 tempEvt = getSuppressEventFromDB(evt);
                if(tempEvt == null)
                {
                    return null;
                }
                else
                {
                    suppressInfo.put(filterName[0],Long.toString(tempEvt.getTime()));
                    // The recursive call now finds the source in the table and takes the interval
                    // branch above.
                    tempEvt = filter(evt);
                    return tempEvt;
                   
                }  
            }
        }
        else
        {
            // Same handling as when the source is absent from a non-empty table; after the put,
            // the recursive call sees a non-empty table.
            if(evt.getEntity().endsWith("_suppressEvent"))
                {
                    suppressInfo.put(filterName[0],Long.toString(evt.getTime()));
                    return evt;
                }
             tempEvt = getSuppressEventFromDB(evt);
            if(tempEvt == null)
            {
                return null;
            }
            else
            {
                suppressInfo.put(filterName[0],Long.toString(tempEvt.getTime()));
                tempEvt = filter(evt);
                return tempEvt;
            }
        }
        
    }

    /**
     * Queries stored events with entity source + "_suppressEvent" and returns the one with the
     * greatest time, keeping the earlier one on a tie. It returns null when there are none or the
     * query throws. Reassigning evt inside does not change the caller's event.
     */
    private Event getSuppressEventFromDB(Event evt)
    {
        Event tempEvent = null;
        try
        {
           
             if(eventAPI==null)
              eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
              String entity = evt.getSource();
               
              Properties p=new Properties();
              p.put("entity",entity+"_suppressEvent");
              Vector v = eventAPI.getObjects("Event",p);
              boolean firstTime = true;
              for(Enumeration e = v.elements();e.hasMoreElements();)
                {
                    evt = (Event)e.nextElement();
                    if(tempEvent != null)
                    {
                        if(evt.getTime() > tempEvent.getTime())
                            tempEvent = evt;
                    }
                    if(firstTime)
                    {
                        tempEvent = evt;
                        firstTime = false;
                    }
                }
            }
            catch(Exception e)
                {
                    OpManagerLogger.printLog(4,"Exception while accessing eventDB "+e);
                    e.printStackTrace();
                }
                return tempEvent;
        }
    
    public void init() {

        // Creates the table only once; later calls keep existing entries.
        if (suppressInfo == null) {

            suppressInfo  =new Hashtable();
        }
    }
}
