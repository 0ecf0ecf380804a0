/*
 * Handles one batch of VMware polled data, all sharing one reporting server. It filters out
 * unusable entries and then splits the rest into hardware, non-performance and performance groups.
 * Each group is fetched through VMwareRequestServer, and every returned CollectedInfo is passed to
 * StoreData. A cache of entity properties keyed by type and parent lets each entity hit the
 * database once per batch. Most rejections are written to DataCollectionAudit and logged rather
 * than thrown.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * For webservice based polling for VMware, VI Monitoring
 * 
 * 
 */
public class VMwareWebServiceProvider implements ProtocolProvider {

	
	private DataCollectionAudit audit = DataCollectionAudit.getInstance();

	/** 
	 * @see com.adventnet.nms.poll.ProtocolProvider#collectData(Vector)
	 */
	public void collectData(Vector polledDataVec) {
		// Returns at once for a null or empty batch.
		if(polledDataVec == null || polledDataVec.size() == 0) {
			return;
		}
		// The first pass removes entries that have no reporting server, and entries whose parent
		// device is in state 4 or 5 unless testDataInSync returns true. Exceptions for a single
		// entry are swallowed, so that entry stays in the batch.
		for (Iterator itr = polledDataVec.iterator(); itr.hasNext();) {
			try{
				PolledData pd =(PolledData) itr.next();
				DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(pd.getReportingServer());
				if (pd.getReportingServer() == null || pd.getReportingServer().equals("") ) {
					audit.logFailure(pd, "Reporting server info is not available", true);
					VirtualLogger.printLog(4,"ReportServer not updated for vmware entity : "
							+ pd.getParentObj() + " for OID : "
							+ pd.getOid() + " policy "
							+ pd.getPolicyName());
					itr.remove();
					continue;
				}
				// Drop polls whose parent device is in state 4 or 5
				if(moCache != null && (moCache.getState() == 4 || moCache.getState() == 5))
				{
					if(!pd.testDataInSync()) {
						itr.remove();
						audit.logFailure(pd, "Parent device unmanaged successfully. To continue monitoring VMWare events and the child entities, kindly manage the parent device.", true);
					}					
				}
			}catch(Exception e){
			}
		}
		// Every entry may have been removed by the filter pass.
		if (polledDataVec.isEmpty()) {
			return;
		}
		// The first remaining entry's reporting server supplies the agent DNS and is used for
		// every request in the batch.
		PolledData pd = (PolledData) polledDataVec.get(0);
		VIPollEntityInfo entityInfo = new VIPollEntityInfo();
		Map entityPropsTempCache = new HashMap(5);
		String agentDNS = VMwareServerObject.getInstance(pd.getReportingServer()).getDNSName();
		// This stays true only when every entry is a hardware entry or is rejected by the name
		// check. It becomes false before the entity-property checks, so an entry rejected there
		// still clears it.
		boolean onlyHw = true;
		ArrayList hostHardwarePDsMO = null;	
		ArrayList hostHardwarePDsMO1 = null;	
		List<PolledData> nonPerfPollingList = null;
		List perfPollList = new ArrayList();
		for (Enumeration en = polledDataVec.elements(); en.hasMoreElements();) {
			PolledData pd1 = (PolledData) en.nextElement();
			// A hardware entry with stats enabled, or with the watchdog on, is collected as a
			// PollingInfo; otherwise only its host MO name is kept. The list for MO names is
			// created even when all entries take the PollingInfo path.
			if(pd1.getName().equals("VMware_HardwareMonitoring")) {
				if(hostHardwarePDsMO == null) {
					hostHardwarePDsMO = new ArrayList(2);
				}
				if(pd1.isStatsEnabled() || FailedPDUtil.isWatchDogEnabled()) 
				{
					if (hostHardwarePDsMO1 == null) {
						hostHardwarePDsMO1 = new ArrayList(2);
					}
					PollingInfo pinfo = new PollingInfo(System.currentTimeMillis(), pd1.getProtocol(),pd1.getParentObj(), pd1.getName(), pd1.getPeriod());
					pinfo.setMinID(pd1.getId());
					
					//WatchDog is enabled and stat is not enabled for the polled data:
					//mark this poll for data collection error handling only
					if(!pd1.isStatsEnabled()) 
					{
						pinfo.setForDataCollErrHandling(true);
					}
					
					hostHardwarePDsMO1.add(pinfo);
				}
				else {
					hostHardwarePDsMO.add(pd1.getParentObj());
				}
				continue;
			}
			else if(pd1.getName().indexOf("VMware-") == -1 && !pd1.getOid().equals("vm.disk.used.space")) {
				audit.logFailure(pd1, "Older way of monitoring is being used", true);
				VirtualLogger.printLog(1, "[vimonitor.exception] wrong pd call in new provider ::" + pd1.getName()+":pd.getParentObj():"+pd1.getParentObj());
				continue;
			}
			// Non-performance entries are also carried on below, so one that passes the property
			// checks is added to entityInfo as well.
			if(VMwareUtil.getInstance().isNonPerfPolling(pd1.getOid())) 
			{
				if(nonPerfPollingList == null) {
					nonPerfPollingList = new ArrayList();
				}				
				nonPerfPollingList.add(pd1);
			}
			onlyHw = false;
			String entityType = pd1.getCommunity();
			String parentObj = pd1.getParentObj();
			pd1.getOid();
			// For example, type "HostSystem" with parent "host-9" gives the key
			// "HostSystemhost-9".
			String tempKey = entityType+parentObj;
			// Types other than VirtualMachine, HostSystem and Datastore keep this empty map and
			// are then rejected by the isEmpty check below.
			Map<String,Object> entityProps = Collections.EMPTY_MAP;
			 if (!entityPropsTempCache.containsKey(tempKey)) {
				 if(entityType !=null && entityType.equals("VirtualMachine")){				
						entityProps=VMwareDBUtil.getVMwareVMUniqueProps(parentObj);
					}
					else if(entityType !=null && entityType.equals("HostSystem")){				
						entityProps=VMwareDBUtil.getVMwareHostUniqueProps(parentObj);
					}
					else if (entityType != null
							&& entityType.equals("Datastore")) {
						entityProps = VMwareDBUtil
								.getVMwareDatastoreUniqueProps(parentObj);
					}
				entityPropsTempCache.put(tempKey, entityProps);
			}
			entityProps =(Map) entityPropsTempCache.get(tempKey);
			if(entityProps.isEmpty()) {
				 audit.logFailure(pd1, "vSphere not returning data for this entity", true);
					VirtualLogger
						.printErr(4,
								"Performance poll rejected in reason with no entity props for the PD : "+pd1.getKey()+" : Type : "
										+ entityType, null);
				 continue;
			}
			String isManaged =(String)entityProps.get("MANAGED");
			String entityName =(String)entityProps.get("ENTITY_NAME");
			// Only a MANAGED value of "false", in any letter case, discards the entry; a missing
			// value lets it pass.
			if("false".equalsIgnoreCase(isManaged)){
				audit.logFailure(pd1, "Discarding Poll, Device in unmanaged state.");
				VirtualLogger
					.printErr(4,
							"Performance poll rejected for device in unmanaged state : Type : "
									+ entityType + " : name : "+pd1.getParentObj(), null);
				continue;
		}
			
			String uniqueKey = VMwareUtil.getEntityUniqueKey(entityType,
					entityProps);
			VIPollEntity entity = new VIPollEntity(parentObj, entityName);
			if(pd1.isStatsEnabled()) {
	            //set schedule time as current time millis for stats enabled
	            pd1.setScheduleTime(System.currentTimeMillis());
			}
			entity.setPolledData(pd1);
			entity.setUniqueKey(uniqueKey);
			entityInfo.addEntity(entity);
			// This list of keys is used only in the log lines around the performance request.
			perfPollList.add(pd1.getKey());
			            
		}
		
		// Each host is requested on its own, so one failure does not stop the others; when the
		// watchdog is on, a failure is also reported to FailedPDUtil.
		if(hostHardwarePDsMO != null) {
		for (String hostMO : (ArrayList<String>)hostHardwarePDsMO) {
			try {
				VMwareRequestServer.getESXHardwareStatistics(agentDNS, hostMO, pd.getReportingServer());
			} catch (Exception e) {
				VirtualLogger.printErr(1, "Hardware Stats rejected for device name : " + hostMO, null);
				if(FailedPDUtil.isWatchDogEnabled()) 
				{
					FailedPDUtil.getInstance().errorHandlingHWPD("VMware_HardwareMonitoring", hostMO ,"Hardware Stats rejected for device name", true);
				}
				e.printStackTrace();
			}
		}
		hostHardwarePDsMO.clear();
		hostHardwarePDsMO = null;
		}
		// A failure here is recorded in the audit against the PollingInfo's minimum polled data
		// ID.
		if(hostHardwarePDsMO1 != null) {
		for (PollingInfo info : (ArrayList<PollingInfo>)hostHardwarePDsMO1) {
			try {
				VMwareRequestServer.getESXHardwareStatistics(agentDNS, info.getAgent(), pd.getReportingServer(), info);
			} catch (Exception e) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(info.getMinID(), "Hardware stats polling failed for device", true, 31);
				VirtualLogger.printErr(1, "Hardware Stats rejected for device name : " + info.getAgent(), null);
				e.printStackTrace();
			}
		}
		hostHardwarePDsMO1.clear();
		hostHardwarePDsMO1 = null;
		}
		// A failure in the request itself is ignored, while a failure storing one result is
		// printed and skipped.
		if(nonPerfPollingList != null && nonPerfPollingList.size() >0) {
			try {
				Map<String, CollectedInfo> statsInfos = VMwareRequestServer.getNonPerformanceStatistics(nonPerfPollingList);
				for (Iterator itr = statsInfos.keySet().iterator(); itr.hasNext();) {
					try {
						String mo = (String) itr.next();
						CollectedInfo info = statsInfos.get(mo);
						if (info != null) {
							VirtualLogger.printLog(4,
									"Storing the collected data for the Non Perf Polling PD's : " + info.getAgent());
							// When PollMgr.isVIWebservicePoll is false the StoreData constructor
							// is used; otherwise the info is set and storeData is called
							// explicitly.
							if(!PollMgr.isVIWebservicePoll) {
								new StoreData(info);
							}
							else {
								StoreData storeVMData = new StoreData();
								storeVMData.setColinfo(info);
								storeVMData.storeData();
							}
						}
					} catch (Exception ee) {ee.printStackTrace();}
				}
				 statsInfos.clear();
				statsInfos = null;
			} catch (Exception e) {
			}
		}
		// A batch with only hardware entries needs no performance request.
		if(onlyHw) { return;}
		Map<String, CollectedInfo> collectedInfos = null;
		try {
			VirtualLogger.printLog(4, "[VMwareMonitor] Sending requests for Host :"+agentDNS+" at "+VMwareUtil.getVIDateFormat().format(System.currentTimeMillis())+" Performance monitors list :"+perfPollList);
			// A single request covers all entities gathered in entityInfo; any exception ends the
			// call without storing anything.
			collectedInfos = VMwareRequestServer.getPerformanceStatistics(agentDNS, pd.getReportingServer(),entityInfo);
			VirtualLogger.printLog(4, "[VMwareMonitor] Collected data from Host :"+agentDNS+" at "+VMwareUtil.getVIDateFormat().format(System.currentTimeMillis())+" Performance monitors list :"+perfPollList);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (collectedInfos == null || collectedInfos.isEmpty()) {
			collectedInfos = null;
			return;
		}
		// Each result is stored separately, so one failure is printed and the loop continues with
		// the rest.
		for (Iterator itr = collectedInfos.keySet().iterator(); itr.hasNext();) {
			try {
				String mo = (String) itr.next();
				CollectedInfo colInfo = collectedInfos.get(mo);
				if (colInfo != null) {
					VirtualLogger.printLog(4,
								"Storing the collected data for the  : " + colInfo.getAgent());
					if(!PollMgr.isVIWebservicePoll) {
						new StoreData(colInfo);
					}
					else {
						StoreData storeVMData = new StoreData();
						storeVMData.setColinfo(colInfo);
						storeVMData.storeData();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		VirtualLogger.printLog(4, "[VMwareMonitor] Stored data in DB, Host :"+agentDNS+" at "+VMwareUtil.getVIDateFormat().format(System.currentTimeMillis())+" Performance monitors list :"+perfPollList);
		 collectedInfos.clear();
		collectedInfos = null;
		perfPollList.clear();
		perfPollList = null;
	}
}
