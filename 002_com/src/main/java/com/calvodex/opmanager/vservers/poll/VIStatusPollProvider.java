/*
 * Checks whether the host or vCenter behind a managed virtual entity still answers, and keeps that
 * reachability in the database. collectData uses the first PolledData to look up the entity's
 * properties, picks the host or vCenter DNS name as the target, builds a VIStatusPollRequest for
 * the entity name with average CPU and memory usage, and sends it asynchronously through
 * VMWareRequestServer. The anonymous listener then compares the reported connect status with the
 * stored status and missed-poll count, disables or re-enables the device's VIWebService polled
 * data at the threshold, raises an event for those transitions unless alarms are suppressed, and
 * saves the new status and count through StoreData.updateStatus.
 */
package com.calvodex.opmanager.vservers.poll;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntity;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntityInfo;
import com.calvodex.opmanager.vservers.poll.vmware.VIServiceResponseEvent;
import com.calvodex.opmanager.vservers.poll.vmware.VIServiceResponseListener;
import com.calvodex.opmanager.vservers.poll.vmware.VIStatusPollRequest;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** This class is used to just poll for the status(alive/dead) of the resource
 * 
 */
public class VIStatusPollProvider implements ProtocolProvider {

    @Override
    public void collectData(Vector polledDataVec) 
    {
        // An empty vector is ignored; otherwise only element 0 is polled, even when more are
        // passed.
        int polledDataSize = polledDataVec.size();
        String agentDnsName = null;
        String agentMoName = null;
        if(polledDataSize == 0) {
            return;
        }
        PolledData pd = (PolledData)polledDataVec.get(0);
        // Here the community field carries the entity type, and the agent is compared with the
        // host's managed-object name below.
        String entityType = pd.getCommunity();
        agentMoName = pd.getAgent();
        List entityList = VMMonitorDBUtil.getPropsForEntityID(entityType, pd.getName());
        Map entityProps = null;
        // Only the first property row is used; with no rows entityProps stays null and the poll is
        // dropped below.
        if(entityList.size() > 0) {
            entityProps = (HashMap)entityList.get(0);
        }
        String entityName = null;
        if(entityProps != null) {
            entityName = (String)entityProps.get("ENTITY_NAME");
            if(agentDnsName == null) {
                String vhostMO = (String)entityProps.get("VHOST_MONAME");
                // If the poll's agent is the host's own managed object, compared ignoring case,
                // the request targets the host's DNS name; otherwise it targets the vCenter's.
                if (vhostMO.equalsIgnoreCase(pd.getAgent())) {
                    agentDnsName = (String)entityProps.get("VHOST_DNSNAME");
                } else {
                    agentDnsName = (String)entityProps.get("VCENTER_DNSNAME");
                }
            }
        }
        if(entityName == null) {
            // A clone is logged with the community entry removed, leaving the PolledData's own
            // properties unchanged.
            Properties pr = (Properties)pd.getProperties().clone();
            pr.remove("community");
            OpManagerLogger.printErr(1, "[vimonitor.exception] Performance poll rejected in reason with no entity props for the PD : "+pr, null);
            return;
        }
        String isManaged = (String)entityProps.get("MANAGED");
        String moName = (String)entityProps.get("NAME");
        // Only the exact string "false" skips the poll; a missing MANAGED value lets it go ahead.
        if ("false".equals(isManaged)) {
            OpManagerLogger.printLog(1, "[vimonitor.info] VI Status poll rejected for unManaged device : "+moName+" : entity : "+entityName+" : type : "+entityType);
            return;
        }
        VIPollEntityInfo entityInfo = new VIPollEntityInfo();
        VIPollEntity entity = new VIPollEntity(entityName,entityType);
        entity.setEntityPropPath("name");
        entity.setPerformanceProp("cpu.usage.average");
        entity.setPerformanceProp("mem.usage.average");
        entityInfo.addEntity(entity);
        entityInfo.setPollData(pd);
        VIStatusPollRequest perfRequest = new VIStatusPollRequest();
        perfRequest.setTargetDevice(agentDnsName);
        perfRequest.setVIEntityInfo(entityInfo);
        perfRequest.setTargetMOName(agentMoName);
        // Called with the reply to the asynchronous request; collectData returns right after
        // sending, so all status bookkeeping happens here.
        VIServiceResponseListener resultListener = new VIServiceResponseListener() {
            
            @Override
            public void setResult(VIServiceResponseEvent evt) {
                evt.getResult();
                String devName = evt.getDeviceName();

                StoreData dataStore = new StoreData();
                
                // The below code handles the status of a device to 
                // enable or disable the poll and also to generate events.
                
                // Connect status value indicating a missed status poll
                final int DEVICE_UNREACHABLE = 1;
                
                // The threshold value for the poll cycles required
                // for auto enable or disable the poll
                final int MAX_SPOLLMISSED_COUNT = 2;
                
                // Reads the previously stored connect status and missed-poll count so this reply
                // can be compared with them.
                Map hostConnectStatus = VMMonitorDBUtil.getVHostWebServiceStatus(devName);
                int prevConnectStatus = (Integer)hostConnectStatus.get("WEBSERVICE_CONNECTSTATUS");
                int spollMissCount = (Integer)hostConnectStatus.get("SPOLLMISSED_COUNT");
                int curConnectStatus = evt.getServerConnectStatus();
                    
                // Example: stored reachable with count 0; an unreachable reply changes state, so
                // the count becomes 1 and nothing else happens; the next unreachable reply is no
                // change, so the count becomes 2, polling is disabled and a critical event is
                // prepared; a later reachable reply finds count 2, re-enables polling with a clear
                // event and resets the count to 0.
                int tempPollMissCount = spollMissCount;
                // -1 means no event this cycle; only the disable and re-enable transitions set a
                // severity.
                int severity = -1;
                String errorMsg = "";
                
                if(curConnectStatus != prevConnectStatus) // State is changed
                {
                    if (curConnectStatus == DEVICE_UNREACHABLE)
                    {
                        // device state is changed to Unreachable
                        // increment the missed poll cycle count
                        ++tempPollMissCount;
                    }
                    else
                    {
                        // device state is changed to Reachable:
                        // if the poll was disabled already, enable it again,
                        // and reset the missed poll cycle count to ZERO
                        if (tempPollMissCount == MAX_SPOLLMISSED_COUNT)
                        {
                            OpManagerLogger.printLog(1, "[vimonitor.info] VI STATUS POLL : connection alive, enabling polled data for device : " + devName);
                            
                            List<String> dnsNamesList = new ArrayList<String>();
                            dnsNamesList.add(devName);
                            VIEntityUtil.activateVIPolledData(dnsNamesList,null,"VIWebService",Boolean.TRUE.booleanValue());
                            
                            // generate event for the 'Reachable' state
                            errorMsg = NmsUtil.GetString("vimonitor.webservice.message.up");
                            severity = OpManagerUtil.getInstance().getClearSeverity();
                        }
                        // Any change back to reachable resets the count; below the threshold this
                        // happens with no event and no re-enabling, since polling was never
                        // disabled.
                        tempPollMissCount = 0;
                    }
                }
                else // no state change
                {
                    if(curConnectStatus == DEVICE_UNREACHABLE)
                    {
                        // Once the count reaches the threshold it stops rising, so further
                        // unreachable replies do not repeat the disable or the event.
                        if(tempPollMissCount!=MAX_SPOLLMISSED_COUNT) // the poll is not disabled yet
                        {
                            ++tempPollMissCount;
                            if(tempPollMissCount==MAX_SPOLLMISSED_COUNT) // threshold reached in this cycle
                            {
                                OpManagerLogger.printLog(1, "[vimonitor.exception] VI STATUS POLL : poll missed, going to disable polled data : " + devName);

                                // device is still unreachable after the allowed poll misses,
                                // hence disable the poll and generate an event for the state change
                                List<String> dnsNamesList = new ArrayList<String>();
                                dnsNamesList.add(devName);
                                VIEntityUtil.activateVIPolledData(dnsNamesList,null,"VIWebService",Boolean.FALSE.booleanValue());
                                VMWareRequestServer.removeQueuedRequest(devName);
                                severity = OpManagerUtil.getInstance().getCriticalSeverity();
                                errorMsg = NmsUtil.GetString("vimonitor.webservice.message.down");
                            }
                        }
                    }
                }
                
                // Generate the event only when the device is not in suppression state
                boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(devName);
                // Suppression blocks only the event; the enable or disable above and the status
                // save below still happen.
                if(severity != -1 && !isAlarmSuppressed)
                {
                    String deviceMOName = evt.getDeviceMOName();
                    // Down and up events for one device use this same entity string, so both apply
                    // to one web-service status entity.
                    String entity = "General Events_"+deviceMOName+"_WebServiceStatus";
                    String alarmCode = "GENERAL";
                    String displayName = OpManagerDBUtil.getInstance().getDisplayName(deviceMOName);
                    OpManagerServerUtil.generateEvent(deviceMOName, severity, entity, "VirtualDevice", errorMsg, alarmCode,displayName, "HostSystem");
                }
                // Saved on every reply, even with no change, so the next comparison starts from
                // this reply's status and count; updateStatus also stamps the current time.
                dataStore.updateStatus(devName, curConnectStatus,tempPollMissCount);
            }
        };
        perfRequest.setResultListener(resultListener);
        VMWareRequestServer.sendAsyncSPollRequest(perfRequest);
    }
}
