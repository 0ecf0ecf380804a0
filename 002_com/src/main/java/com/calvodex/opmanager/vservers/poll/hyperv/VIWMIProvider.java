/*
 * Gathers one batch of Hyper-V polled-data entries into a single poll entity set and schedules one
 * WMI data-collection task for it. Each entry is resolved to a database entity ID and stored name,
 * added to the entity set, and indexed by policy name for threshold use. The task is also told
 * whether any entry's host is a version-2 host.
 */
package com.calvodex.opmanager.vservers.poll.hyperv;

import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.calvodex.opmanager.vservers.hyperv.VIWMIScheduler;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntity;
import com.calvodex.opmanager.vservers.poll.vmware.VIPollEntityInfo;
import com.calvodex.opmanager.vservers.util.HyperVLogger;
import com.calvodex.opmanager.vservers.util.VIEntityUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 ************************************************************************************************
 * The Purpose of this class is to capture the data for the hyperv objects.
 * Not applicable for vmmonitor.
 * This class is serving only HyperV.
 ************************************************************************************************
 */
public class VIWMIProvider implements ProtocolProvider {

    @Override
    public void collectData(Vector polledDataVec) {

        // The default of 20 is kept only for an empty vector, which still schedules a task with no
        // entities.
        int pollInterval=20;
        int polledDataSize = polledDataVec.size();
        if(polledDataSize>0){
            PolledData pd = (PolledData)polledDataVec.get(0);
            pollInterval = pd.getPeriod();
        }

        String esx_host = null;

        VIPollEntityInfo entityInfo = new VIPollEntityInfo();
        entityInfo.setPollInterval(pollInterval);
        Properties pdThreshList = new Properties();
        
        boolean isV2 = Boolean.FALSE;
        
        Enumeration en = polledDataVec.elements();
        while (en.hasMoreElements()) {

          PolledData pd = (PolledData) en.nextElement();
          if(esx_host == null) {
            esx_host = pd.getAgent();
          }
          String pdName = pd.getPolicyName();

          String agentAddress = pd.getAgent();
          String entityName = pd.getParentObj();
          String entityType = pd.getCommunity();
          String entityPropPath = pd.getOid();
          String perfManager = pd.getSnmpVersion();
          // Any entry whose agent IP maps to HYPERV_V2 sets the flag for the whole batch and
          // nothing resets it; a failed lookup is logged and leaves the flag as it was.
          try {
              String ipAddress = VIEntityUtil.getIPAddressFromName(agentAddress);
              String hostVersion = VIEntityUtil.hyperVHostType.get(ipAddress);
              if ( "HYPERV_V2".equalsIgnoreCase(hostVersion)) {
                  isV2 = Boolean.TRUE;
              }
          }catch (Exception ex) {
              HyperVLogger.printErr(1, "Error while retrieving the host version for the host: " + agentAddress + "Data collection for the VM: " + entityName, ex);
          }
          // The parent object name is tried first as a managed-object name, then as a VM name.
          Long entityID = VIEntityUtil.getEntityIDFromMOName(entityName);
          if(entityID == null) {
            entityID = VIEntityUtil.getEntityIDFromVMName(entityName);
          }

          // A single unresolved entry returns without scheduling, so the whole batch is skipped.
          if (entityID == null || entityType == null || entityType.length() == 0 ) {
            HyperVLogger.printLog(1,"VIWMIProvider exception for empty polledData entities : EntityType = "+entityType+" EntityID = "+entityID+" EntityName = "+entityName);
            return;
          }
          // The name read from the database replaces the polled parent name in the entity.
          entityName = VMMonitorDBUtil.getEntityName(entityType, entityID.toString());
          VIPollEntity entity = new VIPollEntity(entityName, entityType, agentAddress);
          if(perfManager!=null && perfManager.equals("PerfMgr")) {
            entity.setPerformanceProp(entityPropPath);
          } else {
            entity.setEntityPropPath(entityPropPath);
          }
          entityInfo.addEntity(entity);
          entityInfo.setPollData(pd);
          // Keyed by policy name, so a later entry with the same name replaces the earlier one in
          // the threshold list.
          pdThreshList.put(pdName, pd);
        }
        HyperVLogger.printLog(4,"entityinfo = "+entityInfo.toString());
        HyperVLogger.printLog(4,"entityNameVsType = "+entityInfo.getEntityTypeInfo());

        try {
            // Scheduling failures are printed, not rethrown, so collectData returns normally
            // either way.
            VIWMIScheduler.getInstance().scheduleNow(new VIWMIDataCollector(entityInfo, pdThreshList, isV2));
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
