package com.calvodex.opmanager.vservers.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.events.VIEventUtil;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VIEntityUtil
{
	private static TopoAPI topoAPI = null;
	
	public static HashMap getVHostPropsForEntityId(String entityId) {
		
		HashMap map = null;

    	// Returns the first row only, with host name, host DNS name, entity name and MO name; null
    	// when nothing matches or on any error, including a non-numeric entityId.
    	String qry = "SELECT VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, ENTITY_NAME, ManagedObject.NAME FROM VHostProps JOIN VIEntityMOMap ON VIEntityMOMap.ENTITY_ID=VHostProps.VHOST_ID JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHostProps.VHOST_ID = ?";
    	PreparedStatement ps;
		try{
			ps = ConnectionPool.getInstance().getPreparedStatement(qry);
			ps.setLong(1, Long.parseLong(entityId));
			List result = VMMonitorDBUtil.executeQuery(ps);
			if ( ( result != null ) && ( result.size() > 0 ) ) {
				map = (HashMap)result.get(0);
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to getVHostPropsForEntityId for VHost id : " + entityId,ex);
		}
		return map;
	}
	
	/**
	 * Deletes the VM objects from discovery for the given list of vmMOs with respected 
	 * parent host id.
	 *
	 * @param  vmMoDetails List of Map containing the VM MO name.
	 * @return boolean on success update.
	 */
    public static boolean deleteVMsFromDiscovery(List<Map> vmMoDetails) {
    	// Holds only the result of the last VM that had an MO name, so earlier failures are hidden
    	// by a later success.
    	boolean deleteStatus = false;

    	OpManagerLogger.printLog(4,"[vimonitor.info]  deleteVMsFromDiscovery : " + vmMoDetails);
    	for ( Map moDetails : vmMoDetails ) {
    		try{
    			// The entity row is deleted before the managed object; an exception on one VM is
    			// logged and the loop moves on to the next.
    			deleteVIEntityInfo((Long)moDetails.get("ENTITY_ID"));
    			String vmMOName = (String)moDetails.get("NAME");
    			if ( vmMOName != null ) {
	    			BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
	    			deleteStatus = bouInst.deleteObject(vmMOName);
    			}
    			OpManagerLogger.printLog(1,"[vimonitor.info]  Delete status of VM : " + vmMOName + " : " + deleteStatus);
    		}catch(Exception ex){
    			OpManagerLogger.printErr(4,"[vimonitor.exception] Error occured on deleting VMs from discovery : " + vmMoDetails, ex);
    		}
    	}
    	return deleteStatus;
    }
    
    /**
	 * Deletes the VM objects from discovery for the given vmName with respected 
	 * parent host id.
	 *
	 * @param  vmName Name of the VM.
	 * @param  hostName Name of the Virtual host.
	 * @return boolean on success update.
	 */
    public static boolean deleteVM(String vmName, String hostName) {
    	HashMap vmMap = getVMPropsForVHost(vmName, hostName);
    	boolean deleteStatus = false;

    	OpManagerLogger.printLog(4,"[vimonitor.info]  deleteVM : "
				+ vmName + " : hostName : " + hostName + " : Map :" + vmMap);
    	// A null or empty map means no VM of that name under the host, and false is returned.
    	if(vmMap != null && !vmMap.isEmpty()){
    		try{
				deleteVIEntityInfo((Long)vmMap.get("ENTITY_ID"));
				String vmMOName = (String)vmMap.get("NAME");
				if ( vmMOName != null ) {
					BulkOperationsUtil bouInst = BulkOperationsUtil.getInstance();
					deleteStatus = bouInst.deleteObject(vmMOName);
				}
				OpManagerLogger.printLog(1,"[vimonitor.info]  Delete status of VM : " + vmMOName + " : " + deleteStatus);
			}catch(Exception ex){
				OpManagerLogger.printErr(4,"[vimonitor.exception] Error occured on deleting VMs from discovery : " + vmMap, ex);
			}
    	}
    	else{
    		OpManagerLogger.printLog(1,"[vimonitor.info]  No VM is available under this host with the given vm name : "
					+ vmName);
    	}

    	return deleteStatus;
    }

    public static HashMap getMODetailsForEntity(String entityName) {
		
		// Null for a null or blank name, or when the query does not return exactly one row.
		if (isNullOrBlank(entityName))
        {
            return null;
        }
    	String query = "SELECT ManagedObject.NAME, DISPLAYNAME AS \"DISPLAYNAME\", CATEGORY FROM ManagedObject JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME JOIN VIEntityMOMap ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE VIEntityMOMap.ENTITY_NAME=?;";
		PreparedStatement ps = null;
    	try {
    		ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(entityName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    	// If preparing the statement failed, ps is null here and is still passed on.
    	ArrayList<HashMap> rowList = (ArrayList) VMMonitorDBUtil.executeQuery(ps);
    	HashMap moDetails = null;
    	// Zero or several matches both give null, so a duplicated entity name is treated as not
    	// found.
    	if (rowList.size()==1) {
    		moDetails = rowList.get(0);
        }
    	else {
    		OpManagerLogger.printLog(1,"[vimonitor.exception] Problem with getting MODetails for entityName : " + entityName + " : moDetails : " + rowList);
    	}
		return moDetails;
    }

    public static HashMap getMoDetailsForMO(String moName) {
        
        if (isNullOrBlank(moName))
        {
            return null;
        }
        String query = "SELECT ManagedObject.DISPLAYNAME AS \"DISPLAYNAME\", CATEGORY FROM ManagedObject JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME WHERE ManagedObject.NAME=?;";
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1,VMMonitorDBUtil.escapeSpecialCharacters(moName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ArrayList<HashMap> rowList = (ArrayList) VMMonitorDBUtil.executeQuery(ps);
        HashMap moDetails = null;
        // Exactly one row is required; duplicates give null just like no match.
        if (rowList.size()==1) {
            moDetails = rowList.get(0);
        }
        else {
            OpManagerLogger.printLog(1,"[vimonitor.exception] Problem with getting MODetails for MO : " + moName + " : moDetails : " + rowList);
        }
        return moDetails;
    }

	public static void deleteVIEntityInfo(Long entityId)
    throws Exception {
        DataAccess.delete(new Criteria(new Column("VIEntity", "ENTITY_ID"), entityId,QueryConstants.EQUAL));
  }

    private static void deleteVCenterInfo(Long vcenterID)
    throws Exception {
        DataAccess.delete(new Criteria(new Column("VCenterProps", "VCENTER_ID"), vcenterID,QueryConstants.EQUAL));
    }
    
    private static void deleteVDatastoreInfo(Long vdatastoreid)
    throws Exception
    {
        DataAccess.delete(new Criteria(new Column("VDatastoreProps", "VDATASTORE_ID"), vdatastoreid,QueryConstants.EQUAL));
    }

    public static boolean changeVMParent(Long vmId, String vmMOName, Long newVHostId, String newVHostDNSName, String oldHostMOName){
		boolean status=false;

		try{
			// Only the first VMProperties row is checked; the update applies to every row matching
			// the criteria.
			Criteria criteria = new Criteria(new Column("VMProperties", "VM_ID"), vmId, QueryConstants.EQUAL);
			DataObject dataObject=null;

			dataObject = DataAccess.get("VMProperties", criteria);

			if ( dataObject != null ) {
				Iterator iter = dataObject.getRows("VMProperties");
				Row updateRow=null;

				if(iter.hasNext()){
					OpManagerLogger.printLog(1, "[vimonitor.info] RESETTING VM PARENT: Going to update the vhost Id with the new one "+ newVHostId);

					updateRow =  (Row)iter.next();
					if(updateRow != null){
						ExtendedDataObject exDataObject = new ExtendedDataObject();
		                UpdateQueryImpl updateQry = new UpdateQueryImpl("VMProperties");
		                updateQry.setCriteria(criteria);
		                updateQry.setUpdateColumn("VHOST_ID", newVHostId);
		                exDataObject.updateRow(updateQry);
		                exDataObject.add();

		                // Polled data under the old host agent for this VM is removed only when
		                // the VM has an MO name.
		                if(vmMOName != null)
		                {
		                	Properties match = new Properties();
		                	match.setProperty("agent",oldHostMOName);
		                	match.setProperty("parentObj", vmMOName);
		                	match.setProperty("community", VirtualizationUtil.vmcomprop.getProperty("VirtualMachine"));
		                	VIEntityUtil.removePolledDatas(match);
		                }
						status = true;
					}
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"[vimonitor.exception] VHOST ID: Update Failed ", ex); //NO I18N
			status = false;
		}

		return status;
	}

    public static boolean updateVIEntityMOMap(Long vmId, Long newMOId) {
        return updateVIEntityMOMap(vmId, newMOId, null);
    }
    
    public static boolean updateVIEntityMOMap(Long vmId, Long newMOId, String moName){
		boolean status=false;

		try{
			Criteria criteria = new Criteria(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
			DataObject dataObject=null;

			dataObject = DataAccess.get("VIEntityMOMap", criteria);

			if ( dataObject != null ) {
				Iterator iter = dataObject.getRows("VIEntityMOMap");
				Row updateRow=null;

				if(iter.hasNext()){
					updateRow =  (Row)iter.next();
					if(updateRow != null){
						// Updates the local database and then sends the same update with code 339
						// to MonitorNotifier; if the local update throws, nothing is sent.
						updateRow.set("MO_ID", newMOId);
                                                if(moName != null){
                                                    updateRow.set("ENTITY_NAME", moName);
                                                }
						dataObject.updateRow(updateRow);
						DataAccess.update(dataObject);

		                UpdateQueryImpl updateQry = new UpdateQueryImpl("VIEntityMOMap");
		                updateQry.setCriteria(criteria);
		                updateQry.setUpdateColumn("MO_ID", newMOId);
                                if(moName != null){
                                    updateQry.setUpdateColumn("ENTITY_NAME", moName);
                                }
		                MonitorNotifier.sendUpdateQuery(updateQry,339);
						status = true;
					}
				}
			}
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"[vimonitor.exception] NEW MO ID: Update Failed "+vmId, ex); //NO I18N
			status = false;
		}

		return status;
	}

    public static boolean updateVIEntityMOMap(ArrayList<Long> vmIdList, Long newMOId) {
        // An empty or null list counts as success with nothing to update.
        if(vmIdList == null || vmIdList.isEmpty()) {
            return Boolean.TRUE;
        }
        boolean status = false;
        try{
            Criteria criteria = null;
            // Builds one OR criteria over every id, e.g. ids 7 and 9 give ENTITY_ID=7 OR
            // ENTITY_ID=9, so all rows are fetched and updated in one call.
            for(int k=0; k<vmIdList.size(); k++){
                Long vmId = vmIdList.get(k);
                if(k==0){
                    criteria = new Criteria(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
                }
                else{
                    criteria = criteria.or(new Column("VIEntityMOMap", "ENTITY_ID"), vmId, QueryConstants.EQUAL);
                }
            }
            DataObject dataObject=null;

            dataObject = DataAccess.get("VIEntityMOMap", criteria);

            if ( dataObject != null ) {
                Iterator iter = dataObject.getRows("VIEntityMOMap");
                Row updateRow=null;

                while(iter.hasNext()){
                    updateRow =  (Row)iter.next();
                    if(updateRow != null){
                        updateRow.set("MO_ID", newMOId);
                        dataObject.updateRow(updateRow);
                    }
                }
                // All matched rows are written together, then the same change is sent with code
                // 339.
                DataAccess.update(dataObject);

                UpdateQueryImpl updateQry = new UpdateQueryImpl("VIEntityMOMap");
                updateQry.setCriteria(criteria);
                updateQry.setUpdateColumn("MO_ID", newMOId);
                MonitorNotifier.sendUpdateQuery(updateQry,339);
                status = true;
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Bulk NEW MO ID: Update Failed "+vmIdList, ex); //NO I18N
            status = false;
        }
        return status;
    }

	public static void updateMODisplayName( String moName,String displayName) throws Exception
	{
            OpManagerObject opmObj = null;
            try
            {
                // The topology API is looked up lazily on first use and cached in the static
                // field.
                if(topoAPI == null)
                    topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                opmObj = 
                (OpManagerObject)topoAPI.checkOut( moName,5 );
                if(	opmObj != null )
                {
                    opmObj.setDisplayName(displayName);		
                    topoAPI.updateObject( opmObj,false,true );
                }
            }
            catch (Exception exp)
            {
                    topoAPI.unlock(opmObj);
                    OpManagerLogger.printErr(1, "[vimonitor.exception] updating vm DisplayName : Error occured for : "+moName, exp);
            }
	}

        public static Map getVHostPropsFromMOName(final String moName) {
        	PreparedStatement ps = null;
            try {
                final String qry = "SELECT VHOST_ID, VHOST_NAME, Node.DNSNAME AS VHOST_DNS_NAME, MOID AS \"MOID\", VENDOR_NAME FROM VHostProps vh JOIN VIEntityMOMap vimo ON vh.VHOST_ID=vimo.ENTITY_ID JOIN ManagedObject mo ON vimo.MO_ID=mo.MOID JOIN Node ON Node.NAME=mo.NAME WHERE mo.NAME=?";
                ps = ConnectionPool.getInstance().getPreparedStatement(qry);
                ps.setString(1, moName);
                final List eIdList = VMMonitorDBUtil.executeQueryAsPreparedStatement(ps);
                // Only the first matching row is returned; null when there are none or on error.
                return (eIdList != null && !eIdList.isEmpty()) ? (HashMap) eIdList.get(0) : null;
            }
            catch (final Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        
        public static void checkAndDeleteVIDeviceInfo(final OpManagerObject opmObj) {
            HashMap deleteEntityMap = new HashMap();
            final String moName = opmObj.getName();
            // Without an MO name no lookup can match, so nothing is deleted.
            if (moName == null) {
            	return;
            }
            try {
                final String moDNSName = opmObj.getDnsName();
                final String moDeviceType = opmObj.getType();
                boolean isHostDeletion = Boolean.FALSE;
                final Long vhostId = getVHostIDFromDNSName(moDNSName);
                
                // A positive host id found by DNS name marks this as a host deletion; only then is
                // the vCenter lookup skipped, so a device that is both resolves as a host.
                if (vhostId != null && vhostId > 0L) {
                    isHostDeletion = Boolean.TRUE;
                }
                
                Long vcenterId = null;
                if (!isHostDeletion) {
                	vcenterId = getVCenterIDFromMOName(moName);
                }
                
                List entityDetails = null;
                // vCenter branch: every entity monitored under this vCenter is examined, hosts
                // with no managed object lose their entity row, and hosts monitored through the
                // management server are collected for unmapping.
                if (vcenterId != null && vcenterId > 0L) {
                    VIEventUtil.deleteVIEventMonitor(moDNSName);
                	OpManagerLogger.printLog(1, "[vimonitor.exception] Delete/Update Vcenter entity Details : " + moName);
                	final String qryToGetEntityDetails = VMMonitorQueryGenerator.getInstance().getVirtualDevicesMonitoredUnderAgent(moName, "vCenter");
                	int availableEntities = 0;
                    if (!VIEntityUtil.isNullOrBlank(qryToGetEntityDetails)) {
                        entityDetails = VMMonitorDBUtil.executeQuery(qryToGetEntityDetails);
                    }
                    final HashMap unMapHostDetails = new HashMap();
                    if (entityDetails != null && entityDetails.size() != 0) {
                    	availableEntities = entityDetails.size();
                    }
                	for (int i = 0; i < availableEntities; ++i) {
                		HashMap entityDetail = (HashMap) entityDetails.get(i);
                		final String entityType = (String) entityDetail.get("ENTITY_TYPE");
                		final Long entityId = (Long) entityDetail.get("ENTITY_ID");
                		final Integer mgmtFromAgt = (Integer) entityDetail.get("MONITORED_FROM_MGMT_SERVER");
                		boolean independentHost = Boolean.TRUE;
                		// A MONITORED_FROM_MGMT_SERVER value of 1 means the host is reached
                		// through the vCenter; such hosts are put in unMapHostDetails keyed by
                		// entity id rather than treated as independent.
                		if (mgmtFromAgt != null && mgmtFromAgt == 1) {
                			independentHost = Boolean.FALSE;
                		}
                		if ("HostSystem".equals(entityType)) {
                			final String hostMO = (String)entityDetail.get("MONAME");
                			if (VIEntityUtil.isNullOrBlank(hostMO) && entityId != null) {
                				VIEntityUtil.deleteVIEntityInfo(entityId);
                			}
                		}
                		if (!independentHost) {
                			entityDetail.put("ENTITY_TYPE", entityType);
                			unMapHostDetails.put(entityId, entityDetail);
                		}
                        // This runs once per entity inside the loop, deleting the same vCenter row
                        // repeatedly; when the vCenter has no entities it never runs, so the
                        // VCenterProps row stays.
                        VIEntityUtil.deleteVCenterInfo(vcenterId);
                		OpManagerLogger.printLog(1, "[vimonitor.exception] Deleted/Updated The Virtual Entities Details Monitored From VCenter : " + moDNSName);
                    }
                	// Poll removal failures are caught here so the unmapping and cache clearing
                	// below still run.
                	try {
                        final PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                        pollAPI.deletePoll(moName);
                    }
                	catch (Exception exp) {
                        OpManagerLogger.printErr(1, "[vimonitor.exception] Problem with unmapping Virtual Entities Details monitored under Vcenter Agent : " + moDNSName, exp);
                    }
                    VIEntityUtil.unMapHostMonitorFromVCenter(unMapHostDetails);
                    VIEntityUtil.clearAllCache(moDNSName);
                }
                else {
                	if (isHostDeletion) {
                		OpManagerLogger.printLog(1, "[vimonitor.exception] Deleting Virtual Host " + moDeviceType + " entity Details : " + moName);
                		String qryToGetEntityDetails = VMMonitorQueryGenerator.getInstance().getVirtualDevicesMonitoredUnderAgent(moName, "HostSystem");
                		int availableEntities = 0;
                		if (!VIEntityUtil.isNullOrBlank(qryToGetEntityDetails)) {
                            entityDetails = VMMonitorDBUtil.executeQuery(qryToGetEntityDetails);
                        }
                        if (entityDetails != null && entityDetails.size() != 0) {
                        	availableEntities = entityDetails.size();
                        }
                        String agtMOName = moName;
                        String agtType = "HostSystem";
                        // Set once before the loop and never reset, so after the first entity
                        // monitored from the management server, every later entity is also treated
                        // as dependent.
                        boolean independentHost = Boolean.TRUE;
                        for (int i = 0; i < availableEntities; ++i) {
                        	HashMap entityDetail = (HashMap) entityDetails.get(i);
                    		final Integer monitoredFrmAgt = (Integer) entityDetail.get("MONITORED_FROM_MGMT_SERVER");
                    		if (monitoredFrmAgt != null && monitoredFrmAgt == 1) {
                    			independentHost = Boolean.FALSE;
                    		}
                    		final String entityType = (String) entityDetail.get("ENTITY_TYPE");
                    		// Only an ESXServer host under a vCenter switches the agent to the
                    		// vCenter MO; agtMOName and agtType then stay switched for all
                    		// remaining entities in the loop.
                    		if (entityType.equals("HostSystem") && !independentHost && moDeviceType.equals("ESXServer")) {
                        		String agtDNSName = VICredentialUtil.getVHostAgentDNSName(moName);
                        		agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
                        		agtType = "vCenter";
                        	}
                    		entityDetail.put("AGENT_MONAME", agtMOName);
                    		entityDetail.put("AGENT_TYPE", agtType);
                    		entityDetail.put("OBJ_TYPE", moDeviceType);
                    		entityDetail.put("DELETE_THRESHOLD", Boolean.TRUE);
                    		final Long entityId = (Long) entityDetail.get("ENTITY_ID");
                    		deleteEntityMap.put(entityId, entityDetail);
                        }
                        
                        // Polls are deleted by MO name for every host type except ESXServer.
                        if (!moDeviceType.equals("ESXServer")) {
                            final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
                            pollAPI.deletePoll(moName);
                        }
                        
                        // Host details, event monitor and caches are touched only when at least
                        // one entity was found; the event monitor is removed only if no entity was
                        // monitored from the management server.
                        if (availableEntities > 0) {
                        	VIEntityUtil.deleteVHostDetails(deleteEntityMap);
                        	OpManagerLogger.printLog(1, "[vimonitor.exception] Deleted/Updated " + moDeviceType + " entity Details : " + moName);
                        	if (independentHost) {
                        		VIEventUtil.deleteVIEventMonitor(moDNSName);
                        	}
                        	VIEntityUtil.clearAllCache(moDNSName);
                        	entityDetails = null;
                        }
                	}
                	else {
                		// Neither a host nor a vCenter, so the object is handled as a virtual
                		// machine; an empty property map means it is not a known VM and nothing is
                		// done.
                		final Map vmMap = VMMonitorDBUtil.getVMProps(moName);
                		if (vmMap.isEmpty()) {
                			return;
                		}
                		final Long vmId = (Long) vmMap.get("VM_ID");
                		boolean isHyperVM = Boolean.FALSE;
                		final String hostVendor = (String) vmMap.get("VENDOR_NAME");
                		// Any vendor name not containing "VMware" is treated as a Hyper-V VM; a
                		// null vendor counts as VMware.
                		if (hostVendor != null && hostVendor.indexOf("VMware") == -1) {
                			isHyperVM = Boolean.TRUE;
                		}
                		OpManagerLogger.printLog(1,"[vimonitor.exception] Deleting Virtual Machine Entity Details : " + moName + " of host vendor :" + hostVendor);
                		int markedForDelete = 0;
                		if (vmMap.containsKey("MARKED_FOR_DELETE")) {
                			markedForDelete = (Integer) vmMap.get("MARKED_FOR_DELETE");
                		}
                		String agtDNSName = null;
                		if (!isHyperVM) {
                			agtDNSName = VICredentialUtil.getVMachineAgentDNSName(moName);
                		}
                		// A VM marked for delete loses its entity row; otherwise the entity is
                		// kept and its MO mapping is set to -5 so the entity outlives the managed
                		// object.
                		if (markedForDelete == 1) {
                			VIEntityUtil.deleteVIEntityInfo(vmId);
                		}
                		else {
                			VIEntityUtil.updateVIEntityMOMap(vmId, Long.valueOf(-5L));
                		}
                		// VMware API monitors and thresholds are removed only when an agent DNS
                		// name was found; ID providers are notified on both paths.
                		if (!isHyperVM && agtDNSName != null) {
                			String agtMOName = NetWatchUtil.getRealName(agtDNSName, null);
                			final HashMap monitorDeletedProp = new HashMap();
                			final Long moid = (Long) vmMap.get("MOID");
                			monitorDeletedProp.put("MO_ID", moid);
                			monitorDeletedProp.put("ENTITY_ID", vmId);
                			monitorDeletedProp.put("ENTITY_TYPE", "VirtualMachine");
                			monitorDeletedProp.put("DELETE_THRESHOLD", Boolean.TRUE);
                			monitorDeletedProp.put("AGENT_NAME", agtMOName);
                			final List monitorDeleteList = new ArrayList();
                			monitorDeleteList.add(monitorDeletedProp);
                			OpManagerLogger.printLog(1,"[vimonitor.exception] Delete Virtual Machine Threshold Details : " + moName);
                			VIEntityUtil.removeVMwareApiMonitor(monitorDeleteList);
                			DefaultIdProvider.notifyIDProviders();
                		}
                		else {
                			DefaultIdProvider.notifyIDProviders();
                		}
                	}
                }
            }
            catch (Exception exp) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Exception : On deleting Virtual Device Details: " + moName, exp);
            }
            finally {
            	// Runs on every exit, including the early returns for an unknown VM.
            	deleteEntityMap.clear();
            	deleteEntityMap = null;
            }
        }
        
}
