/*
 * Tracks whether each agent still reports, and turns status changes into stored agent states and
 * topology events. The run loop wakes each minute, after a first five-minute delay. It reads agent
 * devices with their last update time and stored status from AgentDetailsUtil. For each agent
 * whose computed severity differs from the stored one, it starts a thread that calls
 * updateAgentStatus. updateAgentStatus can also be called directly with an AgentConstants status;
 * it maps the status to a severity and an agent state, stores the state, and raises an AGENT_UP or
 * AGENT_DOWN event on the device's managed object.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class AgentStatusHandler implements Runnable{
    private static AgentStatusHandler handler = null;
    /**
     * Threshold in seconds; the constructor multiplies it by AGENT_CONNECTIONLOSS_RETRY_COUNT, so
     * the default count of 2 gives 600 seconds.
     */
    private long period= 5*60;
    private static AlertAPI alertApi=null;
    private boolean isFirstStart=true;
    /**
     * topoApi and eApi are static and fetched lazily inside updateAgentStatus, because that static
     * method can run before any instance exists.
     */
    private static TopoAPI topoApi= null;
    private static EventAPI eApi=null;
    private static boolean isRunnable=true;
    /** Whether agent devices are status-polled through their agent (the data collector skips them when off). */
    public static boolean isAgentDevStatusAllowed=true;

    public static synchronized AgentStatusHandler getInstance(){
        if(handler == null){
            handler = new AgentStatusHandler();
        }
        return handler;
    }

    private AgentStatusHandler(){
        AgentLogger.printLog(3,"AgentStatusHandler started....................");
        String retry = NmsUtil.getParameter("AGENT_CONNECTIONLOSS_RETRY_COUNT");
        isRunnable=true;
        if(retry == null){
            retry="2";
        }
        // A non-numeric retry parameter makes parseLong throw here, so getInstance fails.
        this.period = this.period*Long.parseLong(retry);
        if(alertApi == null){
            alertApi = (AlertAPI)NmsUtil.getAPI("AlertAPI");
        }
        if(topoApi == null){
            topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        }
        AgentLogger.printLog(3," alertApi:"+alertApi+"  topoApi:"+topoApi);
    }

    public void run(){
        while(true){
            if(!isRunnable){
               break;
           }
            try{
                // On the first pass the five-minute delay comes before the one-minute sleep, so
                // the first check runs six minutes after start.
                if(this.isFirstStart){
                    Thread.sleep(5*60*1000);
                    isFirstStart=false;
                }
                AgentLogger.printLog(4,"AgentStatusHandler : going to sleep for 1 minutes....................");
                Thread.sleep(1*60*1000);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                long currentTime = 0,monCommunicationInterval = 0;
                // period is in seconds, so it is passed here in milliseconds; each entry is read
                // below for AGENTKEY, LASTUPDATEDTIME, STATUS and DEVICENAME.
                Vector vec = AgentDetailsUtil.getLastStatusUpdateTimeForAllAgentDevices(period*1000);
                if(vec.size()==0){
                    continue;
                }
                int currentSeverity = 0;
                int previousSeverity=5;
                long monAgentLastUpdatedTime = 0;
                Iterator it = vec.iterator();
                while(it.hasNext()){
                    Properties prop = (Properties)it.next();
                    try{
                        final String agentKey = prop.getProperty("AGENTKEY");
                        monAgentLastUpdatedTime = Long.parseLong(prop.getProperty("LASTUPDATEDTIME"));
                        previousSeverity = Integer.parseInt(prop.getProperty("STATUS"));
                        final String deviceName = prop.getProperty("DEVICENAME");

                        currentTime = System.currentTimeMillis();
                        // Seconds since last contact. For example, with period 600 the limit is
                        // 660 s, period plus a 60 s margin; an agent last seen 700 s ago is over
                        // it and becomes AGENT_NOT_COMMUNICATED with severity 4.
                        monCommunicationInterval = (currentTime-monAgentLastUpdatedTime)/1000;
                        AgentLogger.printLog(4,"AgentStatusHandler : monitoring Agent Last ContactTime = "+new Date(monAgentLastUpdatedTime)+"	"+"prop:"+prop);
                        final String status;
                        if(monCommunicationInterval <= period+60){
                            status = "AGENT_COMMUNICATED";
                            currentSeverity=5;
                        }                        
                        else{
                            currentSeverity = 4;
                            status = "AGENT_NOT_COMMUNICATED";
                        }
                        // The stored STATUS is compared with 4 and 5, the numbers
                        // updateAgentStatus stores as agent state for these two statuses; an equal
                        // value means no change, so nothing is updated.
                        if(currentSeverity == previousSeverity){
                            continue;
                        }
                        // Each change runs on its own new thread, so the loop goes on to the next
                        // agent without waiting for the update.
                        Thread thread= new Thread(){                    
                            public void run(){
                                updateAgentStatus(agentKey,status,deviceName);
                            }
                        };
                        thread.start();
                        
                    }catch(Exception e){
                        // A bad row, such as a non-numeric time or status, is logged and skipped,
                        // and the remaining agents are still checked.
                        AgentLogger.printErr(3, "Exception while trying to find agent online status : agent prop = "+prop, e);
                        e.printStackTrace();
                        continue;
                    }                    
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Overload for callers that lack the device name; it looks the name up from the agent key.
     */
    public static void updateAgentStatus(String agentKey,String status){
        String deviceName = AgentDetailsUtil.getDeviceNameForAgentKey(agentKey);
        updateAgentStatus(agentKey, status, deviceName);
        }
     
    public static void updateAgentStatus(String agentKey,String status,String deviceName){
        try{
            int currentSeverity = 5;
            String errorMsg = null;
            int agentObjectState=5;
            // A null key or status does nothing; an unrecognised status keeps severity 5 and state
            // 5, with no message text.
            if(agentKey==null || status==null){
                return;
            }
            if(status.equals(AgentConstants.UNINSTALL)){
                currentSeverity=1;
                agentObjectState = 1;
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.uninstalled");
                // Uninstalling frees a license slot. For example, 11 agents against a license of
                // 10 gives 11 - 1 = 10, which is within the limit, so the exceeded flag is
                // cleared.
                if(AgentUtil.isLicenseLimitExceeds){
                    int currentCount = Integer.parseInt(AgentUtil.getAgentsCount()) - 1;
                    if(currentCount <= AgentUtil.currentLicenseCount){
                        AgentUtil.isLicenseLimitExceeds = false;
                    }
                }
            }
           else if(status.equals(AgentConstants.REINSTALLED)){
                currentSeverity=5;
                agentObjectState = 5;
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.reinstalled");
            }
            else if(status.equals(AgentConstants.DEVICE_DOWN)){
                currentSeverity=1;
                agentObjectState = 2;
                errorMsg=NmsUtil.GetString("webclient.agent.device.status.down");
            }
            else if(status.equals(AgentConstants.DEVICE_UP)){
            	currentSeverity=5;
                agentObjectState = 5;
                errorMsg=NmsUtil.GetString("webclient.agent.device.status.up");
            }
            else if(status.equals(AgentConstants.AGENT_DOWN)){
                currentSeverity=2;
                agentObjectState = 3;
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.down");
            }
            else if(status.equals(AgentConstants.AGENT_UP)){
            	currentSeverity=5;
                agentObjectState = 5;
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.up");
            }
            else if(status.equals(AgentConstants.AGENT_NOT_COMMUNICATED)){
                currentSeverity=3;
                agentObjectState = 4;
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.notcommunicating");
            }
            else if(status.equals(AgentConstants.AGENT_COMMUNICATED)){
                errorMsg=NmsUtil.GetString("webclient.agent.service.status.up");
                currentSeverity=5;
                agentObjectState = 5;
            }
            // The agent state is stored before the device checks, so it is saved even when no
            // device name or managed object is found.
            AgentDetailsUtil.updateAgentObjectStatus(agentKey, agentObjectState);
            if(deviceName==null || deviceName.equals("")){
                AgentLogger.printLog(3, "[AgentStatusHandler.java]::Returned without updating the AgentStatus because the deviceName is "+deviceName +" for agentKey "+agentKey);
                return;
            }
            if(topoApi==null){
                topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            ManagedObject mObj = topoApi.getByName(deviceName);
            if(mObj == null){
                return;
            }
            if(eApi==null){
                eApi=(EventAPI) NmsUtil.getAPI("EventAPI");
            }
            // Severity 5 always raises an AGENT_UP event; any other severity raises AGENT_DOWN,
            // subject to the checks below. Both events use the entity <device>_AGENT_STATUS, so up
            // and down events for one device share an entity.
            if(currentSeverity == 5){
                Properties ac = new Properties();
                ac.put("ALARMCODE", AgentConstants.AGENT_UP);
                ac.put("EVENTTYPE",   AgentConstants.AGENT_UP);
                Event evt = new Event();
                evt.setCategory(((OpManagerObject) mObj).getCategory());
                evt.setSource(mObj.getName());
                evt.setEntity(evt.getSource()+"_AGENT_STATUS");
                evt.setSeverity(currentSeverity);
                evt.setText(errorMsg);
                evt.setProperties(ac);
                evt.setTime(System.currentTimeMillis());
                eApi.addEvent(evt);
            }
            else
            if(currentSeverity != 5){
				Properties ac = new Properties();
                ac.put("ALARMCODE", AgentConstants.AGENT_DOWN);
                ac.put("EVENTTYPE", AgentConstants.AGENT_DOWN);
                Event evt = new Event();
                evt.setCategory(((OpManagerObject) mObj).getCategory());
                evt.setSource(mObj.getName());
                evt.setEntity(evt.getSource()+"_AGENT_STATUS");
                evt.setSeverity(currentSeverity);
                evt.setText(errorMsg);
                evt.setProperties(ac);
                evt.setTime(System.currentTimeMillis()); 
                boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(evt.getSource());
                int statusOfmObj = mObj.getStatus();
                int stateOfmObj = mObj.getState();
                // Skip the alarm for devices in maintenance (status 7), suppressed or disabled (state 2)
                if(statusOfmObj != 7 && !isAlarmSuppressed && stateOfmObj != 2){
                    eApi.addEvent(evt);
                }

               }

        }catch(Exception ex){
            AgentLogger.printErr(3, "Exception while trying to update the agent status : agentKey = "+agentKey, ex);
            ex.printStackTrace();
        }
    }

	/**
	 * Stops the loop at its next check and resets isFirstStart. Clearing handler makes the next
	 * getInstance build a new instance, whose constructor sets isRunnable to true again.
	 */
	public void shutDown(){
        try{
            if(isRunnable){
                isRunnable=false;
            }
            if(!isFirstStart){
            	isFirstStart=true;
            }
            if(handler!=null){
                handler = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
