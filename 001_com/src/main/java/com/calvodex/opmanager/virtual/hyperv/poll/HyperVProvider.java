/*
 * Screens each polled data entry in a batch before handing it to the shared HyperVPoller. Entries
 * are audited as failures and skipped when they lack a reporting server, when the reporting server
 * fails the poller's credential check, or when their params fail to initialize. An entry belonging
 * to an unmanaged host or VM ends the batch, and the remaining entries are submitted as
 * HyperVPollParams.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.Enumeration;
import java.util.Vector;

public class HyperVProvider implements ProtocolProvider {

    HyperVPoller poller = HyperVPoller.getInstance();

    @Override
    public void collectData(Vector pdatas) {
       Enumeration en = pdatas.elements();
       while(en.hasMoreElements()){
          PolledData pd = (PolledData)en.nextElement();
          try{
             // Both failures here are audited for this entry only, and the loop continues with the
             // next entry.
             if(pd.getReportingServer() == null || pd.getReportingServer().isEmpty()){
                DataCollectionAudit.getInstance().logFailure(pd, "Reporting server info is not available", true);
                VirtualLogger.logHyperVError(1,"Poll params cannot be initialized for pd ::::"+pd.getKey()+" due to no reporting server configured ");
                continue;
             }
             if(!poller.proceedForDataCollection(pd.getReportingServer())){
                DataCollectionAudit.getInstance().logFailure(pd, "Credential Failure", true);
                VirtualLogger.logHyperVError(1,"Discarding HyperVPoll for pd Key ::::"+pd.getKey()+" for ReportingServer "+pd.getReportingServer()+". Check HyperV Host Credentials.",null);
                continue;
             }
             // Building the params performs all the lookups; an uninitialized result is audited
             // and not polled.
             HyperVPollParams params = new HyperVPollParams(pd);
             if(params.isInitialized()){
                String isHostManaged = (String)params.getHostProps().get("isManaged");
                // The community string selects the check. HostSystem entries need a managed host,
                // VirtualMachine entries need both host and VM managed, and entries with any other
                // community go straight to submission.
                if(pd.getCommunity().equals("HostSystem")){
                    if(isHostManaged.equalsIgnoreCase("false")){
                        VirtualLogger.logHyperVError(4,"Unamanged Poll for pd reporting server ::::"+pd.getReportingServer()+"  :: agent:"+ pd.getParentObj());
                        // This failure is audited against the whole vector and the method returns,
                        // so entries after this one are not processed in this call.
                        DataCollectionAudit.getInstance().logFailure(pdatas, "Discarding HyperVPoll, Reporting Server in Unamanged state");
                       return;
                    }
                }else if(pd.getCommunity().equals("VirtualMachine")){
                    String isVmManaged = (String)params.getVmProps().get("isManaged");
                    if(isHostManaged.equalsIgnoreCase("false") || isVmManaged.equalsIgnoreCase("false")){
                    DataCollectionAudit.getInstance().logFailure(pdatas, "Discarding HyperVPoll, VM Machine is Unamanged");
                    VirtualLogger.logHyperVError(4,"Unamanged Poll for VM pd reporting server ::::"+pd.getReportingServer()+"  :: agent:"+ pd.getParentObj());
                    return;
                    }
                }
                poller.submitPoll(params);
             }
             else{
                DataCollectionAudit.getInstance().logFailure(pd, "Problem in collecting data from this entity", true);
                VirtualLogger.logHyperVError(4, "Poll params not initialized for HyperV Polling for pd ::::"+pd.getKey());
             }
          }catch(Exception ex){
             VirtualLogger.logHyperVError(1, "Exception in HyperV Polling for pd ::::"+pd.getKey(), ex);
             DataCollectionAudit.getInstance().logFailure(pd, "Problem in collecting data from this entity", true);
          }
       }
    }
}
