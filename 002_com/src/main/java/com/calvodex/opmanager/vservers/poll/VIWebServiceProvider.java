/*
 * Turns one batch of polled-data entries for a single agent into one asynchronous performance
 * request for the VMware request server. collectData reads each entry's entity properties from the
 * database once per type and name. It then builds a poll entity for each entry, plus a threshold
 * record when alarms apply, and gathers the database rows keyed by entity. The request carries an
 * anonymous listener that, when the response arrives, stores the returned template objects and
 * checks them against the collected thresholds. Before sending, it waits while the server's
 * request queue is at its controllable size and drops the request if the wait runs out; three
 * static flags keep the queue messages to one per state change across all calls.
 */
package com.calvodex.opmanager.vservers.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.calvodex.opmanager.vservers.poll.vmware.VIMonitorURLStreamHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntity;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntityInfo;
import com.calvodex.opmanager.vservers.poll.vmware.VIServicePerfRequest;
import com.calvodex.opmanager.vservers.poll.vmware.VIServiceResponseEvent;
import com.calvodex.opmanager.vservers.poll.vmware.VIServiceResponseListener;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 *  VIWebServiceProvider takes care of all the polls (performance metrics) belonging to the ESX.
 **/
public class VIWebServiceProvider implements ProtocolProvider {

    /**
     * Static, so shared by every instance and call: true lets the next queue-full message be
     * logged; it is cleared after that message and set again once a request is sent after the
     * queue drains.
     */
    private static boolean queueLimitExceedLog = true;
    /**
     * True only between a queue-full message and the next send, which is when the queue-recovered
     * message is logged and the other two flags are re-armed.
     */
    private static boolean queueLimitControlledLog = false;
    /**
     * Allows one discard message; it is set back to true only when a request is sent after a
     * queue-full episode.
     */
    private static boolean queueEliminationLog = true;

    public VIWebServiceProvider(){
        super();
    }

    /**
     * The first entry supplies the poll period and agent name for the whole batch, so all entries
     * are expected to share them. An empty vector is logged and nothing is sent. A single
     * unmanaged device or orphaned VM in the batch ends the call, so entities already gathered are
     * not polled either.
     */
    @Override
    public void collectData(Vector polledDataVec){
        int pollInterval = 20; // default poll interval
        int polledDataSize = polledDataVec.size();
        String agentDnsName = null;
        String agentMoName = null;

        if(polledDataSize > 0) {
            PolledData pd = (PolledData)polledDataVec.get(0);
            pollInterval = pd.getPeriod();
            agentMoName = pd.getAgent();
        } else {  // no data to process
            OpManagerLogger.printLog(1,"[vimonitor.exception] VIWebServiceProtocolprovider exception empty polled data vector!!!");
            return;
        }

        VIPollEntityInfo entityInfo = new VIPollEntityInfo();
        List thresholdElements = null;

        Map entityPropsTempCache = new HashMap();
        String agentVersion = null;
        Map<String,Map> deviceDBProp = new HashMap(30);

        Enumeration en = polledDataVec.elements();
        while(en.hasMoreElements()){
            PolledData pd = (PolledData)en.nextElement();

            String pdName = pd.getName(); // entity id
            //skip wrong pd calls if any
            if(pdName.indexOf("VMware-") != -1){
                OpManagerLogger.printLog(1, "[vimonitor.exception] wrong pd call in old provider ::"+pd.getName()+":pd.getParentObj():"+pd.getParentObj());
                DataCollectionAudit.getInstance().logFailure(pd, "Calling wrong provider-VIWebServiceProvider");
                continue;
			}

            // Every entry that gets past the name check is also recorded in the audit with the
            // older-monitoring note, passing true and 34.
            DataCollectionAudit.getInstance().logFailure(pd, "Older way of monitoring is being used", true, 34);

            String entityType = pd.getCommunity();
            String entityPropPath = pd.getOid(); //entity property path
            String perfManager = pd.getSnmpVersion();

            //code to avoid multiple fetching for pds which are available for same entity ID
            String tempKey = entityType + pdName;
            // An empty lookup is cached as null, so a second entry for the same type and name
            // neither queries again nor passes the null check below; for example type
            // VirtualMachine and name 42 share the key VirtualMachine42.
            if(!entityPropsTempCache.containsKey(tempKey)){
                List entityPropsList = VMMonitorDBUtil.getPropsForEntityID(entityType, pdName);
                if(entityPropsList.isEmpty()){
                    entityPropsTempCache.put(tempKey, null);
                } else {
                    entityPropsTempCache.put(tempKey, (HashMap)entityPropsList.get(0));
                }
            }

            Map entityProps = (HashMap)entityPropsTempCache.get(tempKey);
            if(entityProps == null) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Performance poll rejected in reason with no entity props for the PD : "+pd.getKey()+" : Type : "+entityType, null);
                continue;
            }

            // Only the first entry with properties sets the target address: the host's DNS name
            // when the host's MO name matches the agent ignoring case, otherwise the
            // VCENTER_DNSNAME column.
            if(agentDnsName == null){
                String vhostMO = (String)entityProps.get("VHOST_MONAME");
                if(vhostMO.equalsIgnoreCase(pd.getAgent())) { //agent device is the VHost
                    agentDnsName = (String)entityProps.get("VHOST_DNSNAME");
                } else { // agent device is VC - VCENTER
                    agentDnsName = (String)entityProps.get("VCENTER_DNSNAME");
                }
            }

            String isManaged = (String)entityProps.get("MANAGED");
            String moName = (String)entityProps.get("NAME");
            String entityName = (String)entityProps.get("ENTITY_NAME");
            // Returns rather than continues, so the whole batch is dropped.
            if("false".equals(isManaged)){
                OpManagerLogger.printLog(4,"[vimonitor.info] Performance poll rejected for unManaged device : "+moName+" : entity : "+entityName+" : type : "+entityType);
                return;
            }

            //orphaned VM marked for deletion : MARKED_FOR_DELETE column = 1
            if(entityType.equals("VirtualMachine")){
                // A MARKED_FOR_DELETE value of 1 drops the whole batch the same way; null or any
                // other value lets the entry through.
                Integer orphanedVM = (Integer)entityProps.get("MARKED_FOR_DELETE");
                if(orphanedVM != null && orphanedVM.intValue() == 1){
                    OpManagerLogger.printErr(4,"[vimonitor.exception] Performance poll rejected for orphaned VM : "+pd.getKey(),null);
                    return;
                }
            }

            // The version likewise comes from the first entry that has properties.
            if(agentVersion == null){
                agentVersion = (String)entityProps.get("VHOST_VERSION");
            }

            VIPollEntity entity = new VIPollEntity(entityName,entityType);
            // The snmpVersion field carries the kind of path: PerfMgr marks the OID as a
            // performance metric, and any other value, null included, treats it as an entity
            // property path.
            if(perfManager!=null && perfManager.equals("PerfMgr")){
                entity.setPerformanceProp(entityPropPath);
            } else {
                entity.setEntityPropPath(entityPropPath);
            }
            entityInfo.addEntity(entity);

            Vector thresholdNames = pd.getThresholdNames();
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(moName);
            Long moID = (Long)entityProps.get("MOID");

            // Threshold records are made only when the entry has threshold names and its device is
            // not in alarm suppression; the vector is cloned so later changes to the polled data's
            // own vector do not reach the request.
            if(thresholdNames.size() > 0 && !isAlarmSuppressed) {               
                HashMap threshMap = new HashMap(5);
                threshMap.put("THRESHOLDNAMES", thresholdNames.clone());
                threshMap.put("ENTITY_ID", pdName);
                threshMap.put("MO_ID", moID); //entity id
                threshMap.put("NAME", moName);//entity name
                threshMap.put("DISPLAYNAME", entityProps.get("DISPLAYNAME"));
                if(thresholdElements == null){
                    thresholdElements = new ArrayList(5);
                }
                thresholdElements.add(threshMap);
            }

            // Several entries for the same entity share one key, so the first entry's properties
            // are kept.
            String dbPropsKey = VMWareAPIUtil.getEntityUniqueKey(entityType, entityProps);
            if(!deviceDBProp.containsKey(dbPropsKey)){
                deviceDBProp.put(dbPropsKey, entityProps);
            }

        }

        VIServicePerfRequest perfRequest=new VIServicePerfRequest();
        perfRequest.setTargetDevice(agentDnsName);
        perfRequest.setTargetMOName(agentMoName);
        perfRequest.setInterval(pollInterval);
        perfRequest.setVIEntityInfo(entityInfo);
        perfRequest.setAgentVersion(agentVersion);
        perfRequest.setDeviceDBProp(deviceDBProp);

        if(thresholdElements != null){
            perfRequest.setThresholdElements(thresholdElements);
        }

        //this is the key to save data : As this listener belong to the request fired by this pd, it would make changes to self rather than updating in PD instance variable 
        VIServiceResponseListener resultListener= new VIServiceResponseListener() {
            @Override
            public void setResult(VIServiceResponseEvent evt){
            	long curTime = System.currentTimeMillis();
                List<DefaultTemplateObject> templateObjList = evt.getTemplateObjectList();
                if(templateObjList != null){
                    StoreData dataStore = new StoreData();
                    Map deviceDBProp = (Map)evt.getData(1);
                    // The store's result is used only for the log line below.
                    DataStoreResultEvent storeResult = dataStore.update(templateObjList, 3, deviceDBProp);
                    
                    List thresholdElements = evt.getThresholdElements();
                    if(thresholdElements != null){
                        // Thresholds are checked after storing, whether or not the store
                        // succeeded.
                        VIThresholdUtil.checkAgainstThresholds(thresholdElements,templateObjList);
                    }

                    boolean success = storeResult.getResult();
                    OpManagerLogger.printLog(4,"[vimonitor.info] Stats collection for Entities completed : status -> !!! "+success+" for "+ evt.getDeviceName() + " @ " + VIWebServiceProvider.printTime(curTime));
                } else {
                    OpManagerLogger.printLog(4,"[vimonitor.info] Stats collection for Entities completed with empty data for " + evt.getDeviceName() + " @ " + VIWebServiceProvider.printTime(curTime));
                }
            }
        };
        
        perfRequest.setResultListener(resultListener);
        
        // Waits in 10 ms steps while the queue holds at least the controllable number of requests.
        // The counter starts at 3000 and is decremented before each check, so the wait gives up on
        // the 3000th pass after 2999 waits, about 30 seconds plus scheduling time.
        int controllableRunnableSize = VMWareRequestServer.controllableRunnableSize;
        boolean taskNotExpired = Boolean.TRUE;
        int expireLoopCount = 3000; 
        
        while(VMWareRequestServer.getCurrentRequestQueueSize() >= controllableRunnableSize){
            if(--expireLoopCount <= 0){
                taskNotExpired = Boolean.FALSE;
                break;
            }
            if(queueLimitExceedLog){
                queueLimitExceedLog = Boolean.FALSE;
                queueLimitControlledLog = Boolean.TRUE;
                OpManagerLogger.printErr(1,"[vimonitor.exception] VIMON_POLL no more data collection tasks are allowed till the pending tasks reach controllable limit - "+controllableRunnableSize+" : agent device : "+agentDnsName+" : entity names : "+entityInfo.getAllEntityNames(),null);
            }
            try {
                // An interruption is ignored and the loop goes on.
                waitAndIntimate(10);
            } catch (InterruptedException e) {}
            
            // Shutdown ends the wait without marking the task expired, so the request is still
            // sent below.
            if(VIMonitorURLStreamHandler.shutdown){
                break;
            }
        }
        
        // A send that follows a logged queue-full episode logs the recovery and re-arms the full
        // and discard messages.
        if(taskNotExpired){
            if(queueLimitControlledLog){
                queueLimitExceedLog = Boolean.TRUE;
                queueEliminationLog = Boolean.TRUE;
                queueLimitControlledLog = Boolean.FALSE;
                OpManagerLogger.printErr(1,"[vimonitor.exception] VIMON_POLL Data collection queue under controllable limit - "+VMWareRequestServer.getCurrentRequestQueueSize()+" : agent device : "+agentDnsName+" : details : "+entityInfo.getAllEntityNames(),null);
            }
            VMWareRequestServer.sendAsyncPerfRequest(perfRequest);
        } else {
            if(queueEliminationLog){
                queueEliminationLog = Boolean.FALSE;
                OpManagerLogger.printErr(1,"[vimonitor.exception] VIMON_POLL DATA COLLECTION TASK DISCARDED, will continue till queue reach controllable limit!!!. Task queue reached maximum limit. Queue size : "+VMWareRequestServer.getCurrentRequestQueueSize()+" : agent device : "+agentDnsName+" : details : "+entityInfo.getAllEntityNames(),null);
            }
        }
    }
    
    /**
     * Synchronized because wait needs this object's monitor; no notify call appears in this class,
     * so each call normally sleeps for the full timeout, and the result is always false.
     */
    protected synchronized boolean waitAndIntimate(long milli) throws InterruptedException{
        this.wait(milli);
        return false;
    }    
    
    /**
     * Formats the time only to log it; callers concatenate the returned Timestamp into their
     * messages, so those show its default string form. KK gives hours 0 to 11 and aaa the AM/PM
     * marker.
     */
    static Timestamp printTime(long millis) { 
    	Timestamp date = new Timestamp(millis); 
    	String s = null; 
    	DateFormat df = new SimpleDateFormat("yyyy MMM d, KK:mm:ss aaa"); 
    	s = df.format(date); 
    	OpManagerLogger.printLog(4,"[vimonitor.info] print date >> "+s); 
    	return date; 
    }
}
